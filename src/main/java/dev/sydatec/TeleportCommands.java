/*
 * Routes player commands for spawn, random teleport and its queue, teleport requests, the
 * auto-accept toggle, pulling players and named homes to the plugin's TeleportManager, and answers
 * each one through message keys sent by plugin.msg. A sender that is not a player only gets the
 * players-only message. Home names are lowercased before lookup, storage and deletion, and a name
 * to be saved must also match HOME_NAME. Tab completion acts only on the first argument. It offers
 * home names, dimension keys or queue subcommands that start with what was typed. Every command
 * path returns true, so misuse is reported through messages rather than Bukkit's usage text.
 */
package dev.sydatec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** All teleport-related commands in one place: spawn, random teleport, TPA and homes. */
public final class TeleportCommands implements CommandExecutor, TabCompleter {

    /**
     * Allows 1 to 16 lowercase letters, digits, underscores or hyphens, and is checked after
     * lowercasing. So "MyBase" becomes "mybase" and passes, while "my base" (space) or a
     * 17-character name is refused.
     */
    private static final Pattern HOME_NAME = Pattern.compile("[a-z0-9_-]{1,16}");

    private final SydaTec plugin;

    public TeleportCommands(SydaTec plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.msg(sender, "players-only");
            return true;
        }
        TeleportManager tp = plugin.teleports();

        // Switches on the command's registered name, not the typed label, so aliases reach the
        // same case; unknown names fall through to the empty default.
        switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "spawn" -> {
                Location spawn = tp.getSpawn();
                if (spawn == null) plugin.msg(player, "spawn-not-set");
                else tp.teleport(player, spawn);
            }
            case "setspawn" -> {
                tp.setSpawn(player.getLocation());
                plugin.msg(player, "spawn-set");
            }

            // The optional first argument is passed on as given, or null when absent; tab
            // completion offers dimension keys for it.
            case "rtp" -> tp.randomTeleport(player, args.length >= 1 ? args[0] : null);

            case "rtpqueue" -> {
                // "leave" and "cancel" match in any case; any other first argument except
                // "status", such as a dimension key, falls through to joining the queue.
                if (args.length >= 1 && (args[0].equalsIgnoreCase("leave") || args[0].equalsIgnoreCase("cancel"))) {
                    if (tp.leaveRtpQueue(player.getUniqueId())) plugin.msg(player, "rtp-queue-left");
                    else plugin.msg(player, "rtp-queue-not-in");
                } else if (args.length >= 1 && args[0].equalsIgnoreCase("status")) {
                    // A negative position means the player is not queued; otherwise the number is
                    // shown unchanged.
                    int pos = tp.queuePosition(player.getUniqueId());
                    if (pos < 0) plugin.msg(player, "rtp-queue-not-in");
                    else plugin.msg(player, "rtp-queue-status", "position", String.valueOf(pos));
                } else {
                    tp.joinRtpQueue(player, args.length >= 1 ? args[0] : null);
                }
            }

            case "tpa" -> {
                if (args.length < 1) {
                    plugin.msg(player, "usage", "usage", "/tpa <player>");
                    return true;
                }
                // Needs an exact online name, so a partial name such as "Ste" gets
                // player-not-found.
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) plugin.msg(player, "player-not-found");
                else tp.sendRequest(player, target);
            }

            case "tpauto" -> {
                // toggle returns the setting's new state, which picks the on or off message.
                boolean now = plugin.settings().toggle(
                    player.getUniqueId(), SettingsGui.Setting.TPA_AUTO_ACCEPT);
                plugin.msg(player, now ? "tpauto-on" : "tpauto-off");
            }

            case "tphere" -> {
                // The permission is checked before the argument count, so an unpermitted player
                // typing "/tphere" alone gets no-permission, not usage.
                if (!player.hasPermission("sydatec.tphere")) {
                    plugin.msg(player, "no-permission");
                    return true;
                }
                if (args.length < 1) {
                    plugin.msg(player, "usage", "usage", "/tphere <player>");
                    return true;
                }
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) plugin.msg(player, "player-not-found");
                else tp.teleportHere(player, target);
            }

            case "tpaccept" -> tp.acceptRequest(player);
            case "tpdeny" -> tp.denyRequest(player);

            case "home" -> {
                Map<String, Location> homes = tp.getHomes(player.getUniqueId());
                if (homes.isEmpty()) {
                    plugin.msg(player, "no-homes");
                    return true;
                }
                // Without an argument the lookup uses "home"; the case below covers a single home
                // with another name.
                String name = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "home";
                Location destination = homes.get(name);
                // "/home" with no argument and a single home uses that home, whatever its name.
                if (destination == null && args.length == 0 && homes.size() == 1) {
                    destination = homes.values().iterator().next();
                }
                // The reply lists the player's existing home names so they can retry with one of
                // them.
                if (destination == null) {
                    plugin.msg(player, "home-not-found", "homes", String.join(", ", homes.keySet()));
                    return true;
                }
                tp.teleport(player, destination);
            }

            case "sethome" -> {
                String name = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "home";
                if (!HOME_NAME.matcher(name).matches()) {
                    plugin.msg(player, "home-invalid-name");
                    return true;
                }
                Map<String, Location> homes = tp.getHomes(player.getUniqueId());
                int limit = tp.homeLimit(player);
                // Re-saving an existing name is allowed even at the limit. With a limit of 3 and 3
                // homes, "/sethome home" overwrites an existing "home", while a new "farm" is
                // refused.
                if (!homes.containsKey(name) && homes.size() >= limit) {
                    plugin.msg(player, "home-limit", "limit", String.valueOf(limit));
                    return true;
                }
                tp.setHome(player.getUniqueId(), name, player.getLocation());
                plugin.msg(player, "home-set", "name", name);
            }

            case "delhome" -> {
                if (args.length < 1) {
                    plugin.msg(player, "usage", "usage", "/delhome <name>");
                    return true;
                }
                // The name is lowercased but not checked against HOME_NAME; a name that fails the
                // pattern simply reports home-not-found.
                String name = args[0].toLowerCase(Locale.ROOT);
                if (tp.deleteHome(player.getUniqueId(), name)) {
                    plugin.msg(player, "home-deleted", "name", name);
                } else {
                    // Lists whatever homes remain, which is an empty string when the player has
                    // none.
                    plugin.msg(player, "home-not-found",
                        "homes", String.join(", ", tp.getHomes(player.getUniqueId()).keySet()));
                }
            }

            case "homes" -> {
                Map<String, Location> homes = tp.getHomes(player.getUniqueId());
                if (homes.isEmpty()) plugin.msg(player, "no-homes");
                else plugin.msg(player, "homes-list", "homes", String.join(", ", homes.keySet()));
            }
            default -> { }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument gets suggestions; later arguments get an empty list.
        if (args.length != 1) return List.of();
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("tpa")) return null; // null = default online-player completion.
        if ((name.equals("home") || name.equals("delhome")) && sender instanceof Player player) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            // Stored names are lowercase, so lowercasing the prefix lets "Ho" match "home".
            return plugin.teleports().getHomes(player.getUniqueId()).keySet().stream()
                .filter(home -> home.startsWith(prefix))
                .toList();
        }
        if (name.equals("rtp")) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return plugin.teleports().dimensionKeys().stream()
                .filter(d -> d.startsWith(prefix))
                .toList();
        }
        if (name.equals("rtpqueue")) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            // The keys are copied into a new list before the subcommands are added; "cancel" works
            // but is not suggested.
            List<String> out = new ArrayList<>(plugin.teleports().dimensionKeys());
            out.add("leave");
            out.add("status");
            return out.stream().filter(o -> o.startsWith(prefix)).toList();
        }
        // Every other command gets an empty list, which gives no suggestions at all.
        return List.of();
    }
}
