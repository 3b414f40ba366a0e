// Stand-in of the Paper API: the state of a chest block.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Chest extends BlockState, InventoryHolder {
    /** The chest's own (live) 27-slot inventory. */
    Inventory getBlockInventory();
}
