// Stand-in of the Paper API: an item's name, lore, enchantments and custom data.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    /** Null when unset. */
    Component displayName();
    void displayName(Component name);
    boolean hasLore();
    /** A copy, or null when unset. */
    List<Component> lore();
    void lore(List<Component> lore);
    boolean hasEnchants();
    Map<Enchantment, Integer> getEnchants();
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    PersistentDataContainer getPersistentDataContainer();
    ItemMeta clone();
}
