// Stand-in server: inventories (menus, chests, ender chests, player inventories) and open menu views.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class InventoryImpl implements Inventory {
    final ItemStack[] slots;
    private final InventoryHolder holder;
    final Component title;

    InventoryImpl(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    /** Slots that addItem and the storage contents use. */
    int storageSize() { return slots.length; }

    private static boolean empty(ItemStack i) { return i == null || i.getType().isAir() || i.getAmount() <= 0; }

    @Override public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(int slot) {
        if (empty(slots[slot])) slots[slot] = null;
        return slots[slot];
    }

    @Override public void setItem(int slot, ItemStack item) { slots[slot] = empty(item) ? null : item.clone(); }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // Null, air and zero-amount stacks are skipped silently here, unlike the server's
            // addItem, which throws IllegalArgumentException when one of the passed stacks is
            // null.
            if (empty(item)) continue;
            int amount = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                ItemStack cur = getItem(s);
                if (cur == null || !cur.isSimilar(item) || cur.getAmount() >= max) continue;
                int move = Math.min(amount, max - cur.getAmount());
                cur.setAmount(cur.getAmount() + move);
                amount -= move;
            }
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (getItem(s) != null) continue;
                ItemStack put = item.clone();
                put.setAmount(Math.min(amount, max));
                slots[s] = put;
                amount -= put.getAmount();
            }
            // The passed stack itself is left holding what did not fit, and returned.
            if (amount > 0) {
                item.setAmount(amount);
                left.put(i, item);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        for (int i = 0; i < slots.length; i++) getItem(i);
        return slots.clone();
    }

    @Override public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), storageSize()); }

    @Override
    public void setStorageContents(ItemStack[] items) {
        if (items.length > storageSize()) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + storageSize() + " or less");
        for (int i = 0; i < storageSize(); i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (getItem(i) == null) return i;
        return -1;
    }

    @Override public void clear() { Arrays.fill(slots, null); }
    @Override public InventoryHolder getHolder() { return holder; }

    /** A player's inventory: 36 storage slots, armour 36-39 (helmet 39), off hand 40; slot 0 is held. */
    static final class PlayerInv extends InventoryImpl implements PlayerInventory {
        PlayerInv(PlayerImpl owner) { super(owner, 41, Component.text("Inventory")); }

        @Override int storageSize() { return 36; }

        /**
         * The held slot is fixed at 0, so the main hand is always storage slot 0. On the server
         * this is the player's selected hotbar slot, anywhere from 0 to 8.
         */
        @Override public int getHeldItemSlot() { return 0; }

        @Override
        public ItemStack getItemInMainHand() {
            ItemStack i = getItem(getHeldItemSlot());
            return i != null ? i : new ItemStack(Material.AIR);
        }

        @Override public void setItemInMainHand(ItemStack item) { setItem(getHeldItemSlot(), item); }
        @Override public ItemStack getHelmet() { return getItem(39); }
        @Override public void setHelmet(ItemStack item) { setItem(39, item); }
    }

    /** An open menu: the top inventory over the player's own, with the cursor stack. */
    static final class View implements InventoryView {
        final Inventory top;
        private final PlayerImpl player;
        private ItemStack cursor;

        View(Inventory top, PlayerImpl player) { this.top = top; this.player = player; }

        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return player.getInventory(); }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public ItemStack getCursor() { return cursor == null || cursor.getAmount() <= 0 ? null : cursor; }
        @Override public void setCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item; }
    }
}
