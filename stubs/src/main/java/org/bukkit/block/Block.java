// Stand-in of the Paper API: one block of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();
    void setType(Material type, boolean applyPhysics);
    BlockData getBlockData();
    void setBlockData(BlockData data, boolean applyPhysics);
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    World getWorld();
    Block getRelative(BlockFace face);
    boolean isPassable();
    boolean isLiquid();
    /** A snapshot of the block's state (Chest and CreatureSpawner for those blocks). */
    BlockState getState();
    /** Breaks the block and drops its item. */
    boolean breakNaturally();
}
