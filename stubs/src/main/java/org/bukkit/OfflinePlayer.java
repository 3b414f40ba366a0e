// Stand-in of the Paper API: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    /** Null for a player this server never saw. */
    String getName();
    boolean isOnline();
    /** The online player, or null. */
    Player getPlayer();
    boolean hasPlayedBefore();
}
