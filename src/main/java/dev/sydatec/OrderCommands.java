/*
 * Routes /orders subcommands to OrderManager and OrdersGui. With no argument, players get the
 * browse GUI and other senders get a chat listing of every open order. place, fill and mine need a
 * player; cancel also works from the console. Any other first word is taken as search text.
 * Amounts, prices and item names are checked here before OrderManager is called, and chat listings
 * are paged with a zero-based page number read from the last argument.
 */
package dev.sydatec;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /orders} — place (buy requests), fill (sell into requests), cancel
 * and browse open orders.
 */
public final class OrderCommands implements CommandExecutor, TabCompleter {

    /**
     * Orders shown per chat page.
     */
    private static final int PAGE_SIZE = 8;

    private final SydaTec plugin;
    private final OrdersGui gui;

    public OrderCommands(SydaTec plugin, OrdersGui gui) {
        this.plugin = plugin;
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players get the first page of every active order in chat instead of the GUI.
        if (args.length == 0) {
            if (sender instanceof Player player) gui.openBrowse(player, 0);
            else browse(sender, "", 0);
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "place", "buy" -> {
                if (sender instanceof Player player) place(player, args);
                else plugin.msg(sender, "players-only");
            }
            case "fill", "sell" -> {
                if (sender instanceof Player player) fill(player, args);
                else plugin.msg(sender, "players-only");
            }
            case "cancel" -> cancel(sender, args);
            case "mine", "my" -> {
                if (sender instanceof Player player) gui.openMine(player, 0);
                else plugin.msg(sender, "players-only");
            }
            // The word search itself is dropped. The default branch keeps every word, so /orders
            // diamond 2 searches for diamond and shows page index 2.
            case "search" -> browsePage(sender, Arrays.copyOfRange(args, 1, args.length));
            default -> browsePage(sender, args); // /orders [search term] [page]
        }
        return true;
    }

    /** A trailing whole number is the page that order-next-page names; the words before it are the query. */
    private void browsePage(CommandSender sender, String[] words) {
        int end = words.length;
        // At most nine digits, so parseInt cannot overflow. For example, words [diamond, sword, 3]
        // give page 3 and query "diamond sword", while a lone number gives an empty query. A
        // ten-digit number stays in the query.
        int page = end > 0 && words[end - 1].matches("\\d{1,9}") ? Integer.parseInt(words[--end]) : 0;
        browse(sender, join(Arrays.copyOf(words, end), 0), page);
    }

    /** Paged chat listing of open orders. */
    private void browse(CommandSender sender, String query, int page) {
        // An empty query lists every active order.
        List<OrderManager.Order> results = plugin.orders().activeSearch(query);
        if (results.isEmpty()) {
            plugin.msg(sender, "order-none" + (query.isEmpty() ? "" : "-search"), "query", query);
            return;
        }
        // Ceiling division, so 17 results give (17 + 7) / 8 = 3 pages.
        int pages = Math.max(1, (results.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps the requested page into range, so page 10 with 3 pages shows index 2.
        int current = Math.max(0, Math.min(page, pages - 1));
        int start = current * PAGE_SIZE;
        plugin.msgRaw(sender, "order-list-header",
                "count", String.valueOf(results.size()),
                "page", String.valueOf(current + 1),
                "pages", String.valueOf(pages));
        // The last page can be short: with 17 results, index 2 shows only result 16.
        for (int i = start; i < Math.min(start + PAGE_SIZE, results.size()); i++) {
            OrderManager.Order o = results.get(i);
            plugin.msg(sender, "order-list-line",
                    "id", String.valueOf(o.id()),
                    "item", ShopManager.pretty(o.material()),
                    "amount", String.format("%,d", o.remaining()),
                    "price", plugin.economy().formatFull(o.priceEach()),
                    "buyer", o.buyerName());
        }
        // The link is only offered when a later page exists. It passes current + 1, which is the
        // next page's zero-based index, and keeps the search word so the query is not read as a
        // subcommand.
        if (current < pages - 1) {
            plugin.msg(sender, "order-next-page", "cmd",
                    "/orders" + (query.isEmpty() ? "" : " search " + query) + " " + (current + 1));
        }
    }

    /** {@code /orders place <item> <amount> <price-each>} */
    private void place(Player player, String[] args) {
        // Needs the subcommand plus item, amount and price.
        if (args.length < 4) {
            plugin.msg(player, "usage", "usage", "/orders place <item> <amount> <price-each>");
            return;
        }
        Material material = parseMaterial(args[1]);
        if (material == null) {
            plugin.msg(player, "order-bad-item", "item", args[1]);
            return;
        }
        int amount;
        try {
            // Commas are stripped, so 1,000 parses as 1000.
            amount = Integer.parseInt(args[2].replace(",", ""));
        } catch (NumberFormatException ex) {
            plugin.msg(player, "invalid-amount");
            return;
        }
        // The upper bound is orders.max-amount, defaulting to 10000. Zero and negative amounts are
        // rejected with the same message.
        if (amount <= 0 || amount > plugin.getConfig().getInt("orders.max-amount", 10000)) {
            plugin.msg(player, "order-bad-amount",
                    "max", String.format("%,d", plugin.getConfig().getInt("orders.max-amount", 10000)));
            return;
        }
        // Only a positive unit price is accepted, rounded to cents as balances are.
        double price = EconomyManager.round(EconomyManager.parseAmount(args[3]));
        if (price <= 0) {
            plugin.msg(player, "invalid-amount");
            return;
        }
        // When place returns null, nothing further is said here.
        OrderManager.Order order = plugin.orders().place(player, material, amount, price);
        if (order != null) {
            plugin.msg(player, "order-placed",
                    "id", String.valueOf(order.id()),
                    "amount", String.format("%,d", amount),
                    "item", ShopManager.pretty(material),
                    "price", plugin.economy().formatFull(price),
                    "total", plugin.economy().formatFull(amount * price));
        }
    }

    /** {@code /orders fill <item> [amount]} */
    private void fill(Player player, String[] args) {
        if (args.length < 2) {
            plugin.msg(player, "usage", "usage", "/orders fill <item> [amount]");
            return;
        }
        Material material = parseMaterial(args[1]);
        if (material == null) {
            plugin.msg(player, "order-bad-item", "item", args[1]);
            return;
        }
        // Checked before parsing the amount, so an item with no orders gets its own message.
        List<OrderManager.Order> active = plugin.orders().active(material);
        if (active.isEmpty()) {
            plugin.msg(player, "order-none-for-item", "item", ShopManager.pretty(material));
            return;
        }
        // With no amount given, Integer.MAX_VALUE lets the fill take as much as possible. The
        // double is truncated by the cast, so 2.9 becomes 2 and 0.5 becomes 0, which is rejected
        // below.
        int maxAmount = args.length >= 3 ? (int) EconomyManager.parseAmount(args[2]) : Integer.MAX_VALUE;
        if (maxAmount <= 0) {
            plugin.msg(player, "invalid-amount");
            return;
        }
        double earned = plugin.orders().fill(player, material, maxAmount);
        // A result of zero or less means nothing was sold.
        if (earned <= 0) {
            plugin.msg(player, "order-fill-nothing", "item", ShopManager.pretty(material));
        } else {
            plugin.msg(player, "order-filled",
                    "item", ShopManager.pretty(material),
                    "earned", plugin.economy().formatFull(earned));
        }
    }

    /** {@code /orders cancel <id>} */
    private void cancel(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.msg(sender, "usage", "usage", "/orders cancel <id>");
            return;
        }
        long id;
        try {
            // A leading # is stripped, so both #42 and 42 work.
            id = Long.parseLong(args[1].replace("#", ""));
        } catch (NumberFormatException ex) {
            plugin.msg(sender, "invalid-amount");
            return;
        }
        boolean admin = sender.hasPermission("sydatec.admin");
        // The console passes no UUID, and cancel receives whether the sender holds sydatec.admin.
        boolean cancelled = plugin.orders().cancel(id, sender instanceof Player p ? p.getUniqueId() : null, admin);
        if (cancelled) {
            // The order is looked up again after cancelling to report its escrowed total. A dash
            // is shown if it can no longer be found.
            OrderManager.Order o = plugin.orders().get(id);
            plugin.msg(sender, "order-cancelled", "id", String.valueOf(id),
                    "refund", o != null ? plugin.economy().formatFull(o.totalEscrowed()) : "—");
        } else {
            plugin.msg(sender, "order-cancel-fail", "id", String.valueOf(id));
        }
    }

    private static Material parseMaterial(String input) {
        // Spaces and hyphens become underscores, so "diamond sword" and diamond-sword both match.
        // Materials that are not items are rejected.
        Material m = Material.matchMaterial(input.replace(" ", "_").replace("-", "_"));
        return (m != null && m.isItem()) ? m : null;
    }

    /**
     * Joins the words from index from onward with single spaces.
     */
    private static String join(String[] args, int from) {
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, and the aliases buy, sell and my are not offered.
        if (args.length == 1) {
            String p = args[0].toLowerCase(Locale.ROOT);
            return List.of("place", "fill", "cancel", "mine", "search").stream()
                    .filter(s -> s.startsWith(p)).toList();
        }
        return List.of();
    }
}
