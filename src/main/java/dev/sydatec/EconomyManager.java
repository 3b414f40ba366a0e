/*
 * Keeps every balance in memory by UUID, loaded once from balances.yml and written back every five
 * minutes and on shutdown. set rounds to cents and clamps at zero, and deposit and withdraw both
 * pass through it. A save turns the map into YAML text on the calling thread, then writes it
 * inline or on an async task, numbered so an older snapshot cannot replace a newer file. Also
 * formats amounts for display and parses the suffixed amounts players type.
 */
package dev.sydatec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

public final class EconomyManager {

    private final SydaTec plugin;
    private final File file;

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    private final BukkitTask autosave;
    private final AtomicLong saveCounter = new AtomicLong();
    private final Object writeLock = new Object();
    private long lastWritten = 0;

    public EconomyManager(SydaTec plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "balances.yml");
        load();
        long interval = 20L * 60 * 5; // 5 minutes
        this.autosave = Bukkit.getScheduler().runTaskTimer(plugin, () -> save(true), interval, interval);
    }

    private void load() {
        // A missing file leaves all balances empty; keys that are not valid UUIDs are logged and
        // skipped.
        if (!file.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        for (String key : yml.getKeys(false)) {
            try {
                balances.put(UUID.fromString(key), yml.getDouble(key));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Skipping bad entry in balances.yml: " + key);
            }
        }
    }

    public void save(boolean async) {
        YamlConfiguration yml = new YamlConfiguration();
        balances.forEach((id, bal) -> yml.set(id.toString(), bal));
        // Serialising here means an async write uses this snapshot rather than the live map.
        String data = yml.saveToString();
        long number = saveCounter.incrementAndGet();

        Runnable write = () -> {
            synchronized (writeLock) {
                // Writes run one at a time under the lock and each success records its number, so
                // a snapshot queued behind a later one is dropped.
                if (number < lastWritten) return; // a newer save already hit disk
                try {
                    plugin.getDataFolder().mkdirs();
                    Path target = file.toPath();
                    // Writing a temporary sibling and then moving it over the target leaves the
                    // previous file intact if the write fails.
                    Path tmp = target.resolveSibling("balances.yml.tmp");
                    Files.writeString(tmp, data);
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                    lastWritten = number;
                } catch (IOException e) {
                    plugin.getLogger().severe("Could not save balances.yml: " + e.getMessage());
                }
            }
        };

        if (async) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, write);
        } else {
            write.run();
        }
    }

    public void shutdown() {
        // The timer is cancelled first so no further autosave is scheduled; the final save runs
        // inline and finishes before this returns.
        autosave.cancel();
        save(false);
    }

    // ─── Balance operations ──────────────────────────────────────────────────

    public void ensureAccount(UUID id) {
        // Existing balances are untouched; only missing ids get the starting balance.
        balances.putIfAbsent(id, plugin.getConfig().getDouble("economy.starting-balance", 100));
    }

    public double get(UUID id) {
        // Unknown ids read as 0 without creating an account.
        return balances.getOrDefault(id, 0.0);
    }

    public boolean has(UUID id, double amount) {
        return get(id) >= amount;
    }

    public void set(UUID id, double amount) {
        // For example, 12.3456 is stored as 12.35 and -5 as 0.
        balances.put(id, round(Math.max(0, amount)));
    }

    public void deposit(UUID id, double amount) {
        set(id, get(id) + amount);
    }

    public boolean withdraw(UUID id, double amount) {
        // Refuses instead of clamping: a short balance returns false and stays unchanged.
        if (get(id) < amount) return false;
        set(id, get(id) - amount);
        return true;
    }

    /**
     * Sorted by descending balance; Map.entry copies each pair so the list keeps the values as
     * they were at call time.
     */
    public List<Map.Entry<UUID, Double>> top(int limit) {
        return balances.entrySet().stream()
                .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
                .limit(limit)
                .map(e -> Map.entry(e.getKey(), e.getValue()))
                .toList();
    }

    static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    // ─── Formatting ──────────────────────────────────────────────────────────

    /** Compact short form: 100K, 1.25M, 5B. */
    public String format(double value) {
        String symbol = plugin.getConfig().getString("economy.symbol", "$");
        // Uses the largest unit the value reaches: 1,250,000 becomes "1.25M" and 100,000 "100K";
        // values under 1000, negatives included, print unscaled.
        if (value >= 1e12) return symbol + trim(value / 1e12) + "T";
        if (value >= 1e9) return symbol + trim(value / 1e9) + "B";
        if (value >= 1e6) return symbol + trim(value / 1e6) + "M";
        if (value >= 1e3) return symbol + trim(value / 1e3) + "K";
        return symbol + trim(value);
    }

    /** Full number with thousands separators and up to two decimals. */
    public String formatFull(double value) {
        String symbol = plugin.getConfig().getString("economy.symbol", "$");
        // For example, 1234567.5 prints as "1,234,567.5".
        DecimalFormat format = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));
        return symbol + format.format(value);
    }

    private static String trim(double value) {
        // Two decimals, then trailing zeros and a bare point are stripped: 100.00 gives "100",
        // 1.50 gives "1.5".
        String s = String.format(Locale.US, "%.2f", value);
        if (s.contains(".")) {
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return s;
    }

    // ─── Parsing ─────────────────────────────────────────────────────────────

    /**
     * Parses amounts like "100", "10.5k", "2M", "1b", "3t".
     * Returns -1 on invalid input or overflow.
     */
    public static double parseAmount(String input) {
        if (input == null || input.isEmpty()) return -1;
        // Commas are removed, so "1,000" parses as 1000.
        String s = input.toLowerCase(Locale.ROOT).replace(",", "");
        double multiplier = 1;
        char suffix = s.charAt(s.length() - 1);
        switch (suffix) {
            case 'k' -> multiplier = 1e3;
            case 'm' -> multiplier = 1e6;
            case 'b' -> multiplier = 1e9;
            case 't' -> multiplier = 1e12;
            default -> { }
        }
        // A recognised suffix is cut off and scales the number: "10.5k" gives 10500.
        if (multiplier != 1) s = s.substring(0, s.length() - 1);
        // Digits with an optional fraction only, so signs, a leading point, exponents or a bare
        // "k" all return -1.
        if (!s.matches("\\d+(\\.\\d+)?")) return -1;
        try {
            double value = Double.parseDouble(s) * multiplier;
            // Very long digit strings parse to infinity and are turned into -1 here.
            if (Double.isNaN(value) || Double.isInfinite(value) || value < 0) return -1;
            return value;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
