/*
 * Checks the shard currency: admin /shards commands, balances kept per player and type in
 * shard-balances.yml, the shard shop with confirm menus and the netherite page, passive and kill
 * rewards, right-click redemption of shard items and vouchers, and the shard pickaxe. Config
 * values are changed in memory between steps and take effect on the next action.
 */
package dev.sydatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShardTest extends ServerTest {

    private static void has(String log, String... parts) {
        for (String p : parts) assertTrue(log.contains(p), () -> "missing \"" + p + "\" in\n" + log);
    }

    @Test
    void shardCommandsAndBalancesPersist() {
        // "1.5k" parses as 1,500, and the unknown type "gold", "abc" and an unknown player are
        // each refused. Taking 5000 from a balance of 1,000 is refused, since "Took 5,000" never
        // appears. Asking for 100 shard items hands out one stack of 64.
        String log = run("join Alice op", "join Bob", "Bob /shards give Bob rtx 5", "/shards give Bob rtx 1.5k",
                "/shards give Bob gold 5", "/shards give Bob rtx abc", "/shards give Nobody rtx 5",
                "/shards take Bob rtx 500", "/shards take Bob rtx 5000", "/shards give Bob netherite 3", "Bob /shards",
                "Alice /shards info Bob", "Alice /shards item netherite 100", "inv Alice");
        has(log, "[Bob] [SydaTec] You don't have permission", "[Console] [SydaTec] Gave 1,500 RTX shards to Bob.",
                "[Bob] [SydaTec] You received 1,500 RTX shards.", "Unknown shard type. Types: rtx, netherite",
                "[Console] [SydaTec] Invalid amount.", "[Console] [SydaTec] Player not found.",
                "Took 500 RTX shards from Bob.", "[Bob] [SydaTec] Shards: RTX 1,000 | Netherite 3",
                "[Alice] [SydaTec] Bob's shards: RTX 1,000 | Netherite 3", "Gave you 64 Netherite shard items.",
                "0 (hand): NETHERITE_SCRAP x64 \"Netherite Shard\"");
        assertFalse(log.contains("Took 5,000"), log);
        restart();
        String bob = server.getOfflinePlayerIfCached("Bob").getUniqueId().toString();
        // Balances are stored under the player's UUID, with one key per shard type.
        assertEquals(1000, data("shard-balances.yml").getLong(bob + ".rtx"));
        assertEquals(3, data("shard-balances.yml").getLong(bob + ".netherite"));
        has(run("join Bob", "Bob /shards"), "Shards: RTX 1,000 | Netherite 3");
    }

    @Test
    void shardShopSpendsRightTypeAndRefundsWhenItemDoesNotFit() {
        String log = run("join Bob", "/shards give Bob rtx 100", "Bob /shardshop", "click Bob 0", "click Bob 11",
                "click Bob 4", "click Bob 11", "click Bob 1", "click Bob 15", "click Bob 60", "drag Bob 20",
                "/shards give Bob netherite 10", "click Bob 48", "click Bob 0", "click Bob 11", "Bob /shards", "inv Bob");
        // Slot 11 confirms a purchase, and slot 15 backs out without buying. One diamond purchase
        // puts four diamonds in the hand. Slot 48 switches to the netherite page, where the ingot
        // costs 5 of Bob's 10 netherite shards.
        has(log, "[Bob] [SydaTec] Bought Diamond for 50 RTX shards.", "[Bob] [SydaTec] You need 500 rtx shards.",
                "Bought Netherite Ingot for 5 Netherite shards.", "Shards: RTX 50 | Netherite 5",
                "0 (hand): DIAMOND x4", "1: NETHERITE_INGOT x1", "click on slot 60 cancelled", "drag to slot 20 cancelled");
        assertFalse(log.contains("TOTEM") || log.contains("Golden"), log);
        log = run("give Bob diamond 58", "give Bob stone 2304", "Bob /shardshop", "click Bob 1", "click Bob 11",
                "click Bob 0", "click Bob 11", "Bob /shards", "inv Bob");
        // With 62 diamonds in hand and the rest of the inventory full of stone, neither purchase
        // fits. Both are refused, and the balance stays at RTX 50.
        has(log, "[Bob] [SydaTec] Your inventory is full.", "Shards: RTX 50 | Netherite 5", "0 (hand): DIAMOND x62");
        assertFalse(log.contains("GOLDEN_APPLE") || log.contains("Bought"), log);
    }

    @Test
    void playtimeAndKillRewards() {
        String log = run("join Alice", "join Bob", "wait 60");
        // After 60 seconds each online player gets one RTX shard for playtime.
        has(log, "[Alice] (action bar) +1 RTX Shard (playtime)", "[Bob] (action bar) +1 RTX Shard (playtime)");
        plugin.getConfig().set("shards.passive-per-minute", 0);
        assertFalse(run("wait 60").contains("playtime"));
        has(run("kill Bob Alice", "respawn Bob"), "[Alice] [SydaTec] +10 shards for killing Bob.");
        // A death without a killer and a self-kill pay no reward.
        assertFalse(run("kill Alice", "respawn Alice", "kill Alice Alice", "respawn Alice").contains("for killing"));
        plugin.getConfig().set("shards.kill-reward-cooldown-seconds", 60);
        log = run("kill Bob Alice", "respawn Bob", "kill Bob Alice", "respawn Bob", "kill Alice Bob", "respawn Alice");
        // With a 60-second cooldown, only one of Alice's two kills of Bob pays, but Bob killing
        // Alice still pays.
        assertEquals(1, log.split("for killing Bob").length - 1, log);
        has(log, "[Bob] [SydaTec] +10 shards for killing Alice.");
        plugin.getConfig().set("shards.kill-reward-enabled", false);
        log = run("kill Alice Bob", "respawn Alice", "Alice /shards", "Bob /shards");
        assertFalse(log.contains("for killing"), log);
        // Alice has 1 playtime + 10 + 10 = 21, and Bob has 1 + 10 = 11. Disabling the kill reward
        // stops any further payment.
        has(log, "[Alice] [SydaTec] Shards: RTX 21", "[Bob] [SydaTec] Shards: RTX 11");
    }

    @Test
    void rightClickRedeemsShardItemsChequesAndVouchers() {
        String log = run("join Alice op", "Alice /shards item rtx 5", "rightclick Alice air",
                "/shards give Alice rtx 100", "/shards give Alice netherite 10", "Alice /shardshop", "click Alice 5",
                "click Alice 11", "close Alice", "rightclick Alice air", "Alice /shardshop netherite", "click Alice 3",
                "click Alice 11", "close Alice", "rightclick Alice air", "Alice /shards", "Alice /balance");
        // Each right-click redeems the held item: 5 RTX shards, then a $10,000 cheque, which
        // brings the balance to $10,100, then a 500-shard voucher.
        has(log, "[Alice] [SydaTec] Redeemed 5 RTX shards.", "[Alice] [SydaTec] Redeemed $10,000 into your balance.",
                "[Alice] [SydaTec] Redeemed 500 RTX shards.", "Shards: RTX 505", "Balance: $10.1K");
        // Every redeemed item is gone, so the inventory listing is empty.
        assertFalse(run("inv Alice").contains(": "));
        log = run("hand Alice stone 3", "rightclick Alice air", "inv Alice");
        has(log, "0 (hand): STONE x3");
        // An ordinary item is neither redeemed nor has its right-click cancelled.
        assertFalse(log.contains("cancelled") || log.contains("Redeemed"), log);
    }

    @Test
    void shardPickaxeEarnsOnlyWithThePickaxe() {
        // A chance of 1.0 makes every block broken with the shard pickaxe pay.
        plugin.getConfig().set("shards.pickaxe-chance", 1.0);
        String log = run("join Alice op", "/shards give Alice rtx 1500", "Alice /shardshop", "click Alice 6",
                "click Alice 11", "close Alice", "inv Alice", "break Alice 5 63 5");
        has(log, "0 (hand): DIAMOND_PICKAXE x1 \"Shard Pickaxe\"", "[Alice] (action bar) +1 RTX Shard (mining)");
        log = run("hand Alice diamond_pickaxe", "break Alice 6 63 5", "Alice /shards");
        assertFalse(log.contains("(mining)"), log);
        // The pickaxe costs the whole 1500 given, so the single mining shard leaves RTX 1. A plain
        // diamond pickaxe earns nothing.
        has(log, "Shards: RTX 1");
    }
}
