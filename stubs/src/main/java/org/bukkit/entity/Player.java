// Stand-in of the Paper API: an online player.
package org.bukkit.entity;

import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    String getName();
    Component displayName();
    Component playerListName();
    void playerListName(Component name);
    /** Re-sends the command list to the client. */
    void updateCommands();
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    /**
     * Declared on Player here, whereas Paper declares teleportAsync on Entity, so every entity has
     * it.
     */
    CompletableFuture<Boolean> teleportAsync(Location location);
    int getStatistic(Statistic statistic);
    void setStatistic(Statistic statistic, int value);
    int getPing();
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard scoreboard);
}
