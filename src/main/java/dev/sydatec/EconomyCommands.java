/*
 * Handles balance, pay, baltop and eco commands plus their tab completion over the shared
 * EconomyManager. Each branch checks sender type, arguments and target before touching balances,
 * replies through plugin.msg keys, and returns true so Bukkit never prints the command's usage
 * text. Amounts go through EconomyManager.parseAmount, whose -1 result marks bad input.
 */
package dev.sydatec;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class EconomyCommands implements CommandExecutor, TabCompleter {

    private final SydaTec plugin;

    public EconomyCommands(SydaTec plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        EconomyManager eco = plugin.economy();

        // Dispatches on the registered command name, not the typed label, so aliases reach the
        // same branch.
        switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "balance" -> {
                if (args.length == 0) {
                    // Without an argument the sender's own balance is shown, which needs a player.
                    if (!(sender instanceof Player player)) {
                        plugin.msg(sender, "players-only");
                        return true;
                    }
                    plugin.msg(player, "balance", "amount", eco.format(eco.get(player.getUniqueId())));
                } else {
                    OfflinePlayer target = plugin.resolvePlayer(args[0]);
                    if (target == null) {
                        plugin.msg(sender, "player-not-found");
                        return true;
                    }
                    // A target with no known name is shown under the argument as typed.
                    String name = target.getName() != null ? target.getName() : args[0];
                    plugin.msg(sender, "balance-other",
                            "player", name,
                            "amount", eco.format(eco.get(target.getUniqueId())));
                }
            }
            case "pay" -> {
                if (!(sender instanceof Player player)) {
                    plugin.msg(sender, "players-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.msg(player, "usage", "usage", "/pay <player> <amount>");
                    return true;
                }
                // Pay only reaches a player online under exactly that name.
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) {
                    plugin.msg(player, "player-not-found");
                    return true;
                }
                if (target.equals(player)) {
                    plugin.msg(player, "pay-self");
                    return true;
                }
                // Rounded to cents as balances are, so both sides move the same amount.
                double amount = EconomyManager.round(EconomyManager.parseAmount(args[1]));
                // Rejects parse errors (-1) and amounts that round to zero, such as "0.004".
                if (amount <= 0) {
                    plugin.msg(player, "invalid-amount");
                    return true;
                }
                // The same amount is deposited only after the withdrawal succeeds, so a failed
                // payment moves nothing.
                if (!eco.withdraw(player.getUniqueId(), amount)) {
                    plugin.msg(player, "not-enough-money", "amount", eco.format(amount));
                    return true;
                }
                eco.deposit(target.getUniqueId(), amount);
                plugin.msg(player, "paid", "amount", eco.format(amount), "player", target.getName());
                plugin.msg(target, "received", "amount", eco.format(amount), "player", player.getName());
            }
            case "baltop" -> {
                plugin.msg(sender, "baltop-header");
                int rank = 1;
                // Ranks count from 1 in the descending order top returns, at most ten lines.
                for (Map.Entry<UUID, Double> entry : eco.top(10)) {
                    String name = Bukkit.getOfflinePlayer(entry.getKey()).getName();
                    plugin.msg(sender, "baltop-line",
                            "rank", String.valueOf(rank++),
                            "player", name != null ? name : "Unknown",
                            "amount", eco.format(entry.getValue()));
                }
            }
            case "eco" -> {
                if (args.length < 3) {
                    plugin.msg(sender, "usage", "usage", "/eco <give|take|set> <player> <amount>");
                    return true;
                }
                OfflinePlayer target = plugin.resolvePlayer(args[1]);
                if (target == null) {
                    plugin.msg(sender, "player-not-found");
                    return true;
                }
                double amount = EconomyManager.parseAmount(args[2]);
                // Zero passes here, unlike pay, so "set" can empty an account.
                if (amount < 0) {
                    plugin.msg(sender, "invalid-amount");
                    return true;
                }
                UUID id = target.getUniqueId();
                // Creating the account first means a new player's give or take starts from the
                // starting balance rather than 0.
                eco.ensureAccount(id);
                switch (args[0].toLowerCase(Locale.ROOT)) {
                    case "give" -> eco.deposit(id, amount);
                    // set clamps at zero, so taking 80 from a balance of 50 leaves 0.
                    case "take" -> eco.set(id, eco.get(id) - amount);
                    case "set" -> eco.set(id, amount);
                    default -> {
                        plugin.msg(sender, "usage", "usage", "/eco <give|take|set> <player> <amount>");
                        return true;
                    }
                }
                // Reports the resulting balance, not the amount changed, under the name as typed.
                plugin.msg(sender, "eco-done",
                        "player", args[1],
                        "amount", eco.format(eco.get(id)));
            }
            default -> { }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("eco")) {
            if (args.length == 1) {
                String prefix = args[0].toLowerCase(Locale.ROOT);
                return List.of("give", "take", "set").stream().filter(s -> s.startsWith(prefix)).toList();
            }
            if (args.length == 2) return null; // online players
            return List.of();
        }
        // pay and balance also get online player names for their first argument; every other case
        // gets no suggestions.
        if ((name.equals("pay") || name.equals("balance")) && args.length == 1) {
            return null;
        }
        return List.of();
    }
}
