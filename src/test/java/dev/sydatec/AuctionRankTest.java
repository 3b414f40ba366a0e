/*
 * End-to-end tests for the auction house and ranks. Each test feeds script lines to ServerTest's
 * run and searches the returned text log for expected messages, menu slots and inventories. Some
 * tests stop the server, read or edit the plugin's saved YAML through data(), and start it again
 * to check what persists. The expected money amounts follow from a $100 starting balance and each
 * rank's auction tax.
 */
package dev.sydatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AuctionRankTest extends ServerTest {

    /**
     * Checks each part is a substring of the log. The failure message is built only when a check
     * fails and includes the full log.
     */
    static void has(String log, String... parts) {
        for (String p : parts) assertTrue(log.contains(p), () -> "missing '" + p + "' in:\n" + log);
    }

    /**
     * Works only for a player who has joined earlier in the test, because it uses the server's
     * cached offline player.
     */
    String uuid(String name) { return server.getOfflinePlayerIfCached(name).getUniqueId().toString(); }

    @Test
    void listedItemIsBoughtThroughConfirmAndSellerGetsPriceLessRankTax() {
        // Every player starts with $100. Bob gets 1000 more, for $1100.
        run("join Alice", "join Bob", "join Carol", "/eco give Bob 1000", "/rank set Carol vip");
        String log = run("hand Alice diamond 5", "Alice /ah sell 200", "inv Alice", "hand Carol emerald 2", "Carol /ah sell 100",
                "Bob /ah search diamond", "menu Bob", "click Bob 0", "menu Bob", "click Bob 15", "click Bob 0", "click Bob 11", "inv Bob",
                "quit Carol", "Bob /ah search emerald", "click Bob 0", "click Bob 11", "Alice /balance", "/balance Carol", "Bob /balance");
        // Alice (Member) gets $200 minus 5% tax, which is $190, ending at $290. Carol (VIP, 4%
        // tax) gets $96 for the emeralds while she is offline, ending at $196. Bob pays $200 +
        // $100 from $1100 and ends at $800. The per-item price is 200 / 5 = $40.
        has(log, "Listed 5x Diamond for $200. Expires in: ", "Alice's inventory:\n> ",
                "DIAMOND x5  | Price: $200 | Per item: $40 | Seller: Alice | Expires in: ", "Click to buy",
                "Confirm purchase (27 slots)", "11: LIME_CONCRETE x1 \"CONFIRM\" You will pay $200", "13: DIAMOND x5",
                "[Bob] [SydaTec] Bought 5x Diamond for $200.", "[Alice] [SydaTec] Bob bought your 5x Diamond for $200. You got $190.",
                "0 (hand): DIAMOND x5", "Bought 2x Emerald for $100.", "[Alice] [SydaTec] Balance: $290", "Carol's balance: $196",
                "[Bob] [SydaTec] Balance: $800");
    }

    @Test
    void refusedListingsLeaveTheStackInHandAndSlotLimitFollowsRank() {
        run("join Alice");
        // The prices "abc" and "0" are both rejected as invalid amounts, which is why the expected
        // text has that message twice in a row. A missing price shows the usage line, and an empty
        // hand is refused.
        String log = run("hand Alice diamond 5", "Alice /ah sell abc", "Alice /ah sell 0", "Alice /ah sell", "inv Alice",
                "hand Alice air", "Alice /ah sell 5");
        has(log, "Invalid amount.\n> Alice /ah sell 0\n[Alice] [SydaTec] Invalid amount.", "Usage: /ah sell <price>",
                "0 (hand): DIAMOND x5", "Hold the item you want to list in your main hand.");
        // Ten listings fill a Member's 10 slots.
        for (int i = 0; i < 10; i++) run("hand Alice dirt", "Alice /ah sell 1k");
        log = run("hand Alice dirt 3", "Alice /ah sell 5", "inv Alice", "/rank set Alice vip", "Alice /ah sell 5", "Alice /ah mine", "menu Alice");
        // The eleventh listing is refused and the dirt stays in hand. After the player becomes VIP
        // the limit is 15, so the same listing succeeds and 11/15 slots are used.
        has(log, "You have used all 10 of your auction slots.", "0 (hand): DIRT x3", "Listed 3x Dirt for $5.", "Slots used: 11/15");
    }

    @Test
    void browsePagesSortsSearchesAndReclaimsOwnListings() {
        run("join Alice", "join Bob", "/rank set Alice admin");
        // Alice is admin with 50 slots. The 44 stone listings plus the diamonds and the sword make
        // the 46 listings that the browse pages count.
        for (int i = 0; i < 44; i++) run("hand Alice stone", "Alice /ah sell 50");
        run("hand Alice diamond 5", "Alice /ah sell 100", "hand Alice diamond_sword", "Alice /ah sell 30");
        String log = run("Bob /ah", "menu Bob", "click Bob 53", "menu Bob", "click Bob 47", "menu Bob", "click Bob 47", "menu Bob");
        // The expected orders match price per item: diamonds 100 / 5 = $20, the sword $30, stone
        // $50. Low to high therefore starts with diamonds, and high to low starts with stone.
        has(log, "Page 1/2\" 46 listings", "53: ARROW x1 \"Next page\"", "Page 2/2", "45: ARROW x1 \"Previous page\"",
                "▶ Price: low to high", "0: DIAMOND x5", "1: DIAMOND_SWORD x1", "▶ Price: high to low", "0: STONE x1");
        log = run("Bob /ah search diamond sword", "menu Bob", "Bob /ah search diamond", "click Bob 47", "menu Bob");
        // "diamond sword" matches only the sword, while "diamond" matches both the diamonds and
        // the sword.
        has(log, "RTX Auction House (diamond sword) (54 slots)\n[Console]   0: DIAMOND_SWORD", "Page 1/1\" 1 listings",
                "RTX Auction House (diamond) (54 slots)", "Page 1/1\" 2 listings");
        log = run("Alice /ah search diamond sword", "menu Alice", "click Alice 0", "Alice /ah mine", "menu Alice", "click Alice 0",
                "click Alice 49", "inv Alice");
        has(log, "Click to cancel and take back", "My listings\" Slots used: 46/50", "1x Diamond Sword returned to your inventory.",
                "Slots used: 45/50", "(menu opened: RTX Auction House)", "0 (hand): DIAMOND_SWORD x1\n[Console]   1: ");
        // Counts the "returned" messages, which must occur exactly twice in this part of the log.
        assertEquals(2, log.split("returned to your inventory", -1).length - 1, log);
    }

    @Test
    void buyAndReclaimNeedRoomUnlessGiftedAndBuyNeedsMoney() {
        // 2304 bones is 36 stacks of 64, which fills the main inventory of both Bob and Alice.
        run("join Alice", "join Bob", "join Carol", "/eco give Bob 1000", "hand Alice diamond 5", "Alice /ah sell 300",
                "give Bob bone 2304", "give Alice bone 2304");
        String log = run("Carol /ah", "click Carol 0", "click Carol 11", "Bob /ah", "click Bob 0", "click Bob 11", "Bob /balance",
                "Alice /ah mine", "click Alice 0", "menu Alice", "Bob /gift Carol", "Bob /ah", "click Bob 0", "click Bob 11",
                "inv Carol", "Bob /balance", "Alice /balance");
        // Carol's $100 cannot cover $300. Bob's full inventory blocks the purchase, so he keeps
        // $1.1K. Alice's full inventory blocks her reclaim. The gift goes to Carol's inventory
        // instead, so Bob ends at $800 and Alice at $100 + 285 (300 less 5%) = $385.
        has(log, "[Carol] [SydaTec] You need $300.", "[Bob] [SydaTec] Your inventory is full.", "Balance: $1.1K",
                "[Alice] [SydaTec] Your inventory is full.", "0: DIAMOND x5", "Bought 5x Diamond for $300 as a gift for Carol.",
                "[Carol] [SydaTec] Bob gifted you 5x Diamond.", "0 (hand): DIAMOND x5", "[Bob] [SydaTec] Balance: $800",
                "[Alice] [SydaTec] Balance: $385");
    }

    @Test
    void expiredListingIsNoticedOnJoinHiddenFromBrowseAndCollectable() throws Exception {
        run("join Alice", "join Bob", "hand Alice diamond 3", "Alice /ah sell 50", "hand Bob coal", "Bob /ah sell 9");
        server.stop();
        File file = new File(dir.toFile(), "plugins/SydaTec/auctions.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // Setting the expiry to 1 ms after the epoch makes listing 1 long expired when the server
        // starts again.
        yml.set("listings.1.expires", 1L);
        yml.save(file);
        startServer();
        String log = run("join Alice", "join Bob", "Bob /ah", "menu Bob", "Alice /ah mine", "menu Alice", "click Alice 0", "inv Alice");
        // Only Alice gets the expiry notice. Browsing shows just Bob's coal, and Alice can still
        // collect the expired diamonds from her own listings.
        has(log, "[Alice] [SydaTec] 1 of your auctions expired. Reclaim them in /ah.", "0: COAL x1", "\"Page 1/1\" 1 listings",
                "0: DIAMOND x3  | Price: $50 | Per item: $16.67 | Expired |  | Click to collect", "3x Diamond returned", "DIAMOND x3");
        assertFalse(log.contains("[Bob] [SydaTec] 1 of"), log);
        server.stop();
        // Once the expired listing is collected, the saved file no longer has it.
        assertNull(data("auctions.yml").get("listings.1"));
    }

    @Test
    void rankSetGrantsPermsTabNameTagChatAndPersists() {
        run("join Alice op", "join Bob");
        String log = run("Bob /craft", "Alice /rank set Bob vip", "Bob /craft", "close Bob", "tab", "Bob hi", "Bob /rank",
                "Alice /rank info Bob", "Alice /rank list");
        // The VIP rank must unlock /craft and change the tab name, team, colour and chat prefix.
        // The rank list line gives each rank's homes, slots, tax and daily pay.
        has(log, "> Bob /craft\n[Bob] You do not have permission.", "[Bob] [SydaTec] Your rank is now VIP.", "[Bob] (menu opened: Crafting)",
                "Bob: \"[VIP] Bob\" team r989vip prefix \"[VIP] \" colour green", "[Alice] [VIP] Bob » hi",
                "Your rank: VIP (expires: never)", "[Alice] [SydaTec] Bob: VIP (expires: never)",
                "VIP - 5 homes, 15 AH slots, +5% sell, 4% AH tax, $250/day, /hat /craft\n[Alice] [SydaTec] Member - 3 homes, 10 AH slots, $100/day");
        assertEquals("vip", data("player-ranks.yml").getString(uuid("Bob") + ".rank"));
        restart();
        has(run("join Bob", "tab", "Bob /craft"), "Bob: \"[VIP] Bob\"", "(menu opened: Crafting)");
    }

    @Test
    void grantsStackSameTierRefuseLowerAndTimedRanksExpire() throws Exception {
        run("join Alice op", "join Bob");
        String log = run("Alice /rank grant Bob vip 1d", "Alice /rank grant Bob vip 1d");
        // Two 1-day grants of the same tier add up, so more than 47 of the 48 hours remain.
        assertTrue(data("player-ranks.yml").getLong(uuid("Bob") + ".expires") - System.currentTimeMillis() > 47 * 3_600_000L);
        log += run("Alice /rank grant Bob member", "Alice /rank set Bob vip", "Alice /rank grant Bob vip 1d", "Alice /rank grant Bob mvp 1s",
                "Bob /feed", "Bob /rank");
        // A grant of a lower or equal tier is refused. The one-second MVP grant is reported as 1m.
        has(log, "Granted VIP to Bob for 1d 0h.", "Bob already has Member or higher - nothing changed.",
                "Bob already has VIP or higher", "Granted MVP to Bob for 1m.", "You are full.", "Your rank: MVP (expires: 1m)");
        // Sleeps just past the one-second MVP grant.
        Thread.sleep(1100);
        log = run("Bob /rank", "wait 30", "Bob /feed", "tab");
        has(log, "Your rank: Member", "[Bob] [SydaTec] Your rank expired.", "> Bob /feed\n[Bob] You do not have permission.",
                "Bob: \"Bob\" team r999member");
        // After the timed rank runs out, Bob falls back to Member and his entry is removed from
        // player-ranks.yml.
        assertFalse(data("player-ranks.yml").contains(uuid("Bob")));
    }

    @Test
    void ranksInheritPermissionsAlongTheChain() {
        run("join Alice op", "join Bob", "Alice /rank set Bob media");
        // Media inherits /craft from the ranks below it and has /nv, but not /feed. Admin has
        // /feed and the /sus menu.
        String log = run("Bob /craft", "close Bob", "Bob /nv", "Bob /feed", "Alice /rank set Bob admin", "Bob /feed", "Bob /sus");
        has(log, "(menu opened: Crafting)", "Night vision on.", "> Bob /feed\n[Bob] You do not have permission.", "You are full.",
                "(menu opened: Suspects)");
    }

    @Test
    void restrictedRanksNeedOpAndRankChangesCheckTheirArguments() {
        run("join Alice op", "join Bob", "join Carol", "perm Bob sydatec.admin true");
        // Bob has sydatec.admin but is not an operator.
        String log = run("Carol /rank set Bob vip", "Bob /rank set Carol admin", "Alice /rank set Carol admin", "Bob /rank set Carol vip",
                "Bob /rank reset Carol", "Bob /rank grant Carol vip", "Bob /rank set Carol king", "Bob /rank set Carol vip 7x",
                "Bob /rank set Nobody vip", "Bob /rank grant Carol", "Alice /rank reset Carol", "Carol /rank");
        has(log, "[Carol] [SydaTec] You don't have permission to do that.", "Carol is now Admin permanently",
                "Carol already has VIP or higher - nothing changed.", "Unknown rank. Ranks: admin, mvp, media, vip, member",
                "Invalid duration.", "Player not found.", "Usage: /rank grant <player> <rank> [duration]", "Carol is now Member",
                "Your rank: Member");
        // Bob hits the operator-only message three times: giving admin, and changing or resetting
        // Carol once she is Admin.
        assertEquals(3, log.split("Only operators can change that rank.", -1).length - 1, log);
    }
}
