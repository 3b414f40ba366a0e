/*
 * Drives a scripted test server through spawner harvesting: each test feeds text commands to run,
 * which returns the combined log, and then checks that log for chat lines, drop and cancel notices
 * and block dumps. The tests cover three things. A silk-touch harvest keeps the mob type when the
 * spawner is placed again. The spawn area refuses the break. The spawner-breaker keys for silk
 * touch, cost, cooldown and the on/off switch are changed on the live plugin config between run
 * calls.
 */
package dev.sydatec;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

class SpawnerTest extends ServerTest {

    /**
     * Checks every fragment and prints the whole log on the first miss, so the failing step can be
     * found.
     */
    private static void has(String log, String... parts) {
        for (String p : parts) assertTrue(log.contains(p), () -> "missing \"" + p + "\" in\n" + log);
    }

    @Test
    void silkTouchHarvestKeepsMobTypeWhenPlaced() {
        run("join Bob", "tp Bob world 200 70 200", "setblock world 200 70 200 spawner");
        // The mob type is set on the block state and written back with update(). A spawner placed
        // by setblock otherwise harvests as a Pig spawner, as the third test shows.
        CreatureSpawner state = (CreatureSpawner) server.getWorld("world").getBlockAt(200, 70, 200).getState();
        state.setSpawnedType(EntityType.ZOMBIE);
        state.update();
        // The hand is emptied and one wait passes, so the picked-up spawner shows in slot 0 (hand)
        // and is the item that place uses.
        String log = run("hand Bob diamond_pickaxe 1 silk_touch", "break Bob 200 70 200", "hand Bob air", "wait 1",
                "inv Bob", "place Bob 201 70 200", "block world 201 70 200");
        has(log, "[Bob] [SydaTec] You harvested a Zombie spawner.", "0 (hand): SPAWNER x1 \"Zombie Spawner\" Spawns: Zombie",
                "Bob placed SPAWNER", "world 201 70 200: SPAWNER minecraft:spawner spawns ZOMBIE");
    }

    @Test
    void spawnProtectionRefusesHarvestWithoutDropOrCharge() {
        // A cost is set so the test proves a refused break charges nothing: Bob keeps the $100 he
        // starts with.
        plugin.getConfig().set("spawner-breaker.cost-per-break", 50);
        String log = run("join Admin op", "Admin /setspawn", "join Bob", "setblock world 3 64 3 spawner",
                "hand Bob diamond_pickaxe 1 silk_touch", "break Bob 3 64 3", "block world 3 64 3", "Bob /balance");
        has(log, "You can't build at spawn.", "break of SPAWNER cancelled", "world 3 64 3: SPAWNER", "Balance: $100");
        assertFalse(log.contains("harvested") || log.contains("(dropped"), log);
    }

    @Test
    void silkTouchCostAndCooldownRules() {
        String log = run("join Bob", "tp Bob world 200 70 200", "setblock world 200 70 200 spawner",
                "hand Bob diamond_pickaxe", "break Bob 200 70 200", "block world 200 70 200");
        has(log, "[Bob] [SydaTec] Spawners need silk touch to drop.", "world 200 70 200: AIR");
        assertFalse(log.contains("(dropped"), log);
        // With silk touch no longer required and a cost of 100, the first break takes all of Bob's
        // $100. The second break is then refused and leaves the block in place.
        plugin.getConfig().set("spawner-breaker.require-silk-touch", false);
        plugin.getConfig().set("spawner-breaker.cost-per-break", 100);
        log = run("setblock world 200 70 200 spawner", "setblock world 201 70 200 spawner", "break Bob 200 70 200",
                "break Bob 201 70 200", "block world 201 70 200", "Bob /balance");
        has(log, "You harvested a Pig spawner.", "(dropped SPAWNER x1", "[Bob] [SydaTec] You need $100.",
                "break of SPAWNER cancelled", "world 201 70 200: SPAWNER", "Balance: $0");
        plugin.getConfig().set("spawner-breaker.cost-per-break", 0);
        plugin.getConfig().set("spawner-breaker.cooldown-seconds", 60);
        // With cost 0 and a 60s cooldown, the first break harvests and the second is refused by
        // the cooldown. The break made in creative mode still harvests.
        log = run("break Bob 201 70 200", "setblock world 201 70 200 spawner", "break Bob 201 70 200",
                "gamemode Bob creative", "break Bob 201 70 200");
        has(log, "[Bob] [SydaTec] Wait 60s before doing that again.", "break of SPAWNER cancelled");
        // Split gives one more part than there are matches, so 3 parts means exactly two harvest
        // messages in this run.
        assertTrue(log.split("You harvested").length == 3, log);
        // With the feature off, the break goes through as a plain "Bob broke SPAWNER" with no
        // harvest or drop.
        plugin.getConfig().set("spawner-breaker.enabled", false);
        log = run("gamemode Bob survival", "setblock world 202 70 200 spawner", "break Bob 202 70 200");
        has(log, "Bob broke SPAWNER");
        assertFalse(log.contains("harvested") || log.contains("(dropped"), log);
    }
}
