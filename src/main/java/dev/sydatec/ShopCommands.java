/*
 * Serves two commands from one executor, told apart by command name: /shop opens the shop menu at
 * an optional category, and /sell sells either the held stack or every sellable stack in main
 * storage. Both sell paths take the items out of the inventory first and then hand the total to
 * pay, which adds the rank's sell bonus, deposits it and replies through the shop's compact-aware
 * messaging.
 */
package dev.sydatec;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** {@code /shop [category]} opens the shop menu; {@code /sell [all]} sells the held stack or every sellable stack. */
public final class ShopCommands implements CommandExecutor, TabCompleter {

    private final SydaTec plugin;

    public ShopCommands(SydaTec plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.msg(sender, "players-only");
            return true;
        }
        // The category is passed as typed; ShopManager.open lowercases it and falls back to the
        // first category when it is unknown.
        if (command.getName().equalsIgnoreCase("shop")) plugin.shop().open(player, args.length > 0 ? args[0] : null, 0);
        else if (args.length == 0) sellHand(player);
        else if (args[0].equalsIgnoreCase("all")) sellAll(player);
        else plugin.msg(player, "usage", "usage", "/sell [all]");
        return true;
    }

    private void sellHand(Player player) {
        ShopManager shop = plugin.shop();
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held.getType().isAir()) {
            plugin.msg(player, "sell-hold-item");
            return;
        }
        String item = shop.labelFor(held);
        // sellPriceOf gives null for any non-book stack that has item meta, so a renamed stack is
        // refused here too.
        Double price = shop.sellPriceOf(held);
        // Unsellable items are refused and stay in the hand.
        if (price == null) {
            plugin.msg(player, "sell-not-sellable", "item", item);
            return;
        }
        int amount = held.getAmount();
        player.getInventory().setItemInMainHand(null);
        // The price is per item: 32 items at 1.5 each pay 48 before the bonus.
        pay(player, "sell-done", price * amount, amount, "item", item);
    }

    private void sellAll(Player player) {
        ShopManager shop = plugin.shop();
        // Storage contents leave out armour and off-hand slots, so worn gear is never sold; sold
        // slots are nulled in this array and written back in one call.
        ItemStack[] contents = player.getInventory().getStorageContents();
        double total = 0;
        int amount = 0;
        for (int i = 0; i < contents.length; i++) {
            ItemStack it = contents[i];
            Double price = it == null || it.getType().isAir() ? null : shop.sellPriceOf(it);
            if (price == null) continue;
            total += price * it.getAmount();
            amount += it.getAmount();
            contents[i] = null;
        }
        // When nothing sold the array is never written back, leaving the inventory as it was.
        if (amount == 0) {
            plugin.msg(player, "sell-nothing");
            return;
        }
        player.getInventory().setStorageContents(contents);
        pay(player, "sell-all-done", total, amount);
    }

    /** Pays the items (already taken) plus the seller's rank sell bonus in percent. */
    private void pay(Player player, String key, double base, int amount, String... extra) {
        EconomyManager eco = plugin.economy();
        UUID id = player.getUniqueId();
        double percent = plugin.ranks().rankOf(id).sellBonus();
        // With base 200 and a 10 percent rank bonus, bonus is 20 and 220 is deposited; a zero
        // percent rank deposits the base alone.
        double bonus = base * percent / 100.0;
        eco.deposit(id, base + bonus);
        // The percent prints without trailing zeros, so 10.0 shows as 10 and 2.5 stays 2.5; the
        // balance is read after the deposit.
        String[] placeholders = {"amount", String.valueOf(amount), "price", eco.formatFull(base + bonus),
                "bonus", eco.formatFull(bonus), "percent", BigDecimal.valueOf(percent).stripTrailingZeros().toPlainString(),
                "balance", eco.formatFull(eco.get(id))};
        // Caller extras such as the item name follow the fixed placeholders in the key-value list.
        plugin.shop().reply(player, key, Stream.concat(Stream.of(placeholders), Stream.of(extra)).toArray(String[]::new));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) return List.of();
        String prefix = args[0].toLowerCase(Locale.ROOT);
        List<String> options = command.getName().equalsIgnoreCase("shop")
                ? List.copyOf(plugin.shop().categoryIds()) : List.of("all");
        return options.stream().filter(o -> o.startsWith(prefix)).toList();
    }
}
