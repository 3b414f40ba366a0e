// Stand-in server: a block of a world, its data and its state snapshots (chest, spawner).
package standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class BlockImpl implements Block {
    final WorldImpl world;
    private final int x, y, z;

    BlockImpl(WorldImpl world, int x, int y, int z) {
        this.world = world; this.x = x; this.y = y; this.z = z;
    }

    long key() { return WorldImpl.key(x, y, z); }

    @Override public Material getType() { return world.typeAt(x, y, z); }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // This ignores applyPhysics and keeps the current data when the type already matches,
        // whereas Paper resets the block to the type's default data.
        if (getType() != type) world.set(x, y, z, Data.of(type));
    }

    @Override public BlockData getBlockData() { return world.dataAt(x, y, z); }
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.set(x, y, z, (Data) data); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public World getWorld() { return world; }
    @Override public Block getRelative(BlockFace f) { return new BlockImpl(world, x + f.getModX(), y + f.getModY(), z + f.getModZ()); }
    /**
     * This is judged by Material.isSolid, whereas Paper checks whether the block's collision shape
     * is empty.
     */
    @Override public boolean isPassable() { return !getType().isSolid(); }

    @Override
    public boolean isLiquid() {
        Material m = getType();
        return m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN;
    }

    @Override
    public BlockState getState() {
        return switch (getType()) {
            case CHEST -> new ChestState(this);
            case SPAWNER -> new SpawnerState(this);
            default -> new State(this);
        };
    }

    @Override
    public boolean breakNaturally() {
        if (getType().isAir() || isLiquid()) return false;
        List<ItemStack> items = drops(null);
        setType(Material.AIR, true);
        Location at = getLocation().add(0.5, 0.5, 0.5);
        for (ItemStack item : items) world.dropItemNaturally(at, item);
        return true;
    }

    /** What breaking this block drops with the given tool (chest contents included). */
    List<ItemStack> drops(ItemStack tool) {
        List<ItemStack> items = new ArrayList<>();
        Material m = getType();
        InventoryImpl chest = world.chestAt(x, y, z);
        if (chest != null) for (ItemStack it : chest.getContents()) if (it != null) items.add(it.clone());
        boolean silk = tool != null && tool.containsEnchantment(Enchantment.SILK_TOUCH);
        // A hand-written table stands in for the game's loot tables, so Fortune and random drop
        // counts play no part, and each block drops at most one item of its own.
        Material drop = switch (m) {
            case AIR, CAVE_AIR, WATER, LAVA, BUBBLE_COLUMN, FIRE, SOUL_FIRE, BEDROCK, BARRIER, SPAWNER, CAKE -> null;
            default -> silk ? m : switch (m) {
                case GLASS, BLACK_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, OAK_LEAVES, COBWEB -> null;
                case STONE -> Material.COBBLESTONE;
                case DEEPSLATE -> Material.COBBLED_DEEPSLATE;
                case GRASS_BLOCK -> Material.DIRT;
                case COAL_ORE, DEEPSLATE_COAL_ORE -> Material.COAL;
                case DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE -> Material.DIAMOND;
                case EMERALD_ORE, DEEPSLATE_EMERALD_ORE -> Material.EMERALD;
                case REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE -> Material.REDSTONE;
                case LAPIS_ORE, DEEPSLATE_LAPIS_ORE -> Material.LAPIS_LAZULI;
                case NETHER_QUARTZ_ORE -> Material.QUARTZ;
                default -> m;
            };
        };
        if (drop != null && drop.isItem()) items.add(new ItemStack(drop));
        return items;
    }

    @Override public boolean equals(Object o) { return o instanceof BlockImpl b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return "Block{" + world.getName() + " " + x + " " + y + " " + z + " " + getType() + "}"; }

    /** Block data: the material and its text form, e.g. "minecraft:stone". */
    public static final class Data implements BlockData {
        private static final Map<Material, Data> PLAIN = new EnumMap<>(Material.class);
        private final Material material;
        private final String text;

        private Data(Material material, String text) { this.material = material; this.text = text; }

        static synchronized Data of(Material m) {
            return PLAIN.computeIfAbsent(m, k -> new Data(k, "minecraft:" + k.name().toLowerCase(Locale.ROOT)));
        }

        /** Parses "minecraft:chest[facing=north]" or "STONE"; IllegalArgumentException if unknown. */
        static Data parse(String s) {
            String t = s.trim();
            int br = t.indexOf('[');
            Material m = Material.matchMaterial(br < 0 ? t : t.substring(0, br));
            if (m == null || m.ordinal() > Material.PLAYER_HEAD.ordinal()) throw new IllegalArgumentException("Could not parse data: " + s);
            String props = br < 0 ? "" : t.substring(br);
            return props.isEmpty() ? of(m) : new Data(m, "minecraft:" + m.name().toLowerCase(Locale.ROOT) + props);
        }

        @Override public Material getMaterial() { return material; }
        @Override public String getAsString() { return text; }
        @Override public boolean equals(Object o) { return o instanceof Data d && d.text.equals(text); }
        @Override public int hashCode() { return text.hashCode(); }
        @Override public String toString() { return text; }
    }

    /** A plain block state. */
    static class State implements BlockState {
        final BlockImpl block;

        State(BlockImpl block) { this.block = block; }

        /**
         * This writes nothing back and returns false only when the block is now AIR, whereas Paper
         * returns false when the block's type differs from the snapshot's and otherwise applies
         * the snapshot.
         */
        @Override public boolean update() { return block.getType() != Material.AIR; }
    }

    /** A chest's state; its inventory is the live chest inventory. */
    static final class ChestState extends State implements Chest {
        ChestState(BlockImpl block) { super(block); }

        @Override public Inventory getBlockInventory() { return block.world.chestAt(block.x, block.y, block.z); }
        @Override public Inventory getInventory() { return getBlockInventory(); }
    }

    /** A spawner's state; changes apply on update(). */
    static final class SpawnerState extends State implements CreatureSpawner {
        private EntityType type;
        private int range;

        SpawnerState(BlockImpl block) {
            super(block);
            type = block.world.spawnerTypes.get(block.key());
            range = block.world.spawnerRanges.getOrDefault(block.key(), 16);
        }

        @Override public EntityType getSpawnedType() { return type; }
        @Override public void setSpawnedType(EntityType type) { this.type = type; }
        @Override public int getRequiredPlayerRange() { return range; }
        @Override public void setRequiredPlayerRange(int range) { this.range = range; }

        @Override
        public boolean update() {
            if (block.getType() != Material.SPAWNER) return false;
            if (type == null) block.world.spawnerTypes.remove(block.key());
            else block.world.spawnerTypes.put(block.key(), type);
            block.world.spawnerRanges.put(block.key(), range);
            return true;
        }
    }
}
