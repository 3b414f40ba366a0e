package dev.sydatec;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Rewards RTX Shards:
 * <ul>
 *   <li><b>Playtime</b> — a scheduler tick awards a configured number of
 *       shards to every online player once per minute.</li>
 *   <li><b>PvP kills</b> — reward on killing another player, with an optional
 *       per killer/victim pair cooldown.</li>
 * </ul>
 * Both sources are toggleable in config.
 */
public final class ShardEarner implements Listener {

    private final SydaTec plugin;
    /** "killer:victim" → last-reward epoch ms. */
    private final Map<String, Long> killCooldowns = new HashMap<>();
    private BukkitTask passiveTask;

    public ShardEarner(SydaTec plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Stopping first means calling start() again never leaves two timers running.
        stop();
        if (!plugin.getConfig().getBoolean("shards.passive-enabled", true)) return;
        // Runs once per minute (1200 ticks).
        passiveTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickPassive, 20L * 60, 20L * 60);
    }

    public void stop() {
        if (passiveTask != null) { passiveTask.cancel(); passiveTask = null; }
    }

    private void tickPassive() {
        // Pruning rides on this timer, so with passive rewards disabled the map is never pruned.
        pruneCooldowns();
        long amount = plugin.getConfig().getLong("shards.passive-per-minute", 1);
        // A value of zero or less turns off passive rewards without cancelling the task.
        if (amount <= 0) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.shards().add(player.getUniqueId(), "rtx", amount);
            player.sendActionBar(SydaTec.mm("<gradient:#76b900:#b9ff3c>+" + amount + " RTX Shard"
                    + (amount == 1 ? "" : "s") + "</gradient> <dark_gray>(playtime)"));
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (!plugin.getConfig().getBoolean("shards.kill-reward-enabled", true)) return;
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        // Deaths with no killing player, and self-kills, earn nothing.
        if (killer == null || killer.equals(victim)) return;

        long cooldownMs = plugin.getConfig().getLong("shards.kill-reward-cooldown-seconds", 0) * 1000L;
        // A cooldown of 0 skips tracking entirely and records no entries.
        if (cooldownMs > 0) {
            // The key is ordered, so A killing B and B killing A have separate cooldowns.
            String key = killer.getUniqueId() + ":" + victim.getUniqueId();
            long now = System.currentTimeMillis();
            Long last = killCooldowns.get(key);
            if (last != null && now - last < cooldownMs) return;
            killCooldowns.put(key, now);
        }
        long amount = plugin.getConfig().getLong("shards.kill-reward", 10);
        if (amount <= 0) return;
        plugin.shards().add(killer.getUniqueId(), "rtx", amount);
        plugin.msg(killer, "shard-kill-reward", "amount",
                String.valueOf(amount), "player", victim.getName());
    }

    /** Drop cooldown entries older than an hour, or than the cooldown if longer, so the map can't grow forever. */
    public void pruneCooldowns() {
        // 3,600,000 ms is one hour.
        long cutoff = System.currentTimeMillis() - Math.max(3_600_000L,
                plugin.getConfig().getLong("shards.kill-reward-cooldown-seconds", 0) * 1000L);
        killCooldowns.values().removeIf(time -> time < cutoff);
    }
}
