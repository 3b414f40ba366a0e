/*
 * Keeps all auction listings in memory, keyed by id in insertion order, and mirrors them to
 * auctions.yml in the plugin data folder. The file is read once at construction. Each create and
 * remove then turns the whole map into YAML text on the calling thread and writes it in a
 * background task, through a temp file that is moved over the target. A save counter and a lock
 * keep an older snapshot from overwriting a newer one that already reached disk. Queries filter
 * and sort the map on demand: search and byMaterial hide expired listings, while of and count
 * include them so sellers can still collect.
 */
package dev.sydatec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Player-driven auction house with persistence and server-configurable listing durations. */
public final class AuctionManager {

    /**
     * Times are epoch milliseconds; expiresAt is Long.MAX_VALUE for a listing that never expires.
     */
    public record Listing(long id, UUID seller, String sellerName, double price,
                          long createdAt, long expiresAt, ItemStack item) {
        /**
         * Counts as expired exactly at expiresAt, consistent with the expiresAt > now filters
         * below.
         */
        public boolean expired() { return System.currentTimeMillis() >= expiresAt; }
        /**
         * Price per item; Math.max prevents division by zero for an amount of 0. Example: 100 for
         * 4 items gives 25.
         */
        public double unitPrice() { return price / Math.max(1, item.getAmount()); }
    }

    public enum Sort {
        NEWEST("Newest first"),
        PRICE_LOW("Price: low to high"),
        PRICE_HIGH("Price: high to low");

        private final String label;

        Sort(String label) { this.label = label; }

        public String label() { return label; }

        /**
         * Wraps around, so PRICE_HIGH.next() is NEWEST.
         */
        public Sort next() { return values()[(ordinal() + 1) % values().length]; }
    }

    private final SydaTec plugin;
    private final File file;
    private final Map<Long, Listing> listings = new LinkedHashMap<>();
    /**
     * The next id to hand out; load raises it above every stored id, so new ids come after the
     * highest one on file.
     */
    private long nextId = 1;

    /**
     * Each save takes a rising number; lastWritten, read and set only under writeLock, holds the
     * number of the latest snapshot written.
     */
    private final AtomicLong saveCounter = new AtomicLong();
    private final Object writeLock = new Object();
    private long lastWritten = 0;

    public AuctionManager(SydaTec plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "auctions.yml");
        load();
    }

    private void load() {
        // With no file, the auction house starts empty at id 1.
        if (!file.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        nextId = yml.getLong("next-id", 1);
        ConfigurationSection section = yml.getConfigurationSection("listings");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            try {
                ConfigurationSection l = section.getConfigurationSection(key);
                // Each key under listings is the id. A bad key, UUID or item text throws, and only
                // that listing is skipped, with a warning.
                long id = Long.parseLong(key);
                // Items are kept as Base64 of the platform's byte serialization, the reverse of
                // what save writes.
                ItemStack item = ItemStack.deserializeBytes(
                        Base64.getDecoder().decode(l.getString("item", "")));
                listings.put(id, new Listing(id,
                        UUID.fromString(l.getString("seller", "")),
                        l.getString("seller-name", "Unknown"),
                        l.getDouble("price"),
                        l.getLong("created"),
                        l.getLong("expires"),
                        item));
                nextId = Math.max(nextId, id + 1);
            } catch (Exception ex) {
                plugin.getLogger().warning("Skipping unreadable auction listing '" + key + "': " + ex.getMessage());
            }
        }
        plugin.getLogger().info("Loaded " + listings.size() + " auction listings.");
    }

    public void save(boolean async) {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("next-id", nextId);
        for (Listing l : listings.values()) {
            String base = "listings." + l.id() + ".";
            yml.set(base + "seller", l.seller().toString());
            yml.set(base + "seller-name", l.sellerName());
            yml.set(base + "price", l.price());
            yml.set(base + "created", l.createdAt());
            yml.set(base + "expires", l.expiresAt());
            yml.set(base + "item", Base64.getEncoder().encodeToString(l.item().serializeAsBytes()));
        }
        // The YAML text is built before the write is scheduled, so the background task never reads
        // the live map.
        String data = yml.saveToString();
        long number = saveCounter.incrementAndGet();
        Runnable write = () -> {
            synchronized (writeLock) {
                // Numbers are taken in call order, so an older task that runs late returns here
                // instead of rolling the file back.
                if (number < lastWritten) return; // a newer snapshot already reached disk
                try {
                    plugin.getDataFolder().mkdirs();
                    Path target = file.toPath();
                    // The data goes to a sibling temp file first and is then moved over the
                    // target, so a failed write leaves the previous auctions.yml in place.
                    Path tmp = target.resolveSibling("auctions.yml.tmp");
                    Files.writeString(tmp, data);
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                    lastWritten = number;
                } catch (IOException ex) {
                    plugin.getLogger().severe("Could not save auctions.yml: " + ex.getMessage());
                }
            }
        };
        if (async) Bukkit.getScheduler().runTaskAsynchronously(plugin, write);
        else write.run();
    }

    /**
     * Writes on the calling thread, unlike the background saves that create and remove trigger.
     */
    public void shutdown() { save(false); }

    public Listing get(long id) { return listings.get(id); }

    /** Unexpired listings whose material or display name contains {@code query}, in the given order. */
    public List<Listing> search(String query, Sort sort) {
        long now = System.currentTimeMillis();
        // Lower-cased with Locale.ROOT, the same way matches lower-cases names, so case never
        // affects a match.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Price orders use the unit price, so a stack of 64 at 320 (5 each) ranks below a single
        // item at 10.
        Comparator<Listing> order = switch (sort) {
            case NEWEST -> Comparator.comparingLong(Listing::createdAt).reversed();
            case PRICE_LOW -> Comparator.comparingDouble(Listing::unitPrice);
            case PRICE_HIGH -> Comparator.comparingDouble(Listing::unitPrice).reversed();
        };
        return listings.values().stream()
                .filter(l -> l.expiresAt() > now)
                .filter(l -> q.isEmpty() || matches(l.item(), q))
                .sorted(order)
                .toList();
    }

    /**
     * Only unexpired listings of one material, cheapest per item first.
     */
    public List<Listing> byMaterial(Material material) {
        long now = System.currentTimeMillis();
        return listings.values().stream()
                .filter(l -> l.expiresAt() > now && l.item().getType() == material)
                .sorted(Comparator.comparingDouble(Listing::unitPrice))
                .toList();
    }

    /**
     * Includes expired listings, newest first, in a new list on each call.
     */
    public List<Listing> of(UUID seller) {
        List<Listing> mine = new ArrayList<>();
        for (Listing l : listings.values()) if (l.seller().equals(seller)) mine.add(l);
        mine.sort(Comparator.comparingLong(Listing::createdAt).reversed());
        return mine;
    }

    /** Slots a player currently uses, counting expired-but-uncollected listings. */
    public int count(UUID seller) {
        int total = 0;
        for (Listing l : listings.values()) if (l.seller().equals(seller)) total++;
        return total;
    }

    public int expiredCount(UUID seller) {
        int total = 0;
        for (Listing l : listings.values()) if (l.seller().equals(seller) && l.expired()) total++;
        return total;
    }

    private static boolean matches(ItemStack item, String query) {
        // Material names are compared as words: DIAMOND_SWORD becomes "diamond sword", so the
        // query "diamond sw" matches.
        if (item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ').contains(query)) return true;
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName() && meta.displayName() != null) {
            // A custom name is flattened to plain text, without formatting, before it is matched.
            String name = PlainTextComponentSerializer.plainText().serialize(meta.displayName());
            return name.toLowerCase(Locale.ROOT).contains(query);
        }
        return false;
    }

    /** Duration in millis; negative means listings never expire. */
    public long durationMillis() {
        long hours = plugin.getConfig().getLong("auction.duration-hours", 48);
        // Zero or negative hours means no expiry, reported as -1; 48 hours gives 172,800,000 ms.
        return hours <= 0 ? -1L : hours * 3_600_000L;
    }

    public boolean noExpire() { return durationMillis() < 0; }

    public Listing create(Player seller, ItemStack item, double price) {
        long now = System.currentTimeMillis();
        long duration = durationMillis();
        // A listing with Long.MAX_VALUE never expires: expired() stays false, and formatExpiry
        // prints Never.
        long expiresAt = duration < 0 ? Long.MAX_VALUE : now + duration;
        // The seller's name is captured at listing time and stored with the listing.
        Listing l = new Listing(nextId++, seller.getUniqueId(), seller.getName(), price, now, expiresAt, item);
        listings.put(l.id(), l);
        save(true);
        return l;
    }

    /** Removes a listing (return of items or completed sale); false if it was already gone. */
    public boolean remove(Listing listing) {
        // A null from the map means the listing was already removed, and then nothing is saved.
        if (listings.remove(listing.id()) == null) return false;
        save(true);
        return true;
    }

    /** Time left until expiry, rendered like {@code 2d 13h} / {@code 4h 20m} / {@code 35m}. */
    public static String formatDuration(long millis) {
        // Example: 3665 minutes gives days 2 and hours 13, shown as "2d 13h"; the remaining 5
        // minutes drop out once days appear.
        if (millis <= 0) return "Expired";
        long minutes = millis / 60_000L;
        long days = minutes / 1440;
        long hours = (minutes % 1440) / 60;
        long mins = minutes % 60;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + mins + "m";
        // Less than a minute left still shows 1m rather than 0m.
        return Math.max(1, mins) + "m";
    }

    public static String formatExpiry(long expiresAt) {
        if (expiresAt == Long.MAX_VALUE) return "Never";
        return formatDuration(expiresAt - System.currentTimeMillis());
    }
}
