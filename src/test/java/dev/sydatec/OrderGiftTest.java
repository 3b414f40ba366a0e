/*
 * Covers buy orders and gifting. A buyer places an order and the full price is held from their
 * balance. Sellers fill orders from the highest price down, and a cancel refunds only the unfilled
 * part. Orders persist in orders.yml. /gift sends shop purchases to another player for a set time,
 * and items that cannot be handed over wait in a mailbox kept in gifts.yml until a join or /gifts
 * claims them.
 */
package dev.sydatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class OrderGiftTest extends ServerTest {

    /**
     * Matches plain substrings, with no trailing newline, so a text may be part of a longer line.
     */
    static void has(String log, String... parts) {
        for (String p : parts) assertTrue(log.contains(p), () -> "missing '" + p + "' in:\n" + log);
    }

    @Test
    void ordersEscrowFillHighestFirstAndRefundOnCancel() {
        run("join Alice", "join Bob", "/eco give Alice 1000");
        // Alice starts with 100 + 1000 = 1100. Her orders hold 10 × 20 = 200 and 5 × 30 = 150,
        // which leaves $750. Bob's single menu click fills one diamond into the $30 order.
        String log = run("Alice /orders place diamond 10 20", "Alice /orders place diamond 5 30", "Alice /balance",
                "give Bob diamond 12", "Bob /orders", "menu Bob", "click Bob 0", "Bob /orders fill diamond",
                "inv Alice", "inv Bob", "Bob /balance", "Alice /orders fill diamond", "Bob /orders cancel 1", "Alice /orders cancel 1", "Alice /balance",
                "Alice /orders cancel 1", "Alice /orders mine", "click Alice 0", "click Alice 1");
        // Bob's /orders fill sells his remaining 11 diamonds: 4 at $30 complete order #2, then 7
        // at $20, which leaves 3 open on #1. That pays 120 + 140 = $260, so Bob has 100 + 30 + 260
        // = $390. Cancelling #1 refunds 3 × 20 = $60 to Alice, giving 750 + 60 = $810. Only the
        // buyer can cancel, and only once.
        has(log, "Order #1: 10x Diamond at $20 each ($200 held).", "Balance: $750",
                "0: DIAMOND x1 \"Diamond\" Best price: $30 each | Wanted: 15 (2 orders) | You have: 12",
                "Bob filled 1x Diamond at $30; 4 to go.", "Sold Diamond to orders for $30.",
                "Bob filled 4x Diamond at $30; 0 to go.", "Your order for Diamond is complete.",
                "Bob filled 7x Diamond at $20; 3 to go.", "Sold Diamond to orders for $260.",
                "0 (hand): DIAMOND x12", "Bob's inventory:\n> ", "[Bob] [SydaTec] Balance: $390",
                "[Bob] [SydaTec] Could not cancel order #1.", "Order #1 cancelled. Refund: $60", "[Alice] [SydaTec] Balance: $810",
                "You have no Diamond to fill with.", "[Alice] [SydaTec] Could not cancel order #1.",
                "#1 Diamond 7/10 at $20 Cancelled", "#2 Diamond 5/5 at $30 Complete");
    }

    @Test
    void offlineBuyerGetsFilledItemsOnJoinAndOrdersPersist() {
        // Alice quits before Bob fills, so the 300 coal she bought cannot reach her inventory. Bob
        // is paid 300 × 10 = $3,000, for a balance of $3,100, and one of his 301 coal is left.
        run("join Alice", "join Bob", "/eco give Alice 3000", "Alice /orders place coal 302 10", "quit Alice", "give Bob coal 301");
        has(run("Bob /orders fill coal 300", "Bob /balance", "inv Bob"), "Sold Coal to orders for $3,000.", "Balance: $3.1K", "4: COAL x1\n");
        restart();
        YamlConfiguration orders = data("orders.yml");
        assertEquals(300, orders.getInt("orders.1.filled"));
        assertEquals(302, orders.getInt("orders.1.requested"));
        assertEquals("Alice", orders.getString("orders.1.buyer-name"));
        assertEquals(1, data("gifts.yml").getConfigurationSection("mailbox").getKeys(false).size());
        // 300 coal make four stacks of 64 and one of 44, which are the five claimed gifts. The
        // remaining 2 of 302 stay on the board, and the next order is numbered #2, so the order
        // counter survives the restart.
        has(run("join Alice", "inv Alice", "/orders", "Alice /orders place coal 1 1"),
                "Claimed 5 gift(s).", "3: COAL x64", "4: COAL x44", "#1 2x Coal $10 each, by Alice", "Order #2:");
    }

    @Test
    void orderLimitPagesSearchAndGuiCancel() {
        run("join Alice", "/eco give Alice 500");
        // Eight diamond orders plus the coal order below make nine open orders holding $90 of
        // Alice's $600.
        for (int i = 0; i < 8; i++) run("Alice /orders place diamond 1 10");
        String log = run("Alice /orders place coal 1 10", "Alice /orders place stone 0 1", "Alice /orders place stone 1 1m",
                "/orders", "Alice /orders 1", "Alice /orders search coal", "Alice /orders search emerald",
                "Alice /orders place iron_ingot 1 10", "Alice /orders place iron_ingot 1 10", "Alice /balance");
        // "/orders" shows page 1/2 and points to "/orders 1", which shows page 2/2, so the page
        // argument counts from zero. Amount 0 and a total of $1,000,000 are refused. Order #10
        // reaches the cap of ten open orders, so the eleventh is refused and the balance stays at
        // 600 − 100 = $500.
        has(log, "Amount must be 1-10,000.", "You need $1,000,000.", "Open orders (9) page 1/2", "More: /orders 1",
                "page 2/2\n[Alice] [SydaTec] #9 1x Coal $10 each, by Alice", "Open orders (1) page 1/1",
                "No open orders match 'emerald'.", "Order #10:", "You can have at most 10 open orders.", "Balance: $500\n");
        log = run("Alice /orders mine", "click Alice 0", "click Alice 0 shift", "Alice /balance", "Alice /orders place iron_ingot 1 10");
        // A plain click on an order in the menu only prints the hint, and the shift-click cancels
        // it. The refund brings the balance to $510 and frees a place, so order #11 is accepted.
        has(log, "Shift-click to cancel order #", "cancelled. Refund: $10", "Balance: $510", "Order #11:");
        server.stop();
        // orders.yml still lists all eleven orders after the cancellation.
        assertEquals(11, data("orders.yml").getConfigurationSection("orders").getKeys(false).size());
    }

    @Test
    void giftTargetRedirectsShopBuysAndMailboxPersistsWithOverflow() {
        run("join Alice", "join Bob", "/eco give Alice 1000");
        plugin.getConfig().set("gift.target-duration-minutes", 0);
        // A target duration of 0 minutes is accepted, but the bare "/gift" that follows already
        // prints the usage text, as if no target is set.
        has(run("Alice /gift Bob", "Alice /gift"), "for 0 min", "Usage: /gift <player> | /gift off");
        plugin.getConfig().set("gift.target-duration-minutes", 5);
        // The mailbox holds at most two items per player.
        plugin.getConfig().set("gift.max-mailbox-items", 2);
        String log = run("Alice /gift Alice", "Alice /gift Nobody", "Alice /gift Bob", "Alice /gift", "quit Bob",
                "Alice /shop", "click Alice 0", "click Alice 1", "click Alice 2", "inv Alice",
                "Alice /gift off", "Alice /gift off", "click Alice 3", "Alice /balance");
        // Bob is offline, so the shop's dirt, grass and stone purchases go to his mailbox, and
        // Alice's inventory stays empty. After "/gift off" the cobblestone is bought for Alice
        // herself. The four purchases cost 1100 − 1088 = $12 in total.
        has(log, "You can't gift yourself.", "Player not found.", "Purchases now go to Bob for 5 min.",
                "Purchases go to Bob.", "Bought 1x Stone for $3 as a gift for Bob.", "Alice's inventory:\n> ",
                "Gifting off.", "You are not gifting anyone.", "Bought 1x Cobblestone for $2.\n", "Balance: $1,088");
        restart();
        String bob = server.getOfflinePlayerIfCached("Bob").getUniqueId().toString();
        // Bob is offline after the restart, so his UUID is looked up from the cache of offline
        // players.
        assertEquals(2, data("gifts.yml").getStringList("mailbox." + bob).size());
        log = run("join Bob", "inv Bob", "Bob /gifts claim");
        has(log, "Claimed 2 gift(s).", "DIRT x1", "GRASS_BLOCK x1", "Your mailbox is empty.");
        // Only the first two gifts were kept under the mailbox cap, so the third purchase, the
        // stone, never reaches Bob.
        assertFalse(log.contains("STONE"), log);
    }

    @Test
    void giftToFullInventoryWaitsAndOnlyTheLeftoverIsClaimed() {
        // Bob holds 60 coal, and 2240 bone is 35 stacks of 64 that fill every other slot. Slot 47
        // opens the ores page, where the shift-click buys a stack of 64 coal.
        run("join Alice", "join Bob", "/eco give Alice 1000", "hand Bob coal 60", "give Bob bone 2240", "Alice /gift Bob", "Alice /shop", "click Alice 47");
        has(run("click Alice 0 shift"), "Alice gifted you 64x Coal. Claim it with /gifts.");
        has(run("hand Bob coal 10", "Bob /gifts", "inv Bob"), "Inventory full: 1 gift(s) wait in /gifts.", "0 (hand): COAL x64");
        // Bob ends with 6 coal, which is 64 bought minus 4 that topped up his 60-coal hand and 54
        // that filled his 10-coal hand on the first /gifts. The rest stays as one gift until his
        // hand is empty.
        has(run("hand Bob air", "Bob /gifts", "inv Bob", "Bob /gifts"), "Claimed 1 gift(s).", "0 (hand): COAL x6\n", "Your mailbox is empty.");
    }
}
