/*
 * Builds chest menus over AuctionManager's listings and turns clicks in them into page changes,
 * purchases and reclaims. Each opener creates a fresh Holder that records the view, page, sort,
 * search text and a map from slot to listing id. That holder is also the inventory's owner, so
 * onClick can recognise its own menus and read that state back. Browse and My listings show up to
 * 45 listings above a bottom row of controls. Choosing someone else's listing opens a 27-slot
 * confirmation that copies page, sort and query, so either answer returns to the same browse page.
 * Items and money move only in buy and reclaim, which re-read the listing from the manager first.
 */
package dev.sydatec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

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
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/** Auction house inventory interface: browse, search, sort and buy, plus the player's own listings. */
public final class AuctionGui implements Listener {

    /**
     * Listings fill slots 0 to 44, the first five rows of a 54-slot chest, and slots 45 to 53 form
     * the control bar. The same number also sets how many listings a page holds.
     */
    private static final int PAGE_SIZE = 45;

    /**
     * Tells which menu a Holder belongs to; onClick switches on it to decide what each slot means.
     */
    private enum View { BROWSE, MINE, CONFIRM }

    private final SydaTec plugin;
    private final AuctionManager auctions;

    public AuctionGui(SydaTec plugin, AuctionManager auctions) {
        this.plugin = plugin;
        this.auctions = auctions;
    }

    /**
     * Per-menu state, attached as the inventory's holder, so the event handlers can tell these
     * menus apart from any other inventory and read back what was shown.
     */
    private static final class Holder implements InventoryHolder {
        final View view;
        int page;
        AuctionManager.Sort sort = AuctionManager.Sort.NEWEST;
        String query = "";
        long listingId;
        /**
         * Maps a listing slot (0 to 44) to the id shown there; empty slots have no entry, so
         * clicks on them are ignored. Only ids are kept, and each click looks the listing up again
         * because it may have sold or been removed since the menu was drawn.
         */
        final Map<Integer, Long> slots = new HashMap<>();
        /**
         * Set by the opener right after construction; getInventory returns null until then.
         */
        Inventory inventory;

        Holder(View view) { this.view = view; }

        @Override
        public Inventory getInventory() { return inventory; }
    }

    // --- openers -------------------------------------------------------------------------

    /** Opens the browse view, keeping the player's chosen sort and search across page changes. */
    public void openBrowse(Player player, int page, AuctionManager.Sort sort, String query) {
        // A null query counts as empty, and surrounding spaces are dropped so the title and later
        // reopenings use the same text.
        String q = query == null ? "" : query.trim();
        List<AuctionManager.Listing> all = auctions.search(q, sort);
        // Ceiling division with a floor of one page: 0 listings give 1 page, 45 give 1, and 46
        // give 2.
        int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps the requested page, so "previous" from page 0, or a page that vanished after
        // sales, still lands on a valid page; with 3 pages, a request for index 5 shows index 2.
        int current = Math.max(0, Math.min(page, pages - 1));

        Holder holder = new Holder(View.BROWSE);
        holder.page = current;
        holder.sort = sort;
        holder.query = q;
        String base = plugin.getConfig().getString("auction.title",
                "<gradient:#76b900:#b9ff3c><bold>RTX Auction House</bold></gradient>");
        // The query is appended in gray only when it is non-empty, and it goes through
        // SydaTec.escape because it is player text placed inside a MiniMessage string.
        String title = base + (q.isEmpty() ? "" : " <gray>(" + SydaTec.escape(q) + ")");
        // Passing the holder as owner is what lets onClick and onDrag recognise this menu.
        holder.inventory = Bukkit.createInventory(holder, 54, SydaTec.mm(title));
        fillBar(holder.inventory);

        // Page index 1 starts at listing 45; the loop stops early on the last page, leaving the
        // unused slots empty and unmapped.
        int start = current * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && start + i < all.size(); i++) {
            AuctionManager.Listing l = all.get(start + i);
            // The player's own listings are drawn with the "mine" lore, and clicking them reclaims
            // instead of buying.
            boolean mine = l.seller().equals(player.getUniqueId());
            holder.inventory.setItem(i, listingIcon(l, mine));
            holder.slots.put(i, l.id());
        }

        // Arrows appear only when a page exists in that direction, and these slot numbers must
        // match the cases in onClick.
        if (current > 0) holder.inventory.setItem(45, button(Material.ARROW, "<yellow>Previous page"));
        holder.inventory.setItem(47, sortButton(sort));
        holder.inventory.setItem(49, button(Material.PAPER,
                "<gray>Page <white>" + (current + 1) + "<gray>/<white>" + pages,
                "<gray>" + all.size() + " listings", "", "<yellow>Click to refresh"));
        // Slots used counts expired listings too, the same total that My listings shows.
        holder.inventory.setItem(51, button(Material.CHEST, "<gold>My listings",
                "<gray>Slots used: <white>" + auctions.count(player.getUniqueId()) + "<gray>/<white>" + slotLimit(player),
                "", "<yellow>Click to manage"));
        if (current < pages - 1) holder.inventory.setItem(53, button(Material.ARROW, "<yellow>Next page"));

        player.openInventory(holder.inventory);
    }

    /** Opens the player's own listings, including ones that expired and are waiting to be collected. */
    public void openMine(Player player, int page) {
        // Unlike search, this includes expired listings, newest first, so they can be collected
        // from here.
        List<AuctionManager.Listing> mine = auctions.of(player.getUniqueId());
        int pages = Math.max(1, (mine.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int current = Math.max(0, Math.min(page, pages - 1));

        Holder holder = new Holder(View.MINE);
        holder.page = current;
        holder.inventory = Bukkit.createInventory(holder, 54,
                SydaTec.mm("<gold><bold>My Listings"));
        fillBar(holder.inventory);

        int start = current * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && start + i < mine.size(); i++) {
            AuctionManager.Listing l = mine.get(start + i);
            holder.inventory.setItem(i, listingIcon(l, true));
            holder.slots.put(i, l.id());
        }

        if (current > 0) holder.inventory.setItem(45, button(Material.ARROW, "<yellow>Previous page"));
        holder.inventory.setItem(47, button(Material.PAPER,
                "<gray>Slots used: <white>" + mine.size() + "<gray>/<white>" + slotLimit(player),
                "<gray>Expired items stay here until collected."));
        // Returns to browse with the default sort and an empty search, because a MINE holder
        // carries no browse state.
        holder.inventory.setItem(49, button(Material.BARRIER, "<yellow>Back to Auction House"));
        if (current < pages - 1) holder.inventory.setItem(53, button(Material.ARROW, "<yellow>Next page"));

        player.openInventory(holder.inventory);
    }

    /**
     * Copies page, sort and query from the browse holder so both confirm and cancel can reopen the
     * same browse page. Only the listing id is stored; buy fetches and rechecks the listing on
     * confirm.
     */
    private void openConfirm(Player player, AuctionManager.Listing listing, Holder from) {
        EconomyManager eco = plugin.economy();
        Holder holder = new Holder(View.CONFIRM);
        holder.listingId = listing.id();
        holder.page = from.page;
        holder.sort = from.sort;
        holder.query = from.query;
        holder.inventory = Bukkit.createInventory(holder, 27, SydaTec.mm("<gold><bold>Confirm purchase"));

        ItemStack pane = pane();
        // Every slot first gets a filler pane, then slots 11, 13 and 15 are overwritten.
        for (int i = 0; i < holder.inventory.getSize(); i++) holder.inventory.setItem(i, pane);

        // The full item with every enchantment/stat visible, taken straight from the stored listing.
        holder.inventory.setItem(13, listingIcon(listing, false));

        // Slots 11 and 15 are the only ones onClick reacts to in this view.
        holder.inventory.setItem(11, button(Material.LIME_CONCRETE, "<green><bold>CONFIRM",
                "<gray>You will pay <green>" + eco.formatFull(listing.price())));
        holder.inventory.setItem(15, button(Material.RED_CONCRETE, "<red><bold>CANCEL"));

        player.openInventory(holder.inventory);
    }

    // --- clicks --------------------------------------------------------------------------

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Menus are recognised by the top inventory's holder, so clicks in the player's own
        // inventory while a menu is open are caught as well.
        Inventory top = e.getView().getTopInventory();
        if (!(top.getHolder() instanceof Holder holder)) return;
        // Cancelled before any other check, so nothing can be moved into or out of these menus,
        // whatever the click type.
        e.setCancelled(true);
        // Clicks by anything other than a player stay cancelled but trigger no action.
        if (!(e.getWhoClicked() instanceof Player player)) return;
        // Only clicks in the menu itself act; e.getSlot() is the index within the clicked
        // inventory.
        if (e.getClickedInventory() != top) return;
        int slot = e.getSlot();

        switch (holder.view) {
            case BROWSE -> {
                if (slot < PAGE_SIZE) {
                    Long id = holder.slots.get(slot);
                    if (id == null) return;
                    AuctionManager.Listing l = auctions.get(id);
                    // A listing that sold or expired since the page was drawn is refused, and the
                    // page is redrawn without it.
                    if (l == null || l.expired()) {
                        plugin.msg(player, "ah-gone");
                        openBrowse(player, holder.page, holder.sort, holder.query);
                        return;
                    }
                    // In browse, the player's own listing is reclaimed directly, with no
                    // confirmation screen.
                    if (l.seller().equals(player.getUniqueId())) {
                        reclaim(player, l);
                        openBrowse(player, holder.page, holder.sort, holder.query);
                    } else {
                        openConfirm(player, l, holder);
                    }
                } else switch (slot) {
                    // Clicking slot 45 or 53 when no arrow is there lands on a filler pane, and
                    // openBrowse clamps the out-of-range page back to the current one.
                    case 45 -> openBrowse(player, holder.page - 1, holder.sort, holder.query);
                    // Changing the sort moves to the next order and resets to page 0, since
                    // positions no longer line up.
                    case 47 -> openBrowse(player, 0, holder.sort.next(), holder.query);
                    // Redraws the same page with fresh data.
                    case 49 -> openBrowse(player, holder.page, holder.sort, holder.query);
                    case 51 -> openMine(player, 0);
                    case 53 -> openBrowse(player, holder.page + 1, holder.sort, holder.query);
                }
            }
            case MINE -> {
                if (slot < PAGE_SIZE) {
                    Long id = holder.slots.get(slot);
                    if (id == null) return;
                    AuctionManager.Listing l = auctions.get(id);
                    // In My listings every click on a listing reclaims it, expired or not; if it
                    // is already gone the menu is simply redrawn.
                    if (l != null) reclaim(player, l);
                    openMine(player, holder.page);
                } else switch (slot) {
                    case 45 -> openMine(player, holder.page - 1);
                    case 49 -> openBrowse(player, 0, AuctionManager.Sort.NEWEST, "");
                    case 53 -> openMine(player, holder.page + 1);
                }
            }
            case CONFIRM -> {
                if (slot == 11) {
                    // Browse reopens whether the purchase succeeded or failed; each exit path of
                    // buy sends its own message.
                    buy(player, holder.listingId);
                    openBrowse(player, holder.page, holder.sort, holder.query);
                } else if (slot == 15) {
                    openBrowse(player, holder.page, holder.sort, holder.query);
                }
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        // A drag is a separate event from a click and can span several slots, so it needs its own
        // cancel.
        if (e.getView().getTopInventory().getHolder() instanceof Holder) e.setCancelled(true);
    }

    // --- actions -------------------------------------------------------------------------

    private void buy(Player buyer, long listingId) {
        EconomyManager eco = plugin.economy();
        // Re-read by id, because the listing may have been bought, reclaimed or expired between
        // opening the confirm screen and clicking.
        AuctionManager.Listing l = auctions.get(listingId);
        if (l == null || l.expired()) {
            plugin.msg(buyer, "ah-gone");
            return;
        }
        // Rechecked here as well as in onClick, since buy works from an id alone.
        if (l.seller().equals(buyer.getUniqueId())) {
            plugin.msg(buyer, "ah-own");
            return;
        }
        double price = l.price();
        if (!eco.has(buyer.getUniqueId(), price)) {
            plugin.msg(buyer, "not-enough-money", "amount", eco.formatFull(price));
            return;
        }
        // The buyer receives a clone of the stored item; the room check and delivery below both
        // use this copy.
        ItemStack item = l.item().clone();

        // With an active gift target the purchase goes to the recipient instead;
        // otherwise the buyer's own inventory must have room.
        GiftManager.GiftTarget gift = plugin.gifts().activeTarget(buyer.getUniqueId());
        // Room is checked before any money moves or the listing is removed, so a full inventory
        // aborts with nothing changed.
        if (gift == null && !canFit(buyer.getInventory(), item)) {
            plugin.msg(buyer, "inventory-full");
            return;
        }

        // Sale tax: the seller rank's rate if set, else the configured default; the seller receives the rest.
        RankManager.Rank sellerRank = plugin.ranks().rankOf(l.seller());
        double configured = plugin.getConfig().getDouble("auction.sale-tax-percent", 5.0);
        // A negative rank tax means unset and falls back to the config value, which is then
        // clamped to 0..100. Example: price 1000 at 5% gives received = 1000 - 50 = 950; the buyer
        // pays 1000 and the 50 is deposited to no one.
        double taxPct = sellerRank.ahTax() >= 0 ? sellerRank.ahTax() : configured;
        taxPct = Math.max(0, Math.min(100, taxPct));
        double received = price - (price * taxPct / 100.0);

        // Removed before paying out, so a repeat attempt on the same id finds it gone.
        auctions.remove(l);
        // The buyer pays the full price, and the seller gets the taxed amount.
        eco.withdraw(buyer.getUniqueId(), price);
        eco.deposit(l.seller(), received);

        String name = ShopManager.pretty(item.getType());
        String amount = String.valueOf(item.getAmount());
        if (gift != null) {
            plugin.gifts().deliver(gift.recipient(), gift.recipientName(), item, buyer, name);
            plugin.msg(buyer, "ah-gifted", "amount", amount, "item", name,
                    "price", eco.formatFull(price), "player", gift.recipientName());
        } else {
            buyer.getInventory().addItem(item);
            plugin.msg(buyer, "ah-bought", "amount", amount, "item", name, "price", eco.formatFull(price));
        }

        // Only an online seller with sale alerts on gets a message, but the deposit happens either way.
        Player seller = Bukkit.getPlayer(l.seller());
        // The seller is found by UUID, so the message goes only to someone online at the moment of
        // sale, and only if their AH_NOTIFY setting is on.
        if (seller != null && plugin.settings().getSetting(seller.getUniqueId(), SettingsGui.Setting.AH_NOTIFY)) plugin.msg(seller, "ah-sold",
                "player", buyer.getName(), "amount", amount, "item", name,
                "price", eco.formatFull(price), "received", eco.formatFull(received));

        // Persists balances; the listing removal was already saved by AuctionManager.remove.
        eco.save(true);
    }

    private void reclaim(Player player, AuctionManager.Listing l) {
        // Does nothing for another seller's listing; both callers redraw the menu either way.
        if (!l.seller().equals(player.getUniqueId())) return;
        ItemStack item = l.item().clone();
        // Checked before removal, so a full inventory leaves the listing in place for a later try.
        if (!canFit(player.getInventory(), item)) {
            plugin.msg(player, "inventory-full");
            return;
        }
        // If remove reports the listing already gone, no item is given, so the same stack cannot
        // be handed out twice.
        if (!auctions.remove(l)) return; // listing already gone
        player.getInventory().addItem(item);
        plugin.msg(player, "ah-returned", "amount", String.valueOf(item.getAmount()),
                "item", ShopManager.pretty(item.getType()));
    }

    /**
     * Estimates room by walking the storage slots: an empty slot counts as a full stack of the
     * item, a slot holding a similar item counts its remaining space, and other slots count
     * nothing. Example: 40 items with max stack 64, and a slot holding 30 similar ones: 64 - 30 =
     * 34 leaves 6 needed, then the next empty slot drops it below zero and returns true.
     */
    static boolean canFit(PlayerInventory inv, ItemStack item) {
        int needed = item.getAmount();
        for (ItemStack slot : inv.getStorageContents()) {
            if (slot == null || slot.getType().isAir()) {
                needed -= item.getMaxStackSize();
            } else if (slot.isSimilar(item)) {
                needed -= slot.getMaxStackSize() - slot.getAmount();
            }
            if (needed <= 0) return true;
        }
        return false;
    }

    /**
     * The slot cap comes from the player's rank; in this class it only appears in display text.
     */
    private int slotLimit(Player player) {
        return plugin.ranks().rankOf(player.getUniqueId()).ahSlots();
    }

    // --- rendering -----------------------------------------------------------------------

    private ItemStack listingIcon(AuctionManager.Listing l, boolean mine) {
        EconomyManager eco = plugin.economy();
        ItemStack icon = l.item().clone();
        ItemMeta meta = icon.getItemMeta();

        // Starts from the item's existing lore when there is any, so its custom text stays above
        // the listing details.
        List<Component> lore = meta.hasLore() && meta.lore() != null
                ? new ArrayList<>(meta.lore()) : new ArrayList<>();
        lore.add(Component.empty());
        lore.add(SydaTec.mm("<gray>Price: <green>" + eco.formatFull(l.price())));
        // The per-item price appears only for stacks above 1, e.g. 64 items at 320 show 5 each.
        if (l.item().getAmount() > 1) {
            lore.add(SydaTec.mm("<gray>Per item: <green>" + eco.formatFull(l.unitPrice())));
        }
        // The seller line is left off the viewer's own listings.
        if (!mine) lore.add(SydaTec.mm("<gray>Seller: <yellow>" + SydaTec.escape(l.sellerName())));
        boolean expired = l.expired();
        // Long.MAX_VALUE is the value create gives a listing that never expires.
        if (l.expiresAt() == Long.MAX_VALUE) {
            lore.add(SydaTec.mm("<gray>Expires in: <green>Never"));
        } else {
            if (expired) lore.add(SydaTec.mm("<red>Expired"));
            else lore.add(SydaTec.mm("<gray>Expires in: <white>"
                    + AuctionManager.formatDuration(l.expiresAt() - System.currentTimeMillis())));
        }
        lore.add(Component.empty());
        // The confirm screen passes mine as false, so its centre icon also reads "Click to buy".
        if (!mine) {
            lore.add(SydaTec.mm("<yellow>Click to buy"));
        } else if (expired) {
            lore.add(SydaTec.mm("<yellow>Click to collect"));
        } else {
            lore.add(SydaTec.mm("<yellow>Click to cancel and take back"));
        }

        meta.lore(lore);
        icon.setItemMeta(meta);
        return icon;
    }

    private ItemStack sortButton(AuctionManager.Sort current) {
        List<String> lore = new ArrayList<>();
        for (AuctionManager.Sort s : AuctionManager.Sort.values()) {
            // The active order gets an arrow and the others are indented; the lines follow Sort's
            // declaration order, which is also the order clicks cycle through.
            lore.add((s == current ? "<green>▶ " : "<gray>   ") + s.label());
        }
        lore.add("");
        lore.add("<yellow>Click to change");
        return button(Material.HOPPER, "<gold>Sort", lore.toArray(new String[0]));
    }

    private ItemStack button(Material material, String name, String... lore) {
        ItemStack it = new ItemStack(material);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(SydaTec.mm(name));
        // Lore is set only when lines are given, and each string is parsed as MiniMessage.
        if (lore.length > 0) meta.lore(Arrays.stream(lore).map(SydaTec::mm).toList());
        it.setItemMeta(meta);
        return it;
    }

    private ItemStack pane() {
        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        // A single-space name, so hovering over the filler shows no real name.
        meta.displayName(Component.space());
        pane.setItemMeta(meta);
        return pane;
    }

    private void fillBar(Inventory inv) {
        ItemStack pane = pane();
        // Fills slots 45 onward; openers call this before placing their buttons, which then
        // replace some of the panes.
        for (int i = PAGE_SIZE; i < inv.getSize(); i++) inv.setItem(i, pane);
    }
}
