package org.bukkit.boss;

/** Stand-in for the Bukkit API's BarFlag, which the plugin never passes. */
public enum BarFlag {
}
