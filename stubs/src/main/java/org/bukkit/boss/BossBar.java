/*
 * Six of the real BossBar's many methods.
 */
package org.bukkit.boss;

import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API's BossBar. */
public interface BossBar {
    void setTitle(String title);

    void setColor(BarColor color);

    void setProgress(double progress);

    void setVisible(boolean visible);

    void addPlayer(Player player);

    void removePlayer(Player player);
}
