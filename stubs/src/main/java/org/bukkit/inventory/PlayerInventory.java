// Stand-in of the Paper API: a player's inventory (0-8 hotbar, 9-35 main, 36-39 armour, 40 off hand).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** Never null: an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    int getHeldItemSlot();
    ItemStack getHelmet();
    void setHelmet(ItemStack item);
}
