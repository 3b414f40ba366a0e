// Stand-in of the Paper API: a player places a block (already set; undone if cancelled).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * Carries no replaced state, placed-against block, hand or canBuild flag, which Bukkit's event
 * has.
 */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final ItemStack itemInHand;
    private boolean cancelled;

    public BlockPlaceEvent(Block placed, ItemStack itemInHand, Player player) {
        super(placed);
        this.itemInHand = itemInHand;
        this.player = player;
    }

    public Player getPlayer() { return player; }
    public Block getBlockPlaced() { return block; }
    public ItemStack getItemInHand() { return itemInHand; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
