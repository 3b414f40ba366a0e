/*
 * Checks rank-gated perk commands (/craft, /ec, /hat, /feed, /nv), the /daily reward with its
 * cooldown stored in daily.yml, and the /feed cooldown with its bypass permission. "/rank set" and
 * "/rank reset" change which perks work on the very next command. One test stops the server, edits
 * daily.yml and ranks.yml on disk and starts a fresh server so that those edits are read.
 */
package dev.sydatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PerkTest extends ServerTest {

    private void assertShows(String log, String... lines) {
        for (String line : lines) assertTrue(log.contains(line + "\n"), line + "\n" + log);
    }

    @Test
    void perksFollowRankPermissions() {
        run("join Alice op", "join Bob");
        String denied = "[Bob] You do not have permission.";
        String log = run("Bob /craft", "Bob /ec", "Bob /hat", "Bob /feed", "Bob /nv");
        // Five refused commands split into six pieces. The -1 limit keeps a trailing empty piece,
        // so the count stays exact.
        assertEquals(6, log.split("You do not have permission", -1).length, log);
        // VIP unlocks /craft and /hat but not /feed or /enderchest. The second /hat swaps the
        // diamond onto the head, and the iron helmet worn by the first /hat goes back to the hand.
        log = run("Alice /rank set Bob vip", "Bob /craft", "close Bob", "hand Bob IRON_HELMET", "Bob /hat", "hand Bob DIAMOND", "Bob /hat",
                "inv Bob", "Bob /feed", "Bob /enderchest");
        assertShows(log, "[Bob] (menu opened: Crafting)", "[Bob] [SydaTec] Enjoy your new hat.", "  0 (hand): IRON_HELMET x1",
                "  39 (helmet): DIAMOND x1", "> Bob /feed\n" + denied + "\n> Bob /enderchest\n" + denied);
        // MVP adds /ec, /feed and /nv. /hat with an empty hand is refused, /feed on a full player
        // still sets saturation to 20, and two /nv calls add and then remove NIGHT_VISION.
        log = run("Alice /rank set Bob mvp", "Bob /ec", "close Bob", "hand Bob AIR", "Bob /hat", "Bob /feed", "Bob /nv", "info Bob",
                "Bob /nv", "info Bob");
        assertShows(log, "[Bob] (menu opened: Ender Chest)", "[Bob] [SydaTec] Hold an item first.", "[Bob] [SydaTec] You are full.",
                "[Bob] [SydaTec] Night vision on.", "[Bob] [SydaTec] Night vision off.");
        assertTrue(log.contains("saturation 20.0, effects [NIGHT_VISION],") && log.contains("effects [],"), log);
        assertShows(run("Alice /rank reset Bob", "Bob /nv"), "> Bob /nv\n" + denied);
    }

    @Test
    void dailyPaysOncePerCooldownAndPersistsInDailyYml() throws IOException {
        run("join Bob");
        // Bob starts with $100, so the first claim brings him to $200. The second claim falls
        // inside the cooldown and only reports the time left.
        String log = run("Bob /daily", "Bob /daily", "Bob /balance");
        assertShows(log, "[Bob] [SydaTec] Daily reward claimed: $100", "[Bob] [SydaTec] Balance: $200");
        assertTrue(log.contains("[Bob] [SydaTec] Next daily reward in "), log);
        String id = server.getPlayerExact("Bob").getUniqueId().toString();
        long claimed = data("daily.yml").getLong(id);
        // The claim time is stored in epoch milliseconds under the player's UUID.
        assertTrue(Math.abs(System.currentTimeMillis() - claimed) < 60_000, "" + claimed);
        restart();
        // The cooldown survives a restart, and 23h 59m are left of a 24-hour wait.
        assertShows(run("join Bob", "Bob /daily"), "[Bob] [SydaTec] Next daily reward in 23h 59m.");
        server.stop();
        File f = new File(dir.toFile(), "plugins/SydaTec/daily.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
        // The claim is moved 23 hours back, so 59m remain. The hours part is left out of the
        // message when it is zero.
        yml.set(id, claimed - 23 * 3_600_000L);
        yml.save(f);
        File ranks = new File(dir.toFile(), "plugins/SydaTec/ranks.yml");
        yml = YamlConfiguration.loadConfiguration(ranks);
        // A daily amount of 0 for a rank makes /daily refuse with "no daily reward" instead of
        // paying $0.
        yml.set("ranks.vip.daily", 0);
        yml.save(ranks);
        startServer();
        assertShows(run("join Alice op", "join Bob", "Bob /daily", "Alice /rank set Bob vip", "Bob /daily"),
                "[Bob] [SydaTec] Next daily reward in 59m.", "[Bob] [SydaTec] Your rank has no daily reward.");
        // Setting daily.hours to 1 makes the 23-hour-old claim eligible again, so Bob gets 200 +
        // 100 = $300.
        plugin.getConfig().set("daily.hours", 1);
        assertShows(run("Alice /rank reset Bob", "Bob /daily", "Bob /balance"), "[Bob] [SydaTec] Daily reward claimed: $100",
                "[Bob] [SydaTec] Balance: $300");
    }

    @Test
    void feedCooldownUnlessBypassed() throws InterruptedException {
        run("join Alice", "join Bob", "perm Alice sydatec.feed true", "perm Bob sydatec.feed true", "perm Alice sydatec.bypass.cooldown true");
        String log = run("Bob /feed");
        Thread.sleep(5);
        // The default /feed cooldown is 300 seconds. Alice has sydatec.bypass.cooldown, so her
        // second /feed goes through.
        assertShows(log + run("Bob /feed", "Alice /feed", "Alice /feed"),
                "[Bob] [SydaTec] You are full.\n> Bob /feed\n[Bob] [SydaTec] Wait 300s before doing that again.",
                "[Alice] [SydaTec] You are full.\n> Alice /feed\n[Alice] [SydaTec] You are full.");
        // A cooldown of 0 lets Bob's /feed through at once, even though he used it moments ago.
        plugin.getConfig().set("perks.feed-cooldown-seconds", 0);
        assertShows(run("Bob /feed"), "[Bob] [SydaTec] You are full.");
    }
}
