/*
 * Shows a paged chest menu of shard-priced shop entries grouped by category, and sells an entry
 * only after a second confirm screen. Each opened menu gets a fresh Holder that records its view,
 * category, page and which entry sits in which slot. The click handler reads that Holder back to
 * decide what a click means. Item clicks open the confirm panel, and Confirm calls buy, which
 * spends shards, gives the item or rolls back, then reopens the browse page through open, which
 * always rebuilds the whole inventory.
 */
package dev.sydatec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Visual browseable Shard Shop.
 *
 * Layout (54-slot):
 *   Slots 0–44      : shop items (45 per page)
 *   Slot  45        : ◀ Previous page
 *   Slot  49        : Balance display (your shard count)
 *   Slot  53        : Next page ▶
 *   Slots 46–48, 50 : category tab buttons
 */
public final class ShardShopGui implements Listener {

    /**
     * Slots below this value are item slots; onClick relies on it also being the first slot of the
     * bottom bar.
     */
    private static final int PAGE_SIZE = 45;
    private static final int PREV_SLOT = 45;
    private static final int BALANCE_SLOT = 49;
    private static final int NEXT_SLOT = 53;
    /**
     * Only four tab slots exist, so categories after the fourth in key order get no button and
     * cannot be reached by a tab click.
     */
    private static final int[] TAB_SLOTS = {46, 47, 48, 50};

    private final SydaTec plugin;

    public ShardShopGui(SydaTec plugin) {
        this.plugin = plugin;
    }

    // ── open ─────────────────────────────────────────────────────────────────

    public void open(Player player, String category, int page) {
        // Callers may pass a stale category or a page of -1 or past the end; both are corrected
        // below rather than rejected.
        ShardManager shards = plugin.shards();
        Map<String, List<ShardManager.ShopEntry>> allEntries = shards.shopEntries();

        // Also needed because picking the first key below would fail on an empty map.
        if (allEntries.isEmpty()) {
            plugin.msg(player, "shard-shop-empty");
            return;
        }

        // pick first category if none requested
        if (category == null || !allEntries.containsKey(category)) {
            // A null or unknown category falls back to the first key in the map's iteration order,
            // the same order the tabs use.
            category = allEntries.keySet().iterator().next();
        }

        List<ShardManager.ShopEntry> entries = allEntries.get(category);
        // Ceiling division with a floor of one page: 90 entries give 2 pages, 91 give 3, and 0
        // entries still give 1 empty page.
        int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps into 0..pages-1, so page 5 with 2 pages becomes 1 and a Previous click from page
        // 0 asks for -1 and stays at 0.
        page = Math.max(0, Math.min(page, pages - 1));

        Holder holder = new Holder();
        holder.category = category;
        holder.page = page;

        // Making the holder the owner is what lets onClick and onDrag recognise this menu through
        // getHolder.
        holder.inventory = Bukkit.createInventory(holder, 54,
                SydaTec.mm("<gradient:#76b900:#b9ff3c><bold>⬡ Shard Shop</bold></gradient>"));

        // Panes go in first so the navigation, balance and tab items set afterwards overwrite
        // them.
        fillBar(holder.inventory);

        // fill shop items for this page
        int start = page * PAGE_SIZE;
        // Stops at the page size or the list end, so a last page may be short; page 1 of 50
        // entries fills slots 0 to 4.
        for (int i = 0; i < PAGE_SIZE && start + i < entries.size(); i++) {
            ShardManager.ShopEntry entry = entries.get(start + i);
            holder.inventory.setItem(i, shopIcon(entry, player));
            // This slot map is the only link onClick has from a clicked slot back to the entry
            // shown there.
            holder.slots.put(i, entry);
        }

        // navigation
        if (page > 0)
            holder.inventory.setItem(PREV_SLOT, navBtn(Material.ARROW, "<yellow>◀ Previous"));
        holder.inventory.setItem(BALANCE_SLOT, balanceIcon(player));
        // Without a next page the pane stays, but a click there still reaches open, which clamps
        // the page.
        if (page < pages - 1)
            holder.inventory.setItem(NEXT_SLOT, navBtn(Material.ARROW, "<yellow>Next ▶"));

        // type tab buttons — one per category
        List<String> cats = new ArrayList<>(allEntries.keySet());
        for (int i = 0; i < cats.size() && i < TAB_SLOTS.length; i++) {
            String cat = cats.get(i);
            boolean active = cat.equals(category);
            // A category whose key is a shard type id uses that type's look; otherwise label and
            // icon come from the key, and the balance shown is for the shard type of the
            // category's first entry.
            ShardManager.ShardType type = shards.type(cat);
            String display = type != null ? type.display() : categoryLabel(cat);
            String colour = type != null ? type.colour() : "<white>";
            Material icon = type != null ? type.icon() : categoryIcon(cat);
            String costType = type != null ? cat : primaryShardType(allEntries.get(cat));
            ItemStack tab = new ItemStack(icon);
            ItemMeta meta = tab.getItemMeta();
            meta.displayName(SydaTec.mm(colour + (active ? "<bold>" : "") + display + " Shop"));
            meta.lore(List.of(
                    SydaTec.mm(active ? "<green>Currently viewing" : "<yellow>Click to browse"),
                    SydaTec.mm("<gray>Balance: <white>"
                            + String.format("%,d", plugin.shards().get(player.getUniqueId(), costType)))));
            tab.setItemMeta(meta);
            holder.inventory.setItem(TAB_SLOTS[i], tab);
        }

        player.openInventory(holder.inventory);
    }

    // ── confirm purchase panel ────────────────────────────────────────────────

    private void openConfirm(Player player, ShardManager.ShopEntry entry, Holder from, int fromSlot) {
        // The confirm holder keeps category and page so Cancel and buy reopen the same browse
        // page; its slot map stays empty because onClick returns before using it in this view.
        Holder holder = new Holder();
        holder.view = View.CONFIRM;
        holder.category = from.category;
        holder.page = from.page;
        holder.confirmEntry = entry;
        holder.confirmSlot = fromSlot;

        holder.inventory = Bukkit.createInventory(holder, 27,
                SydaTec.mm("<gold><bold>Confirm purchase"));

        ItemStack pane = pane();
        // Every slot gets a pane first; slots 11, 13 and 15 are then overwritten.
        for (int i = 0; i < 27; i++)
            holder.inventory.setItem(i, pane);

        // item display in centre
        holder.inventory.setItem(13, shopIcon(entry, player));

        ShardManager.ShardType type = plugin.shards().type(entry.shardType());
        String col = type != null ? type.colour() : "<white>";
        // Read once when the panel opens; buy checks again through spend, so the shown figure can
        // be out of date.
        long balance = plugin.shards().get(player.getUniqueId(), entry.shardType());

        holder.inventory.setItem(11, navBtn(
                Material.LIME_CONCRETE, "<green><bold>CONFIRM",
                col + String.format("%,d", entry.cost()) + " " + (type != null ? type.display() : entry.shardType())
                        + " Shards",
                "<gray>Your balance: " + col + String.format("%,d", balance)));
        holder.inventory.setItem(15, navBtn(
                Material.RED_CONCRETE, "<red><bold>CANCEL"));

        player.openInventory(holder.inventory);
    }

    // ── click handler ─────────────────────────────────────────────────────────

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Holder holder))
            return;

        // Cancelled before any other check, so while this menu is open no click moves items in
        // either inventory, including shift-clicks from the player's own.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player))
            return;
        // Clicks in the lower player inventory stay cancelled but trigger nothing.
        if (event.getClickedInventory() != top)
            return;

        int slot = event.getSlot();

        // ── confirm view ──
        if (holder.view == View.CONFIRM) {
            // Slots 11 and 15 match the Confirm and Cancel buttons placed by openConfirm; other
            // slots in this view do nothing.
            if (slot == 11)
                buy(player, holder);
            else if (slot == 15)
                open(player, holder.category, holder.page);
            return;
        }

        // ── browse view ── shop items (slots 0–44)
        if (slot < PAGE_SIZE) {
            ShardManager.ShopEntry entry = holder.slots.get(slot);
            // Empty slots on a short last page have no mapping and are ignored.
            if (entry != null)
                openConfirm(player, entry, holder, slot);
            return;
        }

        // ── navigation / tabs ──
        Map<String, List<ShardManager.ShopEntry>> allEntries = plugin.shards().shopEntries();
        // Rebuilt from the current entries, so tab index i maps to the same key order open used
        // for drawing, as long as the map's order has not changed meanwhile.
        List<String> cats = new ArrayList<>(allEntries.keySet());

        switch (slot) {
            case PREV_SLOT -> open(player, holder.category, holder.page - 1);
            case NEXT_SLOT -> open(player, holder.category, holder.page + 1);
            case BALANCE_SLOT -> open(player, holder.category, holder.page); // refresh
            default -> {
                // tab switch
                int tabIdx = -1;
                // Maps slots 46–48 and 50 to tab indexes 0–3; any other bar slot gives -1 and is
                // ignored.
                for (int i = 0; i < TAB_SLOTS.length; i++) {
                    if (TAB_SLOTS[i] == slot) {
                        tabIdx = i;
                        break;
                    }
                }
                if (tabIdx >= 0 && tabIdx < cats.size())
                    open(player, cats.get(tabIdx), 0);
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Cancelled in both views, since a drag could spread items into the top inventory without
        // a click event.
        if (event.getView().getTopInventory().getHolder() instanceof Holder)
            event.setCancelled(true);
    }

    // ── purchase ──────────────────────────────────────────────────────────────

    private void buy(Player player, Holder holder) {
        ShardManager.ShopEntry entry = holder.confirmEntry;
        if (entry == null) {
            open(player, holder.category, holder.page);
            return;
        }

        // On false nothing is expected to have been taken, so this path refunds nothing.
        if (!plugin.shards().spend(player.getUniqueId(), entry.shardType(), entry.cost())) {
            plugin.msg(player, "shard-cant-afford",
                    "cost", String.format("%,d", entry.cost()),
                    "type", entry.shardType());
            open(player, holder.category, holder.page);
            return;
        }

        // Cloned so the player never receives the entry's own stored stack.
        ItemStack item = entry.item().clone();
        // A copy of the storage lets a partial fit be undone along with the refund.
        ItemStack[] before = Arrays.stream(player.getInventory().getStorageContents())
                .map(i -> i == null ? null : i.clone()).toArray(ItemStack[]::new);
        // addItem returns whatever did not fit; an empty map means the whole stack was placed.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
        // Any leftover from addItem takes back what did fit and refunds the full cost.
        if (!leftover.isEmpty()) {
            // Restoring the snapshot removes any part of the stack that did fit, then the cost
            // spent above is added back.
            player.getInventory().setStorageContents(before);
            plugin.shards().add(player.getUniqueId(), entry.shardType(), entry.cost());
            plugin.msg(player, "inventory-full");
            open(player, holder.category, holder.page);
            return;
        }

        ShardManager.ShardType type = plugin.shards().type(entry.shardType());
        String typeName = type != null ? type.display() : entry.shardType();
        plugin.msg(player, "shard-bought",
                "item", ShopManager.pretty(entry.item().getType()),
                "cost", String.format("%,d", entry.cost()),
                "type", typeName);
        // Reopening redraws every icon, so balances and affordability lines show the new total.
        open(player, holder.category, holder.page);
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private ItemStack shopIcon(ShardManager.ShopEntry entry, Player player) {
        // Cloned so the cost and balance lines added below do not change the stored entry item.
        ItemStack display = entry.item().clone();
        ItemMeta meta = display.getItemMeta();

        ShardManager.ShardType type = plugin.shards().type(entry.shardType());
        String col = type != null ? type.colour() : "<white>";
        String typeName = type != null ? type.display() : entry.shardType();
        long balance = plugin.shards().get(player.getUniqueId(), entry.shardType());
        // A balance equal to the cost counts as affordable.
        boolean canAfford = balance >= entry.cost();

        // Any lore already on the item is kept and the price lines are appended below it.
        List<Component> lore = meta.lore() != null
                ? new ArrayList<>(meta.lore())
                : new ArrayList<>();
        lore.add(Component.empty());
        lore.add(SydaTec.mm("<gray>Cost: " + col + String.format("%,d", entry.cost()) + " " + typeName + " Shards"));
        lore.add(SydaTec.mm("<gray>Your balance: " + (canAfford ? col : "<red>") + String.format("%,d", balance)));
        lore.add(Component.empty());
        lore.add(SydaTec.mm(canAfford ? "<yellow>Click to purchase" : "<red>Not enough shards"));
        meta.lore(lore);
        display.setItemMeta(meta);
        return display;
    }

    private ItemStack balanceIcon(Player player) {
        // show all shard balances in the balance slot
        ItemStack item = new ItemStack(Material.AMETHYST_SHARD);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(SydaTec.mm("<gradient:#76b900:#b9ff3c><bold>Your Shard Balances"));
        List<Component> lore = new ArrayList<>();
        // One line per shard type, in the iteration order of types().
        for (ShardManager.ShardType type : plugin.shards().types().values()) {
            long bal = plugin.shards().get(player.getUniqueId(), type.id());
            lore.add(SydaTec.mm(type.colour() + type.display() + " Shards: <white>"
                    + String.format("%,d", bal)));
        }
        lore.add(Component.empty());
        lore.add(SydaTec.mm("<gray>Earn shards by selling items,"));
        lore.add(SydaTec.mm("<gray>completing quests, or purchasing"));
        lore.add(SydaTec.mm("<gray>at <gold>store.example"));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Lore is optional; with no extra arguments the button has only a name.
     */
    private ItemStack navBtn(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(SydaTec.mm(name));
        if (lore.length > 0) {
            List<Component> lines = new ArrayList<>();
            for (String line : lore)
                lines.add(SydaTec.mm(line));
            meta.lore(lines);
        }
        item.setItemMeta(meta);
        return item;
    }

    private String categoryLabel(String category) {
        StringBuilder sb = new StringBuilder();
        // Splits on underscores and hyphens and capitalises each part, so "rare_ore-items" becomes
        // "Rare Ore Items"; empty parts from doubled separators are skipped.
        for (String word : category.toLowerCase().split("[_\\-]"))
            if (!word.isEmpty())
                sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(' ');
        return sb.toString().trim();
    }

    private Material categoryIcon(String category) {
        return switch (category.toLowerCase()) {
            case "netherite" -> Material.NETHERITE_INGOT;
            default -> Material.AMETHYST_SHARD;
        };
    }

    private String primaryShardType(List<ShardManager.ShopEntry> entries) {
        // Used only for the tab balance when a category key is not a shard type.
        return entries == null || entries.isEmpty() ? "rtx" : entries.get(0).shardType();
    }

    private ItemStack pane() {
        ItemStack p = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta m = p.getItemMeta();
        // A single space as name keeps the pane's default name from showing on hover.
        m.displayName(Component.space());
        p.setItemMeta(m);
        return p;
    }

    private void fillBar(Inventory inv) {
        ItemStack p = pane();
        // Fills from slot 45 to the end, which in a 54-slot inventory is the whole bottom row.
        for (int i = PAGE_SIZE; i < inv.getSize(); i++)
            inv.setItem(i, p);
    }

    // ── holder ────────────────────────────────────────────────────────────────
    private enum View {
        BROWSE, CONFIRM
    }

    /**
     * Serves both as inventory owner and as per-view state; the listeners recognise menus by this
     * type.
     */
    private static final class Holder implements InventoryHolder {
        View view = View.BROWSE;
        String category;
        int page;
        int confirmSlot;
        ShardManager.ShopEntry confirmEntry;
        final Map<Integer, ShardManager.ShopEntry> slots = new HashMap<>();
        Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
