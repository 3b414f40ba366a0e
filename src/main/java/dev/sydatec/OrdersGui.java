/*
 * Chest menus for buy orders, with two views: one that browses every wanted material and one that
 * lists the player's own orders. Both views use 54 slots: 45 content slots and a bottom bar of
 * navigation buttons. Each open builds a new Holder that records the view, the page and which slot
 * shows which material or order id, and the click handler reads those maps to decide what a click
 * means. Actions go through OrderManager (fill, cancel) and then reopen the same view, so the
 * icons show the new counts. Every click and drag in these menus is cancelled, so items cannot be
 * moved in or out.
 */
package dev.sydatec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class OrdersGui implements Listener {

    /**
     * Content fills slots 0-44; slots 45-53 form the bottom bar, where the button slots below sit.
     */
    private static final int PAGE_SIZE = 45;
    /**
     * In the browse view this slot holds the place-order hint; in the mine view it switches back
     * to browsing.
     */
    private static final int BROWSE_SLOT = 51;
    private static final int PREV_SLOT = 45;
    private static final int NEXT_SLOT = 53;
    /**
     * This button exists only in the browse view.
     */
    private static final int MINE_SLOT = 47;
    /**
     * In the browse view a click here refreshes the page; in the mine view the slot has no action.
     */
    private static final int INFO_SLOT = 49;

    private final SydaTec plugin;
    private enum View { BROWSE, MINE }

    /**
     * Marks an inventory as one of these menus and carries its state. A new one is made each time
     * a view opens, so the slot maps never keep entries from an earlier page.
     */
    private static final class Holder implements InventoryHolder {
        View view; int page;
        /**
         * Maps slot to material in the browse view and slot to order id in the mine view; only the
         * map for the current view is filled.
         */
        final Map<Integer, Material> materialSlots = new HashMap<>();
        final Map<Integer, Long> orderSlots = new HashMap<>();
        Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
    }

    public OrdersGui(SydaTec plugin) { this.plugin = plugin; }

    // ---- open -----------------------------------------------------------

    public void openBrowse(Player player, int page) {
        OrderManager orders = plugin.orders();
        List<Material> materials = orders.activeMaterials();
        // Ceiling division with at least one page: 46 materials give (46 + 44) / 45 = 2 pages. The
        // requested page is then clamped, so page 5 becomes 1 and -1 becomes 0.
        int pages = Math.max(1, (materials.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int current = Math.max(0, Math.min(page, pages - 1));

        Holder holder = new Holder();
        holder.view = View.BROWSE;
        holder.page = current;
        holder.inventory = Bukkit.createInventory(holder, 54,
                SydaTec.mm("<gold><bold>⬡ Buy Orders <gray>- click to sell"));

        // The bar is laid first so the buttons set afterwards overwrite those panes.
        fillBar(holder.inventory);
        int start = current * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && start + i < materials.size(); i++) {
            Material material = materials.get(start + i);
            // Each icon gets its stats and the viewer's own count at open time; they go stale
            // until the menu is reopened.
            holder.inventory.setItem(i, orderIcon(material, orders.statsFor(material), player));
            holder.materialSlots.put(i, material);
        }
        // Slot 22 is the centre of the five content rows.
        if (materials.isEmpty()) {
            ItemStack empty = pane(Material.BARRIER);
            ItemMeta meta = empty.getItemMeta();
            meta.displayName(SydaTec.mm("<red>No active buy orders"));
            meta.lore(List.of(SydaTec.mm("<gray>Be the first - run <yellow>/orders place <item> <amount> <price>")));
            empty.setItemMeta(meta);
            holder.inventory.setItem(22, empty);
        }

        // When there is no previous page the slot keeps a bar pane. A click there still reaches
        // the PREV_SLOT case, and the clamp reopens the same page.
        if (current > 0) holder.inventory.setItem(PREV_SLOT, navBtn(Material.ARROW, "<yellow>◀ Previous page"));
        holder.inventory.setItem(MINE_SLOT, navBtn(Material.WRITABLE_BOOK,
                "<gold>My Orders", "<gray>View and cancel your own", "<yellow>Click to switch"));
        holder.inventory.setItem(INFO_SLOT, infoIcon(materials.size(), current, pages, player));
        holder.inventory.setItem(BROWSE_SLOT, navBtn(Material.EMERALD, "<green>Place a new order",
                "<gray>Hold the item you want to buy, then run:",
                "<yellow>/orders place <item> <amount> <price>",
                "", "<dark_gray>Click to copy the command"));
        if (current < pages - 1) holder.inventory.setItem(NEXT_SLOT, navBtn(Material.ARROW, "<yellow>Next page ▶"));
        player.openInventory(holder.inventory);
    }

    public void openMine(Player player, int page) {
        // Lists every order of the player, closed ones included, newest first, so cancelled and
        // complete orders stay visible.
        List<OrderManager.Order> mine = plugin.orders().of(player.getUniqueId());
        int pages = Math.max(1, (mine.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int current = Math.max(0, Math.min(page, pages - 1));

        Holder holder = new Holder();
        holder.view = View.MINE;
        holder.page = current;
        holder.inventory = Bukkit.createInventory(holder, 54,
                SydaTec.mm("<gold><bold>Your Buy Orders"));

        fillBar(holder.inventory);
        int start = current * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && start + i < mine.size(); i++) {
            OrderManager.Order order = mine.get(start + i);
            holder.inventory.setItem(i, myOrderIcon(order));
            // Slots store the order id rather than the record, so a click looks up the current
            // state.
            holder.orderSlots.put(i, order.id());
        }
        if (mine.isEmpty()) {
            ItemStack empty = pane(Material.BARRIER);
            ItemMeta meta = empty.getItemMeta();
            meta.displayName(SydaTec.mm("<red>You have no buy orders"));
            empty.setItemMeta(meta);
            holder.inventory.setItem(22, empty);
        }

        if (current > 0) holder.inventory.setItem(PREV_SLOT, navBtn(Material.ARROW, "<yellow>◀ Previous page"));
        holder.inventory.setItem(BROWSE_SLOT, navBtn(Material.CHEST, "<gold>Browse All Orders", "<yellow>Click to switch"));
        holder.inventory.setItem(INFO_SLOT, navBtn(Material.PAPER,
                "<gray>Page <white>" + (current + 1) + "<gray>/<white>" + pages,
                "<gray>" + mine.size() + " order(s) total"));
        if (current < pages - 1) holder.inventory.setItem(NEXT_SLOT, navBtn(Material.ARROW, "<yellow>Next page ▶"));
        player.openInventory(holder.inventory);
    }

    // ---- click ----------------------------------------------------------

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        // Inventories whose holder is not a Holder are left alone. For these menus the event is
        // cancelled before anything else, which also blocks shift-clicks from the player's own
        // inventory below.
        if (!(top.getHolder() instanceof Holder holder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Clicks in the bottom inventory stay cancelled but trigger no action.
        if (event.getClickedInventory() != top) return;

        int slot = event.getSlot();
        if (holder.view == View.BROWSE) {
            // Content slots are checked first. Other slots fall through to the button switch, and
            // slots with no case there, such as bar panes, do nothing.
            Material material = holder.materialSlots.get(slot);
            if (material != null) {
                fill(player, material, event.isShiftClick());
                // Reopens the same page so the counts, and the ranking that depends on remaining
                // value, are rebuilt after the sale.
                openBrowse(player, holder.page);
            } else {
                switch (slot) {
                    case PREV_SLOT -> openBrowse(player, holder.page - 1);
                    case NEXT_SLOT -> openBrowse(player, holder.page + 1);
                    // In this view BROWSE_SLOT holds the place-order button.
                    case BROWSE_SLOT -> suggestPlaceCommand(player);
                    case MINE_SLOT -> openMine(player, 0);
                    // Refresh: reopening rebuilds the page from current data.
                    case INFO_SLOT -> openBrowse(player, holder.page);
                }
            }
        } else {
            Long orderId = holder.orderSlots.get(slot);
            if (orderId != null) {
                handleMyOrderClick(player, orderId, event.isShiftClick());
                // Reopened so the clicked icon shows its new status after a cancel.
                openMine(player, holder.page);
            } else {
                switch (slot) {
                    case PREV_SLOT -> openMine(player, holder.page - 1);
                    case NEXT_SLOT -> openMine(player, holder.page + 1);
                    case BROWSE_SLOT -> openBrowse(player, 0);
                }
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Drags are cancelled whenever the top inventory is one of these menus, wherever the items
        // land.
        if (event.getView().getTopInventory().getHolder() instanceof Holder)
            event.setCancelled(true);
    }

    // ---- actions --------------------------------------------------------

    private void fill(Player player, Material material, boolean shift) {
        // A shift-click asks for Integer.MAX_VALUE, which OrderManager.fill caps at what the
        // player holds; a plain click sells one item.
        int maxAmount = shift ? Integer.MAX_VALUE : 1;
        double earned = plugin.orders().fill(player, material, maxAmount);
        // Zero earnings covers having no items, open orders that all belong to the player, and a
        // material whose orders closed after the menu opened.
        if (earned <= 0) {
            plugin.msg(player, "order-fill-nothing", "item", ShopManager.pretty(material));
        } else {
            plugin.msg(player, "order-filled",
                    "item", ShopManager.pretty(material),
                    "earned", plugin.economy().formatFull(earned));
        }
    }

    private void handleMyOrderClick(Player player, long orderId, boolean shift) {
        // The order is fetched again because it may have changed since the menu was built; an
        // unknown id is ignored.
        OrderManager.Order order = plugin.orders().get(orderId);
        if (order == null) return;
        if (order.cancelled() || order.complete()) {
            plugin.msgRaw(player, "order-mine-line",
                    "id", String.valueOf(order.id()),
                    "item", ShopManager.pretty(order.material()),
                    "filled", String.format("%,d", order.filled()),
                    "requested", String.format("%,d", order.requested()),
                    "price", plugin.economy().formatFull(order.priceEach()),
                    "status", order.cancelled() ? "<red>Cancelled" : "<green>Complete");
            return;
        }
        if (!shift) {
            plugin.msg(player, "order-cancel-hint", "id", String.valueOf(order.id()));
            return;
        }
        // Cancels as owner (admin false), so OrderManager refuses orders that belong to other
        // buyers.
        boolean cancelled = plugin.orders().cancel(orderId, player.getUniqueId(), false);
        // The refund shown comes from the record read before cancelling: the same remaining *
        // priceEach that cancel deposits.
        if (cancelled) plugin.msg(player, "order-cancelled", "id", String.valueOf(orderId),
                "refund", plugin.economy().formatFull(order.totalEscrowed()));
        else plugin.msg(player, "order-cancel-fail", "id", String.valueOf(orderId));
    }

    // ---- icons ----------------------------------------------------------

    private void suggestPlaceCommand(Player player) {
        // Pre-fills the held item's lowercase material name, or the <item> placeholder when the
        // hand is empty; holding DIAMOND gives "/orders place diamond ".
        ItemStack hand = player.getInventory().getItemInMainHand();
        String materialArg = hand.getType().isAir() ? "<item>" : hand.getType().name().toLowerCase(Locale.ROOT);
        String command = "/orders place " + materialArg + " ";
        // Closes the menu so the player can reach the chat line. suggestCommand only puts the
        // command in the chat box and does not run it.
        player.closeInventory();
        Component message = SydaTec.mm("<yellow>Click to fill in: <white>" + command + "<gray><amount> <price>")
                .clickEvent(ClickEvent.suggestCommand(command));
        player.sendMessage(message);
    }

    private ItemStack orderIcon(Material material, OrderManager.MaterialStats stats, Player player) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(SydaTec.mm("<yellow>" + ShopManager.pretty(material)));
        // Uses the viewer's current storage count, so "You have" reflects the moment the menu was
        // opened.
        int have = countInInventory(player, material);
        List<Component> lore = new ArrayList<>();
        lore.add(SydaTec.mm("<gray>Best price: <green>" + plugin.economy().formatFull(stats.bestPrice())
                + " <gray>each"));
        lore.add(SydaTec.mm("<gray>Wanted: <white>" + String.format("%,d", stats.totalRemaining())
                + " <dark_gray>(" + stats.orderCount() + " order" + (stats.orderCount() == 1 ? "" : "s") + ")"));
        lore.add(SydaTec.mm("<gray>You have: " + (have > 0 ? "<white>" : "<dark_gray>") + String.format("%,d", have)));
        lore.add(Component.empty());
        lore.add(SydaTec.mm("<yellow>Left-click <gray>sell 1"));
        lore.add(SydaTec.mm("<yellow>Shift-click <gray>sell as many as you have"));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack myOrderIcon(OrderManager.Order order) {
        ItemStack item = new ItemStack(order.material());
        ItemMeta meta = item.getItemMeta();
        // Cancelled takes precedence over complete when the colour and text are chosen.
        String statusColor = order.cancelled() ? "<red>" : order.complete() ? "<green>" : "<yellow>";
        String statusText = order.cancelled() ? "Cancelled" : order.complete() ? "Complete" : "Active";
        meta.displayName(SydaTec.mm(statusColor + ShopManager.pretty(order.material())
                + " <dark_gray>#" + order.id()));
        List<Component> lore = new ArrayList<>();
        lore.add(SydaTec.mm("<gray>Status: " + statusColor + statusText));
        lore.add(SydaTec.mm("<gray>Filled: <white>" + String.format("%,d", order.filled())
                + " <gray>/ <white>" + String.format("%,d", order.requested())));
        lore.add(SydaTec.mm("<gray>Price: <green>" + plugin.economy().formatFull(order.priceEach()) + " <gray>each"));
        // Escrow and the cancel hint appear only for open orders, which are the only ones
        // handleMyOrderClick can cancel.
        if (!order.cancelled() && !order.complete()) {
            lore.add(SydaTec.mm("<gray>Escrowed: <green>" + plugin.economy().formatFull(order.totalEscrowed())));
            lore.add(Component.empty());
            lore.add(SydaTec.mm("<yellow>Shift-click <gray>to cancel and refund"));
        }
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack infoIcon(int materialCount, int page, int pages, Player player) {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        // page is zero-based and is shown one-based.
        meta.displayName(SydaTec.mm("<gray>Page <white>" + (page + 1) + "<gray>/<white>" + pages));
        meta.lore(List.of(
                SydaTec.mm("<gray>" + materialCount + " item type(s) wanted"),
                SydaTec.mm("<dark_gray>Click to refresh")));
        item.setItemMeta(meta);
        return item;
    }

    // ---- helpers --------------------------------------------------------

    private int countInInventory(Player player, Material material) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getStorageContents())
            if (stack != null && stack.getType() == material) total += stack.getAmount();
        return total;
    }

    /**
     * Lore lines are optional; with none, the item keeps its default lore.
     */
    private ItemStack navBtn(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(SydaTec.mm(name));
        if (lore.length > 0) {
            List<Component> lines = new ArrayList<>();
            for (String line : lore) lines.add(SydaTec.mm(line));
            meta.lore(lines);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Uses a single space as the name so the filler shows no visible item name.
     */
    private ItemStack pane(Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.space());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Fills every slot from PAGE_SIZE to the end, which is 45-53 in a 54-slot menu.
     */
    private void fillBar(Inventory inventory) {
        ItemStack pane = pane(Material.BLACK_STAINED_GLASS_PANE);
        for (int i = PAGE_SIZE; i < inventory.getSize(); i++) inventory.setItem(i, pane);
    }
}
