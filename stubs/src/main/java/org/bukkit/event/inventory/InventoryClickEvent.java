// Stand-in of the Paper API: a click in an open menu.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final Inventory clicked;
    private final int slot, rawSlot;
    private final boolean shift, right;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, Inventory clicked, int slot, int rawSlot, boolean shift, boolean right) {
        super(view);
        this.clicked = clicked; this.slot = slot; this.rawSlot = rawSlot; this.shift = shift; this.right = right;
    }

    /** The inventory the slot belongs to (the top or the player's own). */
    public Inventory getClickedInventory() { return clicked; }
    /** The slot within the clicked inventory. */
    public int getSlot() { return slot; }
    public int getRawSlot() { return rawSlot; }
    public boolean isShiftClick() { return shift; }
    public boolean isRightClick() { return right; }
    public boolean isLeftClick() { return !right; }
    public ItemStack getCurrentItem() { return clicked == null ? null : clicked.getItem(slot); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
