/*
 * Routes /spawnstash commands. A first argument of list, remove or tp is handled inline against
 * plugin.stashes(). Anything else is treated as an online player name and passed to spawn, which
 * asks the stash manager for a stash of type 1–5 aimed at that player. Tab completion follows the
 * same argument layout, and all output goes through plugin.msg as message keys with placeholder
 * name/value pairs.
 */
package dev.sydatec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /spawnstash with staff utilities to list, remove and teleport to stashes. */
public final class StashCommands implements CommandExecutor, TabCompleter {

    private final SydaTec plugin;

    public StashCommands(SydaTec plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the command's own usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        StashManager stashes = plugin.stashes();
        if (args.length == 0) {
            plugin.msg(sender, "usage", "usage",
                    "/spawnstash <suspect> [1-5] | list | remove <id|all> | tp <id>");
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "list" -> {
                List<StashManager.Stash> all = stashes.all();
                if (all.isEmpty()) {
                    plugin.msg(sender, "stash-none");
                    return true;
                }
                plugin.msg(sender, "stash-list-header");
                // Captured once so every line's age and expiry are measured from the same instant.
                long now = System.currentTimeMillis();
                for (StashManager.Stash s : all) {
                    plugin.msg(sender, "stash-list-line",
                            "id", String.valueOf(s.id()),
                            "type", String.valueOf(s.type()),
                            "world", s.world(),
                            "x", String.valueOf(s.centerX()), "y", String.valueOf(s.centerY()), "z", String.valueOf(s.centerZ()),
                            "player", s.target(),
                            "age", AuctionManager.formatDuration(now - s.createdAt()),
                            "expires", AuctionManager.formatDuration(s.expiresAt() - now),
                            "triggered", s.triggeredBy().isEmpty() ? "nobody yet" : String.join(", ", s.triggeredBy()));
                }
            }
            case "remove" -> {
                if (args.length < 2) {
                    plugin.msg(sender, "usage", "usage", "/spawnstash remove <id|all>");
                    return true;
                }
                if (args[1].equalsIgnoreCase("all")) {
                    // removeAll's return value is reported as the number of stashes removed.
                    plugin.msg(sender, "stash-removed-all", "count", String.valueOf(stashes.removeAll()));
                    return true;
                }
                int id = parseId(args[1]);
                // parseId returns -1 for non-numeric input, and the id >= 0 test short-circuits so
                // remove is never called with it.
                if (id >= 0 && stashes.remove(id)) {
                    plugin.msg(sender, "stash-removed", "id", String.valueOf(id));
                } else {
                    plugin.msg(sender, "stash-not-found");
                }
            }
            case "tp" -> {
                if (!(sender instanceof Player staff)) {
                    plugin.msg(sender, "players-only");
                    return true;
                }
                // A missing argument, an unknown id, or a stash whose world is not loaded all end
                // in stash-not-found.
                StashManager.Stash stash = args.length >= 2 ? stashes.get(parseId(args[1])) : null;
                World world = stash == null ? null : Bukkit.getWorld(stash.world());
                if (stash == null || world == null) {
                    plugin.msg(staff, "stash-not-found");
                    return true;
                }
                // Adding 0.5 to x and z lands the player in the middle of the centre block rather
                // than on its corner.
                staff.teleportAsync(new Location(world, stash.centerX() + 0.5, stash.centerY(), stash.centerZ() + 0.5));
                plugin.msg(staff, "stash-tp", "id", String.valueOf(stash.id()));
            }
            default -> spawn(sender, args);
        }
        return true;
    }

    private void spawn(CommandSender sender, String[] args) {
        if (!(sender instanceof Player placer)) {
            plugin.msg(sender, "players-only");
            return;
        }
        // Needs the exact name of a player who is online now.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            plugin.msg(sender, "player-not-found");
            return;
        }
        // Type 2 is used when no type argument is given.
        int type = 2;
        if (args.length >= 2) {
            try {
                type = Integer.parseInt(args[1]);
            } catch (NumberFormatException ex) {
                plugin.msg(sender, "usage", "usage", "/spawnstash <suspect> [1-5]");
                return;
            }
            if (type < 1 || type > 5) {
                plugin.msg(sender, "usage", "usage", "/spawnstash <suspect> [1-5]");
                return;
            }
        }
        // Result carries either a stash or an error message key; a null stash means the key is
        // sent as the reply.
        StashManager.Result result = plugin.stashes().spawn(target, placer, type, sender.getName());
        if (result.stash() == null) {
            plugin.msg(sender, result.error());
            return;
        }
        StashManager.Stash stash = result.stash();
        // Straight-line distance from the placer to the stash centre. For example, offsets of 3 in
        // x and 4 in z at equal height give 5.
        double away = Math.sqrt(Math.pow(placer.getLocation().getX() - stash.centerX(), 2)
                + Math.pow(placer.getLocation().getY() - stash.centerY(), 2)
                + Math.pow(placer.getLocation().getZ() - stash.centerZ(), 2));
        plugin.msg(sender, "stash-spawned",
                "id", String.valueOf(stash.id()),
                "type", String.valueOf(stash.type()),
                "player", target.getName(),
                "x", String.valueOf(stash.centerX()), "y", String.valueOf(stash.centerY()), "z", String.valueOf(stash.centerZ()),
                "distance", String.valueOf(Math.round(away)));
    }

    private static int parseId(String input) {
        try {
            // Stripping "#" lets "#12" parse as 12; anything still non-numeric becomes -1.
            return Integer.parseInt(input.replace("#", ""));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Suggestions are the fixed subcommands plus online player names, filtered by a
            // case-insensitive prefix.
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> options = new ArrayList<>(List.of("list", "remove", "tp"));
            Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
            return options.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("tp"))) {
            List<String> ids = new ArrayList<>();
            // Ids are listed unfiltered by what has been typed; "all" is offered only for remove.
            plugin.stashes().all().forEach(s -> ids.add(String.valueOf(s.id())));
            if (args[0].equalsIgnoreCase("remove")) ids.add("all");
            return ids;
        }
        // Otherwise the second argument is the stash type for a suspect.
        if (args.length == 2) return List.of("1", "2", "3", "4", "5");
        return List.of();
    }
}
