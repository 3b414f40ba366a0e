/*
 * Holds each player's anti-cheat flags and staff notes in an in-memory map keyed by UUID, loaded
 * from sus.yml once at construction. Every change (flag, addNote, clearFlags, clearAll) updates
 * the map and then calls save(true). save turns the whole map into text on the calling thread and
 * writes it on a scheduler thread. A counter checked under a lock stops an older snapshot from
 * replacing a newer one. flag also alerts staff, while flagged and sendInfo only read records for
 * menus and chat.
 */
package dev.sydatec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Anti-cheat flags and staff notes per player, persisted to sus.yml. Every flag is sent as an
 * alert to online staff ({@code sydatec.sus}) whose SUS_ALERTS setting is on.
 */
public final class SusManager {

    /** fromStash marks the decoy-stash detections, whose alerts use their own message key. */
    public record Flag(long when, String source, String check, String details, boolean fromStash) {}
    public record Note(long when, String author, String text) {}

    /** One player's record; flags and notes are kept oldest first. */
    public static final class Suspect {
        final UUID id;
        String name;
        /**
         * Both lists are kept oldest first because every add appends with the current time and
         * load re-sorts. latest() and the backward loops in sendInfo depend on that order.
         */
        final List<Flag> flags = new ArrayList<>();
        final List<Note> notes = new ArrayList<>();

        Suspect(UUID id, String name) { this.id = id; this.name = name; }

        public UUID id() { return id; }
        public String name() { return name; }
        /**
         * Returns the live list, so a caller that changes it changes the stored record.
         */
        public List<Flag> flags() { return flags; }
        /**
         * Returns null when there are no flags, so flagged() calls it only for records it has
         * already checked are non-empty.
         */
        public Flag latest() { return flags.isEmpty() ? null : flags.get(flags.size() - 1); }
    }

    private final SydaTec plugin;
    private final File file;
    private final Map<UUID, Suspect> data = new HashMap<>();

    /** Same staleness guard as AuctionManager: an older snapshot never overwrites a newer one. */
    private final AtomicLong saveCounter = new AtomicLong();
    private final Object writeLock = new Object();
    /**
     * Number of the last snapshot actually written to disk. It is read and set only while holding
     * writeLock.
     */
    private long lastWritten = 0;

    public SusManager(SydaTec plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "sus.yml");
        // The map is filled before any other method can run, so a missing or empty file just
        // leaves no records.
        load();
    }

    private void load() {
        if (!file.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection players = yml.getConfigurationSection("players");
        if (players == null) return;
        for (String key : players.getKeys(false)) {
            try {
                ConfigurationSection p = players.getConfigurationSection(key);
                // An exception anywhere in one player's section is caught below, and only that
                // player is skipped with a warning. Examples are a key that is not a UUID, or a
                // flag entry that is not a section.
                Suspect s = new Suspect(UUID.fromString(key), p.getString("name", "Unknown"));
                ConfigurationSection flags = p.getConfigurationSection("flags");
                if (flags != null) for (String i : flags.getKeys(false)) {
                    ConfigurationSection f = flags.getConfigurationSection(i);
                    // Missing fields fall back to defaults: when becomes 0, strings become empty
                    // and fromStash becomes false.
                    s.flags.add(new Flag(f.getLong("when"), f.getString("source", ""), f.getString("check", ""),
                            f.getString("details", ""), f.getBoolean("from-stash", false)));
                }
                ConfigurationSection notes = p.getConfigurationSection("notes");
                if (notes != null) for (String i : notes.getKeys(false)) {
                    ConfigurationSection n = notes.getConfigurationSection(i);
                    s.notes.add(new Note(n.getLong("when"), n.getString("author", ""), n.getString("text", "")));
                }
                // Key order is not relied on; entries are re-sorted by time.
                s.flags.sort(Comparator.comparingLong(Flag::when));
                s.notes.sort(Comparator.comparingLong(Note::when));
                data.put(s.id, s);
            } catch (Exception ex) {
                plugin.getLogger().warning("Skipping unreadable sus entry '" + key + "': " + ex.getMessage());
            }
        }
    }

    /**
     * Rebuilds the whole document from the map on every call. Flags and notes go under index keys
     * 0..n-1 in list order.
     */
    public void save(boolean async) {
        YamlConfiguration yml = new YamlConfiguration();
        for (Suspect s : data.values()) {
            String base = "players." + s.id + ".";
            yml.set(base + "name", s.name);
            for (int i = 0; i < s.flags.size(); i++) {
                Flag f = s.flags.get(i);
                String b = base + "flags." + i + ".";
                yml.set(b + "when", f.when());
                yml.set(b + "source", f.source());
                yml.set(b + "check", f.check());
                yml.set(b + "details", f.details());
                yml.set(b + "from-stash", f.fromStash());
            }
            for (int i = 0; i < s.notes.size(); i++) {
                Note n = s.notes.get(i);
                String b = base + "notes." + i + ".";
                yml.set(b + "when", n.when());
                yml.set(b + "author", n.author());
                yml.set(b + "text", n.text());
            }
        }
        // The text is built before the task is scheduled, so the async writer never touches the
        // map itself.
        String text = yml.saveToString();
        // Numbers are handed out in call order. For example, if snapshots 3 and 4 are queued and
        // 4's task runs first, lastWritten becomes 4 and task 3 returns at the check below without
        // writing.
        long number = saveCounter.incrementAndGet();
        Runnable write = () -> {
            synchronized (writeLock) {
                if (number < lastWritten) return;
                try {
                    plugin.getDataFolder().mkdirs();
                    Path target = file.toPath();
                    // The snapshot is written to a sibling temp file and then moved over sus.yml
                    // with replace. sus.yml therefore only ever receives a fully written file.
                    Path tmp = target.resolveSibling("sus.yml.tmp");
                    Files.writeString(tmp, text);
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                    // Only a successful write moves lastWritten forward, so after a failed write a
                    // lower-numbered snapshot can still get through.
                    lastWritten = number;
                } catch (IOException ex) {
                    plugin.getLogger().severe("Could not save sus.yml: " + ex.getMessage());
                }
            }
        };
        // shutdown takes the synchronous branch, so its write has finished by the time save
        // returns.
        if (async) Bukkit.getScheduler().runTaskAsynchronously(plugin, write);
        else write.run();
    }

    /** Saves synchronously on disable. */
    public void shutdown() { save(false); }

    /** Gets or creates the record, refreshing the stored name when the target has one. */
    private Suspect of(OfflinePlayer target) {
        // A new record starts as "Unknown". Its name is refreshed on every call where the server
        // knows the player's name, so the stored name follows renames.
        Suspect s = data.computeIfAbsent(target.getUniqueId(), id -> new Suspect(id, "Unknown"));
        if (target.getName() != null) s.name = target.getName();
        return s;
    }

    public Suspect get(UUID id) { return data.get(id); }

    /** Players with at least one flag, latest flag first. */
    public List<Suspect> flagged() {
        List<Suspect> list = new ArrayList<>();
        for (Suspect s : data.values()) if (!s.flags.isEmpty()) list.add(s);
        // Sorts by the time of each record's newest flag, descending. A player flagged at 5000 is
        // listed before one whose newest flag is at 3000.
        list.sort(Comparator.comparingLong((Suspect s) -> s.latest().when()).reversed());
        return list;
    }

    public void flag(OfflinePlayer target, String source, String check, String details, boolean fromStash) {
        Suspect s = of(target);
        s.flags.add(new Flag(System.currentTimeMillis(), source, check, details, fromStash));
        // The flag is queued for saving before any alert is sent.
        save(true);
        String key = fromStash ? "sus-alert-stash" : "sus-alert";
        for (Player staff : Bukkit.getOnlinePlayers()) {
            // A staff member gets the alert only when they hold sydatec.sus and their SUS_ALERTS
            // setting is on.
            if (!staff.hasPermission("sydatec.sus")
                    || !plugin.settings().getSetting(staff.getUniqueId(), SettingsGui.Setting.SUS_ALERTS)) continue;
            // count is the player's total flag count including this flag, so a third flag reports
            // 3.
            plugin.msg(staff, key, "player", s.name, "source", source, "check", check,
                    "details", details, "count", String.valueOf(s.flags.size()));
        }
    }

    /** Flips the SUS_ALERTS setting (the same one the settings menu shows) and returns the new state. */
    public boolean toggleAlerts(UUID uuid) {
        return plugin.settings().toggle(uuid, SettingsGui.Setting.SUS_ALERTS);
    }

    public void addNote(OfflinePlayer target, String author, String text) {
        of(target).notes.add(new Note(System.currentTimeMillis(), author, text));
        save(true);
    }

    public void clearFlags(UUID uuid) {
        Suspect s = data.get(uuid);
        if (s == null) return;
        s.flags.clear();
        // The record is dropped only when it also has no notes, so clearing flags keeps notes.
        if (s.notes.isEmpty()) data.remove(uuid);
        save(true);
    }

    /** Drops flags and notes. */
    public void clearAll(UUID uuid) {
        // Nothing is saved when the player had no record.
        if (data.remove(uuid) != null) save(true);
    }

    /** Flags newest first, then notes newest first, or a "none" line. */
    public void sendInfo(CommandSender to, UUID uuid, String name) {
        Suspect s = data.get(uuid);
        // A record with neither flags nor notes gets the same "none" message as a missing record.
        if (s == null || (s.flags.isEmpty() && s.notes.isEmpty())) {
            plugin.msg(to, "sus-info-none", "player", name);
            return;
        }
        plugin.msg(to, "sus-info-header", "player", name,
                "flags", String.valueOf(s.flags.size()), "notes", String.valueOf(s.notes.size()));
        // Times are formatted in the JVM's default time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Walks the list backwards because it is stored oldest first.
        for (int i = s.flags.size() - 1; i >= 0; i--) {
            Flag f = s.flags.get(i);
            plugin.msg(to, f.fromStash() ? "sus-info-flag-stash" : "sus-info-flag", "time", fmt.format(new Date(f.when())),
                    "source", f.source(), "check", f.check(), "details", f.details());
        }
        for (int i = s.notes.size() - 1; i >= 0; i--) {
            Note n = s.notes.get(i);
            plugin.msg(to, "sus-info-note", "time", fmt.format(new Date(n.when())),
                    "author", n.author(), "text", n.text());
        }
    }
}
