/*
 * Loads shop.yml into categories of priced items and answers price lookups for selling and buying,
 * keyed by material name or, for enchanted books, by enchantment and level. load builds fresh maps
 * and then swaps both volatile fields, so readers see a complete set and key lookups pick up a
 * reload. open draws a 54-slot menu whose Holder remembers the category, page and the item key
 * behind each slot; onClick reads that holder to buy, page or switch tabs. buy checks room and
 * funds and takes the money before it gives or gifts the item.
 */
package dev.sydatec;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The server shop: per-item prices from shop.yml (used by /shop, /sell and /worth) and the /shop
 * menu. Slots 0-44 hold items; the bar has previous (45), next (53), balance (49) and up to six
 * category tabs.
 */
public final class ShopManager implements Listener {

    /**
     * Item slots 0 to 44 of the 54-slot menu; the last row is the control bar.
     */
    private static final int PAGE_SIZE = 45;
    /**
     * Tab slots around the balance at 49; categories past the sixth get no tab.
     */
    private static final int[] TAB_SLOTS = {46, 47, 48, 50, 51, 52};
    /**
     * Numerals for levels 1 to 10 in labels; other levels print as plain numbers.
     */
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    /** One shop item. {@code enchant} is set only for an enchanted book. Prices are per item; null = not sold/bought. */
    record Entry(Material material, Enchantment enchant, int level, Double buy, Double sell) {
        /**
         * Plain materials key by name, such as DIAMOND; books by enchantment and level, such as
         * sharpness:5, matching bookKey.
         */
        String key() { return enchant == null ? material.name() : bookKey(enchant, level); }

        ItemStack item(int amount) {
            ItemStack it = new ItemStack(material, amount);
            // The stored enchant is added only when the meta is book storage meta; the true flag
            // lets the level exceed the enchantment's normal maximum.
            if (enchant != null && it.getItemMeta() instanceof EnchantmentStorageMeta meta) {
                meta.addStoredEnchant(enchant, level, true);
                it.setItemMeta(meta);
            }
            return it;
        }
    }

    /**
     * A shop tab: lowercased id, MiniMessage display text, tab icon and its entries in file order.
     */
    record Category(String id, String display, Material icon, List<Entry> entries) {}

    private final SydaTec plugin;
    /** Both maps are replaced whole on load. Keys: lowercased category id; material name or "sharpness:5" for books. */
    private volatile Map<String, Category> categories = Map.of();
    private volatile Map<String, Entry> byKey = Map.of();

    public ShopManager(SydaTec plugin) {
        this.plugin = plugin;
        load();
    }

    /** Reads shop.yml from the data folder; an entry that does not parse, or repeats an item, is logged and skipped. */
    public void load() {
        // A missing or unreadable file yields an empty configuration, which leaves both maps empty
        // so open replies shop-empty.
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "shop.yml"));
        Map<String, Category> cats = new LinkedHashMap<>();
        Map<String, Entry> keys = new HashMap<>();
        ConfigurationSection sec = yml.getConfigurationSection("categories");
        if (sec != null) {
            // Categories keep file order through the LinkedHashMap, which fixes both the tab order
            // and the first-category fallback.
            for (String id : sec.getKeys(false)) {
                ConfigurationSection c = sec.getConfigurationSection(id);
                if (c == null) continue;
                List<Entry> entries = new ArrayList<>();
                for (Map<?, ?> raw : c.getMapList("items")) {
                    Entry e;
                    // price throws on a negative or non-numeric price; that becomes the same skip
                    // as a null from parse.
                    try {
                        e = parse(raw);
                    } catch (IllegalArgumentException ex) {
                        e = null;
                    }
                    // putIfAbsent lets the first entry for a key win across all categories; a
                    // later one with the same key, even in another category, is skipped.
                    if (e == null || keys.putIfAbsent(e.key(), e) != null) {
                        plugin.getLogger().warning("shop.yml: skipping bad or duplicate entry in " + id + ": " + raw);
                        continue;
                    }
                    entries.add(e);
                }
                // Without a valid icon the tab shows the first entry's material, or a chest for an
                // empty category.
                Material icon = Material.matchMaterial(c.getString("icon", ""));
                if (icon == null) icon = entries.isEmpty() ? Material.CHEST : entries.get(0).material();
                String key = id.toLowerCase(Locale.ROOT);
                // Display defaults to the id in words, so an id of ore_blocks shows as Ore Blocks.
                cats.put(key, new Category(key, c.getString("display", words(id)), icon, entries));
            }
        }
        // Fields are assigned only after the whole file is read, so a half-built map is never
        // visible.
        categories = cats;
        byKey = keys;
        plugin.getLogger().info("Loaded " + keys.size() + " shop items in " + cats.size() + " categories.");
    }

    private Entry parse(Map<?, ?> raw) {
        Material mat = Material.matchMaterial(String.valueOf(raw.get("material")));
        if (mat == null || mat.isAir() || !mat.isItem()) return null;
        // Either price may be absent but not both; an entry with only sell can be sold to the shop
        // but not bought from it.
        Double buy = price(raw.get("buy")), sell = price(raw.get("sell"));
        if (buy == null && sell == null) return null;
        // Potions cannot be told apart here, so only books may be priced beyond their material.
        if (mat != Material.ENCHANTED_BOOK) return needsActualItem(mat) ? null : new Entry(mat, null, 0, buy, sell);
        // The enchantment name is lowercased and looked up under the minecraft namespace only.
        Enchantment ench = Enchantment.getByKey(NamespacedKey.minecraft(
                String.valueOf(raw.get("enchantment")).toLowerCase(Locale.ROOT)));
        // Level defaults to 1 when absent; a value YAML does not read as an integer, such as 2.5
        // or "5", makes the entry invalid.
        Object level = raw.get("level") != null ? raw.get("level") : 1;
        if (ench == null || !(level instanceof Integer lvl) || lvl < 1) return null;
        return new Entry(mat, ench, lvl, buy, sell);
    }

    private static Double price(Object o) {
        if (o == null) return null;
        // Zero is a valid price; a string such as "5" is not a Number and throws.
        if (o instanceof Number n && n.doubleValue() >= 0) return n.doubleValue();
        throw new IllegalArgumentException("bad price " + o);
    }

    // --- prices & names ------------------------------------------------------------------

    /** DIAMOND_SWORD becomes "Diamond Sword". */
    public static String pretty(Material material) {
        return words(material.name());
    }

    private static String words(String s) {
        StringBuilder sb = new StringBuilder();
        // Splits on underscores and hyphens and capitalises each word; empty pieces from doubled
        // separators are dropped.
        for (String w : s.toLowerCase(Locale.ROOT).split("[_\\-]")) {
            if (!w.isEmpty()) sb.append(' ').append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString().trim();
    }

    private static String bookKey(Enchantment ench, int level) {
        // Uses the key without its namespace, so Sharpness 5 becomes sharpness:5.
        return ench.getKey().getKey() + ":" + level;
    }

    /** Plain item name; an enchanted book lists its stored enchantments, e.g. "Enchanted Book (Sharpness V)". */
    public String labelFor(ItemStack stack) {
        String name = pretty(stack.getType());
        if (stack.getType() != Material.ENCHANTED_BOOK
                || !(stack.getItemMeta() instanceof EnchantmentStorageMeta meta) || !meta.hasStoredEnchants()) return name;
        List<String> parts = new ArrayList<>();
        // Single-level enchantments at level 1 get no numeral, so Mending shows bare, Sharpness 5
        // shows Sharpness V and level 12 shows 12.
        meta.getStoredEnchants().forEach((ench, lvl) -> parts.add(words(ench.getKey().getKey())
                + (ench.getMaxLevel() == 1 && lvl == 1 ? "" : " " + (lvl >= 1 && lvl <= 10 ? ROMAN[lvl - 1] : lvl))));
        return name + " (" + String.join(", ", parts) + ")";
    }

    /** A book matches only with exactly one stored enchantment; potions never match. */
    private Entry entryFor(ItemStack stack) {
        Material mat = stack.getType();
        if (mat != Material.ENCHANTED_BOOK) return needsActualItem(mat) ? null : byKey.get(mat.name());
        // A book with several stored enchantments has no single price, so it matches nothing.
        if (!(stack.getItemMeta() instanceof EnchantmentStorageMeta meta) || meta.getStoredEnchants().size() != 1) return null;
        Map.Entry<Enchantment, Integer> e = meta.getStoredEnchants().entrySet().iterator().next();
        return byKey.get(bookKey(e.getKey(), e.getValue()));
    }

    public Double buyPriceOf(ItemStack stack) {
        Entry e = entryFor(stack);
        return e == null ? null : e.buy();
    }

    /** Only plain stacks are bought, so renamed, enchanted or worn items (and shard items) are never sold by accident. */
    public Double sellPriceOf(ItemStack stack) {
        // Enchanted books are exempt because their stored enchantments live in the meta.
        if (stack.getType() != Material.ENCHANTED_BOOK && stack.hasItemMeta()) return null;
        Entry e = entryFor(stack);
        return e == null ? null : e.sell();
    }

    /** True where the material alone does not fix the price: enchanted books and potions. */
    public boolean needsActualItem(Material material) {
        // Covers POTION and any material ending in _POTION, such as splash and lingering potions.
        return material == Material.ENCHANTED_BOOK || material == Material.POTION || material.name().endsWith("_POTION");
    }

    public Double buyPriceOfMaterial(Material material) {
        // Books and potions get no material-only price, since their price depends on the item
        // itself.
        Entry e = needsActualItem(material) ? null : byKey.get(material.name());
        return e == null ? null : e.buy();
    }

    public Double sellPriceOfMaterial(Material material) {
        Entry e = needsActualItem(material) ? null : byKey.get(material.name());
        return e == null ? null : e.sell();
    }

    public Set<String> categoryIds() {
        // The key view of the map current at the call; a later reload swaps in a new map and
        // leaves this view unchanged.
        return categories.keySet();
    }

    /** Sends a buy/sell reply, as its one-line "-compact" variant when the player turned on Compact Chat. */
    void reply(Player player, String key, String... placeholders) {
        boolean compact = plugin.settings().getSetting(player.getUniqueId(), SettingsGui.Setting.COMPACT_CHAT);
        plugin.msg(player, compact ? key + "-compact" : key, placeholders);
    }

    // --- menu ----------------------------------------------------------------------------

    /** Marks the menu and keeps its category, page and the item key behind each slot. */
    private static final class Holder implements InventoryHolder {
        /**
         * Category and page count are fixed when drawn; paging reopens a new menu rather than
         * editing this one.
         */
        final String category;
        final int page, pages;
        /**
         * Filled only for slots 0 to 44 that show an entry; empty slots have no key.
         */
        final Map<Integer, String> slots = new HashMap<>();
        Inventory inventory;

        Holder(String category, int page, int pages) {
            this.category = category;
            this.page = page;
            this.pages = pages;
        }

        @Override
        public Inventory getInventory() { return inventory; }
    }

    /** Opens a category (unknown or null = the first) at a page, clamped to the pages it has. */
    public void open(Player player, String category, int page) {
        Map<String, Category> cats = categories;
        if (cats.isEmpty()) {
            plugin.msg(player, "shop-empty");
            return;
        }
        Category cat = cats.getOrDefault(category == null ? "" : category.toLowerCase(Locale.ROOT),
                cats.values().iterator().next());
        List<Entry> entries = cat.entries();
        // Ceiling division with at least one page: 45 entries give 1 page, 46 give 2, none still
        // give 1.
        int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // The requested page is clamped, so -1 opens the first page and 99 the last.
        Holder h = new Holder(cat.id(), Math.max(0, Math.min(page, pages - 1)), pages);
        h.inventory = Bukkit.createInventory(h, 54, SydaTec.mm(
                "<gradient:#76b900:#b9ff3c><bold>Shop</bold></gradient> <dark_gray>» </dark_gray>" + cat.display()));

        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta paneMeta = pane.getItemMeta();
        paneMeta.displayName(Component.space());
        pane.setItemMeta(paneMeta);
        // The pane fills the whole bar first; buttons placed after overwrite their slots.
        for (int i = PAGE_SIZE; i < 54; i++) h.inventory.setItem(i, pane);

        int start = h.page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && start + i < entries.size(); i++) {
            Entry e = entries.get(start + i);
            h.inventory.setItem(i, icon(e));
            h.slots.put(i, e.key());
        }
        if (h.page > 0) h.inventory.setItem(45, button(Material.ARROW, "<yellow>◀ Previous"));
        if (h.page < pages - 1) h.inventory.setItem(53, button(Material.ARROW, "<yellow>Next ▶"));
        h.inventory.setItem(49, balanceIcon(player, h));
        List<Category> list = new ArrayList<>(cats.values());
        // Tabs follow the same order as categoryIds, which onClick relies on to map a tab slot
        // back to a category.
        for (int i = 0; i < list.size() && i < TAB_SLOTS.length; i++) {
            Category c = list.get(i);
            boolean active = c.id().equals(cat.id());
            h.inventory.setItem(TAB_SLOTS[i], button(c.icon(), (active ? "<bold>" : "") + c.display(),
                    active ? "<green>Currently viewing" : "<yellow>Click to browse"));
        }
        player.openInventory(h.inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Holder h)) return;
        // Every click is cancelled while the menu is on top, including clicks in the player's own
        // inventory, so no item moves in or out.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player) || event.getClickedInventory() != top) return;
        int slot = event.getSlot();
        if (slot < PAGE_SIZE) {
            // Looked up again by key, so a reload since drawing applies its current price.
            String key = h.slots.get(slot);
            Entry e = key == null ? null : byKey.get(key);
            // Items without a buy price show in the menu but ignore clicks.
            if (e == null || e.buy() == null) return;
            buy(player, e, event.isShiftClick());
            // Only the balance button is redrawn after a buy; the rest of the page stays as drawn.
            top.setItem(49, balanceIcon(player, h));
        } else if (slot == 45 && h.page > 0) {
            // The arrow slots act only when the matching arrow was drawn; otherwise the click
            // falls through and matches no tab.
            open(player, h.category, h.page - 1);
        } else if (slot == 53 && h.page < h.pages - 1) {
            open(player, h.category, h.page + 1);
        } else {
            // Tab slots are matched by position against the current category order.
            List<String> ids = new ArrayList<>(categories.keySet());
            for (int i = 0; i < TAB_SLOTS.length; i++) {
                if (TAB_SLOTS[i] == slot && i < ids.size()) open(player, ids.get(i), 0);
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Holder) event.setCancelled(true);
    }

    /**
     * Buys one, or a full stack. Room (unless gifting) and money are checked, and the money taken,
     * before anything is handed out; a refused buy changes nothing.
     */
    private void buy(Player player, Entry entry, boolean stack) {
        EconomyManager eco = plugin.economy();
        ItemStack item = entry.item(1);
        // Shift-click buys the material's max stack size, so 64 for most blocks and 1 for tools.
        if (stack) item.setAmount(item.getMaxStackSize());
        // Example: a buy price of 2.5 on a 64 stack costs 160.
        double price = entry.buy() * item.getAmount();
        GiftManager.GiftTarget gift = plugin.gifts().activeTarget(player.getUniqueId());
        // Room is not checked when gifting because the item goes to the recipient, not this
        // inventory.
        if (gift == null && !AuctionGui.canFit(player.getInventory(), item)) {
            plugin.msg(player, "inventory-full");
            return;
        }
        // A failed withdraw means the player could not pay; nothing has changed at this point.
        if (!eco.withdraw(player.getUniqueId(), price)) {
            plugin.msg(player, "not-enough-money", "amount", eco.formatFull(price));
            return;
        }
        String name = labelFor(item);
        String amount = String.valueOf(item.getAmount());
        // Balance is read after the withdrawal so the reply shows what is left.
        String balance = eco.formatFull(eco.get(player.getUniqueId()));
        if (gift != null) {
            plugin.gifts().deliver(gift.recipient(), gift.recipientName(), item, player, name);
            reply(player, "shop-gifted", "amount", amount, "item", name, "price", eco.formatFull(price),
                    "player", gift.recipientName(), "balance", balance);
        } else {
            player.getInventory().addItem(item);
            reply(player, "shop-bought", "amount", amount, "item", name, "price", eco.formatFull(price),
                    "balance", balance);
        }
    }

    private ItemStack icon(Entry e) {
        EconomyManager eco = plugin.economy();
        ItemStack icon = e.item(1);
        int stack = icon.getMaxStackSize();
        List<String> lore = new ArrayList<>();
        lore.add("<gray>Buy: " + (e.buy() != null ? "<green>" + eco.formatFull(e.buy()) + " <gray>each" : "<red>Not sold"));
        lore.add("<gray>Sell: " + (e.sell() != null ? "<gold>" + eco.formatFull(e.sell()) + " <gray>each" : "<red>Not bought"));
        if (e.buy() != null) {
            lore.add("");
            lore.add("<yellow>Click to buy 1");
            // The shift-click line appears only for items that stack, with the full stack's price.
            if (stack > 1) lore.add("<yellow>Shift-click to buy " + stack + " <gray>(" + eco.formatFull(e.buy() * stack) + ")");
        }
        ItemMeta meta = icon.getItemMeta();
        meta.lore(lore.stream().map(SydaTec::mm).toList());
        icon.setItemMeta(meta);
        return icon;
    }

    private ItemStack balanceIcon(Player player, Holder h) {
        // Also shows the page, taken from the holder, so the redraw after a buy keeps it.
        return button(Material.GOLD_INGOT,
                "<gold>Balance: <white>" + plugin.economy().formatFull(plugin.economy().get(player.getUniqueId())),
                "<gray>Page <white>" + (h.page + 1) + "<gray>/<white>" + h.pages);
    }

    private static ItemStack button(Material material, String name, String... lore) {
        ItemStack it = new ItemStack(material);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(SydaTec.mm(name));
        if (lore.length > 0) meta.lore(Arrays.stream(lore).map(SydaTec::mm).toList());
        it.setItemMeta(meta);
        return it;
    }
}
