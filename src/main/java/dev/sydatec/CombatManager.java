/*
 * Tags both players on any player-versus-player hit, tracing projectiles to their shooter, by
 * storing an expiry time in milliseconds. While a tag is live, commands outside the configured
 * allow list are cancelled and quitting can kill the player. Tags expire lazily: inCombat deletes
 * one the first time it is read past its expiry. With voice muting enabled, a fresh tag mutes the
 * player and the repeating sweep scheduled by start unmutes plugin-muted players whose tag has
 * lapsed.
 */
package dev.sydatec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Combat logger: player-vs-player damage tags both fighters for N seconds.
 * While tagged, players can't disconnect safely (punishment on logout) and
 * can't use unapproved commands.
 */
public final class CombatManager implements Listener {

    private final SydaTec plugin;
    private final Map<UUID, Long> tagged = new HashMap<>(); // id → expiry ms
    private BukkitTask sweepTask;

    public CombatManager(SydaTec plugin) {
        this.plugin = plugin;
    }

    public void start() {
        stop();
        // Runs every 20 ticks after a 20-tick delay; calling stop first means a repeated start
        // replaces the task instead of running two.
        sweepTask = Bukkit.getScheduler().runTaskTimer(plugin, this::sweepExpiredMutes, 20L, 20L);
    }

    public void stop() {
        if (sweepTask != null) {
            sweepTask.cancel();
            sweepTask = null;
        }
    }

    /**
     * Only ever unmutes, and only players the bridge reports as muted by this plugin.
     */
    private void sweepExpiredMutes() {
        VoiceBridge vc = plugin.voiceChat();
        if (vc == null || !muteVoiceDuringCombat()) return;
        // Walks online players, not tagged, because any earlier inCombat read may already have
        // dropped an expired tag.
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            if (!inCombat(id) && vc.isMutedByPlugin(id)) vc.setMuted(id, false);
        }
    }

    private boolean muteVoiceDuringCombat() {
        return plugin.getConfig().getBoolean("combat.mute-voicechat-during-combat", false);
    }

    private boolean enabled() {
        return plugin.getConfig().getBoolean("combat.enabled", true);
    }

    private int durationSeconds() {
        // Clamped so a zero or negative config value still gives a one-second tag.
        return Math.max(1, plugin.getConfig().getInt("combat.duration-seconds", 20));
    }

    // ─── Tagging ─────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // MONITOR with ignoreCancelled means tagging only follows damage that survived every other
        // handler.
        if (!enabled()) return;
        if (!(event.getEntity() instanceof Player victim)) return;

        Entity damager = resolveAttacker(event.getDamager());
        if (!(damager instanceof Player attacker) || attacker.equals(victim)) return;

        // The hit is ignored only when both hold bypass; otherwise tag skips just the holder, so a
        // bypass attacker still tags the victim.
        if (attacker.hasPermission("sydatec.combat.bypass")
                && victim.hasPermission("sydatec.combat.bypass")) return;

        tag(victim);
        tag(attacker);
    }

    /** Resolve projectile shooters to the actual attacking entity. */
    private Entity resolveAttacker(Entity damager) {
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Entity shooter) {
            return shooter;
        }
        return damager;
    }

    private void tag(Player player) {
        if (player.hasPermission("sydatec.combat.bypass")) return;
        // Read before the put so the message and mute happen only on a fresh tag; a hit during a
        // live tag just pushes the expiry forward.
        boolean wasTagged = inCombat(player.getUniqueId());
        tagged.put(player.getUniqueId(), System.currentTimeMillis() + durationSeconds() * 1000L);
        if (!wasTagged) {
            plugin.msg(player, "combat-tagged", "seconds", String.valueOf(durationSeconds()));
            VoiceBridge vc = plugin.voiceChat();
            // Skipped when the bridge already reports the player muted.
            if (vc != null && muteVoiceDuringCombat() && !vc.isMuted(player.getUniqueId())) {
                vc.setMuted(player.getUniqueId(), true);
                plugin.msg(player, "combat-voice-muted");
            }
        }
    }

    // ─── State ───────────────────────────────────────────────────────────────

    public boolean inCombat(UUID id) {
        Long until = tagged.get(id);
        if (until == null) return false;
        if (System.currentTimeMillis() >= until) {
            tagged.remove(id);
            return false;
        }
        return true;
    }

    public long secondsLeft(UUID id) {
        Long until = tagged.get(id);
        if (until == null) return 0;
        // Rounds up to whole seconds: 1500 ms left gives 2, 1 ms gives 1, and an expired tag
        // clamps to 0; unlike inCombat it never deletes the entry.
        return Math.max(0, (until - System.currentTimeMillis() + 999) / 1000);
    }

    public void clear(UUID id) {
        tagged.remove(id);
    }

    // ─── Command restriction ─────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.LOW)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!enabled()) return;
        Player player = event.getPlayer();
        if (!inCombat(player.getUniqueId())) return;
        if (player.hasPermission("sydatec.combat.bypass")) return;

        // Takes the first word after the leading slash, lower-cased, so "/Spawn home" is checked
        // as "spawn".
        String command = event.getMessage().substring(1).split(" ")[0].toLowerCase(Locale.ROOT);
        if (allowedCommands().contains(command)) return;

        event.setCancelled(true);
        plugin.msg(player, "combat-command-blocked",
                "seconds", String.valueOf(secondsLeft(player.getUniqueId())));
    }

    /**
     * Rebuilt on every command from a tagged player; entries are lower-cased with slashes stripped
     * so "/Spawn" in config matches.
     */
    private Set<String> allowedCommands() {
        Set<String> allowed = new HashSet<>();
        for (String cmd : plugin.getConfig().getStringList("combat.allowed-commands")) {
            allowed.add(cmd.toLowerCase(Locale.ROOT).replace("/", ""));
        }
        return allowed;
    }

    // ─── Logout punishment ───────────────────────────────────────────────────

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (plugin.getConfig().getBoolean("combat.punish-logout", true)
                && inCombat(event.getPlayer().getUniqueId())
                && !event.getPlayer().hasPermission("sydatec.combat.bypass")) {
            // Setting health to zero kills the player as they leave.
            event.getPlayer().setHealth(0);
        }
        // Removed whether or not punishment applied, so a rejoin starts untagged.
        tagged.remove(event.getPlayer().getUniqueId());
    }
}
