/*
 * Handles /ah for players only: no argument or search opens the browse menu sorted newest first,
 * mine opens the player's own listings, and sell lists the main-hand stack at a given price.
 * Browsing and own listings are drawn by the AuctionGui passed in, while rank limits, the listing
 * store and messages come through the plugin. Tab completion offers the subcommands for the first
 * argument only.
 */
package dev.sydatec;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** {@code /ah} — browse, search, own listings, and listing the held stack. */
public final class AuctionCommands implements CommandExecutor, TabCompleter {

    /**
     * Subcommands offered by tab completion; the empty no-argument case is not among them.
     */
    private static final List<String> SUBS = List.of("search", "mine", "sell");

    private final SydaTec plugin;
    private final AuctionGui gui;

    public AuctionCommands(SydaTec plugin, AuctionGui gui) {
        this.plugin = plugin;
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.msg(sender, "players-only");
            return true;
        }
        // Lowercased with the root locale so "SEARCH" or "Sell" match whatever the server's
        // default locale; no argument becomes the empty case.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "" -> gui.openBrowse(player, 0, AuctionManager.Sort.NEWEST, "");
            case "search" -> {
                // Every word after "search" is rejoined with single spaces, so "/ah search diamond
                // sword" filters by "diamond sword".
                if (args.length < 2) plugin.msg(player, "usage", "usage", "/ah search <words>");
                else gui.openBrowse(player, 0, AuctionManager.Sort.NEWEST,
                        String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
            }
            case "mine" -> gui.openMine(player, 0);
            case "sell" -> sell(player, args);
            default -> plugin.msg(player, "usage", "usage", "/ah [search <words>|mine|sell <price>]");
        }
        return true;
    }

    /** {@code /ah sell <price>}: every check runs before the stack leaves the hand. */
    private void sell(Player player, String[] args) {
        if (args.length < 2) {
            plugin.msg(player, "usage", "usage", "/ah sell <price>");
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            plugin.msg(player, "ah-hold-item");
            return;
        }
        double price = EconomyManager.parseAmount(args[1]);
        if (price <= 0) {
            plugin.msg(player, "invalid-amount");
            return;
        }
        UUID uuid = player.getUniqueId();
        // The cap comes from the player's rank: with ahSlots 3 and three listings already up, 3 >=
        // 3 refuses a fourth.
        int limit = plugin.ranks().rankOf(uuid).ahSlots();
        if (plugin.auctions().count(uuid) >= limit) {
            plugin.msg(player, "ah-limit", "limit", String.valueOf(limit));
            return;
        }
        // The stack is copied before the hand is cleared, so the listing keeps the item after the
        // slot is emptied.
        ItemStack item = hand.clone();
        player.getInventory().setItemInMainHand(null);
        AuctionManager.Listing l = plugin.auctions().create(player, item, price);
        plugin.msg(player, "ah-listed", "amount", String.valueOf(item.getAmount()),
                "item", ShopManager.pretty(item.getType()),
                "price", plugin.economy().formatFull(price),
                "expires", AuctionManager.formatExpiry(l.expiresAt()));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return SUBS.stream().filter(s -> s.startsWith(prefix)).toList();
        }
        return List.of();
    }
}
