// Stand-in server: a world with generated ground, changed blocks, chest and spawner data, dropped items and mobs.
package standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Simulates a world whose blocks come from a hash of their coordinates unless a change is stored
 * under a packed position key. Chest inventories, spawner data and sign lines sit in side maps
 * under the same key and are dropped when a block changes type. Dropped stacks wait for tick to
 * hand them to nearby players, and save and load turn changed blocks and side data into plain maps
 * of strings.
 */
public final class WorldImpl implements World, WorldBorder {
    /**
     * The border is a fixed half-width around the origin, used by isInside for every world.
     */
    private static final double BORDER = 29_999_984;

    final StandinServer server;
    private final String name;
    private final Environment env;
    final Map<Long, BlockImpl.Data> changed = new HashMap<>();
    final Map<Long, InventoryImpl> chests = new HashMap<>();
    final Map<Long, EntityType> spawnerTypes = new HashMap<>();
    final Map<Long, Integer> spawnerRanges = new HashMap<>();
    final Map<Long, List<String>> signs = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final List<Drop> drops = new ArrayList<>();
    final List<Entity> entities = new ArrayList<>();

    private record Drop(Location at, ItemStack item, long tick) {}

    WorldImpl(StandinServer server, String name, Environment env) {
        this.server = server;
        this.name = name;
        this.env = env;
    }

    static long key(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF); }

    private static int[] unkey(long k) {
        return new int[] {(int) (k >> 38), (int) ((k << 52) >> 52), (int) ((k << 26) >> 38)};
    }

    private static int roll(int x, int y, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        return (int) Math.floorMod(h, 1000L);
    }

    /** The generated block at a position. */
    Material natural(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.AIR;
        int r = roll(x, y, z);
        switch (env) {
            case NETHER -> {
                if (y == 0 || y == 127) return Material.BEDROCK;
                if (y > 64) return Material.AIR;
                if (r < 12) return Material.NETHER_QUARTZ_ORE;
                return r < 14 && y >= 8 && y <= 22 ? Material.ANCIENT_DEBRIS : Material.NETHERRACK;
            }
            case THE_END -> {
                return y >= 40 && y <= 60 ? Material.END_STONE : Material.AIR;
            }
            default -> {
                if (y == -64) return Material.BEDROCK;
                if (y < 0) {
                    if (r < 10) return Material.DEEPSLATE_COAL_ORE;
                    if (r < 16) return Material.DEEPSLATE_IRON_ORE;
                    return r < 19 ? Material.DEEPSLATE_DIAMOND_ORE : Material.DEEPSLATE;
                }
                if (y <= 59) {
                    if (r < 10) return Material.COAL_ORE;
                    if (r < 16) return Material.IRON_ORE;
                    return r < 18 && y < 16 ? Material.DIAMOND_ORE : Material.STONE;
                }
                if (y <= 62) return Material.DIRT;
                return y == 63 ? Material.GRASS_BLOCK : Material.AIR;
            }
        }
    }

    BlockImpl.Data dataAt(int x, int y, int z) {
        BlockImpl.Data d = changed.get(key(x, y, z));
        return d != null ? d : BlockImpl.Data.of(natural(x, y, z));
    }

    Material typeAt(int x, int y, int z) { return dataAt(x, y, z).getMaterial(); }

    /** Sets a block; chest inventories, spawner data and sign text follow the block type. */
    void set(int x, int y, int z, BlockImpl.Data data) {
        long k = key(x, y, z);
        Material old = typeAt(x, y, z);
        changed.put(k, data);
        Material now = data.getMaterial();
        if (old == now) return;
        chests.remove(k);
        spawnerTypes.remove(k);
        spawnerRanges.remove(k);
        signs.remove(k);
        if (now == Material.CHEST) chests.put(k, chestInventory(x, y, z));
    }

    private InventoryImpl chestInventory(int x, int y, int z) {
        return new InventoryImpl(null, 27, net.kyori.adventure.text.Component.text("Chest")) {
            @Override public org.bukkit.inventory.InventoryHolder getHolder() { return (BlockImpl.ChestState) new BlockImpl(WorldImpl.this, x, y, z).getState(); }
        };
    }

    /** The chest inventory at a CHEST block (the same object every time). */
    InventoryImpl chestAt(int x, int y, int z) {
        long k = key(x, y, z);
        if (typeAt(x, y, z) != Material.CHEST) return null;
        return chests.computeIfAbsent(k, kk -> chestInventory(x, y, z));
    }

    Location spawn() {
        return switch (env) {
            case NETHER -> new Location(this, 0, 65, 0);
            case THE_END -> new Location(this, 0, 61, 0);
            default -> new Location(this, 0, 64, 0);
        };
    }

    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return env; }

    @Override
    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (PlayerImpl p : server.online()) if (p.getWorld() == this) list.add(p);
        return list;
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new BlockImpl(this, x, y, z); }
    @Override public int getMinHeight() { return env == Environment.NORMAL ? -64 : 0; }
    @Override public int getMaxHeight() { return env == Environment.NORMAL ? 320 : 256; }

    /**
     * The height map argument is ignored. Every map type uses one rule: solid, water, lava or
     * bubble column, but not oak leaves. Bukkit instead counts the blocks that the given map
     * names.
     */
    @Override
    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            Material m = typeAt(x, y, z);
            if ((m.isSolid() || m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN) && m != Material.OAK_LEAVES) return y;
        }
        return getMinHeight();
    }

    @Override public WorldBorder getWorldBorder() { return this; }

    @Override
    public boolean isInside(Location l) {
        return (l.getWorld() == null || l.getWorld() == this) && Math.abs(l.getX()) < BORDER && Math.abs(l.getZ()) < BORDER;
    }

    private static long chunkKey(int cx, int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }

    @Override
    public boolean isChunkLoaded(int cx, int cz) {
        if (loadedChunks.contains(chunkKey(cx, cz))) return true;
        for (Player p : getPlayers()) {
            if (p.getLocation().getBlockX() >> 4 == cx && p.getLocation().getBlockZ() >> 4 == cz) return true;
        }
        return false;
    }

    /**
     * The future is already complete when returned, and the chunk holds only its coordinates and
     * world; a real server loads or generates the chunk first.
     */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int cx, int cz) {
        synchronized (loadedChunks) {
            loadedChunks.add(chunkKey(cx, cz));
        }
        return CompletableFuture.completedFuture(new Chunk() {
            @Override public int getX() { return cx; }
            @Override public int getZ() { return cz; }
            @Override public World getWorld() { return WorldImpl.this; }
        });
    }

    /**
     * No item entity is spawned, unlike Bukkit; the stack is kept as a record that players near it
     * pick up on a later tick.
     */
    @Override
    public void dropItemNaturally(Location at, ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) return;
        drops.add(new Drop(at.clone(), item.clone(), server.currentTick()));
        server.print(String.format(Locale.ROOT, "[Server] (dropped %s x%d at %s %.1f %.1f %.1f)", item.getType(), item.getAmount(), name, at.getX(), at.getY(), at.getZ()));
    }

    /** Players within 2 blocks pick up drops from earlier ticks. */
    void tick(long now) {
        for (Iterator<Drop> it = drops.iterator(); it.hasNext(); ) {
            Drop d = it.next();
            if (d.tick >= now) continue;
            for (Player p : getPlayers()) {
                if (((PlayerImpl) p).getHealth() <= 0 || p.getLocation().distanceSquared(d.at) > 4.0) continue;
                int before = d.item.getAmount();
                Map<Integer, ItemStack> left = p.getInventory().addItem(d.item.clone());
                int after = left.isEmpty() ? 0 : left.get(0).getAmount();
                if (after < before) ((PlayerImpl) p).show("(picked up " + d.item.getType() + " x" + (before - after) + ")");
                d.item.setAmount(after);
                if (after == 0) break;
            }
            if (d.item.getAmount() == 0) it.remove();
        }
    }

    // ---- files ----

    Map<String, Object> save() {
        Map<String, Object> m = new LinkedHashMap<>();
        List<String> blocks = new ArrayList<>();
        changed.forEach((k, d) -> blocks.add(pos(k) + " " + d.getAsString()));
        m.put("blocks", blocks);
        Map<String, Object> chestData = new LinkedHashMap<>();
        chests.forEach((k, inv) -> {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < inv.getSize(); i++) {
                ItemStack it = inv.getItem(i);
                if (it != null) items.add(i + " " + Base64.getEncoder().encodeToString(it.serializeAsBytes()));
            }
            chestData.put(pos(k), items);
        });
        m.put("chests", chestData);
        Map<String, Object> sp = new LinkedHashMap<>();
        spawnerTypes.forEach((k, t) -> sp.put(pos(k), t.name()));
        m.put("spawners", sp);
        Map<String, Object> sg = new LinkedHashMap<>();
        signs.forEach((k, l) -> sg.put(pos(k), l));
        m.put("signs", sg);
        return m;
    }

    @SuppressWarnings("unchecked")
    void load(Map<String, Object> m) {
        for (Object o : (List<Object>) m.getOrDefault("blocks", List.of())) {
            String[] p = String.valueOf(o).split(" ", 4);
            set(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), BlockImpl.Data.parse(p[3]));
        }
        ((Map<String, Object>) m.getOrDefault("chests", Map.of())).forEach((pos, items) -> {
            int[] c = parse(pos);
            InventoryImpl inv = chestAt(c[0], c[1], c[2]);
            if (inv == null) return;
            for (Object o : (List<Object>) items) {
                String[] p = String.valueOf(o).split(" ", 2);
                inv.setItem(Integer.parseInt(p[0]), ItemStack.deserializeBytes(Base64.getDecoder().decode(p[1])));
            }
        });
        ((Map<String, Object>) m.getOrDefault("spawners", Map.of())).forEach((pos, t) -> {
            int[] c = parse(pos);
            spawnerTypes.put(key(c[0], c[1], c[2]), EntityType.valueOf(String.valueOf(t)));
        });
        ((Map<String, Object>) m.getOrDefault("signs", Map.of())).forEach((pos, l) -> {
            int[] c = parse(pos);
            signs.put(key(c[0], c[1], c[2]), new ArrayList<>((List<String>) l));
        });
    }

    private static String pos(long k) {
        int[] c = unkey(k);
        return c[0] + " " + c[1] + " " + c[2];
    }

    private static int[] parse(String pos) {
        String[] p = pos.split(" ");
        return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
    }

    @Override public String toString() { return name; }
}
