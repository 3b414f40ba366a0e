// Stand-in of the Paper API: the server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Declares only a few of the Paper Server interface's methods; the real interface has many more.
 */
public interface Server {
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    Collection<? extends Player> getOnlinePlayers();
    Inventory createInventory(InventoryHolder holder, int size, Component title);
    BlockData createBlockData(String data);
    World getWorld(String name);
    BukkitScheduler getScheduler();
    ScoreboardManager getScoreboardManager();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    Messenger getMessenger();
}
