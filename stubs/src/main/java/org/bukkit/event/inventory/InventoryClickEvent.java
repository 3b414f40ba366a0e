// Stand-in of the Paper API: a click in an open menu.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final Inventory clicked;
    private final int slot;
    private final boolean shift;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, Inventory clicked, int slot, boolean shift) {
        super(view);
        this.clicked = clicked; this.slot = slot; this.shift = shift;
    }

    /** The inventory the slot belongs to (the top or the player's own). */
    public Inventory getClickedInventory() { return clicked; }
    /** The slot within the clicked inventory. */
    public int getSlot() { return slot; }
    public boolean isShiftClick() { return shift; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
