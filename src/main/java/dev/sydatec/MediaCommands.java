/*
 * Implements /media, where players read the media rank requirements, check their application, and
 * apply. It also implements the staff subcommands list, accept and deny. Applications live in the
 * plugin's media manager, and acceptance grants a rank for a limited time through the rank
 * manager. An apply request passes a fixed sequence of checks before it is stored: current rank,
 * playtime, an existing application, the requirement, the number, then the link. Every path
 * returns true.
 */
package dev.sydatec;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Player-facing /media command plus the staff list/accept/deny review commands. */
public final class MediaCommands implements CommandExecutor, TabCompleter {
    private final SydaTec plugin;

    public MediaCommands(SydaTec plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) { showInfo(sender); return true; }
        // Subcommands match case-insensitively with Locale.ROOT, and an unknown subcommand falls
        // back to the info screen.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "apply" -> {
                if (sender instanceof Player p) apply(p, args);
                else plugin.msg(sender, "players-only");
            }
            case "status" -> {
                if (sender instanceof Player p) status(p);
                else plugin.msg(sender, "players-only");
            }
            case "list", "accept", "deny" -> {
                // The permission check happens before review, which then branches on the same
                // subcommand.
                if (!sender.hasPermission("sydatec.media.review")) { plugin.msg(sender, "no-permission"); return true; }
                review(sender, args);
            }
            default -> showInfo(sender);
        }
        return true;
    }

    /**
     * Lists the configured requirements and other requirements. It adds the playtime check and the
     * application status only for players, and shows perks only when the configured rank exists.
     */
    private void showInfo(CommandSender sender) {
        plugin.msg(sender, "media-header");
        plugin.msg(sender, "media-intro");
        for (MediaManager.Requirement rq : plugin.media().requirements())
            plugin.msg(sender, "media-req-line", "label", rq.label(), "id", rq.id());
        plugin.msg(sender, "media-other-header");
        for (String line : plugin.getConfig().getStringList("media.other-requirements"))
            plugin.msg(sender, "media-other-line", "line", line);
        if (sender instanceof Player p) {
            int need = plugin.getConfig().getInt("media.min-playtime-hours", 5);
            long hours = hoursPlayed(p);
            plugin.msg(sender, hours >= need ? "media-playtime-ok" : "media-playtime-no",
                    "hours", String.valueOf(hours), "need", String.valueOf(need));
        }
        RankManager.Rank rank = plugin.ranks().get(plugin.getConfig().getString("media.rank", "media"));
        if (rank != null) {
            plugin.msgRaw(sender, "media-perks", "rank", rank.display(),
                    "days", String.valueOf(plugin.getConfig().getInt("media.duration-days", 90)),
                    "perks", plugin.ranks().perkSummary(rank));
        }
        plugin.msg(sender, "media-apply-hint");
        if (sender instanceof Player p) status(p);
    }

    /** PLAY_ONE_MINUTE counts ticks (20 per second). */
    private long hoursPlayed(Player p) {
        // Integer division truncates: 143,999 ticks is 7,199 seconds, which reports as 1 hour.
        return p.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20L / 3600L;
    }

    private void status(Player p) {
        MediaManager.Application app = plugin.media().get(p.getUniqueId());
        if (app == null) { plugin.msg(p, "media-status-none"); return; }
        // Any status other than accepted or denied, including pending, is shown as waiting.
        String colored = switch (app.status()) {
            case "accepted" -> "<green>accepted";
            case "denied" -> "<red>denied";
            default -> "<yellow>waiting for staff review";
        };
        plugin.msgRaw(p, "media-status-line", "status", colored);
    }

    private void apply(Player p, String[] args) {
        // Four arguments are needed: apply, the requirement id, the link and the number. Extra
        // arguments are ignored.
        if (args.length < 4) { plugin.msg(p, "usage", "usage", "/media apply <requirement-id> <link> <number>"); return; }
        MediaManager mm = plugin.media();

        // Already have it?
        RankManager.Rank target = plugin.ranks().get(plugin.getConfig().getString("media.rank", "media"));
        // A player whose rank weight is already at or above the media rank is refused. If the
        // configured rank does not exist, this check is skipped.
        if (target != null && plugin.ranks().rankOf(p.getUniqueId()).weight() >= target.weight()) {
            plugin.msg(p, "media-already"); return;
        }
        // Playtime gate
        int need = plugin.getConfig().getInt("media.min-playtime-hours", 5);
        long hours = hoursPlayed(p);
        // Because hours are truncated, a player at 4 hours 59 minutes fails a 5-hour minimum.
        if (hours < need) { plugin.msg(p, "media-playtime", "need", String.valueOf(need), "hours", String.valueOf(hours)); return; }
        // One pending app at a time; respect re-apply cooldown
        MediaManager.Application existing = mm.get(p.getUniqueId());
        if (existing != null) {
            if (existing.status().equals("pending")) { plugin.msg(p, "media-pending"); return; }
            // The cooldown is measured from reviewedAt; 7 days is 604,800,000 ms.
            long cooldown = plugin.getConfig().getLong("media.reapply-days", 7) * 86_400_000L;
            long left = existing.reviewedAt() + cooldown - System.currentTimeMillis();
            // Only denied applications wait out the cooldown. An accepted one falls through, and
            // this check never refuses it.
            if (existing.status().equals("denied") && left > 0) {
                plugin.msg(p, "media-cooldown", "time", AuctionManager.formatDuration(left)); return;
            }
        }
        // Requirement + number vs minimum
        MediaManager.Requirement rq = mm.requirement(args[1]);
        if (rq == null) { plugin.msg(p, "media-bad-req"); return; }
        int stat;
        // Commas are stripped, so "12,500" parses as 12500. Unparsable input becomes -1, which
        // fails any non-negative minimum.
        try { stat = Integer.parseInt(args[3].replace(",", "")); }
        catch (NumberFormatException e) { stat = -1; }
        if (stat < rq.min()) {
            // The minimum is shown with US grouping, so 10000 becomes "10,000".
            plugin.msg(p, "media-bad-number", "min", String.format(Locale.US, "%,d", rq.min()), "unit", rq.unit());
            return;
        }
        // Link vetting
        String link = args[2];
        if (!validLink(link)) { plugin.msg(p, "media-bad-link"); return; }

        // Staff are notified only after submission, and only those online with the review
        // permission.
        MediaManager.Application app = mm.submit(p, rq.id(), link, stat);
        plugin.msg(p, "media-submitted");
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("sydatec.media.review"))
                plugin.msg(online, "media-notify-staff",
                        "player", app.name(), "label", rq.label(),
                        "stat", String.format(Locale.US, "%,d", stat), "link", link);
        }
    }

    /** https link to a host on the allow-list, sane length, no spaces/quotes/angle brackets. */
    private boolean validLink(String link) {
        // The \S+ pattern rejects empty strings and any whitespace, and the length is capped at
        // 200 characters.
        if (link.length() > 200 || !link.matches("\\S+")) return false;
        if (link.contains("'") || link.contains("<") || link.contains(">")) return false;
        try {
            URI uri = URI.create(link);
            // URI.create throws IllegalArgumentException on bad syntax, and that is caught below
            // as a rejection. Only https with a parsed host passes this line.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) return false;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            for (String allowed : plugin.getConfig().getStringList("media.allowed-hosts")) {
                String a = allowed.toLowerCase(Locale.ROOT);
                if (host.equals(a) || host.endsWith("." + a)) return true;
            }
        } catch (IllegalArgumentException e) { return false; }
        // An empty or fully unmatched allow-list rejects every link.
        return false;
    }

    private void review(CommandSender sender, String[] args) {
        MediaManager mm = plugin.media();
        String sub = args[0].toLowerCase(Locale.ROOT);

        if (sub.equals("list")) {
            // Each pending entry is listed in the same format as the notification sent on
            // submission.
            List<MediaManager.Application> pending = mm.pending();
            if (pending.isEmpty()) { plugin.msg(sender, "media-list-empty"); return; }
            plugin.msg(sender, "media-list-header");
            for (MediaManager.Application app : pending) {
                MediaManager.Requirement rq = mm.requirement(app.requirement());
                plugin.msg(sender, "media-notify-staff",
                        "player", app.name(), "label", rq != null ? rq.label() : app.requirement(),
                        "stat", String.format(Locale.US, "%,d", app.stat()), "link", app.link());
            }
            return;
        }

        // The usage text adds [reason] only for deny.
        if (args.length < 2) { plugin.msg(sender, "usage", "usage", "/media " + sub + " <player>" + (sub.equals("deny") ? " [reason]" : "")); return; }
        OfflinePlayer target = mm.find(args[1]);
        MediaManager.Application app = target == null ? null : mm.get(target.getUniqueId());
        // Unknown players, players without an application, and applications that were already
        // reviewed all get the same reply.
        if (app == null || !app.status().equals("pending")) { plugin.msg(sender, "media-no-app"); return; }

        if (sub.equals("accept")) {
            RankManager.Rank rank = plugin.ranks().get(plugin.getConfig().getString("media.rank", "media"));
            long millis = plugin.getConfig().getLong("media.duration-days", 90) * 86_400_000L;
            // grant is not called when the rank is missing. The application is still marked
            // accepted, and staff get the no-rank message.
            boolean granted = rank != null && plugin.ranks().grant(app.uuid(), rank, millis);
            mm.review(app, true, sender.getName(), "");
            plugin.msg(sender, granted ? "media-accepted-staff" : "media-accepted-norank", "player", app.name());
            Player online = Bukkit.getPlayer(app.uuid());
            // The applicant is told right away only when online.
            if (online != null) mm.notifyIfReviewed(online);
        } else {
            // All words after the player name are joined with single spaces to form the reason.
            // With none, the reason is empty.
            String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
            mm.review(app, false, sender.getName(), reason);
            plugin.msg(sender, "media-denied-staff", "player", app.name());
            Player online = Bukkit.getPlayer(app.uuid());
            if (online != null) mm.notifyIfReviewed(online);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String p = args[0].toLowerCase(Locale.ROOT);
            // Staff subcommands are offered to everyone, because completion does not check
            // permissions.
            return List.of("apply", "status", "list", "accept", "deny").stream()
                    .filter(s -> s.startsWith(p)).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("apply"))
            return plugin.media().requirements().stream().map(MediaManager.Requirement::id).toList();
        if (args.length == 2 && (args[0].equalsIgnoreCase("accept") || args[0].equalsIgnoreCase("deny")))
            return plugin.media().pending().stream().map(MediaManager.Application::name).toList();
        return List.of();
    }
}
