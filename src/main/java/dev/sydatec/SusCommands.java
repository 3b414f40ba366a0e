/*
 * Routes /sus. With no arguments it opens GUI page 0 for players, toggle flips the sender's own
 * alerts, and every other subcommand first resolves a player from the second argument. info and tp
 * run for anyone who reaches the command, while flag, note, clearflags and cleardata go through
 * manage, which checks sydatec.sus.manage. Results and errors are all sent as message keys through
 * plugin.msg.
 */
package dev.sydatec;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class SusCommands implements CommandExecutor, TabCompleter {

    /**
     * The list order sets the tab-completion order. toggle is listed so it completes, but
     * onCommand handles it before the list check.
     */
    private static final List<String> SUBS = List.of("info", "tp", "toggle", "flag", "note", "clearflags", "cleardata");

    private final SydaTec plugin;
    private final SusGui gui;

    public SusCommands(SydaTec plugin, SusGui gui) {
        this.plugin = plugin;
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        SusManager sus = plugin.sus();

        // GUI: bare /sus opens it for players. Console gets a players-only message.
        if (args.length == 0) {
            if (sender instanceof Player p) gui.open(p, 0, false);
            else plugin.msg(sender, "players-only");
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);

        // Handled before the player lookup because it needs no target.
        if (sub.equals("toggle")) {
            if (!(sender instanceof Player p)) {
                plugin.msg(sender, "players-only");
                return true;
            }
            boolean on = sus.toggleAlerts(p.getUniqueId());
            plugin.msg(p, on ? "sus-alerts-on" : "sus-alerts-off");
            return true;
        }

        if (!SUBS.contains(sub)) {
            plugin.msg(sender, "usage", "usage", "/sus [info|tp|toggle|flag|note|clearflags|cleardata] ...");
            return true;
        }

        // Every remaining subcommand needs a player name.
        if (args.length < 2) {
            plugin.msg(sender, "usage", "usage", "/sus " + sub + " <player> ...");
            return true;
        }

        OfflinePlayer target = plugin.resolvePlayer(args[1]);
        if (target == null) {
            plugin.msg(sender, "player-not-found");
            return true;
        }
        // Falls back to the typed name when the resolved player has no stored name.
        String name = target.getName() != null ? target.getName() : args[1];

        switch (sub) {
            case "info" -> sus.sendInfo(sender, target.getUniqueId(), name);
            case "tp" -> {
                if (!(sender instanceof Player p)) {
                    plugin.msg(sender, "players-only");
                    return true;
                }
                // Teleport only works toward an online target; an offline player's position is
                // never used.
                Player online = Bukkit.getPlayer(target.getUniqueId());
                if (online == null) {
                    plugin.msg(p, "sus-offline", "player", name);
                    return true;
                }
                // The returned future is not awaited, so the confirmation is sent before the move
                // completes.
                p.teleportAsync(online.getLocation());
                plugin.msg(p, "sus-tp", "player", online.getName());
            }
            // flag, note, clearflags and cleardata all land here.
            default -> manage(sender, sub, target, name, args);
        }
        return true;
    }

    private void manage(CommandSender sender, String sub, OfflinePlayer target, String name, String[] args) {
        if (!sender.hasPermission("sydatec.sus.manage")) {
            plugin.msg(sender, "no-permission");
            return;
        }
        SusManager sus = plugin.sus();
        switch (sub) {
            case "flag" -> {
                // Optional words fill source, then check, then details: /sus flag Steve Xray Ores
                // mined too fast gives source Xray, check Ores and details "mined too fast".
                String source = args.length > 2 ? args[2] : "Manual";
                String check = args.length > 3 ? args[3] : "Manual flag";
                String details = args.length > 4 ? String.join(" ", Arrays.copyOfRange(args, 4, args.length)) : "";
                // Passes false as the last argument, where the stash detections pass true.
                sus.flag(target, source, check, details, false);
                plugin.msg(sender, "sus-flagged", "player", name);
            }
            case "note" -> {
                if (args.length < 3) {
                    plugin.msg(sender, "usage", "usage", "/sus note <player> <text>");
                    return;
                }
                // The text is every word after the player name, joined with single spaces, and the
                // sender's name is passed along with it.
                sus.addNote(target, sender.getName(), String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
                plugin.msg(sender, "sus-note-added", "player", name);
            }
            case "clearflags" -> {
                sus.clearFlags(target.getUniqueId());
                plugin.msg(sender, "sus-cleared-flags", "player", name);
            }
            case "cleardata" -> {
                // Unlike clearflags, this calls clearAll on the target's UUID.
                sus.clearAll(target.getUniqueId());
                plugin.msg(sender, "sus-cleared-all", "player", name);
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            // Case-insensitive prefix match on the first word.
            return SUBS.stream().filter(s -> s.startsWith(prefix)).toList();
        }
        if (args.length == 2) return null; // null = default player-name completion
        // Later arguments get no suggestions.
        return List.of();
    }
}
