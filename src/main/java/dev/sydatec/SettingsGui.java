/*
 * Stores per-player boolean preferences in memory, keyed by UUID, and loads them once from
 * player-settings.yml when the object is built. The whole file is rewritten after every toggle.
 * getSetting falls back to each constant's default when a player or key has no stored value, so
 * only loaded or toggled values are ever written. open builds a 54-slot chest of glass panes with
 * one icon per Setting, and onClick maps the clicked slot back to a constant with the same slot
 * formula, toggles it and redraws that icon. onCreatureSpawn reads the same state to cancel
 * natural monster spawns near players who turned MOB_SPAWNS_OFF on.
 */
package dev.sydatec;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Player-facing settings menu with toggleable personal preferences. Each
 * setting has an enum constant holding its display data, a matching
 * persistence key, and a default state. The GUI iterates the enum to build
 * the menu.
 */
public final class SettingsGui implements Listener {

    private final SydaTec plugin;
    private final File file;

    /**
     * Declaration order decides each setting's menu slot, because open and onClick place constant
     * i by its index, so inserting or reordering a constant moves every later icon. Stored keys
     * are the constant's name(), so renaming one loses the values saved under the old name.
     */
    public enum Setting {
        SCOREBOARD       ("Scoreboard",          "Show/hide your sidebar scoreboard.",          Material.MAP,           true),
        CHAT_SOUNDS      ("Chat Sounds",         "Play a sound when you receive a message.",    Material.NOTE_BLOCK,     true),
        NV_ON_LOGIN      ("Auto Night Vision",   "Re-apply night vision when you join the server.", Material.ENDER_EYE, false),
        AH_NOTIFY        ("AH Sale Alerts",      "Chat message when someone buys your listing.", Material.GOLD_INGOT,   true),
        SUS_ALERTS       ("SUS Alerts",          "Staff: receive anti-cheat flag alerts in chat.", Material.REDSTONE,    true),
        COMPACT_CHAT     ("Compact Chat",        "Shorten sell/buy messages to one line.",      Material.PAPER,         false),
        SHOW_PLAYTIME    ("Show Playtime",       "Show your playtime on the scoreboard.",       Material.CLOCK,         true),
        PREFIX_IN_TAB    ("Rank in Tab List",    "Show your rank prefix next to your name in tab.", Material.NAME_TAG,      true),
        MOB_SPAWNS_OFF   ("Disable Mob Spawns",  "Stop hostile mobs from naturally spawning near you.", Material.ZOMBIE_HEAD,  false),
        PUBLIC_CHAT      ("Public Chat",         "Show global chat messages from other players.", Material.OAK_SIGN,     true),
        TPA_AUTO_ACCEPT  ("TPA Auto-Accept",     "Automatically accept incoming /tpa requests.", Material.ENDER_PEARL,   false);

        final String label, description;
        final Material icon;
        /**
         * Returned whenever a player has no stored value for this setting, including players never
         * seen before.
         */
        final boolean defaultOn;
        Setting(String label, String description, Material icon, boolean defaultOn) {
            this.label = label; this.description = description; this.icon = icon; this.defaultOn = defaultOn;
        }
    }

    /** {@code <uuid>.<setting>} → Boolean. Missing → setting default. */
    private final Map<UUID, Map<String, Boolean>> settings = new HashMap<>();

    /**
     * load runs only here, so edits to the file while the server runs are never read back and are
     * overwritten by the next save.
     */
    public SettingsGui(SydaTec plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "player-settings.yml");
        load();
    }

    private void load() {
        if (!file.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // Top-level keys are expected to be UUID strings; one that UUID.fromString rejects throws
        // IllegalArgumentException and is skipped without stopping the loop.
        for (String uuidStr : yml.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                Map<String, Boolean> map = new HashMap<>();
                for (Setting s : Setting.values()) {
                    // Only keys matching a current constant name are read, so values under any
                    // other key are dropped from memory and vanish on the next save.
                    if (yml.contains(uuidStr + "." + s.name())) {
                        map.put(s.name(), yml.getBoolean(uuidStr + "." + s.name()));
                    }
                }
                settings.put(uuid, map);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Builds a fresh YamlConfiguration from the map each time, so the file mirrors memory exactly.
     * An IOException is only logged, and the in-memory values stay as they are.
     */
    public void save() {
        YamlConfiguration yml = new YamlConfiguration();
        settings.forEach((uuid, map) -> map.forEach((key, value) ->
                yml.set(uuid + "." + key, value)));
        try {
            // Creates the data folder before the first write; its boolean result is ignored
            // because yml.save reports failure itself.
            plugin.getDataFolder().mkdirs();
            yml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().severe("Could not save player-settings.yml: " + ex.getMessage());
        }
    }

    public boolean getSetting(UUID uuid, Setting setting) {
        Map<String, Boolean> map = settings.get(uuid);
        if (map == null) return setting.defaultOn;
        return map.getOrDefault(setting.name(), setting.defaultOn);
    }

    public boolean toggle(UUID uuid, Setting setting) {
        boolean newValue = !getSetting(uuid, setting);
        // computeIfAbsent creates the player's map on the first toggle. newValue flips the
        // effective value, so a default-true setting with nothing stored becomes an explicit
        // false.
        settings.computeIfAbsent(uuid, k -> new HashMap<>()).put(setting.name(), newValue);
        // Every click therefore costs one full rewrite of the file.
        save();
        return newValue;
    }

    // ── Settings GUI ───────────────────────────────────────────────────────────

    private static final class Holder implements InventoryHolder {
        /**
         * Set by open right after createInventory, which needs the holder first. onClick and
         * onDrag recognise the menu by this holder type, not by its title.
         */
        Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
    }

    public void open(Player player) {
        Holder holder = new Holder();
        holder.inventory = plugin.getServer().createInventory(holder, 54,
                SydaTec.mm("<gradient:#76b900:#b9ff3c><bold>⚙ Settings</bold></gradient>"));

        // Fill every slot with glass; settings and the info pane overwrite some.
        ItemStack pane = pane(Material.BLACK_STAINED_GLASS_PANE);
        for (int i = 0; i < 54; i++) holder.inventory.setItem(i, pane);

        // Place settings in the inner columns 1..7, starting at row 1.
        Setting[] values = Setting.values();
        for (int i = 0; i < values.length; i++) {
            // i % 7 picks a column from 1 to 7, i / 7 picks the row, and 10 is row 1, column 1.
            // For example i=0 gives 10, i=6 gives 16, i=7 gives 19 and i=10 gives 22, so the 11
            // constants fill 10–16 and 19–22. Index 35 would reach slot 55, outside the chest.
            int slot = 10 + (i % 7) + (i / 7) * 9;
            holder.inventory.setItem(slot, settingIcon(values[i], player.getUniqueId()));
        }

        ItemStack info = pane(Material.LIME_STAINED_GLASS_PANE);
        ItemMeta m = info.getItemMeta();
        m.displayName(SydaTec.mm("<green><bold>RTX SMP Settings"));
        m.lore(List.of(
            SydaTec.mm("<gray>Click any setting to toggle it."),
            SydaTec.mm("<gray>Settings are saved automatically.")
        ));
        info.setItemMeta(m);
        // Slot 4 is in the top row, which the setting formula never reaches, so the info pane
        // cannot cover an icon.
        holder.inventory.setItem(4, info);

        player.openInventory(holder.inventory);
    }

    /**
     * The name colour, status line and click hint all come from the current effective value, so
     * calling this again after a toggle shows the new state.
     */
    private ItemStack settingIcon(Setting setting, UUID uuid) {
        boolean on = getSetting(uuid, setting);
        ItemStack item = new ItemStack(setting.icon);
        ItemMeta m = item.getItemMeta();
        m.displayName(SydaTec.mm((on ? "<green>" : "<red>") + setting.label));
        m.lore(List.of(
            SydaTec.mm("<gray>" + setting.description),
            Component.empty(),
            SydaTec.mm("<gray>Status: " + (on ? "<green>ON" : "<red>OFF")),
            SydaTec.mm("<yellow>Click to " + (on ? "disable" : "enable"))
        ));
        item.setItemMeta(m);
        return item;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Holder)) return;
        // Cancelling before the player and slot checks keeps every click cancelled while the menu
        // is open, including shift-clicks from the player's own inventory. This way no item can
        // move into or out of the menu.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Bottom-inventory clicks report slot numbers that could equal a setting slot, so they
        // must not reach the loop below.
        if (event.getClickedInventory() != top) return;

        int slot = event.getSlot();
        Setting[] values = Setting.values();
        for (int i = 0; i < values.length; i++) {
            // This must stay identical to the formula in open, or clicks toggle the wrong setting.
            // Pane and info slots match no index and fall through silently.
            int settingSlot = 10 + (i % 7) + (i / 7) * 9;
            if (settingSlot == slot) {
                toggle(player.getUniqueId(), values[i]);
                // These two are read only when the board is built or the rank applied, so redo that now.
                if (values[i] == Setting.SCOREBOARD) plugin.scoreboards().create(player);
                if (values[i] == Setting.PREFIX_IN_TAB) plugin.ranks().apply(player);
                top.setItem(slot, settingIcon(values[i], player.getUniqueId()));
                // The state is read back after toggle, so the message shows the value now stored.
                plugin.msg(player, "setting-toggled",
                        "setting", values[i].label,
                        "state", getSetting(player.getUniqueId(), values[i]) ? "ON" : "OFF");
                return;
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // A drag across slots fires its own event that onClick never sees, so it is cancelled
        // separately.
        if (event.getView().getTopInventory().getHolder() instanceof Holder) event.setCancelled(true);
    }

    // ── Mob-spawn block setting ────────────────────────────────────────────────

    /**
     * Cancels natural hostile mob spawns within a configurable block radius
     * of any player who has the {@link Setting#MOB_SPAWNS_OFF} toggle on.
     * Block radius defaults to 24 and is read from
     * {@code settings.mob-spawn-block-radius} in config.yml.
     */
    @EventHandler(ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Only NATURAL spawns are filtered; spawner, egg and other spawn reasons always pass.
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL) return;
        if (!(event.getEntity() instanceof Monster)) return;
        // The radius is read on every spawn, so a config reload applies at once. Comparing squared
        // distances avoids a square root: the default 24 becomes 576.
        double radius = plugin.getConfig().getDouble("settings.mob-spawn-block-radius", 24.0);
        double radiusSq = radius * radius;
        Location where = event.getLocation();
        // Only players in the spawn's own world are checked, so distanceSquared never compares
        // locations from different worlds. The first opted-in player within range cancels the
        // spawn.
        for (Player player : where.getWorld().getPlayers()) {
            if (!getSetting(player.getUniqueId(), Setting.MOB_SPAWNS_OFF)) continue;
            if (player.getLocation().distanceSquared(where) <= radiusSq) {
                event.setCancelled(true);
                return;
            }
        }
    }

    private ItemStack pane(Material material) {
        ItemStack p = new ItemStack(material);
        ItemMeta m = p.getItemMeta();
        // A single space gives filler panes a blank-looking name instead of the item's default
        // name.
        m.displayName(Component.space());
        p.setItemMeta(m);
        return p;
    }
}
