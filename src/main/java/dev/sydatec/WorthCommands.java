/*
 * Answers /worth by resolving an item from the sender's main hand or from a typed name, then
 * reporting shop buy and sell prices, any shard shop cost and the cheapest Auction House listing.
 * onCommand chooses between showForStack, which prices the actual stack, and showForMaterial,
 * which prices by material alone. Both paths end in sendResult, which produces all output for the
 * shop, shard and auction sections.
 */
package dev.sydatec;

import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /worth - shows an item's shop buy/sell prices, shard shop cost and lowest
 * Auction House listing. With no argument, prices the held item.
 */
public final class WorthCommands implements CommandExecutor, TabCompleter {
    private final SydaTec plugin;

    public WorthCommands(SydaTec plugin) {
        this.plugin = plugin;
    }

    /**
     * Every branch returns true, so Bukkit never prints the command's usage text; errors go out as
     * plugin messages instead.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player p) {
                ItemStack held = p.getInventory().getItemInMainHand();
                if (held.getType().isAir()) {
                    plugin.msg(p, "worth-hold-item");
                    return true;
                }
                showForStack(p, held);
                return true;
            }
            plugin.msg(sender, "usage", "usage", "/worth <item>");
            return true;
        }
        // Example: "Oak Log" or "oak-log" both become "oak_log", which Material.matchMaterial can
        // resolve.
        String query = String.join(" ", args).trim().toLowerCase(Locale.ROOT)
                .replace(" ", "_").replace("-", "_");
        Material mat = Material.matchMaterial(query);
        // isItem rejects materials that have no item form, so only obtainable items get priced.
        if (mat == null || !mat.isItem()) {
            plugin.msg(sender, "worth-not-found", "item", String.join(" ", args));
            return true;
        }
        // When the named material is the one in hand, the held stack is priced so its own data
        // counts rather than material-level defaults.
        if (sender instanceof Player p && p.getInventory().getItemInMainHand().getType() == mat) {
            showForStack(p, p.getInventory().getItemInMainHand());
            return true;
        }
        showForMaterial(sender, mat);
        return true;
    }

    private void showForStack(CommandSender sender, ItemStack stack) {
        ShopManager shop = plugin.shop();
        String name = shop.labelFor(stack);
        Material mat = stack.getType();
        Double buy = shop.buyPriceOf(stack);
        Double sell = shop.sellPriceOf(stack);
        sendResult(sender, name, mat, buy, sell);
    }

    private void showForMaterial(CommandSender sender, Material mat) {
        ShopManager shop = plugin.shop();
        String name = ShopManager.pretty(mat);
        if (shop.needsActualItem(mat)) {
            // This material can't be priced by name alone; point the user at the item.
            plugin.msg(sender, "worth-need-item", "item", name);
            return;
        }
        Double buy = shop.buyPriceOfMaterial(mat);
        Double sell = shop.sellPriceOfMaterial(mat);
        sendResult(sender, name, mat, buy, sell);
    }

    private void sendResult(CommandSender sender, String name, Material mat,
                            Double buy, Double sell) {
        EconomyManager eco = plugin.economy();
        plugin.msgRaw(sender, "worth-header", "item", name);
        // A null price means the shop does not trade in that direction; both null means the item
        // is not in the shop at all.
        if (buy == null && sell == null) {
            plugin.msg(sender, "worth-not-in-shop");
        } else {
            plugin.msgRaw(sender, "worth-buy",
                    "price", buy != null ? eco.formatFull(buy) : "<gray>Not sold");
            plugin.msgRaw(sender, "worth-sell",
                    "price", sell != null ? eco.formatFull(sell) : "<gray>Not bought");
        }
        ShardManager.ShopEntry shardEntry = plugin.shards().findByMaterial(mat);
        if (shardEntry != null) {
            ShardManager.ShardType shardType = plugin.shards().type(shardEntry.shardType());
            String shardName = shardType != null ? shardType.display() : shardEntry.shardType();
            // Example: a cost of 12500 renders as "12,500" because of Locale.US grouping.
            plugin.msgRaw(sender, "worth-shard-shop",
                    "cost", String.format(Locale.US, "%,d", shardEntry.cost()),
                    "type", shardName);
        }

        // Lowest active Auction House listing.
        List<AuctionManager.Listing> ahListings = plugin.auctions().byMaterial(mat);
        if (ahListings.isEmpty()) {
            plugin.msg(sender, "worth-ah-none");
        } else {
            // The first entry is reported as the lowest price, which holds only while byMaterial
            // returns listings cheapest first; count is the total number of listings.
            AuctionManager.Listing low = ahListings.get(0);
            plugin.msgRaw(sender, "worth-ah",
                    "price", eco.formatFull(low.unitPrice()),
                    "count", String.valueOf(ahListings.size()));
        }
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning null makes Bukkit fall back to its default completion of online player names.
        return null;
    }
}
