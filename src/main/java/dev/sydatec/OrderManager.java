/*
 * Keeps player buy orders in memory, keyed by id in insertion order, and mirrors them to
 * orders.yml. Placing an order withdraws amount times price from the buyer up front. Filling
 * deposits the order's price to the seller, takes the items from the seller and hands them to the
 * buyer through the gift system. Cancelling refunds whatever is still unfilled. Every change puts
 * a new immutable Order record in the map and then calls save, which serializes a snapshot on the
 * calling thread and can write it off-thread. The query methods keep orders that are neither
 * cancelled nor complete and sort them best price first.
 */
package dev.sydatec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /orders - player buy orders. A buyer escrows (amount * priceEach) and places
 * a standing order for an item; sellers fill it from their inventory.
 * Persisted to orders.yml.
 */
public final class OrderManager {

    /**
     * Immutable snapshot of one order, where filled counts items already delivered; changing an
     * order means putting a new record under the same id.
     */
    public record Order(long id, UUID buyer, String buyerName, Material material,
                        int requested, int filled, double priceEach, long placedAt,
                        boolean cancelled) {
        public int remaining() { return requested - filled; }
        /**
         * Money still held for this order: 64 requested and 40 filled at 2.5 each leaves 24 * 2.5
         * = 60, which is what cancel refunds.
         */
        public double totalEscrowed() { return remaining() * priceEach; }
        /**
         * Uses >= rather than ==, so the order also counts as complete if filled ever exceeds
         * requested.
         */
        public boolean complete() { return filled >= requested; }
    }

    private final SydaTec plugin;
    private final File file;
    /**
     * Live orders by id; the LinkedHashMap keeps load and placement order, which is also the order
     * save writes them in.
     */
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    /**
     * Next id to hand out; load raises it past every stored id.
     */
    private long nextId = 1;

    /**
     * Numbers each save snapshot in call order, so the writer can tell stale snapshots from newer
     * ones.
     */
    private final AtomicLong saveCounter = new AtomicLong();
    /**
     * Serializes file writes between async tasks and the synchronous shutdown save.
     */
    private final Object writeLock = new Object();
    /**
     * Number of the newest snapshot that reached disk; it is only read and set while writeLock is
     * held.
     */
    private long lastWritten = 0;

    public OrderManager(SydaTec plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "orders.yml");
        load();
    }

    /**
     * Runs once, from the constructor; a missing file leaves the manager empty, with ids starting
     * at 1.
     */
    private void load() {
        if (!file.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        nextId = yml.getLong("next-id", 1);
        ConfigurationSection sec = yml.getConfigurationSection("orders");
        if (sec == null) return;
        // Each key is an order id; an exception while reading an entry (non-numeric key, missing
        // section, bad UUID) skips only that entry and logs a warning.
        for (String key : sec.getKeys(false)) {
            try {
                ConfigurationSection o = sec.getConfigurationSection(key);
                long id = Long.parseLong(key);
                Material mat = Material.matchMaterial(o.getString("material", ""));
                // An unknown material name drops the entry silently, without the warning.
                if (mat == null) continue;
                orders.put(id, new Order(id, UUID.fromString(o.getString("buyer")),
                        o.getString("buyer-name", "Unknown"), mat,
                        o.getInt("requested"), o.getInt("filled"), o.getDouble("price-each"),
                        o.getLong("placed-at"), o.getBoolean("cancelled", false)));
                // Keeps nextId above every loaded id even when the stored next-id is lower:
                // next-id 3 with an order 7 gives 8.
                nextId = Math.max(nextId, id + 1);
            } catch (Exception ex) {
                plugin.getLogger().warning("Skipping unreadable order '" + key + "': " + ex.getMessage());
            }
        }
    }

    /**
     * Builds the YAML from the map on the calling thread, so an async task only handles the
     * finished string and never reads orders.
     */
    public void save(boolean async) {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("next-id", nextId);
        orders.forEach((id, o) -> {
            String base = "orders." + id + ".";
            yml.set(base + "buyer", o.buyer().toString());
            yml.set(base + "buyer-name", o.buyerName());
            yml.set(base + "material", o.material().name());
            yml.set(base + "requested", o.requested());
            yml.set(base + "filled", o.filled());
            yml.set(base + "price-each", o.priceEach());
            yml.set(base + "placed-at", o.placedAt());
            yml.set(base + "cancelled", o.cancelled());
        });
        final String data = yml.saveToString();
        // Snapshots are numbered when taken. A write task drops its data if a higher-numbered
        // snapshot has already been written, so an older task that finishes late cannot overwrite
        // newer data; equal numbers still write.
        final long number = saveCounter.incrementAndGet();
        Runnable write = () -> {
            synchronized (writeLock) {
                if (number < lastWritten) return;
                try {
                    plugin.getDataFolder().mkdirs();
                    Path target = file.toPath();
                    // Writes a sibling temp file and then moves it over orders.yml, so the target
                    // is only replaced by a fully written file; on failure the error is logged and
                    // lastWritten stays as it was.
                    Path tmp = target.resolveSibling("orders.yml.tmp");
                    Files.writeString(tmp, data);
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                    lastWritten = number;
                } catch (IOException ex) {
                    plugin.getLogger().severe("Could not save orders.yml: " + ex.getMessage());
                }
            }
        };
        // Routine changes save asynchronously; shutdown passes false, so the final write finishes
        // before it returns.
        if (async) Bukkit.getScheduler().runTaskAsynchronously(plugin, write);
        else write.run();
    }

    public void shutdown() { save(false); }

    public Order get(long id) { return orders.get(id); }

    /**
     * Ranks materials that have open orders by total unfilled value, largest first. DIAMOND orders
     * with 10 left at 5 and 4 left at 20 sum to 130 and beat IRON with 100 left at 1 (100).
     */
    public List<Material> activeMaterials() {
        Map<Material, Double> totalValue = new LinkedHashMap<>();
        for (Order o : orders.values())
            if (!o.cancelled() && !o.complete())
                totalValue.merge(o.material(), o.remaining() * o.priceEach(), Double::sum);
        return totalValue.entrySet().stream()
                .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    public record MaterialStats(int orderCount, int totalRemaining, double bestPrice) {}

    /**
     * bestPrice is taken from the first element because active sorts by price descending; with no
     * open orders all three stats are zero.
     */
    public MaterialStats statsFor(Material material) {
        List<Order> list = active(material);
        if (list.isEmpty()) return new MaterialStats(0, 0, 0);
        int totalRemaining = list.stream().mapToInt(Order::remaining).sum();
        return new MaterialStats(list.size(), totalRemaining, list.get(0).priceEach());
    }

    /**
     * Open orders for one material, highest priceEach first; this order decides which buyers fill
     * serves first.
     */
    public List<Order> active(Material material) {
        return orders.values().stream()
                .filter(o -> !o.cancelled() && !o.complete() && o.material() == material)
                .sorted(Comparator.comparingDouble(Order::priceEach).reversed())
                .collect(Collectors.toList());
    }

    public List<Order> activeSearch(String query) {
        // Lowercases the query and turns spaces into underscores, so "Iron Ingot" becomes
        // "iron_ingot" and matches IRON_INGOT as a substring.
        String q = query.toLowerCase(Locale.ROOT).replace(" ", "_");
        return orders.values().stream()
                .filter(o -> !o.cancelled() && !o.complete() && o.material().name().toLowerCase(Locale.ROOT).contains(q))
                .sorted(Comparator.comparingDouble(Order::priceEach).reversed())
                .collect(Collectors.toList());
    }

    /**
     * All of one buyer's orders, cancelled and complete ones included, newest placedAt first.
     */
    public List<Order> of(UUID buyer) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) if (o.buyer().equals(buyer)) list.add(o);
        list.sort(Comparator.comparingLong(Order::placedAt).reversed());
        return list;
    }

    /**
     * Checks the cap on open orders (config orders.max-per-player, default 10) before touching
     * money, then withdraws amount * priceEach. On either failure it messages the buyer and
     * returns null without creating an order.
     */
    public Order place(Player buyer, Material material, int amount, double priceEach) {
        double total = amount * priceEach;
        int maxOrders = plugin.getConfig().getInt("orders.max-per-player", 10);
        long active = orders.values().stream()
                .filter(o -> o.buyer().equals(buyer.getUniqueId()) && !o.cancelled() && !o.complete()).count();
        if (active >= maxOrders) {
            plugin.msg(buyer, "order-limit", "limit", String.valueOf(maxOrders));
            return null;
        }
        if (!plugin.economy().withdraw(buyer.getUniqueId(), total)) {
            plugin.msg(buyer, "not-enough-money", "amount", plugin.economy().formatFull(total));
            return null;
        }
        // An id is used up only after the withdrawal succeeded, so failed attempts leave no gaps.
        Order order = new Order(nextId++, buyer.getUniqueId(), buyer.getName(), material,
                amount, 0, priceEach, System.currentTimeMillis(), false);
        orders.put(order.id(), order);
        save(true);
        return order;
    }

    // ---- cancel ---------------------------------------------------------

    /** Cancels an order (escrow refunded). Owner, or anyone if admin=true. */
    public boolean cancel(long id, UUID requestor, boolean admin) {
        // Unknown ids and orders already cancelled or complete return false with no refund, so a
        // second cancel pays nothing.
        Order order = orders.get(id);
        if (order == null || order.cancelled() || order.complete()) return false;
        if (!admin && !order.buyer().equals(requestor)) return false;
        // The refund is computed before the record is replaced. The cancelled copy keeps filled,
        // so it still shows how much was delivered.
        double refund = order.totalEscrowed();
        orders.put(id, new Order(id, order.buyer(), order.buyerName(), order.material(),
                order.requested(), order.filled(), order.priceEach(), order.placedAt(), true));
        plugin.economy().deposit(order.buyer(), refund);
        save(true);
        return true;
    }

    // ---- fill across multiple orders ------------------------------------

    /**
     * Fills highest-priced open orders for the given material from the seller's
     * inventory. Returns coins paid by those orders.
     */
    public double fill(Player seller, Material material, int maxAmount) {
        // Works on the price-sorted open list, so each unit goes to the best-paying order that the
        // seller does not own.
        List<Order> active = active(material);
        if (active.isEmpty()) return 0;
        // Caps the request at what the seller holds, so Integer.MAX_VALUE means everything they
        // have.
        int toSell = Math.min(maxAmount, countInInventory(seller, material));
        if (toSell <= 0) return 0;

        double totalEarned = 0;
        int sold = 0;
        // A seller with 100 items and orders A (30 left at 5) and B (200 left at 3) fills A with
        // 30 for 150 and B with 70 for 210, so fill returns 360.
        for (Order order : active) {
            if (sold >= toSell) break;
            if (order.buyer().equals(seller.getUniqueId())) continue; // no self-fill cheese

            int canFill = Math.min(toSell - sold, order.remaining());
            double earned = canFill * order.priceEach();

            // Items leave the seller and coins arrive for each order before the next order is
            // handled.
            removeFromInventory(seller, material, canFill);
            plugin.economy().deposit(seller.getUniqueId(), earned);

            totalEarned += earned;
            sold += canFill;
            int newFilled = order.filled() + canFill;
            // cancelled is written as false because active only yields uncancelled orders.
            Order updated = new Order(order.id(), order.buyer(), order.buyerName(), material,
                    order.requested(), newFilled, order.priceEach(), order.placedAt(), false);
            // The buyer then receives canFill items, one stack at a time: 100 items of a material
            // that stacks to 64 arrive as 64 and then 36.
            orders.put(order.id(), updated);
            // Handed on a stack at a time: a saved gift stack can't hold more than the item's stack size.
            for (int left = canFill; left > 0; left -= material.getMaxStackSize())
                plugin.gifts().deliver(order.buyer(), order.buyerName(),
                        new ItemStack(material, Math.min(left, material.getMaxStackSize())), seller, ShopManager.pretty(material));

            // Only a buyer who is online is notified; remaining and completion are read from the
            // updated record.
            Player buyer = Bukkit.getPlayer(order.buyer());
            if (buyer != null) {
                plugin.msg(buyer, "order-filled-notify",
                        "amount", String.valueOf(canFill),
                        "item", ShopManager.pretty(material),
                        "seller", seller.getName(),
                        "price", plugin.economy().formatFull(order.priceEach()),
                        "remaining", String.valueOf(updated.remaining()));
                if (updated.complete()) {
                    plugin.msg(buyer, "order-complete-notify", "item", ShopManager.pretty(material));
                }
            }
        }
        // A single save after the loop covers every order touched; the early returns above change
        // nothing and skip it.
        save(true);
        return totalEarned;
    }

    /**
     * Counts storage slots only, so armour and off-hand items are neither counted here nor taken
     * by removeFromInventory.
     */
    private int countInInventory(Player player, Material material) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getStorageContents())
            if (stack != null && stack.getType() == material) total += stack.getAmount();
        return total;
    }

    // ---- inventory helpers ---------------------------------------------

    private void removeFromInventory(Player player, Material material, int amount) {
        // Takes items from storage slots in index order, clearing a slot when its whole stack is
        // taken and shrinking it otherwise. The edited array is written back in one
        // setStorageContents call. fill has already limited amount to what countInInventory
        // reported.
        ItemStack[] contents = player.getInventory().getStorageContents();
        for (int i = 0; i < contents.length && amount > 0; i++) {
            ItemStack stack = contents[i];
            if (stack == null || stack.getType() != material) continue;
            int take = Math.min(amount, stack.getAmount());
            amount -= take;
            if (take == stack.getAmount()) contents[i] = null;
            else stack.setAmount(stack.getAmount() - take);
        }
        player.getInventory().setStorageContents(contents);
    }
}
