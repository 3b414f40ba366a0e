/*
 * Planting starts in spawn, which samples up to 80 random spots around the placer, keeps the first
 * whose shell passes fits, and hands it to build, which carves, records and decorates the cavity
 * before saving. All stashes live in one id-ordered map shared by the event handlers, the expiry
 * timer and remove. Every change to that map or to a stash's triggered set is followed by a full
 * rewrite of stashes.yml. Break and chest-open events are matched against each stash's packed
 * cavity set. Breaks inside a padded bounding box feed a per-player, per-stash counter kept only
 * in memory. Removal puts back the recorded original block data, so the decorations vanish along
 * with the cavity.
 */
package dev.sydatec;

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
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Spawns "decoy stash" caches and detects players who find them.
 *
 * A stash is a sealed cavity carved out of natural ground near the placer,
 * holding loot chests, spawners, amethyst blocks and cakes.
 *
 * How it works:
 *  - Every carved block is recorded, so the stash can be fully removed later.
 *  - BlockBreakEvent: breaking any block inside the cavity is flagged, and so is
 *    breaking enough blocks close to it within a time window (tunnelling toward it).
 *  - PlayerInteractEvent: opening any chest inside the cavity is flagged.
 *
 * Detections go through SusManager. Each stash also records who triggered it.
 */
public final class StashManager implements Listener {

    /** A stash layout: floor footprint, INTERIOR height, and loot counts. Interior
     *  height is the walkable clearance — 2 means you can stand up inside. */
    private record Layout(int w, int h, int d, int chests, int spawners, int amethyst, int cakes, int stacks) {}

    /**
     * Indexed by type minus one, and stacks is how many inventory slots each chest tries to fill.
     * Chests need free floor cells with even x+z, so the item counts stay small next to w*d: type
     * 5 has 81 floor cells for 8+5+6+3 = 22 items.
     */
    private static final Layout[] LAYOUTS = {
            new Layout(3, 2, 3, 1, 0, 1, 0, 4),    // 1
            new Layout(4, 2, 4, 2, 0, 2, 1, 6),    // 2
            new Layout(5, 3, 5, 3, 1, 2, 1, 8),    // 3
            new Layout(7, 3, 7, 5, 3, 4, 2, 10),   // 4
            new Layout(9, 4, 9, 8, 5, 6, 3, 12),   // 5
    };

    /**
     * One configured loot option: min and max bound the stack size, and chance is the probability
     * in 0..1 that a drawn entry is actually placed.
     */
    private record LootEntry(Material material, int min, int max, double chance) {}

    /** Result of an attempted spawn. stash is null on failure, error is a message key. */
    public record Result(Stash stash, String error) {}

    /** One active stash. Coordinates are packed longs for fast cavity lookups. */
    public static final class Stash {
        final int id;
        final String world;
        final String target;      // player the stash was spawned for
        final String creator;
        final int type;           // layout 1..5
        final long createdAt;
        final long expiresAt;
        /**
         * Holds the original block data of each carved block, captured before it was set to air.
         * The list is saved verbatim, so its format must stay in step with the parsing in load and
         * remove.
         */
        final List<String> changes = new ArrayList<>(); // "x,y,z|blockdata" for removal

        /**
         * Includes the floor cells that later hold chests, spawners, amethyst and cakes, which is
         * why breaking or opening those is caught by a contains check.
         */
        final Set<Long> cavity = new HashSet<>();       // packed coords of every carved block
        final Set<String> triggeredBy = new LinkedHashSet<>();

        // Rough bounding box for the approach/tunnel heuristic.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        /**
         * Starting at the int extremes lets the first addChange set both ends of each axis.
         */
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        Stash(int id, String world, String target, String creator, int type, long createdAt, long expiresAt) {
            this.id = id; this.world = world; this.target = target; this.creator = creator;
            this.type = type; this.createdAt = createdAt; this.expiresAt = expiresAt;
        }

        /**
         * The one place that keeps changes, cavity and the bounding box in step. Both build and
         * load go through it, so a reloaded stash gets the same lookup set and box as a freshly
         * built one.
         */
        void addChange(int x, int y, int z, String blockData) {
            changes.add(x + "," + y + "," + z + "|" + blockData);
            cavity.add(StashManager.pack(x, y, z));
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }

        /** Read-only accessors. */
        public int id() { return id; }
        public String world() { return world; }
        public String target() { return target; }
        public int type() { return type; }
        public long createdAt() { return createdAt; }
        public long expiresAt() { return expiresAt; }
        public Set<String> triggeredBy() { return triggeredBy; }
        /**
         * Integer midpoint of the box, truncated toward zero: minX 10 and maxX 13 give 11.
         */
        public int centerX() { return (minX + maxX) / 2; }
        public int centerY() { return (minY + maxY) / 2; }
        public int centerZ() { return (minZ + maxZ) / 2; }
    }

    private final SydaTec plugin;
    private final File file;
    /**
     * Insertion-ordered by id and not synchronized; the event handlers and the runTaskTimer task
     * both run on the main server thread.
     */
    private final Map<Integer, Stash> stashes = new LinkedHashMap<>();
    /**
     * Counter state lives only in memory and is never written to the file, so a restart resets
     * every approach count.
     */
    private final Map<String, long[]> approach = new HashMap<>();   // player:stash -> {count, windowStart}
    private final BukkitTask expirer;
    /**
     * Advanced by build and raised by load past the largest stored id, and saved as next-id, so
     * removed ids are not handed out again.
     */
    private int nextId = 1;

    public StashManager(SydaTec plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "stashes.yml");
        // Loading first means nextId is already past every stored id before any spawn can run.
        load();
        // 6000 ticks is five minutes at 20 ticks per second, and the first check also waits that
        // long after startup.
        expirer = Bukkit.getScheduler().runTaskTimer(plugin, this::expireOld, 6000L, 6000L); // every 5 min
    }

    /**
     * Puts x in bits 38 to 63, z in bits 12 to 37 and y in the low 12 bits, each masked to its
     * width so negative values keep their two's-complement low bits. Example: pack(1, 64, 2) = (1
     * << 38) | (2 << 12) | 64. It is only used as a set key and is never unpacked.
     */
    static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFFL);
    }

    // ----------------------------------------------------------- persistence

    private void load() {
        // No file means a fresh start with nextId 1.
        if (!file.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        nextId = yml.getInt("next-id", 1);
        ConfigurationSection sec = yml.getConfigurationSection("stashes");
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            try {
                ConfigurationSection s = sec.getConfigurationSection(key);
                int id = Integer.parseInt(key);
                // A missing section makes s null, and the resulting exception skips only this
                // stash; absent fields fall back to these defaults.
                Stash st = new Stash(id, s.getString("world", "world"), s.getString("target", "?"),
                        s.getString("creator", "?"), s.getInt("type", 1),
                        s.getLong("created"), s.getLong("expires"));
                for (String line : s.getStringList("changes")) {
                    // A line without '|' gives bar = -1, so substring throws and the whole stash
                    // is skipped rather than loaded in part.
                    int bar = line.indexOf('|');
                    String[] c = line.substring(0, bar).split(",");
                    st.addChange(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]),
                            line.substring(bar + 1));
                }
                st.triggeredBy.addAll(s.getStringList("triggered"));
                stashes.put(id, st);
                // Keeps nextId ahead even if the stored next-id is missing or lower.
                nextId = Math.max(nextId, id + 1);
            } catch (Exception ex) {
                plugin.getLogger().warning("Skipping unreadable stash '" + key + "': " + ex.getMessage());
            }
        }
        plugin.getLogger().info("Loaded " + stashes.size() + " active decoy stashes.");
    }

    /**
     * Builds a new document from the map each time, so removed stashes drop out of the file; a
     * write error is logged, not thrown.
     */
    private void save() {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("next-id", nextId);
        for (Stash s : stashes.values()) {
            String base = "stashes." + s.id + ".";
            yml.set(base + "world", s.world);
            yml.set(base + "target", s.target);
            yml.set(base + "creator", s.creator);
            yml.set(base + "type", s.type);
            yml.set(base + "created", s.createdAt);
            yml.set(base + "expires", s.expiresAt);
            // Copied into a plain list, which load reads back with getStringList.
            yml.set(base + "triggered", new ArrayList<>(s.triggeredBy));
            yml.set(base + "changes", s.changes);
        }
        try {
            plugin.getDataFolder().mkdirs();
            yml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().severe("Could not save stashes.yml: " + ex.getMessage());
        }
    }

    /**
     * Stops the timer and writes the current state; stashes stay in the world and are picked up
     * again by load.
     */
    public void shutdown() {
        expirer.cancel();
        save();
    }

    // ------------------------------------------------------------- accessors

    public List<Stash> all() { return new ArrayList<>(stashes.values()); }
    public Stash get(int id) { return stashes.get(id); }

    // ---------------------------------------------------------------- spawn

    /**
     * Plants a stash a random distance from {@code placer}. Picks a buried spot,
     * builds the cavity, then fills it. Only spots in loaded chunks are used.
     */
    public Result spawn(Player target, Player placer, int type, String creator) {
        World world = placer.getWorld();
        // Only NORMAL-environment worlds are accepted, and the error string is a message key for
        // the caller.
        if (world.getEnvironment() != World.Environment.NORMAL) return new Result(null, "stash-bad-world");

        // Clamps type into 1..5 before indexing: 0 or a negative value uses layout 1, and 9 uses
        // layout 5.
        Layout l = LAYOUTS[Math.max(1, Math.min(LAYOUTS.length, type)) - 1];
        int min = plugin.getConfig().getInt("spawnstash.min-distance", 2);
        // max is forced above min because rnd.nextDouble(min, max) throws when the bound is not
        // greater than the origin; min 2 with max 2 becomes max 3.
        int max = Math.max(min + 1, plugin.getConfig().getInt("spawnstash.max-distance", 8));
        ThreadLocalRandom rnd = ThreadLocalRandom.current();

        // Up to 80 random tries; any failed check moves on to the next try.
        for (int attempt = 0; attempt < 80; attempt++) {
            double angle = rnd.nextDouble(Math.PI * 2);
            double dist = rnd.nextDouble(min, max);
            // x0 and z0 are the cavity's corner, not its centre, so the stash extends from there
            // in +x and +z.
            int x0 = placer.getLocation().getBlockX() + (int) Math.round(Math.cos(angle) * dist);
            int z0 = placer.getLocation().getBlockZ() + (int) Math.round(Math.sin(angle) * dist);

            // The cavity floor goes somewhere between below the player and two blocks above their feet.
            int topY = placer.getLocation().getBlockY() + 2;
            // Search depth scales with max distance: with feet at y 64 and max 8, topY is 66, lowY
            // is 54 and y0 is drawn from 54..66 inclusive. The floor never comes within six blocks
            // of the world bottom.
            int lowY = Math.max(world.getMinHeight() + 6, topY - (max + 4));
            if (topY <= lowY) continue; // no room above the world bottom at this depth
            int y0 = rnd.nextInt(lowY, topY + 1);
            if (!fits(world, x0, y0, z0, l)) continue;

            return new Result(build(world, x0, y0, z0, l, type, target, creator), null);
        }
        return new Result(null, "stash-no-spot");
    }

    /** True if a (w+2) x (h+2) x (d+2) block of natural ground in loaded chunks
     *  sits at the origin corner — i.e. the cavity has a tight solid shell and will
     *  not half-open into the surface or a cave. */
    private boolean fits(World world, int x0, int y0, int z0, Layout l) {
        // The loops run one block past each side of the interior. For layout 1 (3x2x3), x spans
        // x0-1..x0+3, so 5 x 4 x 5 = 100 blocks are checked. Any unloaded chunk or unlisted
        // material ends the check at once.
        for (int x = x0 - 1; x <= x0 + l.w(); x++)
            for (int y = y0 - 1; y <= y0 + l.h(); y++)
                for (int z = z0 - 1; z <= z0 + l.d(); z++) {
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) return false;
                    if (!natural(world.getBlockAt(x, y, z))) return false;
                }
        return true;
    }

    /** Solid, uninteresting ground we're willing to dig a cave out of. */
    private static boolean natural(Block b) {
        Material m = b.getType();
        // Anything else, including air, water or placed blocks, fails; the name test accepts every
        // material whose name ends in _ORE, deepslate ores included.
        return m == Material.STONE || m == Material.DEEPSLATE || m == Material.ANDESITE
                || m == Material.DIORITE || m == Material.GRANITE || m == Material.TUFF
                || m == Material.CALCITE || m == Material.DIRT || m == Material.GRAVEL
                || m.name().endsWith("_ORE");
    }

    private Stash build(World world, int x0, int y0, int z0, Layout l, int type, Player target, String creator) {
        long now = System.currentTimeMillis();
        // Lifetime is read from config in hours: 24 gives now plus 86,400,000 ms.
        long expires = now + plugin.getConfig().getLong("spawnstash.expire-hours", 24L) * 3600000L;
        // Type is clamped again so the stored value matches the layout spawn used.
        Stash st = new Stash(nextId++, world.getName(), target.getName(), creator,
                Math.max(1, Math.min(LAYOUTS.length, type)), now, expires);

        // 1) Carve the cavity — clear every interior block to air.
        for (int x = x0; x < x0 + l.w(); x++)
            for (int y = y0; y < y0 + l.h(); y++)
                for (int z = z0; z < z0 + l.d(); z++) {
                    Block b = world.getBlockAt(x, y, z);
                    // Original data is captured before the block turns to air. The false argument
                    // skips physics updates, so neighbours are not disturbed while carving.
                    st.addChange(x, y, z, b.getBlockData().getAsString());
                    b.setType(Material.AIR, false);
                }

        // 2) Decorate. Everything is placed on distinct, shuffled floor cells (y0).
        List<int[]> cells = new ArrayList<>();
        for (int x = x0; x < x0 + l.w(); x++)
            for (int z = z0; z < z0 + l.d(); z++) cells.add(new int[]{x, z});
        // Shuffling randomises placement; chests pick first, then the remaining kinds take cells
        // in list order.
        Collections.shuffle(cells);
        int ci = 0;

        List<int[]> chestCells = new ArrayList<>();
        for (int[] c : cells) {
            if (chestCells.size() >= l.chests()) break;
            // Only cells with even x+z qualify, so no two chests sit side by side along x or z. If
            // too few such cells exist, fewer chests are placed.
            if ((c[0] + c[1]) % 2 == 0) chestCells.add(c); // loose checkerboard spread
        }
        // removeAll matches with equals, which for arrays is identity; it works because chestCells
        // holds the very same arrays as cells.
        cells.removeAll(chestCells);
        // Resolved once per stash, so all its spawners share one mob type.
        EntityType spawnerType = spawnerType();

        for (int[] c : chestCells) {
            Block b = world.getBlockAt(c[0], y0, c[1]);
            b.setType(Material.CHEST, false);
            // Only a block whose state is a Chest gets loot, and the slot count comes from the
            // layout.
            if (b.getState() instanceof Chest ch) fillChest(ch.getBlockInventory(), l.stacks());
        }
        // ci is shared by the next three loops, so each kind takes the next unused cells. Each
        // loop stops early when the cells run out.
        for (int i = 0; i < l.spawners() && ci < cells.size(); i++, ci++) {
            int[] c = cells.get(ci);
            Block b = world.getBlockAt(c[0], y0, c[1]);
            b.setType(Material.SPAWNER, false);
            if (b.getState() instanceof CreatureSpawner sp) {
                sp.setSpawnedType(spawnerType);
                sp.setRequiredPlayerRange(0); // it's a decoy, never meant to actually hurt anyone
                // update writes the changed state back to the block; without it the type and range
                // would not reach the world.
                sp.update();
            }
        }
        for (int i = 0; i < l.amethyst() && ci < cells.size(); i++, ci++) {
            int[] c = cells.get(ci);
            world.getBlockAt(c[0], y0, c[1]).setType(Material.AMETHYST_BLOCK, false);
        }
        for (int i = 0; i < l.cakes() && ci < cells.size(); i++, ci++) {
            int[] c = cells.get(ci);
            world.getBlockAt(c[0], y0, c[1]).setType(Material.CAKE, false);
        }

        stashes.put(st.id, st);
        // Saved right away so that, after a restart, the stash and the blocks to restore are still
        // known.
        save();
        return st;
    }

    private EntityType spawnerType() {
        try {
            // The config value is upper-cased so any case works, and an unknown name falls back to
            // SKELETON.
            return EntityType.valueOf(plugin.getConfig().getString("spawnstash.spawner-type", "SKELETON").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return EntityType.SKELETON;
        }
    }

    /**
     * Read fresh from config for every chest filled.
     */
    private List<LootEntry> loadLoot() {
        List<LootEntry> loot = new ArrayList<>();
        for (Map<?, ?> m : plugin.getConfig().getMapList("spawnstash.loot")) {
            Material mat = Material.matchMaterial(String.valueOf(m.get("material")));
            // Unknown names and non-item materials are dropped.
            if (mat == null || !mat.isItem()) continue;
            int min = (m.get("min") instanceof Number n) ? n.intValue() : 1;
            int max = (m.get("max") instanceof Number n) ? n.intValue() : min;
            double chance = (m.get("chance") instanceof Number n) ? n.doubleValue() : 1D;
            // Clamps so that 1 <= min <= max: min 0 with no max gives 1..1, and min 5 with max 2
            // gives 5..5.
            loot.add(new LootEntry(mat, Math.max(1, min), Math.max(Math.max(1, min), max), chance));
        }
        return loot;
    }

    /** Fills up to `stacks` separate inventory slots with random loot from the config pool. */
    private void fillChest(Inventory inv, int stacks) {
        List<LootEntry> loot = loadLoot();
        // An empty pool leaves the chest empty.
        if (loot.isEmpty()) return;
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) slots.add(i);
        Collections.shuffle(slots);
        int placed = 0;
        for (int slot : slots) {
            if (placed >= stacks) break;
            LootEntry e = loot.get(rnd.nextInt(loot.size()));
            // A failed chance roll moves to the next slot without placing anything, so low chances
            // can use up every slot before stacks items are placed.
            if (rnd.nextDouble() > e.chance()) continue;
            // The amount is drawn from min..max inclusive, then capped at the material's stack
            // size: 1..64 of a 16-stack item gives at most 16.
            int amt = Math.min(rnd.nextInt(e.min(), e.max() + 1), e.material().getMaxStackSize());
            inv.setItem(slot, new ItemStack(e.material(), Math.max(1, amt)));
            placed++;
        }
    }

    // --------------------------------------------------------------- remove

    /** Restores every changed block to what it was and forgets the stash. */
    public boolean remove(int id) {
        // Taken out of the map first, so a second call with the same id returns false.
        Stash st = stashes.remove(id);
        if (st == null) return false;
        World world = Bukkit.getWorld(st.world);
        // If the world is not loaded, the stash is still forgotten and saved, and its blocks are
        // left as they are.
        if (world != null) {
            for (String line : st.changes) {
                try {
                    int bar = line.indexOf('|');
                    String[] c = line.substring(0, bar).split(",");
                    Block b = world.getBlockAt(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]));
                    // Restores the captured data with physics off. Each line is handled on its
                    // own, so one bad entry is logged and the rest still go back.
                    b.setBlockData(Bukkit.createBlockData(line.substring(bar + 1)), false);
                } catch (Exception ex) {
                    plugin.getLogger().warning("Couldn't restore a block for stash #" + id + ": " + ex.getMessage());
                }
            }
        }
        save();
        return true;
    }

    /** Removes every active stash. Returns how many were taken down. */
    public int removeAll() {
        int n = 0;
        // Iterates over a copy of the keys because remove changes the map.
        for (int id : new ArrayList<>(stashes.keySet())) if (remove(id)) n++;
        return n;
    }

    private void expireOld() {
        long now = System.currentTimeMillis();
        // Iterates over a copy for the same reason; each expired stash is restored, and remove
        // saves after each one.
        for (Stash st : new ArrayList<>(stashes.values())) {
            if (now >= st.expiresAt) remove(st.id);
        }
    }

    // --------------------------------------------------------------- detect

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Cheap early exit, since this runs for every block break on the server.
        if (stashes.isEmpty()) return;
        Player player = event.getPlayer();
        // Holders of either permission are never counted.
        if (player.hasPermission("sydatec.sus.bypass") || player.hasPermission("sydatec.spawnstash")) return;

        Block block = event.getBlock();
        long packed = pack(block.getX(), block.getY(), block.getZ());
        // The radius is read on every event, so config changes apply from the next break.
        int approachRadius = plugin.getConfig().getInt("spawnstash.approach-radius", 4);

        for (Stash st : stashes.values()) {
            if (!st.world.equals(block.getWorld().getName())) continue;
            // Breaking inside the planted cavity = robbing the stash.
            if (st.cavity.contains(packed)) {
                trigger(player, st, "Broke a block inside decoy stash #" + st.id
                        + " (" + block.getType().name() + ")");
                // continue keeps a cavity break from also counting toward the approach window.
                continue;
            }
            // Breaking blocks within a few blocks of the stash = tunnelling to it.
            if (block.getX() >= st.minX - approachRadius && block.getX() <= st.maxX + approachRadius
                    && block.getY() >= st.minY - approachRadius && block.getY() <= st.maxY + approachRadius
                    && block.getZ() >= st.minZ - approachRadius && block.getZ() <= st.maxZ + approachRadius) {
                // The box test uses the carved bounds padded by the radius: with minX 100, maxX
                // 102 and radius 4, any x from 96 to 106 counts.
                approach(player, st);
            }
        }
    }

    /**
     * Normal priority with ignoreCancelled, so a chest interaction already cancelled by another
     * listener is not flagged.
     */
    @EventHandler(ignoreCancelled = true)
    public void onOpen(PlayerInteractEvent event) {
        if (stashes.isEmpty() || event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        // Only plain chests are checked, which matches what build places, always on floor cells
        // inside the cavity set.
        if (block == null || block.getType() != Material.CHEST) return;
        Player player = event.getPlayer();
        if (player.hasPermission("sydatec.sus.bypass") || player.hasPermission("sydatec.spawnstash")) return;

        long packed = pack(block.getX(), block.getY(), block.getZ());
        for (Stash st : stashes.values()) {
            if (!st.world.equals(block.getWorld().getName())) continue;
            if (st.cavity.contains(packed)) {
                trigger(player, st, "Opened a chest inside decoy stash #" + st.id);
            }
        }
    }

    /** Counts breaks near a stash; flags once enough happen within a window.
     *  The count restarts once the window (measured from its start) has passed. */
    private void approach(Player player, Stash st) {
        long now = System.currentTimeMillis();
        String key = player.getUniqueId() + ":" + st.id;
        // state[0] is the break count and state[1] the window start in ms. The array is changed in
        // place, so it never needs to be put back.
        long[] state = approach.computeIfAbsent(key, k -> new long[]{0, now});
        // Windows are fixed, not sliding: a break 121 s after the window started begins a new
        // count at 1.
        if (now - state[1] > 120_000L) { state[0] = 0; state[1] = now; }
        state[0]++;
        long approachBlocks = plugin.getConfig().getInt("spawnstash.approach-blocks", 6);
        // With the default of 6, the sixth break within 120 s flags. The count then resets, so
        // another full six breaks are needed for the next flag.
        if (state[0] >= approachBlocks) {
            state[0] = 0; state[1] = now;
            // Distance runs from the player's exact position to the integer box centre and is
            // rounded for the message.
            double dist = Math.sqrt(Math.pow(player.getLocation().getX() - st.centerX(), 2)
                    + Math.pow(player.getLocation().getY() - st.centerY(), 2)
                    + Math.pow(player.getLocation().getZ() - st.centerZ(), 2));
            // The set ignores repeats and keeps the order of first triggers.
            st.triggeredBy.add(player.getName());
            save();
            plugin.sus().flag(player, "SpawnStash", "Digging toward decoy",
                    "Tunnelling straight at sealed decoy stash #" + st.id + " (" + Math.round(dist) + " blocks away)",
                    true);
        }
    }

    /**
     * Shared by both direct detections: it records the name and saves before passing the report to
     * plugin.sus().
     */
    private void trigger(Player player, Stash st, String details) {
        st.triggeredBy.add(player.getName());
        save();
        plugin.sus().flag(player, "SpawnStash", "Decoy stash", details, true);
    }
}
