// Stand-in of the Paper API: an open menu (top inventory over the player's own).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    /** The stack held on the cursor, or null. */
    ItemStack getCursor();
    void setCursor(ItemStack item);
}
