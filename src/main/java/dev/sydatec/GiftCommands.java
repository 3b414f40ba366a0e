/*
 * Handles two player-only commands and delegates all gift state to the plugin's gift manager.
 * /gifts moves mailbox items into the inventory and reports how many were claimed and how many
 * remain. /gift with no argument shows the active target, with off or cancel it clears the target,
 * and with a name it toggles a timed gift target. Results reach the player only through the
 * plugin's message keys, and tab completion serves the first argument of /gift.
 */
package dev.sydatec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class GiftCommands implements CommandExecutor, TabCompleter {

    private final SydaTec plugin;

    public GiftCommands(SydaTec plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.msg(sender, "players-only");
            return true;
        }

        if (command.getName().equalsIgnoreCase("gifts")) {
            // The claim runs before the count is read, so left is what stayed queued because the
            // inventory filled up.
            int given = plugin.gifts().claim(player);
            int left = plugin.gifts().pendingCount(player.getUniqueId());
            // Example: claiming 3 of 5 queued items sends gift-claimed with 3, then
            // gift-mailbox-full-inv with 2. With nothing claimed but items left, only the
            // full-inventory message is sent.
            if (given == 0 && left == 0) plugin.msg(player, "gift-mailbox-empty");
            else if (given == 0) plugin.msg(player, "gift-mailbox-full-inv", "remaining", String.valueOf(left));
            else {
                plugin.msg(player, "gift-claimed", "count", String.valueOf(given));
                if (left > 0) plugin.msg(player, "gift-mailbox-full-inv", "remaining", String.valueOf(left));
            }
            return true;
        }

        // /gift
        if (args.length == 0) {
            // activeTarget drops an expired entry as it reads it, so a lapsed target reads as no
            // target.
            var active = plugin.gifts().activeTarget(player.getUniqueId());
            if (active == null) plugin.msg(player, "usage", "usage", "/gift <player> | /gift off");
            else plugin.msg(player, "gift-status", "player", active.recipientName());
            return true;
        }

        // cancel is accepted here even though tab completion offers only off.
        if (args[0].equalsIgnoreCase("off") || args[0].equalsIgnoreCase("cancel")) {
            if (plugin.gifts().activeTarget(player.getUniqueId()) == null) {
                plugin.msg(player, "gift-not-active");
                return true;
            }
            plugin.gifts().clearTarget(player.getUniqueId());
            plugin.msg(player, "gift-off");
            return true;
        }

        OfflinePlayer target = plugin.resolvePlayer(args[0]);
        if (target == null) {
            plugin.msg(player, "player-not-found");
            return true;
        }
        // This has to be checked here, because toggleTarget also returns null for self and this
        // method would then report gift-off.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            plugin.msg(player, "gift-self");
            return true;
        }

        // A null result means the same recipient was already active and has just been removed. Any
        // other result is a new target that replaces the previous one with a fresh expiry.
        var result = plugin.gifts().toggleTarget(player, target);
        if (result == null) {
            plugin.msg(player, "gift-off"); // toggled an active target off
        } else {
            // This reads the same key and default of 5 that toggleTarget used for the expiry, so
            // the shown minutes match it.
            long minutes = plugin.getConfig().getLong("gift.target-duration-minutes", 5);
            plugin.msg(player, "gift-on", "player", result.recipientName(), "minutes", String.valueOf(minutes));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("gift") || args.length != 1) return List.of();
        List<String> names = new ArrayList<>();
        Bukkit.getOnlinePlayers().forEach(p -> names.add(p.getName()));
        names.add("off");
        String prefix = args[0].toLowerCase(Locale.ROOT);
        // The match ignores case, so "o" keeps off and every online name starting with o or O. An
        // empty argument keeps every name.
        return names.stream().filter(n -> n.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}
