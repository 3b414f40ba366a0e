// Stand-in of the Paper API: a snapshot of a block's state.
package org.bukkit.block;

public interface BlockState {
    /** Writes the snapshot back to the block. */
    boolean update();
}
