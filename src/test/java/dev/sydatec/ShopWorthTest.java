/*
 * Checks the item shop and /worth. The shop buys single items or, with a shift-click, a stack of
 * 64, and it can deliver to a gift target. /sell and "/sell all" pay the rank bonus and skip items
 * the shop does not buy. shop.yml edits are picked up on /sydatec reload, and /worth combines shop
 * prices, the shard-shop price and the lowest auction listing.
 */
package dev.sydatec;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class ShopWorthTest extends ServerTest {

    static void has(String log, String... parts) {
        for (String p : parts) assertTrue(log.contains(p), () -> "missing '" + p + "' in:\n" + log);
    }

    @Test
    void shopBuysOneOrStackGiftsAndRefusesWithoutMoneyOrRoom() {
        run("join Alice", "join Bob", "/eco give Alice 10000", "Alice /shop");
        String log = run("menu Alice", "click Alice 0", "click Alice 0 shift", "click Alice 52", "click Alice 0", "inv Alice",
                "click Alice 47", "menu Alice");
        // Alice has 100 + 10,000 = 10,100. Dirt at $2 and a stack at 64 × 2 = $128 leave $9,970.
        // Slot 52 leads to the page with the Sharpness V book at $6,000, and slot 47 opens the
        // ores page.
        has(log, "Shop » Blocks", "0: DIRT x1 Buy: $2 each | Sell: $0.25 each", "49: GOLD_INGOT x1 \"Balance: $10,100\"",
                "Bought 1x Dirt for $2.", "Bought 64x Dirt for $128.", "Balance: $9,970", "Bought 1x Enchanted Book (Sharpness V) for $6,000.",
                "0 (hand): DIRT x64", "1: DIRT x1", "2: ENCHANTED_BOOK x1 stored[sharpness:5]", "Shop » Ores & Gems", "8: DIAMOND x1 Buy: $250 each");
        log = run("Alice /gift Bob", "click Alice 8", "inv Bob", "Alice /gift off");
        // While gifting, the diamond goes to Bob's hand and Alice gets none.
        has(log, "Bought 1x Diamond for $250 as a gift for Bob.", "Alice gifted you 1x Diamond.", "0 (hand): DIAMOND x1");
        assertFalse(run("inv Alice").contains("DIAMOND"));
        log = run("/eco set Alice 100", "click Alice 8", "give Alice bone 2240", "click Alice 1", "Alice /balance", "inv Alice");
        // At $100 the $250 diamond is refused, and with the inventory filled by bone the slot-1
        // item is refused. In both cases no money is taken.
        has(log, "You need $250.", "Your inventory is full.", "Balance: $100\n");
        assertFalse(log.contains("IRON_INGOT") || log.contains("DIAMOND") || log.contains("Bought"), log);
    }

    @Test
    void sellPaysRankBonusAndLeavesUnsellable() {
        run("join Alice", "/rank set Alice vip");
        String log = run("Alice /sell", "Alice /sell all", "hand Alice diamond 3", "Alice /sell",
                "hand Alice enchanted_book 1 sharpness:5", "Alice /sell", "hand Alice glass 2", "Alice /sell",
                "give Alice bone 10", "give Alice dirt 4", "give Alice coal 2 unbreaking:1", "Alice /sell all");
        // VIP adds 5%: 3 × $50 = $150 plus $7.5 gives $157.5, so the balance is 100 + 157.5 =
        // $257.5. The book's $1,000 becomes $1,050. "/sell all" sells the 10 bone and 4 dirt for
        // $32.55, giving 1307.5 + 32.55 = $1,340.05.
        has(log, "Hold the item you want to sell", "You have nothing the shop buys.",
                "Sold 3x Diamond for $157.5.", "Rank bonus: +5% ($7.5) · Balance: $257.5",
                "Sold 1x Enchanted Book (Sharpness V) for $1,050.",
                "The shop does not buy Glass.", "Balance: $1,340.05",
                "Sold 14 items for $32.55.");
        log = run("inv Alice");
        // Glass is not bought, and coal with an enchantment is left out of "/sell all".
        has(log, "0 (hand): GLASS x2", "COAL x2 [unbreaking:1]");
        assertFalse(log.contains("BONE") || log.contains("DIRT"), log);
    }

    @Test
    void reloadPicksUpEditedPricesAndShopPages() throws Exception {
        // The diamond plus 46 other items make 47 entries, which is more than one page holds, so
        // the shop has two pages.
        String items = Arrays.stream(Material.values()).filter(m -> m.isItem() && !m.isAir() && m != Material.DIAMOND
                        && !plugin.shop().needsActualItem(m)).limit(46)
                .map(m -> "      - {material: " + m + ", buy: 1}\n").collect(Collectors.joining());
        Files.writeString(dir.resolve("plugins/SydaTec/shop.yml"), "categories:\n  all:\n    items:\n"
                + "      - {material: DIAMOND, buy: 99, sell: 9}\n" + items);
        run("join Alice");
        // The file was rewritten while the server runs, but the old $250 price stays until the
        // reload.
        has(run("Alice /worth diamond"), "Shop buy: $250");
        String log = run("/sydatec reload", "Alice /worth diamond", "Alice /shop", "menu Alice", "click Alice 53", "menu Alice", "click Alice 45", "menu Alice");
        // The next arrow sits in slot 53 and the previous arrow in slot 45.
        has(log, "Shop buy: $99", "Shop sell: $9", "0: DIAMOND x1 Buy: $99 each", "53: ARROW x1 \"Next ▶\"",
                "Page 2/2", "45: ARROW x1 \"◀ Previous\"", "Page 1/2");
    }

    @Test
    void worthShowsShopShardShopLowestListingAndHeldBook() {
        run("join Alice");
        String log = run("Alice /worth", "Alice /worth nonsense", "Alice /worth glass", "Alice /worth diamond",
                "hand Alice diamond 2", "Alice /ah sell 200", "hand Alice diamond 1", "Alice /ah sell 120", "Alice /worth diamond");
        has(log, "Hold an item or name one.", "Unknown item: nonsense", "Shop buy: $8\n", "Shop sell: Not bought",
                "Worth of Diamond:", "Shop sell: $50", "Shard shop: 50 RTX", "No AH listings.", "Lowest AH: $100 each (2 listings)");
        log = run("Alice /worth enchanted_book", "hand Alice enchanted_book 1 sharpness:5", "Alice /worth enchanted_book",
                "hand Alice enchanted_book 1 sharpness:4", "Alice /worth");
        has(log, "Hold the Enchanted Book to price it.", "Worth of Enchanted Book (Sharpness V):", "Shop buy: $6,000",
                "Shop sell: $1,000", "Worth of Enchanted Book (Sharpness IV):", "Not in the shop.");
    }
}
