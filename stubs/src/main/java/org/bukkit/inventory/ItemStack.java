// Stand-in of the Paper API: a stack of items.
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.ItemMetaImpl;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMetaImpl meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta (null for air); changes apply through setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : ItemMetaImpl.create(type);
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : ((ItemMetaImpl) meta).clone();
        // This always returns true, but Paper returns false when the meta cannot apply to the
        // item's type.
        return true;
    }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    public Map<Enchantment, Integer> getEnchantments() { return meta == null ? Map.of() : meta.getEnchants(); }

    public boolean containsEnchantment(Enchantment enchantment) { return getEnchantments().containsKey(enchantment); }

    /** Same type and meta (amount ignored). */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && ItemMetaImpl.key(meta).equals(ItemMetaImpl.key(other.meta));
    }

    /** Refuses a count outside 1-99, as the host's item codec does. */
    public byte[] serializeAsBytes() {
        if (amount < 1 || amount > 99) throw new IllegalArgumentException("Item count out of range [1-99]: " + amount);
        // This writes UTF-8 text (the type name and count, then the meta key lines), not Paper's
        // NBT form, and deserializeBytes reads only this text form.
        return (type.name() + " " + amount + "\n" + ItemMetaImpl.key(meta)).getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n");
        String[] head = lines[0].split(" ");
        Material type = Material.valueOf(head[0]);
        ItemStack item = new ItemStack(type, Integer.parseInt(head[1]));
        if (lines.length > 1) {
            item.meta = (ItemMetaImpl) ItemMetaImpl.create(type);
            for (int i = 1; i < lines.length; i++) item.meta.read(lines[i]);
        }
        return item;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack i && i.amount == amount && isSimilar(i); }
    @Override public int hashCode() { return (type.hashCode() * 31 + amount) * 31 + ItemMetaImpl.key(meta).hashCode(); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + ItemMetaImpl.key(meta).replace('\n', ';') : "") + "}"; }
}
