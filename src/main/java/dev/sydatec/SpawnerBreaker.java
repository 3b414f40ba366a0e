/*
 * Turns spawner blocks into items that remember their mob type. onBreak handles uncancelled
 * spawner breaks by players with the break permission. It applies the silk-touch, per-player
 * cooldown and cost checks from config, in that order, then suppresses the normal drop and drops
 * an item built by createSpawnerItem. onPlace reads the stored type name back from that item's
 * persistent data and applies it to the placed spawner. The cooldowns map is the only mutable
 * state, keyed by player UUID.
 */
package dev.sydatec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Lets permitted players harvest spawners (optionally requiring silk touch, behind an
 * optional cooldown and economy cost) and drops an item that spawns that specific
 * mob when placed.
 */
public final class SpawnerBreaker implements Listener {

    /**
     * Holds the EntityType constant name on the item. createSpawnerItem writes it and onPlace
     * reads it, so changing the key makes onPlace ignore items made before the change.
     */
    private static final NamespacedKey SPAWNER_TYPE_KEY = new NamespacedKey("sydatec", "spawner_mob_type");

    private final SydaTec plugin;
    /**
     * Maps each player to the millisecond timestamp at which their cooldown check last passed.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    public SpawnerBreaker(SydaTec plugin) {
        this.plugin = plugin;
    }

    private boolean enabled() {
        // Defaults to enabled when the key is absent from config.
        return plugin.getConfig().getBoolean("spawner-breaker.enabled", true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!enabled()) return;
        Block block = event.getBlock();
        if (block.getType() != Material.SPAWNER) return;

        Player player = event.getPlayer();
        // Players without the permission fall through to the normal break, untouched.
        if (!player.hasPermission("sydatec.spawnerbreak")) return;

        // Silk touch requirement.
        if (plugin.getConfig().getBoolean("spawner-breaker.require-silk-touch", true)
                && !hasSilkTouch(player)) {
            plugin.msg(player, "spawner-need-silk");
            // The event is not cancelled, so the spawner is still destroyed, just with no drop.
            event.setDropItems(false); // the spawner breaks without dropping anything
            return;
        }

        // Cooldown.
        long cooldownMs = plugin.getConfig().getLong("spawner-breaker.cooldown-seconds", 0L) * 1000L;
        // Creative players skip the cooldown, both its check and its recording.
        if (cooldownMs > 0 && player.getGameMode() != GameMode.CREATIVE) {
            long now = System.currentTimeMillis();
            Long last = cooldowns.get(player.getUniqueId());
            if (last != null && now - last < cooldownMs) {
                // Rounds the remaining time up to whole seconds. With a 30000 ms cooldown and
                // 12500 ms elapsed, (17500 + 999) / 1000 gives 18.
                long waitSec = (cooldownMs - (now - last) + 999) / 1000;
                plugin.msg(player, "cooldown", "seconds", String.valueOf(waitSec));
                // Cancelling leaves the spawner in place.
                event.setCancelled(true);
                return;
            }
            // This is recorded before the cost check, so a break later refused for lack of money
            // still starts the cooldown.
            cooldowns.put(player.getUniqueId(), now);
        }

        // Economy cost.
        double cost = plugin.getConfig().getDouble("spawner-breaker.cost-per-break", 0.0);
        // Short-circuiting means withdraw is attempted only for a positive cost and a non-creative
        // player; if it fails, the break is cancelled.
        if (cost > 0 && player.getGameMode() != GameMode.CREATIVE
                && !plugin.economy().withdraw(player.getUniqueId(), cost)) {
            plugin.msg(player, "not-enough-money", "amount", plugin.economy().formatFull(cost));
            event.setCancelled(true);
            return;
        }

        // Figure out what the spawner spawned.
        EntityType mobType = EntityType.PIG;
        // Falls back to PIG when the state is not a CreatureSpawner or reports no spawned type.
        if (block.getState() instanceof CreatureSpawner spawner && spawner.getSpawnedType() != null) {
            mobType = spawner.getSpawnedType();
        }

        // Replace the drop with our mob-typed spawner item.
        event.setDropItems(false);
        ItemStack item = createSpawnerItem(mobType);
        // The offset centres the drop horizontally in the broken block.
        block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.2, 0.5), item);
        plugin.msg(player, "spawner-broken", "mob", prettyMob(mobType));
    }

    /**
     * The name and lore are display only; onPlace uses just the persistent data value.
     */
    public ItemStack createSpawnerItem(EntityType mobType) {
        ItemStack item = new ItemStack(Material.SPAWNER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(SydaTec.mm("<gradient:#76b900:#b9ff3c><bold>"
                + prettyMob(mobType) + " Spawner</bold></gradient>"));
        List<Component> lore = new ArrayList<>();
        lore.add(SydaTec.mm("<gray>Spawns: <white>" + prettyMob(mobType)));
        lore.add(SydaTec.mm("<dark_gray>Place to use."));
        meta.lore(lore);
        // Stores name() so that EntityType.valueOf in onPlace can reverse it exactly.
        meta.getPersistentDataContainer().set(SPAWNER_TYPE_KEY, PersistentDataType.STRING, mobType.name());
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        ItemStack held = event.getItemInHand();
        // Plain spawners and items without meta are left to normal placement.
        if (held.getType() != Material.SPAWNER || !held.hasItemMeta()) return;
        String stored = held.getItemMeta().getPersistentDataContainer()
                .get(SPAWNER_TYPE_KEY, PersistentDataType.STRING);
        if (stored == null) return;
        EntityType mobType;
        try {
            mobType = EntityType.valueOf(stored);
        } catch (IllegalArgumentException ex) {
            // An unrecognised stored name leaves the spawner with whatever type it was placed
            // with.
            return;
        }
        Block block = event.getBlockPlaced();
        if (block.getState() instanceof CreatureSpawner spawner) {
            spawner.setSpawnedType(mobType);
            // The block state is a snapshot, so update() is what writes the new type back to the
            // world.
            spawner.update();
        }
    }

    private boolean hasSilkTouch(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Only the main hand is checked; silk touch on an off-hand item does not count.
        return hand.containsEnchantment(Enchantment.SILK_TOUCH);
    }

    private static String prettyMob(EntityType type) {
        // Turns ZOMBIE_VILLAGER into "zombie villager" and then "Zombie Villager"; the empty-word
        // check skips the gaps that doubled underscores would leave.
        String name = type.name().toLowerCase(Locale.ROOT).replace("_", " ");
        StringBuilder sb = new StringBuilder();
        for (String word : name.split(" ")) {
            if (!word.isEmpty()) sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }
}
