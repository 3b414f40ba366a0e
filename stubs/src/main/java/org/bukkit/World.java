// Stand-in of the Paper API: a world.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    Environment getEnvironment();
    List<Player> getPlayers();
    Block getBlockAt(int x, int y, int z);
    int getMinHeight();
    int getMaxHeight();
    int getHighestBlockYAt(int x, int z, HeightMap heightMap);
    WorldBorder getWorldBorder();
    boolean isChunkLoaded(int chunkX, int chunkZ);
    CompletableFuture<Chunk> getChunkAtAsync(int chunkX, int chunkZ);
    void dropItemNaturally(Location location, ItemStack item);

    /**
     * Lacks CUSTOM, which the Paper World.Environment enum also holds.
     */
    enum Environment { NORMAL, NETHER, THE_END }
}
