// Stand-in of the Paper API: an inventory (slots holding item stacks).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    /** The live stack in the slot, or null when empty. */
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    ItemStack[] getContents();
    ItemStack[] getStorageContents();
    void setStorageContents(ItemStack[] items);
    /** The first empty storage slot, or -1. */
    int firstEmpty();
    void clear();
    InventoryHolder getHolder();
}
