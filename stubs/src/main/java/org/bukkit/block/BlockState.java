// Stand-in of the Paper API: a snapshot of a block's state.
package org.bukkit.block;

public interface BlockState {
    Block getBlock();
    /** Writes the snapshot back to the block. */
    boolean update();
}
