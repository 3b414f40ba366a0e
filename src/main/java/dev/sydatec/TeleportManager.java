/*
 * Keeps spawn and per-player named homes in locations.yml in the plugin's data folder, rewriting
 * the file after each change. It also runs teleports with a rank- or config-driven warm-up and
 * random teleports into configured regions, and pairs queued players into a shared random spot.
 * TPA requests between players are handled here as well. Warm-up tasks, cooldowns, TPA requests
 * and fight queues live only in memory. They are cleaned up per player on quit and on warm-up
 * cancel. The safe-spot search loads chunk batches asynchronously and then checks blocks back on
 * the main thread, handing the result to a callback. Queued players are only matched while the
 * timer from startRtpQueue is running.
 */
package dev.sydatec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/** Spawn, homes, a teleport warm-up, random teleport and a TPA/tphere request system. */
public final class TeleportManager implements Listener {

    /**
     * Ground types rejected even when solid: isSafe first requires a solid block, then excludes
     * anything in this set.
     */
    private static final Set<Material> UNSAFE_GROUND = EnumSet.of(
            Material.LAVA, Material.WATER, Material.MAGMA_BLOCK, Material.CACTUS, Material.FIRE,
            Material.SOUL_FIRE, Material.CAMPFIRE, Material.SOUL_CAMPFIRE, Material.SWEET_BERRY_BUSH,
            Material.POWDER_SNOW, Material.BUBBLE_COLUMN, Material.COBWEB, Material.WITHER_ROSE,
            Material.POINTED_DRIPSTONE);

    /** A random-teleport region. */
    public record DimensionConfig(String key, String world, int centerX, int centerZ, int minRadius, int maxRadius) {}

    private final SydaTec plugin;
    private final File file;
    private final YamlConfiguration data;
    /**
     * At most one warm-up task per player; an entry here makes teleport refuse a second warm-up.
     */
    private final Map<UUID, BukkitTask> pending = new HashMap<>();
    /**
     * Keyed by "uuid:type", valued with the epoch-millisecond expiry; entries are only
     * overwritten, never pruned or saved.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();
    /**
     * Keyed by the recipient, so each player holds at most one incoming request and a newer one
     * replaces the older.
     */
    private final Map<UUID, TpaRequest> requests = new HashMap<>();
    private final Map<String, Deque<UUID>> fightQueues = new HashMap<>();
    /**
     * Mirrors membership of every fight queue so a player can be in only one queue, checked
     * without scanning the deques.
     */
    private final Set<UUID> queuedPlayers = new HashSet<>();
    private BukkitTask rtpQueueTask;
    /**
     * Insertion-ordered so that defaultDimensionKey's fallback picks the first region in config
     * order; replaced wholesale on reload.
     */
    private Map<String, DimensionConfig> dimensions = new LinkedHashMap<>();

    public TeleportManager(SydaTec plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "locations.yml");
        // A missing file loads as an empty configuration, so getSpawn returns null until a spawn
        // is set.
        this.data = YamlConfiguration.loadConfiguration(file);
        loadDimensions();
    }

    // ----------------------------------------------------------------- dimensions

    public void loadDimensions() {
        // Built in a fresh map and swapped in at the end, so lookups during loading still see the
        // previous regions.
        Map<String, DimensionConfig> loaded = new LinkedHashMap<>();
        var cfg = plugin.getConfig();
        var section = cfg.getConfigurationSection("rtp.dimensions");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                var d = section.getConfigurationSection(key);
                if (d == null) continue;
                // Keys are lowercased for lookups, and the max radius is forced above the min: min
                // 500, max 300 gives max 501, which keeps nextDouble(min, max) in findSafeLocation
                // from getting an empty range.
                loaded.put(key.toLowerCase(Locale.ROOT), new DimensionConfig(
                        key.toLowerCase(Locale.ROOT),
                        d.getString("world", "world"),
                        d.getInt("center-x", 0),
                        d.getInt("center-z", 0),
                        d.getInt("min-radius", 500),
                        Math.max(d.getInt("min-radius", 500) + 1, d.getInt("max-radius", 5000))));
            }
        }
        // Fall back to the single-region rtp.* keys when no dimensions are configured.
        if (loaded.isEmpty() && cfg.contains("rtp.world")) {
            // Used only when no region section produced anything and the single-region rtp.world
            // key exists; the region is always keyed "overworld".
            loaded.put("overworld", new DimensionConfig(
                    "overworld",
                    cfg.getString("rtp.world", "world"),
                    cfg.getInt("rtp.center-x", 0),
                    cfg.getInt("rtp.center-z", 0),
                    cfg.getInt("rtp.min-radius", 500),
                    Math.max(cfg.getInt("rtp.min-radius", 500) + 1, cfg.getInt("rtp.max-radius", 5000))));
        }
        this.dimensions = loaded;
    }

    /**
     * Returns a view of the current map; after loadDimensions swaps the map, an earlier view still
     * shows the old keys.
     */
    public Collection<String> dimensionKeys() { return dimensions.keySet(); }

    public String defaultDimensionKey() {
        // Falls back to the first configured region when the configured default is not a region
        // key, and to null when no regions exist.
        String key = plugin.getConfig().getString("rtp.default-dimension", "overworld").toLowerCase(Locale.ROOT);
        return dimensions.containsKey(key) ? key : dimensions.keySet().stream().findFirst().orElse(null);
    }

    private boolean requiresDimensionPermission(Player player, DimensionConfig dim) {
        if (!plugin.getConfig().getBoolean("rtp.require-dimension-permission", false)) return false;
        // Only enforced when the config switch is on; either the per-region permission or the
        // wildcard grants access.
        return !player.hasPermission("sydatec.rtp." + dim.key()) && !player.hasPermission("sydatec.rtp.*");
    }

    /** Match a user-typed dimension keyword to a configured region (supports friendly aliases). */
    private DimensionConfig resolveDimension(String input) {
        if (input == null || input.isBlank()) {
            String def = defaultDimensionKey();
            return def == null ? null : dimensions.get(def);
        }
        // Spaces become underscores, so "The Nether" turns into "the_nether", which maps through
        // the alias table to "nether"; an alias only works if a region uses that exact key.
        String key = input.toLowerCase(Locale.ROOT).replace(" ", "_");
        if (dimensions.containsKey(key)) return dimensions.get(key);
        String aliased = switch (key) {
            case "nether", "the_nether", "hell" -> "nether";
            case "end", "the_end", "theend" -> "end";
            case "overworld", "world", "normal", "surface" -> "overworld";
            default -> key;
        };
        return dimensions.get(aliased);
    }

    // ------------------------------------------------------------- RTP queue loop

    public void startRtpQueue() {
        // Stopping first prevents two timers after a restart, but it also clears every queue.
        stopRtpQueue();
        // Used for both the first delay and the period, with a floor of 5 ticks: a configured 2
        // becomes 5.
        int interval = Math.max(5, plugin.getConfig().getInt("rtp.queue.interval-ticks", 20));
        rtpQueueTask = Bukkit.getScheduler().runTaskTimer(plugin, this::processRtpQueue, interval, interval);
    }

    public void stopRtpQueue() {
        if (rtpQueueTask != null) {
            rtpQueueTask.cancel();
            rtpQueueTask = null;
        }
        fightQueues.clear();
        queuedPlayers.clear();
    }

    // ------------------------------------------------------------------ storage

    private void saveData() {
        try {
            // Creates the folder on first save; an IOException is logged and the in-memory data
            // stays as it is.
            plugin.getDataFolder().mkdirs();
            data.save(file);
        } catch (IOException ex) {
            plugin.getLogger().severe("Could not save locations.yml: " + ex.getMessage());
        }
    }

    public Location getSpawn() {
        return data.getLocation("spawn");
    }

    public void setSpawn(Location location) {
        data.set("spawn", location);
        saveData();
    }

    /**
     * A TreeMap returns homes sorted by name; entries that are not locations are skipped, and an
     * unknown player gets an empty map.
     */
    public Map<String, Location> getHomes(UUID id) {
        Map<String, Location> homes = new TreeMap<>();
        ConfigurationSection section = data.getConfigurationSection("homes." + id);
        if (section == null) return homes;
        for (String key : section.getKeys(false)) {
            Location loc = section.getLocation(key);
            if (loc != null) homes.put(key, loc);
        }
        return homes;
    }

    public void setHome(UUID id, String name, Location location) {
        data.set("homes." + id + "." + name, location);
        saveData();
    }

    public boolean deleteHome(UUID id, String name) {
        String path = "homes." + id + "." + name;
        // An unknown home returns false without touching the file.
        if (!data.contains(path)) return false;
        data.set(path, null);
        saveData();
        return true;
    }

    /** Resolve a player's home limit from permissions, their rank, or the configured default. */
    public int homeLimit(Player player) {
        if (player.hasPermission("sydatec.homes.unlimited")) return Integer.MAX_VALUE;

        int limit = plugin.getConfig().getInt("homes.default-limit", 3);
        // The limit is the larger of the config default and the rank's home count.
        limit = Math.max(limit, plugin.ranks().rankOf(player.getUniqueId()).homes());

        // Scans from 50 down and stops at the first match, so the highest numbered permission up
        // to 50 wins: holding homes.5 and homes.10 yields 10. It only raises the limit, never
        // lowers it.
        for (int i = 50; i >= 1; i--) {
            if (player.hasPermission("sydatec.homes." + i)) {
                limit = Math.max(limit, i);
                break;
            }
        }
        return limit;
    }

    // ---------------------------------------------------------------- teleport

    /** Teleport with the configured warm-up (cancelled if the player moves or takes damage). */
    public void teleport(Player player, Location destination) {
        RankManager.Rank rank = plugin.ranks().rankOf(player.getUniqueId());
        // A negative rank warm-up means "use the config value"; a rank warm-up of 0 teleports
        // instantly.
        int warmup = rank.warmupSeconds() >= 0
                ? rank.warmupSeconds()
                : plugin.getConfig().getInt("teleport.warmup-seconds", 3);

        if (warmup <= 0 || player.hasPermission("sydatec.bypass.warmup")) {
            doTeleport(player, destination);
            return;
        }

        UUID id = player.getUniqueId();
        // A second request during a warm-up is refused, and the first destination stays in effect.
        if (pending.containsKey(id)) {
            plugin.msg(player, "already-teleporting");
            return;
        }
        plugin.msg(player, "teleporting", "seconds", String.valueOf(warmup));
        final Location start = player.getLocation().clone();
        // Polls every 5 ticks, starting 5 ticks in; with a 3-second warm-up the target is 60
        // ticks, so the teleport fires on the 12th run. The move check runs before counting, so
        // moving in the final interval still cancels.
        BukkitTask task = new BukkitRunnable() {
            int elapsedTicks = 0;
            @Override public void run() {
                // A player who left is dropped silently; onQuit has normally already cancelled the
                // task.
                if (!player.isOnline()) {
                    pending.remove(id);
                    cancel();
                    return;
                }
                // Compares block coordinates only, so looking around or shuffling inside one block
                // does not cancel.
                if (movedBlock(start, player.getLocation())) {
                    pending.remove(id);
                    cancel();
                    plugin.msg(player, "teleport-cancelled");
                    return;
                }
                elapsedTicks += 5;
                if (elapsedTicks >= warmup * 20) {
                    pending.remove(id);
                    cancel();
                    doTeleport(player, destination);
                }
            }
        }.runTaskTimer(plugin, 5L, 5L);
        // Recorded after scheduling; the first run is 5 ticks away on the main thread, so the
        // entry exists before the task can remove it.
        pending.put(id, task);
    }

    private void doTeleport(Player player, Location destination) {
        // The teleport completes later; the success message is sent only on success, and a failed
        // teleport sends nothing.
        player.teleportAsync(destination).thenAccept(success -> {
            if (success) plugin.msg(player, "teleported");
        });
    }

    private static boolean movedBlock(Location a, Location b) {
        // Worlds are compared by reference, so any world change counts as moving.
        return a.getWorld() != b.getWorld()
                || a.getBlockX() != b.getBlockX()
                || a.getBlockY() != b.getBlockY()
                || a.getBlockZ() != b.getBlockZ();
    }

    /**
     * Removes before cancelling so the map never keeps a cancelled task; quit passes notify false
     * because the player cannot receive the message.
     */
    private void cancelPending(Player player, boolean notify) {
        BukkitTask task = pending.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
            if (notify) plugin.msg(player, "teleport-cancelled");
        }
    }

    /**
     * Damage that another handler cancelled does not interrupt the warm-up. MONITOR runs after
     * spawn protection (HIGH) has cancelled its hits.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Any uncancelled damage to a player ends their warm-up; players without one are
        // unaffected.
        if (event.getEntity() instanceof Player player) {
            cancelPending(player, true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        cancelPending(player, false);
        // Only the request addressed to the quitting player is dropped; requests they sent stay,
        // and acceptRequest then reports the player as not found.
        requests.remove(player.getUniqueId());
        leaveRtpQueue(player.getUniqueId());
    }

    // ---------------------------------------------------------------- cooldowns

    public long cooldownLeft(Player player, String type) {
        // The key format must match setCooldown's.
        Long until = cooldowns.get(player.getUniqueId() + ":" + type);
        if (until == null) return 0;
        // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2. Once expired the
        // value goes negative and is clamped to 0.
        return Math.max(0, (until - System.currentTimeMillis() + 999) / 1000);
    }

    private void setCooldown(Player player, String type, int seconds) {
        // The long multiplier keeps seconds times 1000 from overflowing int.
        cooldowns.put(player.getUniqueId() + ":" + type, System.currentTimeMillis() + seconds * 1000L);
    }

    // ------------------------------------------------------------- random teleport

    /** Direct (non-queued) random teleport to the given dimension. */
    public void randomTeleport(Player player, String dimensionArg) {
        // Checks run in order: region, permission, then cooldown. The cooldown is only started
        // once a spot is found, so a failed search costs nothing.
        DimensionConfig dim = resolveDimension(dimensionArg);
        if (dim == null) {
            plugin.msg(player, "rtp-bad-dimension", "dimensions", String.join(", ", dimensionKeys()));
            return;
        }
        if (requiresDimensionPermission(player, dim)) {
            plugin.msg(player, "no-permission");
            return;
        }

        if (!player.hasPermission("sydatec.bypass.cooldown")) {
            long left = cooldownLeft(player, "rtp");
            if (left > 0) {
                plugin.msg(player, "cooldown", "seconds", String.valueOf(left));
                return;
            }
        }
        executeRandomTeleport(player, dim);
    }

    // -------------------------------------------------------------- RTP fight queue

    /** Join a fight queue; when two players can be matched they get teleported into the region together. */
    public void joinRtpQueue(Player player, String dimensionArg) {
        if (!plugin.getConfig().getBoolean("rtp.queue.enabled", true)) {
            plugin.msg(player, "rtp-queue-disabled");
            return;
        }
        DimensionConfig dim = resolveDimension(dimensionArg);
        if (dim == null) {
            plugin.msg(player, "rtp-bad-dimension", "dimensions", String.join(", ", dimensionKeys()));
            return;
        }
        if (requiresDimensionPermission(player, dim)) {
            plugin.msg(player, "no-permission");
            return;
        }

        UUID id = player.getUniqueId();
        // Checked against all queues, so a player waits in one region at a time; the reply reports
        // their place in whichever queue holds them.
        if (queuedPlayers.contains(id)) {
            plugin.msg(player, "rtp-queue-already", "position", String.valueOf(queuePosition(id)));
            return;
        }

        // Queues are created lazily per region key.
        Deque<UUID> queue = fightQueues.computeIfAbsent(dim.key(), k -> new ArrayDeque<>());
        int maxSize = plugin.getConfig().getInt("rtp.queue.max-size", 50);
        if (queue.size() >= maxSize) {
            plugin.msg(player, "rtp-queue-full");
            return;
        }
        queue.addLast(id);
        queuedPlayers.add(id);
        // The reported position is the queue size right after appending, which is the player's
        // 1-based place.
        plugin.msg(player, "rtp-queued", "position", String.valueOf(queue.size()), "dimension", dim.key());
    }

    /**
     * Returns a 1-based place within the first queue holding the id, or -1 if the player is not
     * queued.
     */
    public int queuePosition(UUID id) {
        for (Deque<UUID> queue : fightQueues.values()) {
            int pos = 1;
            for (UUID queued : queue) {
                if (queued.equals(id)) return pos;
                pos++;
            }
        }
        return -1;
    }

    /**
     * Clears the id from every queue and the membership set; the return value says whether any
     * deque held it.
     */
    public boolean leaveRtpQueue(UUID id) {
        boolean removed = false;
        for (Deque<UUID> queue : fightQueues.values()) {
            if (queue.remove(id)) removed = true;
        }
        queuedPlayers.remove(id);
        return removed;
    }

    private void processRtpQueue() {
        // At least one pair per run, counted across all regions; iteration order over the HashMap
        // decides which region is served first.
        int maxPairs = Math.max(1, plugin.getConfig().getInt("rtp.queue.per-batch", 1));
        int paired = 0;
        for (Map.Entry<String, Deque<UUID>> entry : fightQueues.entrySet()) {
            if (paired >= maxPairs) break;
            Deque<UUID> queue = entry.getValue();
            // Only offline players at the front are dropped here; offline entries further back are
            // removed when they reach the front.
            while (!queue.isEmpty() && Bukkit.getPlayer(queue.peekFirst()) == null) {
                queuedPlayers.remove(queue.pollFirst()); // drop offline players
            }
            if (queue.size() < 2) continue;

            UUID id1 = queue.pollFirst();
            UUID id2 = queue.pollFirst();
            queuedPlayers.remove(id1);
            queuedPlayers.remove(id2);

            Player p1 = Bukkit.getPlayer(id1);
            Player p2 = Bukkit.getPlayer(id2);
            // The first id was just checked online, so normally only the second can be missing;
            // the online one goes back to the front to keep its priority.
            if (p1 == null || p2 == null) {
                if (p1 != null) { queue.addFirst(id1); queuedPlayers.add(id1); }
                if (p2 != null) { queue.addFirst(id2); queuedPlayers.add(id2); }
                continue;
            }

            // Queues are keyed by region key, and loadDimensions can drop a key without touching
            // the queues.
            DimensionConfig dim = dimensions.get(entry.getKey());
            if (dim == null) continue;
            // Only completed matches count toward the per-run limit.
            matchFight(p1, p2, dim);
            paired++;
        }
    }

    /**
     * Both players share one search. The second is placed three blocks along +X when that spot is
     * safe too, else on the first one's spot. Neither goes through warm-up or cooldown.
     */
    private void matchFight(Player p1, Player p2, DimensionConfig dim) {
        var world = Bukkit.getWorld(dim.world());
        if (world == null) {
            plugin.msg(p1, "rtp-dimension-unavailable", "dimension", dim.key());
            plugin.msg(p2, "rtp-dimension-unavailable", "dimension", dim.key());
            return;
        }
        plugin.msg(p1, "rtp-searching", "dimension", dim.key());
        plugin.msg(p2, "rtp-searching", "dimension", dim.key());

        // Both players share one search budget of up to this many candidate spots.
        int attempts = plugin.getConfig().getInt("rtp.search-attempts", 20);
        findSafeLocation(world, dim, attempts, location -> {
            if (location == null) {
                if (p1.isOnline()) plugin.msg(p1, "rtp-failed", "dimension", dim.key());
                if (p2.isOnline()) plugin.msg(p2, "rtp-failed", "dimension", dim.key());
                return;
            }
            // The second spot is checked three blocks along +X on the same Z, such as x 103 for a
            // first spot at x 100.
            Location beside = checkCandidate(world, location.getBlockX() + 3, location.getBlockZ());
            Location spot2 = beside != null ? beside : location;
            // The callback runs ticks later, so each player is checked for being online before
            // moving.
            if (p1.isOnline()) {
                p1.teleportAsync(location);
                plugin.msg(p1, "rtp-matched", "opponent", p2.getName());
            }
            if (p2.isOnline()) {
                p2.teleportAsync(spot2);
                plugin.msg(p2, "rtp-matched", "opponent", p1.getName());
            }
        });
    }

    // ---------------------------------------------------------- shared RTP search

    private void executeRandomTeleport(Player player, DimensionConfig dim) {
        var world = Bukkit.getWorld(dim.world());
        if (world == null) {
            plugin.msg(player, "rtp-dimension-unavailable", "dimension", dim.key());
            return;
        }
        plugin.msg(player, "rtp-searching", "dimension", dim.key());
        int attempts = plugin.getConfig().getInt("rtp.search-attempts", 20);
        findSafeLocation(world, dim, attempts, location -> {
            // The search runs across ticks, so the player may have left by the time it finishes.
            if (!player.isOnline()) return;
            if (location == null) {
                plugin.msg(player, "rtp-failed", "dimension", dim.key());
                return;
            }
            RankManager.Rank rank = plugin.ranks().rankOf(player.getUniqueId());
            // A negative rank value falls back to the config cooldown, matching how warm-up is
            // resolved.
            int cooldown = rank.rtpCooldown() >= 0
                    ? rank.rtpCooldown()
                    : plugin.getConfig().getInt("rtp.cooldown-seconds", 30);
            // The cooldown starts before the warm-up, so a warm-up cancelled by moving or damage
            // still uses it up.
            setCooldown(player, "rtp", cooldown);
            teleport(player, location);
        });
    }

    /**
     * Each round spends batchSize attempts and recurses on the rest: 20 attempts at 5 per batch
     * gives up to 4 rounds, and 12 gives 5, 5, then 2. The callback gets the first safe spot, or
     * null once no attempts remain.
     */
    private void findSafeLocation(World world, DimensionConfig dim, int attemptsLeft, Consumer<Location> callback) {
        if (attemptsLeft <= 0) {
            callback.accept(null);
            return;
        }

        int min = dim.minRadius(), max = dim.maxRadius();
        // The batch is capped by the remaining attempts and is never below 1.
        final int batchSize = Math.max(1, Math.min(attemptsLeft,
                plugin.getConfig().getInt("rtp.parallel-attempts", 5)));

        // Pick a small batch of random candidates and prefetch their chunks in parallel.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        final int[] xs = new int[batchSize];
        final int[] zs = new int[batchSize];
        @SuppressWarnings("unchecked")
        CompletableFuture<Chunk>[] futures = new CompletableFuture[batchSize];
        for (int i = 0; i < batchSize; i++) {
            double angle = random.nextDouble(Math.PI * 2);
            double radius = random.nextDouble(min, max);
            // The cast truncates toward zero: center 0, angle 0 and radius 750.8 give x 750, z 0.
            xs[i] = dim.centerX() + (int) (Math.cos(angle) * radius);
            zs[i] = dim.centerZ() + (int) (Math.sin(angle) * radius);
            // Shifting by 4 gives the chunk coordinate with floor rounding, so block 750 is chunk
            // 46 and block -1 is chunk -1.
            futures[i] = world.getChunkAtAsync(xs[i] >> 4, zs[i] >> 4);
        }

        // Validate once every chunk in the batch is ready, back on the main thread.
        CompletableFuture.allOf(futures).thenRun(() -> Bukkit.getScheduler().runTask(plugin, () -> {
            // Blocks are read only on the main thread via runTask, since the future's completion
            // may run elsewhere; the first safe candidate in batch order wins.
            for (int i = 0; i < batchSize; i++) {
                Location target = checkCandidate(world, xs[i], zs[i]);
                if (target != null) {
                    callback.accept(target);
                    return;
                }
            }
            // A whole batch failing starts the next batch with the reduced attempt budget.
            findSafeLocation(world, dim, attemptsLeft - batchSize, callback);
        }));
    }

    /** Returns a safe teleport location at (x, z), or null if that spot is unsuitable. */
    private Location checkCandidate(World world, int x, int z) {
        // A top-down heightmap in the nether would find the bedrock roof, so the column is scanned
        // instead.
        if (world.getEnvironment() == World.Environment.NETHER) {
            // In the nether, scan downward from below the roof for safe ground.
            int top = Math.min(world.getMaxHeight() - 3, 120);
            int bottom = world.getMinHeight() + 1;
            for (int y = top; y >= bottom; y--) {
                Block ground = world.getBlockAt(x, y, z);
                if (!isSafe(ground)) continue;
                Location target = new Location(world, x + 0.5, y + 1, z + 0.5);
                // X and Z are fixed for the scan, so the border check gives the same answer at
                // every height.
                if (world.getWorldBorder().isInside(target)) return target;
            }
            return null;
        }
        // Every other environment uses the top block, ignoring leaves, so tree canopies are not
        // chosen as ground.
        int y = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
        Block ground = world.getBlockAt(x, y, z);
        // The +0.5 centres the player on the block, and +1 stands them on top of the ground.
        Location target = new Location(world, x + 0.5, y + 1, z + 0.5);
        return isSafe(ground) && world.getWorldBorder().isInside(target) ? target : null;
    }

    private boolean isSafe(Block ground) {
        Material type = ground.getType();
        // The ground must be solid and not in UNSAFE_GROUND.
        if (!type.isSolid() || UNSAFE_GROUND.contains(type)) return false;
        Block feet = ground.getRelative(BlockFace.UP);
        Block head = feet.getRelative(BlockFace.UP);
        // Two passable, non-liquid blocks above the ground fit the player's two-block height.
        return feet.isPassable() && head.isPassable() && !feet.isLiquid() && !head.isLiquid();
    }

    // ----------------------------------------------------------------------- TPA

    private record TpaRequest(UUID from, long expiresAt) {}

    public void sendRequest(Player from, Player to) {
        if (from.equals(to)) {
            plugin.msg(from, "tpa-self");
            return;
        }

        // Recipients who enabled "auto-accept TPA" get the requester sent to them without confirmation.
        if (plugin.settings().getSetting(to.getUniqueId(), SettingsGui.Setting.TPA_AUTO_ACCEPT)) {
            plugin.msg(from, "tpa-auto-accepted", "player", to.getName());
            plugin.msg(to, "tpa-auto-accepted-target", "player", from.getName());
            // The requester goes through the normal warm-up, and the destination is the
            // recipient's position now, not when the warm-up ends.
            teleport(from, to.getLocation());
            return;
        }

        long timeoutMillis = plugin.getConfig().getInt("tpa.timeout-seconds", 60) * 1000L;
        // Replaces any pending request to this recipient; the expiry uses the config value read at
        // send time.
        requests.put(to.getUniqueId(), new TpaRequest(from.getUniqueId(), System.currentTimeMillis() + timeoutMillis));
        plugin.msg(from, "tpa-sent", "player", to.getName());
        plugin.msg(to, "tpa-received", "player", from.getName());
    }

    /** Force {@code target} to instantly teleport to {@code staff}'s location. */
    public void teleportHere(Player staff, Player target) {
        if (target.equals(staff)) {
            plugin.msg(staff, "tpa-self");
            return;
        }
        // Skips warm-up and cooldown, and both messages are sent without waiting for the teleport
        // to finish.
        target.teleportAsync(staff.getLocation());
        plugin.msg(target, "tphere-moved", "player", staff.getName());
        plugin.msg(staff, "tphere-done", "player", target.getName());
    }

    public void acceptRequest(Player target) {
        // The request is removed before the expiry check, so an expired one is discarded and
        // reported as none.
        TpaRequest request = requests.remove(target.getUniqueId());
        if (request == null || request.expiresAt() < System.currentTimeMillis()) {
            plugin.msg(target, "tpa-none");
            return;
        }
        Player from = Bukkit.getPlayer(request.from());
        // A requester who has gone offline consumes the request with no teleport.
        if (from == null) {
            plugin.msg(target, "player-not-found");
            return;
        }
        plugin.msg(target, "tpa-accepted-target", "player", from.getName());
        plugin.msg(from, "tpa-accepted", "player", target.getName());
        // The requester walks the normal warm-up to where the target stands at acceptance; moving
        // or taking damage still cancels it.
        teleport(from, target.getLocation());
    }

    public void denyRequest(Player target) {
        TpaRequest request = requests.remove(target.getUniqueId());
        if (request == null || request.expiresAt() < System.currentTimeMillis()) {
            plugin.msg(target, "tpa-none");
            return;
        }
        Player from = Bukkit.getPlayer(request.from());
        // An offline requester is named "Unknown" to the target and is not messaged.
        plugin.msg(target, "tpa-denied-target", "player", from != null ? from.getName() : "Unknown");
        if (from != null) plugin.msg(from, "tpa-denied", "player", target.getName());
    }
}
