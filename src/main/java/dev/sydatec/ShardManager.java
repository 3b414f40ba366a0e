/*
 * Loads shard currency types and a categorised shop catalogue from shards.yml, keeps each player's
 * balances in memory keyed by UUID and type id, and tags items with persistent data so shards,
 * redeemable items and special items can be recognised later. The constructor copies the bundled
 * shards.yml if it is absent, then runs load() and loadBalances(). add and spend change the
 * balance maps and each then calls save(true). save turns the balances into YAML text on the
 * calling thread and writes it through a temporary file under a lock, with a counter that drops
 * writes older than the last completed one. Type ids are lowercased when stored and when looked
 * up, so lookups ignore case.
 */
package dev.sydatec;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Shard currency system.
 *
 * Shard types and shop entries are defined in shards.yml.
 *
 * Balances are persisted to shard-balances.yml.
 */
public final class ShardManager {

    // ── Shard type record ─────────────────────────────────────────────────────

    public record ShardType(
            String   id,
            String   display,
            String   colour,
            String   lore,
            Material icon,
            int      glint
    ) {}

    // ── Shop entry record ─────────────────────────────────────────────────────

    /** One purchasable item in the shard shop. */
    public record ShopEntry(
            String   id,
            String   shardType,
            long     cost,
            String   category,
            ItemStack item
    ) {}

    // ── Fields ────────────────────────────────────────────────────────────────

    private final SydaTec plugin;

    /**
     * Persistent-data keys under the plugin's namespace; each one tags item meta so the is/get
     * methods below can recognise items made by this class.
     */
    private final NamespacedKey SHARD_KEY;
    private final NamespacedKey SHARD_TYPE_KEY;
    private final NamespacedKey SPECIAL_KEY;
    private final NamespacedKey REDEEM_TYPE_KEY;
    private final NamespacedKey REDEEM_AMOUNT_KEY;

    /**
     * Balance store that loadBalances reads and save rewrites as a whole.
     */
    private final File balFile;

    private final File shardYml;
    /**
     * Keyed by lowercased id; insertion order follows shards.yml, and formatBalance lists types in
     * that order.
     */
    private final Map<String, ShardType>           types       = new LinkedHashMap<>();
    // category → ordered list of shop entries
    private final Map<String, List<ShopEntry>>     shopEntries = new LinkedHashMap<>();

    /**
     * Outer and inner maps are ConcurrentHashMaps; inner maps map a lowercased type id to an
     * amount.
     */
    private final Map<UUID, Map<String, Long>> balances = new java.util.concurrent.ConcurrentHashMap<>();

    // ── Constructor ───────────────────────────────────────────────────────────

    public ShardManager(SydaTec plugin) {
        this.plugin          = plugin;
        this.SHARD_KEY       = new NamespacedKey(plugin, "shard_amount");
        this.SHARD_TYPE_KEY  = new NamespacedKey(plugin, "shard_type");
        this.SPECIAL_KEY     = new NamespacedKey(plugin, "special");
        this.REDEEM_TYPE_KEY = new NamespacedKey(plugin, "redeem_type");
        this.REDEEM_AMOUNT_KEY = new NamespacedKey(plugin, "redeem_amount");
        this.balFile = new File(plugin.getDataFolder(), "shard-balances.yml");
        this.shardYml = new File(plugin.getDataFolder(), "shards.yml");
        // Copies the bundled default only when no file exists, so an edited shards.yml is never
        // overwritten here.
        if (!shardYml.exists()) plugin.saveResource("shards.yml", false);
        load();
        loadBalances();
    }

    // ── Config loading ────────────────────────────────────────────────────────

    public void load() {
        // Clearing first lets load() be called again as a reload, so types or entries removed from
        // the file disappear.
        types.clear();
        shopEntries.clear();
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(shardYml);

        // ── Shard types ───────────────────────────────────────────────────────
        ConfigurationSection typeSec = yml.getConfigurationSection("types");
        if (typeSec != null) {
            for (String id : typeSec.getKeys(false)) {
                ConfigurationSection t = typeSec.getConfigurationSection(id);
                if (t == null) continue;
                // An unknown or missing icon name falls back to AMETHYST_SHARD rather than
                // skipping the type.
                Material icon = parseMaterial(t.getString("icon", "AMETHYST_SHARD"), Material.AMETHYST_SHARD);
                // Ids that differ only in case collide here and the later section wins.
                types.put(id.toLowerCase(Locale.ROOT),
                        new ShardType(id.toLowerCase(Locale.ROOT),
                                t.getString("display", id),
                                t.getString("colour", "<white>"),
                                t.getString("lore", ""),
                                icon,
                                t.getInt("glint", 0)));
            }
        }

        // ── Shop entries ──────────────────────────────────────────────────────
        ConfigurationSection shopSec = yml.getConfigurationSection("shop");
        if (shopSec != null) {
            for (String category : shopSec.getKeys(false)) {
                ConfigurationSection catSec = shopSec.getConfigurationSection(category);
                if (catSec == null) continue;
                List<ShopEntry> entries = new ArrayList<>();
                for (Map<?, ?> entry : catSec.getMapList("items")) {
                    ItemStack item = buildShopItem(entry);
                    // Entries with an unknown material are skipped entirely; buildShopItem has
                    // already logged a warning.
                    if (item == null) continue;
                    Object shardObj  = entry.get("shard");
                    // An entry with no shard key is priced in the "rtx" type.
                    String shardType = (shardObj != null ? String.valueOf(shardObj) : "rtx").toLowerCase(Locale.ROOT);
                    Object costObj   = entry.get("cost");
                    // Only a YAML number counts; a quoted cost such as "50" is a String and falls
                    // back to 100.
                    long cost = costObj instanceof Number costN ? costN.longValue() : 100L;
                    Object idObj        = entry.get("id");
                    // Without an explicit id the entry uses the lowercased material name, e.g.
                    // DIAMOND_SWORD gives "diamond_sword", so two such entries can share an id.
                    String entryId      = idObj != null
                            ? String.valueOf(idObj)
                            : item.getType().name().toLowerCase(Locale.ROOT);
                    entries.add(new ShopEntry(entryId, shardType, cost, category, item));
                }
                // Category keys keep their original case, and a category without items still gets
                // an empty list.
                shopEntries.put(category, entries);
            }
        }

        plugin.getLogger().info("Loaded " + types.size() + " shard types, "
                + shopEntries.values().stream().mapToInt(List::size).sum() + " shard shop items.");
    }

    @SuppressWarnings("unchecked")
    private ItemStack buildShopItem(Map<?, ?> entry) {
        Object matObj = entry.get("material");
        // A missing material defaults to BOOK, while an unknown name yields null because the
        // fallback passed is null.
        Material mat = parseMaterial(matObj != null ? String.valueOf(matObj) : "BOOK", null);
        if (mat == null) {
            plugin.getLogger().warning("shards.yml: unknown material " + entry.get("material"));
            return null;
        }

        ItemStack item = new ItemStack(mat);
        Object amtObj = entry.get("amount");
        // The amount is applied as given, with no range check.
        if (amtObj instanceof Number amtN) item.setAmount(amtN.intValue());

        ItemMeta meta = item.getItemMeta();
        Object nameObj = entry.get("name");
        if (nameObj instanceof String nameStr)
            meta.displayName(SydaTec.mm(nameStr));

        List<Component> lore = new ArrayList<>();
        // YAML maps return raw lists
        List<Object> loreList = (List<Object>) entry.get("lore");
        if (loreList != null) {
            for (Object line : loreList) {
                lore.add(SydaTec.mm(String.valueOf(line)));
            }
        }
        // With no lore lines the item's default lore is left untouched.
        if (!lore.isEmpty()) meta.lore(lore);

        // Optional enchantments on base item as "key:level" strings
        List<Object> enchList = (List<Object>) entry.get("enchantments");
        if (enchList != null) {
            for (Object e : enchList) {
                // Format is "key:level" in the minecraft namespace, e.g. "sharpness:5". A missing
                // level means 1, and unknown keys and levels that aren't whole numbers are ignored.
                String[] parts = String.valueOf(e).split(":");
                Enchantment ench = Enchantment.getByKey(
                        NamespacedKey.minecraft(parts[0].toLowerCase(Locale.ROOT)));
                if (ench != null) {
                    int level;
                    try {
                        level = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
                    } catch (NumberFormatException ex) {
                        continue;
                    }
                    // The true flag ignores the vanilla level cap, so an entry such as
                    // sharpness:10 keeps level 10.
                    meta.addEnchant(ench, level, true);
                }
            }
        }

        Object specialObj = entry.get("special");
        if (specialObj != null) {
            // Stored lowercased; isSpecial compares ignoring case either way.
            meta.getPersistentDataContainer().set(SPECIAL_KEY, PersistentDataType.STRING,
                    String.valueOf(specialObj).toLowerCase(Locale.ROOT));
        }

        // Redeemable items carry a redeem type and amount
        Object redeemTypeObj = entry.get("redeem-type");
        if (redeemTypeObj != null) {
            Object redeemAmountObj = entry.get("redeem-amount");
            // A missing or non-numeric redeem-amount is stored as 0, and the item still counts as
            // redeemable because isRedeemable checks only the type key.
            long redeemAmount = redeemAmountObj instanceof Number n ? n.longValue() : 0L;
            meta.getPersistentDataContainer().set(REDEEM_TYPE_KEY, PersistentDataType.STRING,
                    String.valueOf(redeemTypeObj).toLowerCase(Locale.ROOT));
            meta.getPersistentDataContainer().set(REDEEM_AMOUNT_KEY, PersistentDataType.LONG, redeemAmount);
        }

        item.setItemMeta(meta);
        return item;
    }

    /** Returns true if {@code item} is a redeemable shop item. */
    public boolean isRedeemable(ItemStack item) {
        // Null items and items without meta are never redeemable, which also guards redeemType and
        // redeemAmount.
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer()
                .has(REDEEM_TYPE_KEY, PersistentDataType.STRING);
    }

    /** The lowercase redeem type, or null if not redeemable. */
    public String redeemType(ItemStack item) {
        if (!isRedeemable(item)) return null;
        return item.getItemMeta().getPersistentDataContainer()
                .get(REDEEM_TYPE_KEY, PersistentDataType.STRING);
    }

    /** The currency amount this redeemable item grants when claimed. 0 if not redeemable. */
    public long redeemAmount(ItemStack item) {
        if (!isRedeemable(item)) return 0L;
        Long v = item.getItemMeta().getPersistentDataContainer()
                .get(REDEEM_AMOUNT_KEY, PersistentDataType.LONG);
        // Covers an item carrying a redeem type but no amount tag.
        return v != null ? v : 0L;
    }

    public boolean isSpecial(ItemStack item, String id) {
        if (item == null || !item.hasItemMeta()) return false;
        String tag = item.getItemMeta().getPersistentDataContainer()
                .get(SPECIAL_KEY, PersistentDataType.STRING);
        // A null id or an item without the special tag gives false.
        return tag != null && tag.equalsIgnoreCase(id);
    }

    // ── Balance persistence ───────────────────────────────────────────────────

    private void loadBalances() {
        // With no balance file every player starts with an empty balance.
        if (!balFile.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(balFile);
        for (String uuidStr : yml.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                Map<String, Long> map = new java.util.concurrent.ConcurrentHashMap<>();
                ConfigurationSection sec = yml.getConfigurationSection(uuidStr);
                if (sec != null)
                    for (String type : sec.getKeys(false))
                        map.put(type.toLowerCase(Locale.ROOT), sec.getLong(type));
                balances.put(uuid, map);
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Skipping bad shard-balance entry: " + uuidStr);
            }
        }
    }

    public void save(boolean async) {
        YamlConfiguration yml = new YamlConfiguration();
        balances.forEach((uuid, map) ->
                map.forEach((type, amount) -> {
                    // Zero and negative balances are left out of the file, so they come back as
                    // absent, which get reports as 0 anyway.
                    if (amount > 0) yml.set(uuid + "." + type, amount);
                }));

        // Serialising here fixes the snapshot at call time, so the background task writes a plain
        // string and never reads the live maps.
        String data = yml.saveToString();
        // Serialize async writes + drop stale ones
        long number = saveCounter.incrementAndGet();
        Runnable write = () -> {
            synchronized (writeLock) {
                // Drops writes that lost the race, e.g. saves 5 and 6 are queued, 6 finishes and
                // sets lastWritten to 6, then 5 finds 5 < 6 and returns.
                if (number < lastWritten) return;
                try {
                    plugin.getDataFolder().mkdirs();
                    java.nio.file.Path target = balFile.toPath();
                    // Writing to a sibling temp file and then moving it over the target means a
                    // failed writeString leaves the previous balance file intact.
                    java.nio.file.Path tmp = target.resolveSibling("shard-balances.yml.tmp");
                    java.nio.file.Files.writeString(tmp, data);
                    java.nio.file.Files.move(tmp, target,
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    // Updated only after a successful move, so a failed write does not cause older
                    // pending writes to be dropped.
                    lastWritten = number;
                } catch (java.io.IOException ex) {
                    plugin.getLogger().severe("Could not save shard-balances.yml: " + ex.getMessage());
                }
            }
        };
        // When async is false the write runs on the calling thread and returns only after the file
        // is replaced or the error is logged.
        if (async) Bukkit.getScheduler().runTaskAsynchronously(plugin, write);
        else       write.run();
    }

    private final AtomicLong saveCounter = new AtomicLong();
    private final Object writeLock = new Object();
    /**
     * Read and written only inside writeLock.
     */
    private long lastWritten = 0;

    // ── Balance API ───────────────────────────────────────────────────────────

    public long get(UUID uuid, String type) {
        Map<String, Long> map = balances.get(uuid);
        // Unknown players and unknown types both read as 0.
        return map == null ? 0L : map.getOrDefault(type.toLowerCase(Locale.ROOT), 0L);
    }

    public void add(UUID uuid, String type, long amount) {
        // Creates the player's map on first use, then sums with any existing amount; a negative
        // amount lowers the balance, with no floor.
        balances.computeIfAbsent(uuid, k -> new java.util.concurrent.ConcurrentHashMap<>())
                .merge(type.toLowerCase(Locale.ROOT), amount, Long::sum);
        save(true);
    }

    /**
     * Returns false and changes nothing when the player has no map or too little balance; e.g.
     * balance 150, spend 100 stores 50, and spending exactly 150 leaves 0, which save omits.
     */
    public boolean spend(UUID uuid, String type, long amount) {
        Map<String, Long> map = balances.get(uuid);
        if (map == null) return false;
        long current = map.getOrDefault(type.toLowerCase(Locale.ROOT), 0L);
        if (current < amount) return false;
        map.put(type.toLowerCase(Locale.ROOT), current - amount);
        save(true);
        return true;
    }

    // ── Shard item ────────────────────────────────────────────────────────────

    public ItemStack createShardItem(String typeId, int amount) {
        // For an unknown type a fallback record uses the id exactly as passed for its display
        // name.
        ShardType type = types.get(typeId.toLowerCase(Locale.ROOT));
        if (type == null) {
            type = new ShardType(typeId, typeId, "<white>", "", Material.AMETHYST_SHARD, 0);
        }

        // The stack holds at least one item, but the shard tag below stores the raw amount, so
        // amount 0 gives one item tagged 0.
        ItemStack item = new ItemStack(type.icon(), Math.max(1, amount));
        ItemMeta meta = item.getItemMeta();
        meta.displayName(SydaTec.mm(type.colour() + "<bold>" + type.display() + " Shard</bold>"));

        List<Component> lore = new ArrayList<>();
        lore.add(SydaTec.mm("<gray>" +
                (type.lore().isEmpty() ? "A rare currency." : type.lore())));
        lore.add(Component.empty());
        lore.add(SydaTec.mm("<dark_gray>Type: <white>" + type.display()));
        lore.add(SydaTec.mm("<yellow>Use at the <gold>Shard Shop</gold>: <white>/shardshop"));
        meta.lore(lore);

        meta.getPersistentDataContainer().set(SHARD_KEY,      PersistentDataType.LONG,   (long) amount);
        meta.getPersistentDataContainer().set(SHARD_TYPE_KEY, PersistentDataType.STRING, typeId.toLowerCase(Locale.ROOT));

        if (type.glint() > 0) meta.addEnchant(Enchantment.UNBREAKING, 1, true);

        item.setItemMeta(meta);
        return item;
    }

    public boolean isShard(ItemStack item) {
        // Recognition rests on the amount tag alone; the type tag is read separately by shardType.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer()
                .has(SHARD_KEY, PersistentDataType.LONG);
    }

    public String shardType(ItemStack item) {
        // Returns null for anything that is not a shard.
        if (!isShard(item)) return null;
        return item.getItemMeta().getPersistentDataContainer()
                .get(SHARD_TYPE_KEY, PersistentDataType.STRING);
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public ShardType type(String id) {
        // Returns null for a null id as well as an unknown one.
        return id == null ? null : types.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the live map, so callers see the contents change after a reload.
     */
    public Map<String, ShardType> types() { return types; }

    public Map<String, List<ShopEntry>> shopEntries() { return shopEntries; }

    /**
     * Finds the first ShopEntry whose item has the given Material, searching all categories.
     * Skips enchanted books and potions.
     */
    public ShopEntry findByMaterial(Material material) {
        // The name check covers the SPLASH_POTION and LINGERING_POTION materials along with POTION
        // itself.
        if (material == Material.ENCHANTED_BOOK || material.name().endsWith("_POTION")
                || material == Material.POTION) return null;
        // Categories and entries are searched in file order, so the first matching entry wins.
        for (List<ShopEntry> entries : shopEntries.values()) {
            for (ShopEntry entry : entries) {
                if (entry.item().getType() == material) return entry;
            }
        }
        return null;
    }

    public List<ShopEntry> entriesForCategory(String category) {
        // The category name must match case exactly; an unknown category gives an empty list.
        return shopEntries.getOrDefault(category, List.of());
    }

    /**
     * Returns a formatted balance string of each shard type with a positive balance
     * (or the only type, if just one is registered).
     */
    public String formatBalance(UUID uuid) {
        StringBuilder sb = new StringBuilder();
        for (ShardType type : types.values()) {
            long bal = get(uuid, type.id());
            // Non-positive balances are hidden unless exactly one type is registered, in which
            // case it is shown even at 0; with several types all at 0 the result is "<gray>None".
            if (bal <= 0 && types.size() != 1) continue;
            if (sb.length() > 0) sb.append(" <dark_gray>|</dark_gray> ");
            // The %,d format adds grouping separators for the default locale, e.g. 1234567 becomes
            // 1,234,567 in an English locale.
            sb.append(type.colour()).append(type.display())
              .append(" <white>").append(String.format("%,d", bal));
        }
        return sb.length() == 0 ? "<gray>None" : sb.toString();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static Material parseMaterial(String name, Material fallback) {
        if (name == null) return fallback;
        // matchMaterial ignores case, so "diamond" and "DIAMOND" both resolve.
        Material m = Material.matchMaterial(name);
        return m != null ? m : fallback;
    }
}
