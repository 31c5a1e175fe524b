package org.bukkit.plugin;

/** Stand-in for the Bukkit API's ServicesManager. */
public interface ServicesManager {
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
