package org.bukkit.plugin;

/** Stand-in for the Bukkit API's PluginManager. */
public interface PluginManager {
    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);
}
