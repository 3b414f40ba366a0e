package dev.sydatec;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;

/**
 * Blocks placement of signs containing IP addresses, domain advertising,
 * formatting codes, or profanity.
 *
 * Detection runs on every line of the sign. If any line matches a blocked
 * pattern the sign change is cancelled and the player is notified. Depending
 * on config, the sign block is broken and the violation is flagged for staff.
 */
public final class SignFilter implements Listener {

    // regex — matches any IPv4-looking sequence, optionally with port
    private static final Pattern IP_PATTERN = Pattern.compile(
            "\\b(\\d{1,3}\\.){3}\\d{1,3}\\b(:\\d{1,5})?");

    // regex — matches a domain name ending in one of the listed TLDs
    private static final Pattern DOMAIN_PATTERN = Pattern.compile(
            "(?i)\\b[a-z0-9-]{2,63}\\.(com|net|org|gg|io|me|xyz|co|tk|ml|ga|cf|fun|club|info|biz|mc)\\b");

    // regex — matches Minecraft formatting codes
    private static final Pattern COLOR_CODE_PATTERN = Pattern.compile("(?i)[&§][0-9a-fk-or]");

    private final SydaTec plugin;
    /**
     * load() replaces the list in a single assignment instead of changing it in place.
     */
    private List<Pattern> blockedWords = new ArrayList<>();

    public SignFilter(SydaTec plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        // Only this list is cached. Every other sign-filter setting is read fresh on each sign
        // change.
        List<String> words = plugin.getConfig().getStringList("sign-filter.blocked-words");
        List<Pattern> patterns = new ArrayList<>();
        for (String w : words) {
            // Null and blank entries are skipped. Entries are trimmed, and Pattern.quote makes
            // regex characters in them match literally.
            if (w != null && !w.isBlank()) {
                // word-boundary match so "hell" doesn't block "shell"
                patterns.add(Pattern.compile("(?i)\\b" + Pattern.quote(w.trim()) + "\\b"));
            }
        }
        this.blockedWords = patterns;
    }

    private boolean enabled() {
        return plugin.getConfig().getBoolean("sign-filter.enabled", true);
    }

    /**
     * HIGH runs after lower-priority handlers, and signs they already cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent e) {
        if (!enabled())
            return;

        Player player = e.getPlayer();
        if (player.hasPermission("sydatec.sign.bypass"))
            return;

        boolean blockIps = plugin.getConfig().getBoolean("sign-filter.block-ips", true);
        boolean blockDomains = plugin.getConfig().getBoolean("sign-filter.block-domains", true);
        boolean blockColors = plugin.getConfig().getBoolean("sign-filter.block-color-codes", true);
        boolean blockProfanity = plugin.getConfig().getBoolean("sign-filter.block-profanity", true);

        List<Component> lines = e.lines();
        String reason = null;
        String matchedLine = null;

        for (Component lineComp : lines) {
            if (lineComp == null)
                continue;
            // Plain-text serialisation drops component styling, so only formatting codes typed as
            // literal text reach the colour check.
            String rawLine = PlainTextComponentSerializer.plainText().serialize(lineComp);
            if (rawLine.isEmpty())
                continue;

            // The checks run in a fixed order and stop at the first hit. The reported reason is
            // the first matching check on the first offending line.
            if (blockIps && IP_PATTERN.matcher(rawLine).find()) {
                reason = "IP address";
                matchedLine = rawLine;
                break;
            }
            if (blockDomains && DOMAIN_PATTERN.matcher(rawLine).find()) {
                reason = "Domain/advertising";
                matchedLine = rawLine;
                break;
            }
            if (blockColors && COLOR_CODE_PATTERN.matcher(rawLine).find()) {
                reason = "Formatting code";
                matchedLine = rawLine;
                break;
            }
            if (blockProfanity) {
                for (Pattern p : blockedWords) {
                    if (p.matcher(rawLine).find()) {
                        reason = "Profanity";
                        matchedLine = rawLine;
                        break;
                    }
                }
                // The inner break only leaves the word loop; this one ends the line loop.
                if (reason != null)
                    break;
            }
        }

        if (reason == null)
            return;

        // Cancel and notify
        e.setCancelled(true);
        plugin.msg(player, "sign-blocked", "reason", reason);

        // Remove block if configured — defaults to true
        if (plugin.getConfig().getBoolean("sign-filter.break-on-block", true)) {
            e.getBlock().breakNaturally();
        }

        // Flag in suspicion engine
        if (plugin.getConfig().getBoolean("sign-filter.alert-staff", true)) {
            plugin.sus().flag(player, "SydaTec", "Sign filter",
                    reason + ": \"" + truncate(matchedLine, 60) + "\"", false);
        }
    }

    private static String truncate(String s, int max) {
        if (s == null)
            return "";
        // Longer text is cut at max characters plus an ellipsis. An 80-character line becomes 60
        // characters and "…".
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
