// Stand-in server: a player (location, health, inventories, menus, statistics, effects, scoreboard).
package standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.BoundingBox;

public final class PlayerImpl extends Sender implements Player {
    private final UUID id;
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20;
    private int food = 20;
    private float saturation = 5;
    private final Map<Statistic, Integer> stats = new EnumMap<>(Statistic.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final InventoryImpl.PlayerInv inventory = new InventoryImpl.PlayerInv(this);
    private final InventoryImpl enderChest = new InventoryImpl(this, 27, Component.text("Ender Chest"));
    InventoryImpl.View openView;
    private Scoreboard scoreboard;
    private Component listName;
    /** The last player who hit this one (cleared on respawn). */
    PlayerImpl lastAttacker;
    /** Plug-in messages sent to this player: "channel: utf, utf". */
    public final List<String> pluginMessages = new ArrayList<>();
    boolean online, playedBefore;

    PlayerImpl(StandinServer server, UUID id, String name) {
        super(server, name, name, false);
        this.id = id;
        this.scoreboard = server.getMainScoreboard();
    }

    // ---- identity ----

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Component displayName() { return Component.text(getName()); }
    @Override public Component playerListName() { return listName != null ? listName : displayName(); }
    @Override public void playerListName(Component name) { listName = name; }
    /**
     * This has an empty body, so it does nothing here. On the server it resends the command tree
     * to the client.
     */
    @Override public void updateCommands() {}
    /**
     * The ping is always 0 here, unlike the server, which reports the connection's measured
     * latency.
     */
    @Override public int getPing() { return 0; }

    /** Offline players receive nothing. */
    @Override
    void show(String text) {
        if (online) super.show(text);
    }

    @Override
    public void setOp(boolean op) {
        super.setOp(op);
        server.remember(this);
    }

    // ---- position ----

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * A fixed standing eye height of 1.62 is used. On the server the eye height follows the
     * current pose and is lower while sneaking or swimming.
     */
    @Override public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    void setLocation(Location l) {
        if (l == null || l.getWorld() == null) throw new IllegalArgumentException("Location has no world");
        location = l.clone();
    }

    /**
     * This moves the player at once and gives an already completed future holding true. On the
     * server the future completes only after the target chunk is loaded, and it can hold false
     * when the teleport fails.
     */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location l) {
        setLocation(l);
        show(String.format(Locale.ROOT, "(teleported to %s)", where()));
        return CompletableFuture.completedFuture(true);
    }

    String where() {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f", location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
    }

    /**
     * The box is always 0.6 wide and 1.8 tall around the feet. On the server its size follows the
     * player's pose, such as sneaking or swimming.
     */
    @Override
    public BoundingBox getBoundingBox() {
        return new BoundingBox(location.getX() - 0.3, location.getY(), location.getZ() - 0.3, location.getX() + 0.3, location.getY() + 1.8, location.getZ() + 0.3);
    }

    // ---- health ----

    @Override public double getHealth() { return health; }

    /**
     * The upper bound here is a fixed 20, not the player's maximum health as on the server. For
     * example, 24 throws here even where the server would allow it through a raised max health
     * attribute.
     */
    @Override
    public void setHealth(double h) {
        if (h < 0 || h > 20) throw new IllegalArgumentException("Health must be between 0 and 20, not " + h);
        boolean dies = h <= 0 && health > 0;
        health = h;
        if (dies) die(lastAttacker);
    }

    /** Death: PlayerDeathEvent, statistics, the inventory drops. */
    void die(PlayerImpl killer) {
        health = 0;
        lastAttacker = killer;
        server.print("[Server] " + getName() + (killer != null && killer != this ? " was slain by " + killer.getName() : " died"));
        server.callEvent(new PlayerDeathEvent(this));
        stats.merge(Statistic.DEATHS, 1, Integer::sum);
        if (killer != null && killer != this) killer.stats.merge(Statistic.PLAYER_KILLS, 1, Integer::sum);
        closeInventory();
        for (ItemStack item : inventory.getContents()) if (item != null) location.getWorld().dropItemNaturally(location, item);
        inventory.clear();
        effects.clear();
    }

    void respawn(Location at) {
        setLocation(at);
        health = 20;
        food = 20;
        saturation = 5;
        lastAttacker = null;
    }

    @Override public Player getKiller() { return lastAttacker; }
    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int level) { food = level; }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float s) { saturation = s; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }

    // ---- effects and statistics ----

    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }

    /**
     * Any effect of the same type is simply replaced, and the method always reports true. The
     * server combines the new effect with an existing one of that type, so a stronger or longer
     * effect already present is kept.
     */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override public int getStatistic(Statistic s) { return stats.getOrDefault(s, 0); }
    @Override public void setStatistic(Statistic s, int value) { stats.put(s, value); }

    /** Per tick: play time grows, timed effects run out. */
    void tick() {
        stats.merge(Statistic.PLAY_ONE_MINUTE, 1, Integer::sum);
        effects.replaceAll((t, e) -> e.isInfinite() ? e : e.withDuration(e.getDuration() - 1));
        effects.values().removeIf(e -> !e.isInfinite() && e.getDuration() <= 0);
    }

    // ---- inventories and menus ----

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }

    @Override
    public InventoryView openInventory(Inventory inv) {
        if (openView != null) closeInventory();
        openView = new InventoryImpl.View(inv, this);
        show("(menu opened: " + plain(((InventoryImpl) inv).title) + ")");
        return openView;
    }

    /**
     * Both arguments are ignored, and a crafting menu always opens. On the server, when force is
     * false, a crafting table must stand at the location, or the call returns null.
     */
    @Override
    public InventoryView openWorkbench(Location at, boolean force) {
        return openInventory(new InventoryImpl(null, 10, Component.text("Crafting")));
    }

    @Override
    public void closeInventory() {
        if (openView == null) return;
        ItemStack cursor = openView.getCursor();
        openView = null;
        if (cursor != null) {
            for (ItemStack left : inventory.addItem(cursor).values()) location.getWorld().dropItemNaturally(location, left);
        }
        show("(menu closed)");
    }

    // ---- scoreboard and messages ----

    @Override public Scoreboard getScoreboard() { return scoreboard; }

    @Override
    public void setScoreboard(Scoreboard board) {
        if (board == null) throw new IllegalArgumentException("Scoreboard cannot be null");
        scoreboard = board;
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException("Plugin " + source.getName() + " tried to send on unregistered channel " + channel);
        List<String> parts = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            while (in.available() > 0) parts.add(in.readUTF());
        } catch (IOException e) {
            parts = List.of(message.length + " bytes");
        }
        String text = channel + ": " + String.join(", ", parts);
        pluginMessages.add(text);
        show("(plugin message " + text + ")");
    }

    // ---- players.yml ----

    Map<String, Object> save() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", getName());
        m.put("op", isOp());
        m.put("gamemode", gameMode.name());
        m.put("world", location.getWorld().getName());
        m.put("x", location.getX());
        m.put("y", location.getY());
        m.put("z", location.getZ());
        Map<String, Object> st = new LinkedHashMap<>();
        stats.forEach((k, v) -> st.put(k.name(), v));
        m.put("stats", st);
        m.put("inventory", items(inventory));
        m.put("enderchest", items(enderChest));
        return m;
    }

    private static List<String> items(InventoryImpl inv) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it != null) list.add(i + " " + Base64.getEncoder().encodeToString(it.serializeAsBytes()));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    void restore(Map<String, Object> m) {
        op = Boolean.TRUE.equals(m.get("op"));
        gameMode = GameMode.valueOf(String.valueOf(m.getOrDefault("gamemode", "SURVIVAL")));
        WorldImpl w = server.world(String.valueOf(m.getOrDefault("world", "world")));
        if (w == null) w = server.world("world");
        location = new Location(w, num(m.get("x")), num(m.get("y")), num(m.get("z")));
        ((Map<String, Object>) m.getOrDefault("stats", Map.of())).forEach((k, v) -> stats.put(Statistic.valueOf(k), ((Number) v).intValue()));
        restoreItems(inventory, (List<Object>) m.getOrDefault("inventory", List.of()));
        restoreItems(enderChest, (List<Object>) m.getOrDefault("enderchest", List.of()));
    }

    private static double num(Object o) { return o instanceof Number n ? n.doubleValue() : 0; }

    private static void restoreItems(InventoryImpl inv, List<Object> list) {
        for (Object o : list) {
            String[] p = String.valueOf(o).split(" ", 2);
            inv.setItem(Integer.parseInt(p[0]), ItemStack.deserializeBytes(Base64.getDecoder().decode(p[1])));
        }
    }

    @Override public boolean equals(Object o) { return o instanceof PlayerImpl p && p.id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
}
