/*
 * Handles two commands. shardshop opens the shop GUI for a player, and shards shows the sender's
 * balance or runs the give, take, item and info subcommands. The give, take and item subcommands
 * check the sydatec.admin permission first, then argument count, target, type and amount, and
 * reply with a message key at the first failure. Amounts go through parseAmount, which maps any
 * parse failure or negative value to -1, so a single "<= 0" check rejects them. onTabComplete
 * suggests subcommands, shard type ids or shop entry keys, or defers to Bukkit's player-name
 * completion.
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
import org.bukkit.inventory.ItemStack;

/** {@code /shards}, {@code /shardshop}, and admin {@code /shards give|take|item}. */
public final class ShardCommands implements CommandExecutor, TabCompleter {

    private final SydaTec plugin;
    private final ShardShopGui gui;

    public ShardCommands(SydaTec plugin, ShardShopGui gui) {
        this.plugin = plugin;
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Dispatch uses the registered command name rather than the typed label, so aliases reach
        // the same case. Returning true on every path suppresses the plugin.yml usage text.
        switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "shardshop" -> {
                if (sender instanceof Player player) {
                    // The first argument is passed through to the GUI, or null when none is given.
                    gui.open(player, args.length > 0 ? args[0] : null, 0);
                } else {
                    plugin.msg(sender, "players-only");
                }
            }
            case "shards" -> shards(sender, args);
            default -> {}
        }
        return true;
    }

    private void shards(CommandSender sender, String[] args) {
        // With no arguments, any player sees their own balance without a permission check, while
        // the console gets players-only.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                plugin.msgRaw(player, "shards-balance", "balance",
                        plugin.shards().formatBalance(player.getUniqueId()));
            } else {
                plugin.msg(sender, "players-only");
            }
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "give" -> {
                if (!sender.hasPermission("sydatec.admin")) { plugin.msg(sender, "no-permission"); return; }
                if (args.length < 4) { plugin.msg(sender, "usage", "usage", "/shards give <player> <type> <amount>"); return; }
                OfflinePlayer target = plugin.resolvePlayer(args[1]);
                if (target == null) { plugin.msg(sender, "player-not-found"); return; }
                ShardManager.ShardType type = plugin.shards().type(args[2]);
                if (type == null) { plugin.msg(sender, "shard-bad-type", "types", typeList()); return; }
                long amount = parseAmount(args[3]);
                if (amount <= 0) { plugin.msg(sender, "invalid-amount"); return; }
                // The confirmation falls back to the typed name when the resolved player has no
                // stored name.
                plugin.shards().add(target.getUniqueId(), type.id(), amount);
                plugin.msg(sender, "shards-given", "amount", String.format("%,d", amount),
                        "type", type.display(), "player", target.getName() != null ? target.getName() : args[1]);
                // The target is told only when online and not the sender, so self-gives produce
                // one message, not two.
                Player online = Bukkit.getPlayer(target.getUniqueId());
                if (online != null && !online.equals(sender)) {
                    plugin.msgRaw(online, "shards-received", "amount", String.format("%,d", amount),
                            "type", type.colour() + type.display());
                }
            }
            case "take" -> {
                if (!sender.hasPermission("sydatec.admin")) { plugin.msg(sender, "no-permission"); return; }
                if (args.length < 4) { plugin.msg(sender, "usage", "usage", "/shards take <player> <type> <amount>"); return; }
                OfflinePlayer target = plugin.resolvePlayer(args[1]);
                if (target == null) { plugin.msg(sender, "player-not-found"); return; }
                ShardManager.ShardType type = plugin.shards().type(args[2]);
                if (type == null) { plugin.msg(sender, "shard-bad-type", "types", typeList()); return; }
                long amount = parseAmount(args[3]);
                if (amount <= 0) { plugin.msg(sender, "invalid-amount"); return; }
                // When spend reports false, the sender gets the invalid-amount message and no
                // success line. Unlike give, take never notifies the target.
                if (!plugin.shards().spend(target.getUniqueId(), type.id(), amount)) { plugin.msg(sender, "invalid-amount"); return; }
                plugin.msg(sender, "shards-taken", "amount", String.format("%,d", amount),
                        "type", type.display(), "player", target.getName() != null ? target.getName() : args[1]);
            }
            case "item" -> {
                if (!sender.hasPermission("sydatec.admin")) { plugin.msg(sender, "no-permission"); return; }
                if (!(sender instanceof Player staff)) { plugin.msg(sender, "players-only"); return; }
                if (args.length < 2) { plugin.msg(sender, "usage", "usage", "/shards item <type> [amount]"); return; }
                ShardManager.ShardType type = plugin.shards().type(args[1]);
                if (type == null) { plugin.msg(sender, "shard-bad-type", "types", typeList()); return; }
                // Invalid or negative input parses to -1 and Math.max turns it into 1, so a bad
                // amount yields one item rather than an error. The count is then capped at 64:
                // "200" gives 64, and "abc" gives 1.
                int amount = args.length >= 3 ? (int) Math.max(1, parseAmount(args[2])) : 1;
                ItemStack item = plugin.shards().createShardItem(type.id(), Math.min(amount, 64));
                // What doesn't fit is dropped at the staff member's feet.
                staff.getInventory().addItem(item).values()
                        .forEach(left -> staff.getWorld().dropItemNaturally(staff.getLocation(), left));
                // The reported count uses the same 64 cap as the created stack.
                plugin.msg(staff, "shard-item-given", "amount", String.valueOf(Math.min(amount, 64)), "type", type.display());
            }
            case "info" -> {
                Player target;
                if (args.length >= 2) {
                    OfflinePlayer op = plugin.resolvePlayer(args[1]);
                    // info works only on an online player; a resolved player that is not a Player
                    // instance is reported as not found. This subcommand has no permission check.
                    target = op instanceof Player p ? p : null;
                    if (target == null) { plugin.msg(sender, "player-not-found"); return; }
                } else if (sender instanceof Player p) {
                    target = p;
                } else {
                    plugin.msg(sender, "players-only");
                    return;
                }
                plugin.msgRaw(sender, "shards-info", "player", target.getName(),
                        "balance", plugin.shards().formatBalance(target.getUniqueId()));
            }
            default -> plugin.msg(sender, "usage", "usage", "/shards [give|take|item|info]");
        }
    }

    private String typeList() {
        // Shown when a type name is not recognised, listing every key of the types map.
        return String.join(", ", plugin.shards().types().keySet());
    }

    /** Parses via {@link EconomyManager#parseAmount}; -1 for negative or invalid input. */
    private static long parseAmount(String input) {
        try {
            double v = EconomyManager.parseAmount(input);
            // The cast truncates fractions, so 2.9 becomes 2 and 0.5 becomes 0, which callers then
            // reject as not positive.
            return v < 0 ? -1 : (long) v;
        } catch (Exception ex) {
            return -1;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("shardshop")) {
            // Shop keys and type ids are returned unfiltered, unlike the subcommand list, which is
            // matched against what was typed.
            if (args.length == 1) return new ArrayList<>(plugin.shards().shopEntries().keySet());
            return List.of();
        }
        if (args.length == 1) {
            return List.of("give", "take", "item", "info").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("item")) {
            return new ArrayList<>(plugin.shards().types().keySet());
        }
        if (args.length == 2 && !args[0].equalsIgnoreCase("info")) {
            // Returning null makes Bukkit fall back to completing online player names for the
            // target argument of give and take.
            return null;
        }
        // The third argument of give and take is the shard type.
        if (args.length == 3 && (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("take"))) {
            return new ArrayList<>(plugin.shards().types().keySet());
        }
        return List.of();
    }
}
