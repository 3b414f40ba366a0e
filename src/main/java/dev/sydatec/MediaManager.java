/*
 * Keeps one media crew application per player in a map keyed by UUID and mirrors that map to
 * media-applications.yml in the plugin folder. The constructor loads the file. Each of submit,
 * review and notifyIfReviewed changes the in-memory entry and then rewrites the whole file through
 * save. A review sets the status, reviewer and reason and clears the seen flag. notifyIfReviewed
 * later sets the flag again and sends the accepted or denied message once. Requirements are not
 * stored here; they are read from the plugin config on every call.
 */
package dev.sydatec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Media crew applications. Players submit a requirement, a stat and a link;
 * a staffer accepts or denies. The queue lives in media-applications.yml.
 */
public final class MediaManager {

    /** A configured requirement type ("YouTube: 1,000 subscribers"). */
    public record Requirement(String id, String label, int min, String unit) {}

    /**
     * Mutable state of one application, filled in by submit, review and load. The getters cover
     * only some fields, so reviewer, reason and seen have no accessor.
     */
    public static final class Application {
        UUID uuid;
        String name;
        String requirement;   // requirement id
        String link;
        int stat;
        long submittedAt;
        String status = "pending"; // pending / accepted / denied
        String reviewer = "";
        String reason = "";
        long reviewedAt;
        /**
         * Defaults to true, so a newly submitted pending application does not trigger a message,
         * and neither does a loaded entry that has no seen key. Only review sets it to false.
         */
        boolean seen = true; // player was notified of the decision

        public UUID uuid() { return uuid; }
        public String name() { return name; }
        public String requirement() { return requirement; }
        public String link() { return link; }
        public int stat() { return stat; }
        public long submittedAt() { return submittedAt; }
        public String status() { return status; }
        public long reviewedAt() { return reviewedAt; }
    }

    private final SydaTec plugin;
    private final File file;
    /**
     * One entry per player UUID, kept in insertion order so save writes entries in the order they
     * were loaded or added.
     */
    private final Map<UUID, Application> applications = new LinkedHashMap<>();

    public MediaManager(SydaTec plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "media-applications.yml");
        // Runs after file is assigned, because load reads from it.
        load();
    }

    /**
     * Rebuilt from the config on every call, so a config reload changes the result. Ids are
     * lowercased. A missing label falls back to the raw key, a missing min to 1 and a missing unit
     * to an empty string. Keys that hold a plain value instead of a section are skipped.
     */
    public List<Requirement> requirements() {
        List<Requirement> list = new ArrayList<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("media.requirements");
        if (section == null) return list;
        for (String id : section.getKeys(false)) {
            ConfigurationSection r = section.getConfigurationSection(id);
            if (r == null) continue;
            list.add(new Requirement(id.toLowerCase(Locale.ROOT),
                    r.getString("label", id),
                    r.getInt("min", 1),
                    r.getString("unit", "")));
        }
        return list;
    }

    public Requirement requirement(String id) {
        // Linear, case-insensitive scan over a freshly built list. It returns null when nothing
        // matches, including when id is null.
        for (Requirement r : requirements()) if (r.id().equalsIgnoreCase(id)) return r;
        return null;
    }

    public Application get(UUID uuid) { return applications.get(uuid); }

    public List<Application> pending() {
        List<Application> list = new ArrayList<>();
        for (Application a : applications.values()) if (a.status.equals("pending")) list.add(a);
        // Oldest submission first. The returned list is new on each call, so sorting it does not
        // reorder the map.
        list.sort((a, b) -> Long.compare(a.submittedAt, b.submittedAt));
        return list;
    }

    public Application submit(Player player, String requirement, String link, int stat) {
        Application application = new Application();
        application.uuid = player.getUniqueId();
        application.name = player.getName();
        application.requirement = requirement;
        application.link = link;
        application.stat = stat;
        application.submittedAt = System.currentTimeMillis();
        // Replaces any earlier application by the same player, whatever its status, so a reviewed
        // record is dropped from the file on the next save. The new entry starts as pending.
        applications.put(application.uuid, application);
        save();
        return application;
    }

    /**
     * Does not check the current status, so reviewing an application again overwrites the earlier
     * decision. It also clears seen, so the player is told again.
     */
    public void review(Application application, boolean accepted, String reviewer, String reason) {
        application.status = accepted ? "accepted" : "denied";
        application.reviewer = reviewer;
        application.reason = reason;
        application.reviewedAt = System.currentTimeMillis();
        application.seen = false;
        save();
    }

    /** Sends the decision message once, if the player has not seen it yet. */
    public void notifyIfReviewed(Player player) {
        Application app = applications.get(player.getUniqueId());
        // Nothing to send if there is no application, the player was already told, or it is still
        // pending.
        if (app == null || app.seen || app.status.equals("pending")) return;
        // The flag is set and persisted before the message goes out, so a second call returns
        // early.
        app.seen = true;
        save();
        if (app.status.equals("accepted")) {
            // The day count comes from media.duration-days and defaults to 90.
            plugin.msg(player, "media-accepted",
                    "days", String.valueOf(plugin.getConfig().getInt("media.duration-days", 90)));
        } else {
            plugin.msg(player, "media-denied", "reason", app.reason.isEmpty() ? "No reason given" : app.reason);
        }
    }

    private void load() {
        if (!file.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = yml.getConfigurationSection("applications");
        if (section == null) return;
        // Each key must be a UUID string. A bad UUID, or a key whose value is not a section (which
        // makes s null), throws inside the try. That entry is logged and skipped, and the rest
        // still load.
        for (String key : section.getKeys(false)) {
            try {
                ConfigurationSection s = section.getConfigurationSection(key);
                Application app = new Application();
                app.uuid = UUID.fromString(key);
                app.name = s.getString("name", "Unknown");
                app.requirement = s.getString("requirement", "");
                app.link = s.getString("link", "");
                // A missing stat or timestamp reads as 0, a missing status as pending, and a
                // missing seen as true, so such entries never produce a notification.
                app.stat = s.getInt("stat");
                app.submittedAt = s.getLong("submitted");
                app.status = s.getString("status", "pending");
                app.reviewer = s.getString("reviewer", "");
                app.reason = s.getString("reason", "");
                app.reviewedAt = s.getLong("reviewed");
                app.seen = s.getBoolean("seen", true);
                applications.put(app.uuid, app);
            } catch (Exception ex) {
                plugin.getLogger().warning("Skipping unreadable media application '" + key + "'");
            }
        }
    }

    private void save() {
        // Built fresh from the map each time, so the file ends up holding exactly the current
        // applications under applications.<uuid>.<field>, the same keys load reads.
        YamlConfiguration yml = new YamlConfiguration();
        for (Application app : applications.values()) {
            String base = "applications." + app.uuid + ".";
            yml.set(base + "name", app.name);
            yml.set(base + "requirement", app.requirement);
            yml.set(base + "link", app.link);
            yml.set(base + "stat", app.stat);
            yml.set(base + "submitted", app.submittedAt);
            yml.set(base + "status", app.status);
            yml.set(base + "reviewer", app.reviewer);
            yml.set(base + "reason", app.reason);
            yml.set(base + "reviewed", app.reviewedAt);
            yml.set(base + "seen", app.seen);
        }
        try {
            // Creates the folder if it is absent. An IOException is only logged, so the in-memory
            // change stands even when the write fails.
            plugin.getDataFolder().mkdirs();
            yml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().severe("Could not save media-applications.yml: " + ex.getMessage());
        }
    }

    /** Resolves a player by name. */
    public OfflinePlayer find(String name) {
        return plugin.resolvePlayer(name);
    }
}
