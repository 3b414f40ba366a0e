package dev.sydatec;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /rank — list/info for everyone, change for sydatec.admin. */
public final class RankCommands implements CommandExecutor, TabCompleter {

    private final SydaTec plugin;

    public RankCommands(SydaTec plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        RankManager ranks = plugin.ranks();
        if (args.length == 0) {
            if (sender instanceof Player player) {
                // msgRaw is used because rank display names carry MiniMessage formatting that must
                // not be escaped.
                plugin.msgRaw(player, "rank-own", "rank", ranks.rankOf(player.getUniqueId()).display(),
                        "expires", expiryText(player.getUniqueId()));
            } else {
                plugin.msg(sender, "usage", "usage", "/rank <list|info|set|grant|reset>");
            }
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "list" -> {
                plugin.msg(sender, "rank-list-header");
                for (RankManager.Rank rank : ranks.all()) {
                    plugin.msgRaw(sender, "rank-list-line", "rank", rank.display(), "perks", ranks.perkSummary(rank));
                }
            }
            case "info" -> {
                OfflinePlayer target;
                if (args.length >= 2) {
                    target = plugin.resolvePlayer(args[1]);
                } else if (sender instanceof Player self) {
                    target = self;
                } else {
                    plugin.msg(sender, "usage", "usage", "/rank info <player>");
                    return true;
                }
                if (target == null) {
                    plugin.msg(sender, "player-not-found");
                    return true;
                }
                // When the stored profile has no name, the name as typed is shown.
                String name = target.getName() != null ? target.getName() : args[args.length - 1];
                plugin.msgRaw(sender, "rank-info", "player", name,
                        "rank", ranks.rankOf(target.getUniqueId()).display(),
                        "expires", expiryText(target.getUniqueId()));
            }
            case "set", "grant", "reset" -> {
                if (!sender.hasPermission("sydatec.admin")) {
                    plugin.msg(sender, "no-permission");
                    return true;
                }
                handleChange(sender, args);
            }
            default -> plugin.msg(sender, "usage", "usage", "/rank <list|info|set|grant|reset>");
        }
        return true;
    }

    private void handleChange(CommandSender sender, String[] args) {
        RankManager ranks = plugin.ranks();
        String sub = args[0].toLowerCase(Locale.ROOT);
        boolean reset = sub.equals("reset");
        boolean grant = sub.equals("grant");
        // reset needs only a player; set and grant need a player and a rank, and the duration is
        // optional.
        if (args.length < (reset ? 2 : 3)) {
            plugin.msg(sender, "usage", "usage", reset ? "/rank reset <player>" : "/rank " + sub + " <player> <rank> [duration]");
            return;
        }

        OfflinePlayer target = plugin.resolvePlayer(args[1]);
        if (target == null) {
            plugin.msg(sender, "player-not-found");
            return;
        }

        // reset always uses the default rank; get gives null for an unknown rank id.
        RankManager.Rank newRank = reset ? ranks.defaultRank() : ranks.get(args[2]);
        if (newRank == null) {
            plugin.msg(sender, "rank-unknown", "ranks",
                    ranks.all().stream().map(RankManager.Rank::id).collect(Collectors.joining(", ")));
            return;
        }

        // A duration of 0 means permanent. parseDuration reports bad input with a negative value.
        long duration = 0;
        if (!reset && args.length >= 4) {
            duration = RankManager.parseDuration(args[3]);
            if (duration < 0) {
                plugin.msg(sender, "invalid-duration");
                return;
            }
        }

        // Non-OP players can't hand out a restricted rank, and can only grant
        // (not set or reset) when the target currently holds a restricted rank.
        RankManager.Rank current = ranks.rankOf(target.getUniqueId());
        // && binds tighter than ||, so this reads as restricted target rank, or a non-grant over a
        // current restricted rank. The console and OPs always pass.
        if ((newRank.restricted() || !grant && current.restricted())
                && sender instanceof Player p && !p.isOp()) {
            plugin.msg(sender, "rank-restricted");
            return;
        }

        String name = target.getName() != null ? target.getName() : args[1];
        String until = duration > 0 ? "for " + AuctionManager.formatDuration(duration) : "permanently";
        if (grant) {
            // grant returns false when it makes no change; the sender is told it was skipped.
            if (!ranks.grant(target.getUniqueId(), newRank, duration)) {
                plugin.msgRaw(sender, "rank-grant-skipped", "player", name, "rank", newRank.display());
                return;
            }
            plugin.msgRaw(sender, "rank-granted", "player", name,
                    "rank", newRank.display(), "until", until);
        } else {
            // Stored as an absolute time, where 0 means no expiry; 30d from now is now +
            // 2,592,000,000 ms.
            long expiresAt = duration > 0 ? System.currentTimeMillis() + duration : 0L;
            ranks.setRank(target.getUniqueId(), newRank, expiresAt);
            plugin.msgRaw(sender, "rank-set", "player", name,
                    "rank", newRank.display(), "until", reset ? "" : until);
        }

        Player online = Bukkit.getPlayer(target.getUniqueId());
        // The sender already got a confirmation, so a change to their own rank is not announced
        // twice.
        if (online != null && !online.equals(sender)) {
            plugin.msgRaw(online, "rank-changed", "rank", newRank.display());
        }
    }

    private String expiryText(UUID id) {
        long until = plugin.ranks().expiresAt(id);
        // 0 or less means the rank has no expiry.
        if (until <= 0) return "never";
        return AuctionManager.formatDuration(until - System.currentTimeMillis());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return List.of("list", "info", "set", "grant", "reset").stream().filter(s -> s.startsWith(prefix)).toList();
        }
        // Returning null lets Bukkit suggest online player names for the player argument.
        if (args.length == 2 && !args[0].equalsIgnoreCase("list")) return null;
        if (args.length == 3 && (args[0].equalsIgnoreCase("set") || args[0].equalsIgnoreCase("grant"))) {
            String prefix = args[2].toLowerCase(Locale.ROOT);
            return plugin.ranks().all().stream().map(RankManager.Rank::id).filter(id -> id.startsWith(prefix)).toList();
        }
        if (args.length == 4 && (args[0].equalsIgnoreCase("set") || args[0].equalsIgnoreCase("grant"))) {
            // These are only suggestions; parseDuration decides which durations are accepted.
            return List.of("30d", "90d", "perm");
        }
        return List.of();
    }
}
