/*
 * Watches player events for three cheat patterns and reports each through the plugin's flag call.
 * Left clicks and player melee hits feed a one-second click window, and those hits are also
 * measured from the attacker's eye to the target's hitbox. Survival block breaks in
 * normal-environment worlds feed a sliding window of ore veins against rock mined. Each check
 * keeps mutable per-player state in its own map keyed by UUID, created on first use and dropped on
 * quit. Thresholds are read from the config on every event.
 */
package dev.sydatec;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.BoundingBox;

public final class CheatDetector implements Listener {

    private final SydaTec plugin;

    /* ───── state ───── */

    private static final class ClickState {
        /**
         * Millisecond timestamps in arrival order, so the oldest is at the head and can be pruned
         * from the front.
         */
        final Deque<Long> times = new ArrayDeque<>();
        int violations;
        long firstViolation;
        long lastViolation;
    }

    /**
     * Far-hit count and the time the current streak began.
     */
    private static final class ReachState {
        int violations;
        long first;
    }

    /**
     * The veins and rocks counters mirror the true and false entries in window; lastOre is the
     * last valuable ore broken, used to merge neighbouring ores into one vein.
     */
    private static final class MineState {
        final Deque<Boolean> window = new ArrayDeque<>(); // true = valuable ore
        int veins;
        int rocks;
        Location lastOre;
    }

    private final Map<UUID, ClickState> clicks = new HashMap<>();
    private final Map<UUID, ReachState> reach = new HashMap<>();
    private final Map<UUID, MineState> mining = new HashMap<>();

    private Set<Material> valuable = EnumSet.noneOf(Material.class);

    public CheatDetector(SydaTec plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Names that matchMaterial cannot resolve are skipped silently, and the finished set replaces
     * the old one in a single assignment.
     */
    public void reload() {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String name : plugin.getConfig().getStringList("sus.checks.xray.valuable")) {
            Material mat = Material.matchMaterial(name);
            if (mat != null) set.add(mat);
        }
        this.valuable = set;
    }

    private FileConfiguration cfg() {
        return plugin.getConfig();
    }

    private boolean exempt(Player player) {
        return player.hasPermission("sydatec.sus.bypass")
                || player.getGameMode() == GameMode.SPECTATOR;
    }

    /**
     * Dropping all three states keeps the maps from holding departed players, and a rejoin starts
     * every check from zero.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        clicks.remove(id);
        reach.remove(id);
        mining.remove(id);
    }

    /* ───── autoclicker ───── */

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            registerClick(event.getPlayer());
        }
    }

    @EventHandler
    public void onHit(EntityDamageByEntityEvent event) {
        // both reach and swing counting happen here — a swing is a left click
        if (event.getDamager() instanceof Player player) {
            registerClick(player);
            checkReach(player, event);
        }
    }

    /**
     * With defaults, a 23rd click inside 1000 ms is one violation step, further steps need 500 ms
     * gaps, and three steps within 10 s of the first flag the player; the streak and click history
     * are then cleared.
     */
    private void registerClick(Player player) {
        if (!cfg().getBoolean("sus.checks.autoclicker.enabled", true) || exempt(player)) return;

        long now = System.currentTimeMillis();
        ClickState state = clicks.computeIfAbsent(player.getUniqueId(), k -> new ClickState());
        state.times.addLast(now);
        while (!state.times.isEmpty() && now - state.times.peekFirst() > 1000L) {
            state.times.pollFirst();
        }

        int max = cfg().getInt("sus.checks.autoclicker.max-cps", 22);
        if (state.times.size() <= max) return;

        // dedupe: at most one violation step per 500ms window
        if (now - state.lastViolation < 500L) return;
        // A streak whose first step is over 10 s old restarts here instead of adding to stale
        // steps.
        if (state.violations == 0 || now - state.firstViolation > 10_000L) {
            state.violations = 0;
            state.firstViolation = now;
        }
        state.violations++;
        state.lastViolation = now;

        int needed = cfg().getInt("sus.checks.autoclicker.violations", 3);
        if (state.violations >= needed) {
            plugin.sus().flag(player, "SydaTec", "AutoClicker",
                    state.times.size() + " clicks in 1s (limit " + max + ")", false);
            state.violations = 0;
            state.times.clear();
        }
    }

    /* ───── reach ───── */

    private void checkReach(Player player, EntityDamageByEntityEvent event) {
        // Only direct melee hits outside creative are measured; projectile and other damage causes
        // return early.
        if (!cfg().getBoolean("sus.checks.reach.enabled", true) || exempt(player)) return;
        if (player.getGameMode() == GameMode.CREATIVE) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;

        Entity target = event.getEntity();
        if (target.equals(player)) return;

        // Measuring to the nearest point of the hitbox rather than the target's position keeps
        // large mobs and edge hits from reading long.
        double distance = distanceToBox(player.getEyeLocation(), target.getBoundingBox());
        double max = cfg().getDouble("sus.checks.reach.max-distance", 4.8);
        if (distance <= max) return;

        long now = System.currentTimeMillis();
        ReachState state = reach.computeIfAbsent(player.getUniqueId(), k -> new ReachState());
        // Three far hits must land within 15 s of the first to flag; an older streak starts over.
        if (state.violations == 0 || now - state.first > 15_000L) {
            state.violations = 0;
            state.first = now;
        }
        state.violations++;

        int needed = cfg().getInt("sus.checks.reach.violations", 3);
        if (state.violations >= needed) {
            plugin.sus().flag(player, "SydaTec", "Reach",
                    String.format(Locale.US, "hit from %.2f blocks (limit %.1f)", distance, max), false);
            state.violations = 0;
        }
    }

    /**
     * Per axis the gap is how far the eye lies below the box minimum or above its maximum, zero
     * inside that range; eye x=0 against a box from 3 to 3.6 gives dx=3, and with dy=0, dz=4 the
     * result is 5.0, over the 4.8 default.
     */
    private static double distanceToBox(Location eye, BoundingBox box) {
        double dx = Math.max(Math.max(box.getMinX() - eye.getX(), 0), eye.getX() - box.getMaxX());
        double dy = Math.max(Math.max(box.getMinY() - eye.getY(), 0), eye.getY() - box.getMaxY());
        double dz = Math.max(Math.max(box.getMinZ() - eye.getZ(), 0), eye.getZ() - box.getMaxZ());
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /* ───── xray ───── */

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (!cfg().getBoolean("sus.checks.xray.enabled", true) || exempt(player)) return;
        // Creative building and other dimensions never move the mining window.
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        Block block = event.getBlock();
        if (block.getWorld().getEnvironment() != World.Environment.NORMAL) return;

        Material type = block.getType();
        MineState state = mining.computeIfAbsent(player.getUniqueId(), k -> new MineState());
        int window = cfg().getInt("sus.checks.xray.window", 200);

        // Valuable ores are tested before isRock, so a listed ore is never counted as rock even
        // though its name ends in _ORE.
        if (valuable.contains(type)) {
            Location loc = block.getLocation();
            // ores within 5 blocks of the last ore count as the same vein
            boolean sameVein = state.lastOre != null
                    && state.lastOre.getWorld().equals(loc.getWorld())
                    && state.lastOre.distanceSquared(loc) <= 25.0;
            // lastOre advances even inside a vein, so a chain of ores each within 5 blocks of the
            // previous one stays a single vein however long it runs.
            state.lastOre = loc;
            if (sameVein) return;
            push(state, true, window);
        } else if (isRock(type)) {
            push(state, false, window);
        } else {
            return; // dirt, logs, etc — doesn't move the rock clock
        }

        // With defaults the flag needs 5 separate veins and at least 80 rock blocks among the last
        // 200 counted entries; afterwards everything resets so the next flag needs a fresh window.
        int veins = cfg().getInt("sus.checks.xray.veins", 5);
        int minRock = cfg().getInt("sus.checks.xray.min-rock", 80);
        if (state.veins >= veins && state.rocks >= minRock) {
            plugin.sus().flag(player, "SydaTec", "XRay",
                    state.veins + " diamond veins in the last " + state.rocks + " rock blocks mined", false);
            state.window.clear();
            state.veins = 0;
            state.rocks = 0;
        }
    }

    /**
     * Each evicted entry undoes its own counter; with max 200, the 201st push drops the oldest
     * entry.
     */
    private static void push(MineState state, boolean ore, int max) {
        state.window.addLast(ore);
        if (ore) state.veins++; else state.rocks++;
        while (state.window.size() > max) {
            Boolean wasOre = state.window.pollFirst();
            if (wasOre == null) break;
            if (wasOre) state.veins--; else state.rocks--;
        }
    }

    /**
     * Any other material returns early in onBreak without touching the window.
     */
    private boolean isRock(Material type) {
        return type == Material.STONE
                || type == Material.DEEPSLATE
                || type == Material.ANDESITE
                || type == Material.DIORITE
                || type == Material.GRANITE
                || type == Material.TUFF
                || type.name().endsWith("_ORE"); // other ores are rock too
    }
}
