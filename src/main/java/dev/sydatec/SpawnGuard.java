package dev.sydatec;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Spawn protection manager.
 *
 * Players within the spawn radius cannot be damaged by other players or mobs,
 * and blocks within the radius cannot be broken or placed, unless the player
 * involved holds the sydatec.spawn.bypass permission.
 *
 * Each protection aspect (PvP / mob damage / block break+place) can be toggled
 * independently in config.yml under spawn.protection.*.
 *
 * The spawn location is taken from {@link SydaTec#teleports()}.getSpawn().
 */
public final class SpawnGuard implements Listener {

    private final SydaTec plugin;

    public SpawnGuard(SydaTec plugin) {
        this.plugin = plugin;
    }

    private boolean enabled() {
        return plugin.getConfig().getBoolean("spawn.protection.enabled", true);
    }

    private double radius() {
        // Negative values clamp to 0, which protects only locations exactly at spawn.
        return Math.max(0, plugin.getConfig().getDouble("spawn.protection.radius", 50));
    }

    /** True if the given location is inside the configured spawn protection zone. */
    public boolean isProtected(Location loc) {
        if (!enabled() || loc == null)
            return false;
        Location spawn = plugin.teleports().getSpawn();
        if (spawn == null || spawn.getWorld() == null || loc.getWorld() == null)
            return false;
        // Locations in other worlds are never protected. This check also comes before
        // distanceSquared, which throws when the two worlds differ.
        if (!spawn.getWorld().equals(loc.getWorld()))
            return false;
        double r = radius();
        // Squared distances avoid a square root. A radius of 50 compares against 2500.
        return spawn.distanceSquared(loc) <= r * r;
    }

    private boolean bypasses(Entity e) {
        return e instanceof Player p && p.hasPermission("sydatec.spawn.bypass");
    }

    // ── PvP / mob damage ──
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        if (!enabled())
            return;
        // Only player victims are protected. Damage to mobs and other entities passes through.
        if (!(e.getEntity() instanceof Player victim))
            return;
        Location loc = victim.getLocation();
        if (!isProtected(loc))
            return;
        // Bypass on either side lifts protection. For projectiles this checks the shooter.
        if (bypasses(victim) || bypasses(resolveDamager(e)))
            return;

        boolean blockPvp = plugin.getConfig().getBoolean("spawn.protection.block-pvp", true);
        boolean blockMobs = plugin.getConfig().getBoolean("spawn.protection.block-mob-damage", true);

        // Projectiles count as their shooter, so an arrow fired by a player is PvP. Projectiles
        // without an entity shooter count as mob damage.
        Entity damager = resolveDamager(e);
        boolean isPlayerSource = damager instanceof Player;

        if (isPlayerSource && blockPvp) {
            e.setCancelled(true);
            if (damager instanceof Player p)
                plugin.msg(p, "spawn-protected-pvp");
        } else if (!isPlayerSource && blockMobs) {
            e.setCancelled(true);
        }
    }

    private Entity resolveDamager(EntityDamageByEntityEvent e) {
        Entity d = e.getDamager();
        if (d instanceof Projectile projectile
                && projectile.getShooter() instanceof Entity shooter) {
            return shooter;
        }
        return d;
    }

    // ── Build / break ──
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // Both the master switch and block-build must be on. Bypass is checked before the spawn
        // lookup.
        if (!enabled() || !plugin.getConfig().getBoolean("spawn.protection.block-build", true))
            return;
        if (bypasses(e.getPlayer()))
            return;
        if (!isProtected(e.getBlock().getLocation()))
            return;
        e.setCancelled(true);
        plugin.msg(e.getPlayer(), "spawn-protected-build");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (!enabled() || !plugin.getConfig().getBoolean("spawn.protection.block-build", true))
            return;
        if (bypasses(e.getPlayer()))
            return;
        if (!isProtected(e.getBlock().getLocation()))
            return;
        e.setCancelled(true);
        plugin.msg(e.getPlayer(), "spawn-protected-build");
    }
}
