/*
 * Keeps a weighted set of ranks read from ranks.yml and a per-player assignment map, with optional
 * expiry times, saved in player-ranks.yml. rankOf resolves a player's effective rank and falls
 * back to the default when the player is unassigned, the assigned rank is unknown or the time has
 * lapsed. setRank and grant change assignments, rewrite the file and reapply the player if online.
 * apply swaps a permission attachment built from the inherits chain, sets the tab-list name and
 * asks the scoreboard manager to refresh name tags. A 30-second timer removes lapsed assignments,
 * and the chat listener formats messages with the rank's prefix and colours.
 */
package dev.sydatec;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.scheduler.BukkitTask;

/**
 * One weighted ladder of ranks that drives perks (homes, warmup, ah slots)
 * and the per-player permission layer — each rank can hand out any plugin
 * permissions, optionally inheriting another rank's. Every rank gets its own
 * scoreboard team id so name colour, prefix and sort order stay consistent.
 */
public final class RankManager implements Listener {

    /**
     * A rank. {@code inherits} names another rank whose permissions this one
     * extends.
     */
    public record Rank(String id, String display, String prefix, String nameColor,
                       String chatColor, int weight, int homes, int ahSlots,
                       int warmupSeconds, int rtpCooldown, double ahTax, double sellBonus,
                       double daily, boolean restricted, String inherits, List<String> permissions) {}

    /** Played to chat viewers who keep the chat-sounds setting on. */
    private static final Sound CHAT_SOUND = Sound.sound(Key.key("block.note_block.pling"), Sound.Source.PLAYER, 1f, 1f);

    /**
     * Matches one number-and-unit pair such as "12h". parseDuration adds up every match in the
     * input.
     */
    private static final Pattern DURATION = Pattern.compile("(\\d+)([smhdw])");

    private final SydaTec plugin;
    private final File dataFile;
    /** Reloadable from ranks.yml — swap the whole map atomically. */
    private volatile Map<String, Rank> ranks = Map.of();
    private volatile String defaultRank = "member";
    /**
     * Holds lowercase rank ids for players on a non-default rank only, because setRank removes
     * default assignments. An id missing from ranks is kept, and rankOf then resolves it to the
     * default.
     */
    private final Map<UUID, String> assigned = new ConcurrentHashMap<>();
    private final Map<UUID, Long> expiry = new ConcurrentHashMap<>(); // uuid -> epoch ms (0/absent = permanent)
    /**
     * One attachment per player, so apply and removeAttachment can detach the previous one before
     * a new one is added or the player leaves.
     */
    private final Map<UUID, PermissionAttachment> attachments = new HashMap<>();
    /**
     * Kept so shutdown can cancel the timer.
     */
    private final BukkitTask sweeper;

    public RankManager(SydaTec plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "player-ranks.yml");
        // Assignments load before the rank definitions. Neither step checks the other, because
        // unknown ids are only resolved at read time in rankOf.
        loadAssignments();
        load();
        // Expiry sweep every 30 seconds: demote lapsed ranks.
        this.sweeper = Bukkit.getScheduler().runTaskTimer(plugin, this::sweepExpired, 20L * 30, 20L * 30);
    }

    private void loadAssignments() {
        if (!dataFile.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(dataFile);
        // Top-level keys are UUID strings. UUID.fromString throws IllegalArgumentException on a
        // malformed key, which is caught per entry, so one bad key skips only that entry.
        for (String key : yml.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                // Current format is a section — {id}.rank / {id}.expires.
                // The flat format (bare rank string) still loads.
                if (yml.isConfigurationSection(key)) {
                    String rank = yml.getString(key + ".rank", "").toLowerCase(Locale.ROOT);
                    // A missing or zero expires value leaves the entry permanent. Only positive
                    // values go into expiry.
                    long exp = yml.getLong(key + ".expires", 0);
                    if (!rank.isEmpty()) {
                        assigned.put(id, rank);
                        if (exp > 0) expiry.put(id, exp);
                    }
                } else {
                    // Flat entries carry no expiry. The next save rewrites them in the section
                    // format.
                    assigned.put(id, yml.getString(key, "").toLowerCase(Locale.ROOT));
                }
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Skipping bad entry in player-ranks.yml: " + key);
            }
        }
    }

    /**
     * Rebuilds the whole file from the two maps on every call, so removed players simply drop out
     * of it.
     */
    private void saveAssignments() {
        YamlConfiguration yml = new YamlConfiguration();
        assigned.forEach((id, rank) -> {
            yml.set(id + ".rank", rank);
            Long exp = expiry.get(id);
            // Only positive expiries are written. Permanent entries have no expires key, and
            // loadAssignments reads that as 0.
            if (exp != null && exp > 0) yml.set(id + ".expires", exp);
        });
        try {
            // Creates the data folder before the first save. On an IOException only a log line is
            // written, and the in-memory maps stay as they are.
            plugin.getDataFolder().mkdirs();
            yml.save(dataFile);
        } catch (IOException ex) {
            plugin.getLogger().severe("Could not save player-ranks.yml: " + ex.getMessage());
        }
    }

    /** Reload ranks.yml. */
    public void load() {
        File file = new File(plugin.getDataFolder(), "ranks.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // Filled completely before it is published at the end, so readers that took the old map
        // never see a half-loaded one. LinkedHashMap keeps the file order, which all() relies on
        // for equal weights.
        Map<String, Rank> loaded = new LinkedHashMap<>();
        ConfigurationSection section = yml.getConfigurationSection("ranks");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                ConfigurationSection r = section.getConfigurationSection(id);
                // Non-section entries under ranks are ignored.
                if (r == null) continue;
                // Ids are lowercased so get() and inherits lookups, which also lowercase, match
                // regardless of how the file spells them.
                String key = id.toLowerCase(Locale.ROOT);
                loaded.put(key, new Rank(key,
                        r.getString("display", id),
                        r.getString("prefix", ""),
                        r.getString("name-color", "<white>"),
                        r.getString("chat-color", "white"),
                        r.getInt("weight", 0),
                        r.getInt("homes", 3),
                        r.getInt("ah-slots", 10),
                        r.getInt("warmup-seconds", -1),
                        r.getInt("rtp-cooldown", -1),
                        r.getDouble("ah-tax", -1),
                        r.getDouble("sell-bonus", 0),
                        r.getDouble("daily", 0),
                        r.getBoolean("restricted", false),
                        r.getString("inherits", "").toLowerCase(Locale.ROOT),
                        r.getStringList("permissions")));
            }
        }
        String def = yml.getString("default", "member").toLowerCase(Locale.ROOT);
        // Guarantees that the default id is always present, so defaultRank() and the fallback in
        // rankOf never return null.
        if (!loaded.containsKey(def)) {
            plugin.getLogger().warning("ranks.yml: default rank '" + def + "' isn't defined - using a built-in fallback.");
            loaded.put(def, new Rank(def, "<gray>Member", "", "<gray>", "white", 0, 3, 10, -1, -1, -1, 0, 0, false, "", List.of()));
        }
        this.defaultRank = def;
        this.ranks = Collections.unmodifiableMap(loaded);
        plugin.getLogger().info("Loaded " + loaded.size() + " ranks.");
    }

    // ---- queries ------------------------------------------------------

    public Rank rankOf(UUID uuid) {
        Map<String, Rank> snapshot = ranks;
        String key = assigned.get(uuid);
        if (key != null) {
            Long exp = expiry.get(uuid);
            // The sweeper runs only every 30 seconds, so a lapsed expiry is also checked here.
            // Example: vip with expiry 10 s ago is read as the default even before the sweep
            // removes it.
            if (exp != null && exp > 0 && System.currentTimeMillis() >= exp) key = null; // lapsed at read time too
        }
        Rank rank = key == null ? null : snapshot.get(key);
        return rank != null ? rank : snapshot.get(defaultRank);
    }

    /** When a player's assigned tier lapses (epoch ms, 0 = permanent). */
    public long expiresAt(UUID uuid) {
        // Returns 0 for unassigned players even if an expiry value were left behind.
        if (!assigned.containsKey(uuid)) return 0;
        Long exp = expiry.get(uuid);
        return exp == null ? 0 : exp;
    }

    /**
     * Returns null for an unknown id.
     */
    public Rank get(String id) { return ranks.get(id.toLowerCase(Locale.ROOT)); }

    public Rank defaultRank() { return ranks.get(defaultRank); }

    /**
     * Highest weight first. Stream.sorted is stable here, so equal weights keep their ranks.yml
     * order.
     */
    public List<Rank> all() {
        return ranks.values().stream()
                .sorted((a, b) -> Integer.compare(b.weight(), a.weight()))
                .toList();
    }

    public void setRank(UUID uuid, Rank rank) {
        setRank(uuid, rank, 0L);
    }

    /** expiresAtMillis 0 = permanent. Assigning the default clears any expiry. */
    public void setRank(UUID uuid, Rank rank, long expiresAtMillis) {
        // Assigning the default removes the stored entry entirely, so the player follows whatever
        // default ranks.yml names later.
        if (rank.id().equals(defaultRank)) {
            assigned.remove(uuid);
            expiry.remove(uuid);
        } else {
            assigned.put(uuid, rank.id());
            // Any value of zero or less is treated as permanent and clears an old expiry.
            if (expiresAtMillis > 0) expiry.put(uuid, expiresAtMillis); else expiry.remove(uuid);
        }
        // Every change rewrites the whole file before the player is reapplied.
        saveAssignments();
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) apply(online);
    }

    /**
     * Buying-aware granting: same tier stacks durations, a higher tier takes
     * priority for the purchased window, and a tier that isn't higher never
     * replaces an active one (returns false).
     * durationMillis <= 0 = permanent.
     */
    public boolean grant(UUID uuid, Rank tier, long durationMillis) {
        // Uses the effective rank, so a lapsed tier counts as the default here. Buying the lapsed
        // tier again then takes the higher-tier branch and starts from now.
        Rank current = rankOf(uuid);
        long now = System.currentTimeMillis();
        if (current.id().equals(tier.id())) {
            // Untimed assignments are never extended.
            Long exp = expiry.get(uuid);
            // A permanent stored assignment of this tier cannot be extended, so the purchase is
            // refused.
            if (assigned.containsKey(uuid) && exp == null) return false;
            if (durationMillis <= 0) { setRank(uuid, tier, 0); return true; } // stacking on perm = perm
            // Extends from the current expiry if it is still in the future. Example: vip ends in 2
            // days and 3 days are bought, so the new expiry is now plus 5 days.
            long base = (exp != null && exp > now) ? exp : now;
            setRank(uuid, tier, base + durationMillis);
            return true;
        }
        // Equal or lower weight is refused even if the tier id differs. A higher tier replaces the
        // current one, and any remaining time on the old tier is discarded.
        if (tier.weight() <= current.weight()) return false;
        setRank(uuid, tier, durationMillis > 0 ? now + durationMillis : 0);
        return true;
    }

    /** Parse "7d", "12h30m", "1w" into millis; returns -1 on garbage, 0 for "perm". */
    public static long parseDuration(String input) {
        if (input == null) return -1;
        String s = input.toLowerCase(Locale.ROOT).trim();
        // Zero means permanent to setRank and grant, which is why a zero total from digits is
        // rejected below instead.
        if (s.equals("perm") || s.equals("permanent") || s.equals("forever")) return 0;
        Matcher m = DURATION.matcher(s);
        long total = 0;
        int consumed = 0;
        // find skips characters that are not part of a match, so the consumed count catches them.
        // Example: "12h30m" gives 43,200,000 + 1,800,000 = 45,000,000 with 6 characters consumed,
        // while "7d x" consumes 2 of 4 and returns -1.
        while (m.find()) {
            long n;
            try {
                n = Long.parseLong(m.group(1));
            } catch (NumberFormatException ex) {
                // Digit runs too long for a long land here and make the whole input invalid.
                return -1;
            }
            // The pattern allows only s, m, h, d and w, so default can only be w. Repeated units
            // add up, so "1h1h" is two hours.
            long unit = switch (m.group(2).charAt(0)) {
                case 's' -> 1000L; case 'm' -> 60_000L; case 'h' -> 3_600_000L;
                case 'd' -> 86_400_000L; default -> 604_800_000L; // w
            };
            total += n * unit;
            consumed += m.group().length();
        }
        // An input such as "0s" totals 0 and is rejected, as is an empty string.
        return (consumed != s.length() || total <= 0) ? -1 : total;
    }

    private void sweepExpired() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        // Iterates over a copy, so entries can be removed from the live map inside the loop.
        for (Map.Entry<UUID, Long> e : new ArrayList<>(expiry.entrySet())) {
            if (e.getValue() > 0 && now >= e.getValue()) {
                UUID uuid = e.getKey();
                assigned.remove(uuid);
                expiry.remove(uuid);
                changed = true;
                Player p = Bukkit.getPlayer(uuid);
                // Offline players are just dropped from the maps. Online players get their
                // permissions and names recomputed and are notified.
                if (p != null) {
                    apply(p);
                    plugin.msg(p, "rank-expired");
                }
            }
        }
        // The file is written at most once per sweep, and only if something lapsed.
        if (changed) saveAssignments();
    }

    // ---- applying -----------------------------------------------------

    public void applyAll() {
        for (Player player : Bukkit.getOnlinePlayers()) apply(player);
    }

    /** Recompute a player's rank-granted permissions, tab name and name tags. */
    public void apply(Player player) {
        // Removing the previous attachment first keeps repeated calls from stacking permissions
        // from an older rank.
        PermissionAttachment old = attachments.remove(player.getUniqueId());
        if (old != null) {
            // Bukkit throws IllegalArgumentException when the attachment no longer belongs to the
            // player, and that case is ignored.
            try { player.removeAttachment(old); } catch (IllegalArgumentException ignored) {}
        }

        Rank rank = rankOf(player.getUniqueId());
        PermissionAttachment attachment = player.addAttachment(plugin);
        for (String node : collectPermissions(rank)) {
            attachment.setPermission(node, true);
        }
        attachments.put(player.getUniqueId(), attachment);
        // Needed so commands that were unlocked or revoked by the new permissions appear or
        // disappear in client tab completion.
        player.updateCommands(); // re-send the command tree to the client

        if (plugin.getConfig().getBoolean("tablist.enabled", true)) {
            // The prefix is shown in the tab list only if the player's own setting allows it. The
            // name colour is always applied.
            boolean prefix = plugin.settings().getSetting(player.getUniqueId(), SettingsGui.Setting.PREFIX_IN_TAB);
            player.playerListName(SydaTec.mm((prefix ? rank.prefix() : "") + rank.nameColor() + player.getName()));
        }
        ScoreboardManager scoreboards = plugin.scoreboards();
        // Null when no scoreboard manager is available.
        if (scoreboards != null) scoreboards.refreshTags(); // name + prefix above the head
    }

    /** A rank's name colour as a team colour (falls back to white). */
    public static NamedTextColor teamColor(Rank rank) {
        // Strips angle brackets. Example: "<gold>" becomes "gold" and maps to GOLD, while
        // "<bold><red>" becomes "boldred" and a hex string matches no name, so both fall back to
        // white.
        String name = rank.nameColor().replace("<", "").replace(">", "").trim().toLowerCase(Locale.ROOT);
        NamedTextColor color = NamedTextColor.NAMES.value(name);
        return color != null ? color : NamedTextColor.WHITE;
    }

    /**
     * Sort-aware scoreboard team id for a rank: "r" + (999 - weight) as %03d +
     * rank id, with the part after "r" cut to 15 chars, so higher ranks sort
     * first.
     */
    public static String teamId(Rank rank) {
        // Team names sort as text, so a lower number sorts first. Example: weight 100 and id "vip"
        // give 999 - 100 = 899, so "r899vip". Weights of 999 and above clamp to "000".
        String trimmed = String.format(Locale.ROOT, "%03d", Math.max(0, 999 - rank.weight())) + rank.id();
        return "r" + (trimmed.length() > 15 ? trimmed.substring(0, 15) : trimmed);
    }

    /**
     * Drops the player's attachment and map entry.
     */
    public void cleanup(Player player) { removeAttachment(player); }

    public void shutdown() {
        // Stops the expiry timer before detaching the attachments of online players.
        sweeper.cancel();
        for (Player player : Bukkit.getOnlinePlayers()) removeAttachment(player);
    }

    private void removeAttachment(Player player) {
        PermissionAttachment old = attachments.remove(player.getUniqueId());
        if (old != null) {
            try { player.removeAttachment(old); } catch (IllegalArgumentException ignored) {}
        }
    }

    /** Walk the inherits chain, collecting every permission node. */
    private Set<String> collectPermissions(Rank rank) {
        Map<String, Rank> snapshot = ranks; // one snapshot for the whole walk
        Set<String> nodes = new LinkedHashSet<>();
        Set<String> seen = new HashSet<>();
        Rank current = rank;
        // seen stops inheritance loops such as a inherits b and b inherits a. An inherits id
        // missing from the map ends the walk. The rank's own nodes come first, then each
        // ancestor's.
        while (current != null && seen.add(current.id())) {
            nodes.addAll(current.permissions());
            current = current.inherits().isEmpty() ? null : snapshot.get(current.inherits());
        }
        return nodes;
    }

    /** Human summary of what a rank unlocks. */
    public String perkSummary(Rank rank) {
        Set<String> perms = collectPermissions(rank);
        List<String> parts = new ArrayList<>();
        // Unlimited homes come from a permission, which may be inherited. Otherwise the rank's own
        // homes count is shown.
        parts.add(perms.contains("sydatec.homes.unlimited") ? "unlimited homes" : rank.homes() + " homes");
        parts.add(rank.ahSlots() + " AH slots");
        if (rank.sellBonus() > 0) parts.add("+" + trimNumber(rank.sellBonus()) + "% sell");
        // A negative AH tax, which is the load default, is left out of the summary.
        if (rank.ahTax() >= 0) parts.add(trimNumber(rank.ahTax()) + "% AH tax");
        // Only a warmup of exactly 0 counts as instant. The load default of -1 adds nothing.
        if (rank.warmupSeconds() == 0) parts.add("instant tp");
        if (rank.daily() > 0) parts.add(plugin.economy().format(rank.daily()) + "/day");
        List<String> commands = new ArrayList<>();
        for (String perk : List.of("nv", "hat", "craft", "feed", "enderchest")) {
            // Example: a rank holding sydatec.nv and sydatec.enderchest adds "/nv /ec".
            if (perms.contains("sydatec." + perk)) commands.add("/" + (perk.equals("enderchest") ? "ec" : perk));
        }
        if (!commands.isEmpty()) parts.add(String.join(" ", commands));
        return String.join(", ", parts);
    }

    private static String trimNumber(double value) {
        // Whole values drop the decimal part. Example: 5.0 gives "5" and 2.5 stays "2.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /**
     * Rank-coloured chat via Paper's event API, at HIGH priority. The message
     * body uses the rank's chat colour.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        if (!plugin.getConfig().getBoolean("chat.enabled", true)) return;

        Player player = event.getPlayer();
        Rank rank = rankOf(player.getUniqueId());
        String format = plugin.getConfig().getString("chat.format",
                "{prefix}{name-color}{player}<dark_gray> » ");
        // Placeholders are replaced in the raw format string before SydaTec.mm parses it, so tags
        // in the prefix and name colour take effect. The player's name is inserted there too.
        Component head = SydaTec.mm(format
                .replace("{prefix}", rank.prefix())
                .replace("{name-color}", rank.nameColor())
                .replace("{rank}", rank.display())
                .replace("{player}", player.getName()));

        // Resolved once, outside the renderer lambda that captures it.
        final TextColor chatColor = parseColor(rank.chatColor());
        // "Public chat" setting off = only your own messages reach your screen.
        event.viewers().removeIf(viewer -> viewer instanceof Player vp && !vp.equals(player)
                && !plugin.settings().getSetting(vp.getUniqueId(), SettingsGui.Setting.PUBLIC_CHAT));
        // Viewers with chat sounds on hear a ping for another player's message.
        for (Audience viewer : event.viewers()) {
            // Runs after the viewer filter, so only players who still see the message can hear the
            // ping. Non-player viewers are never touched by the filter or the sound.
            if (viewer instanceof Player vp && !vp.equals(player)
                    && plugin.settings().getSetting(vp.getUniqueId(), SettingsGui.Setting.CHAT_SOUNDS)) vp.playSound(CHAT_SOUND);
        }
        // colorIfAbsent colours only the message text that has no colour set, so colour already
        // present in the message is kept.
        event.renderer(ChatRenderer.viewerUnaware((src, srcName, message) ->
                head.append(message.colorIfAbsent(chatColor))));
    }

    /** Resolve a rank's chat-colour string — a named colour ("gold") or a
     *  hex code ("#77d9ff") — to an Adventure TextColor. */
    private static TextColor parseColor(String raw) {
        // Blank or missing values, unknown names and malformed hex all end in white. Example:
        // "Gold" is lowercased to match GOLD.
        if (raw == null || raw.isBlank()) return NamedTextColor.WHITE;
        String value = raw.trim();
        TextColor parsed;
        if (value.startsWith("#")) {
            parsed = TextColor.fromHexString(value);
        } else {
            parsed = NamedTextColor.NAMES.value(value.toLowerCase(Locale.ROOT));
        }
        return parsed != null ? parsed : NamedTextColor.WHITE;
    }
}
