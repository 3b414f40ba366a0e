/*
 * Tests staff alerts and decoy stashes on the scripted server. Cheat checks (auto-clicker, reach,
 * x-ray, sign filter) and stash triggers each send a tagged line, ending in a running #n, to staff
 * whose alerts are on. Other tests cover /sus info, notes, flags, the suspect menu and clearing,
 * including after a restart that reloads data files. /spawnstash is tested too: it carves a
 * cavity, records who triggered it, fills the cavity back on removal and is expired by a timer.
 * stash() reads the planted spot from the command reply, and mine() builds the rock-and-ore
 * history the x-ray check counts.
 */
package dev.sydatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class SusStashTest extends ServerTest {

    static void has(String log, String... parts) {
        for (String p : parts) assertTrue(log.contains(p), () -> "missing '" + p + "' in:\n" + log);
    }

    /** Mod plants a type-1 stash for Bob; returns its centre, a floor cell of the 3x2x3 cavity. */
    int[] stash() {
        // The /spawnstash reply names the spot as "at x y z,". The signed groups accept negative
        // coordinates.
        Matcher m = Pattern.compile("at (-?\\d+) (-?\\d+) (-?\\d+),").matcher(run("tp Mod world 8 64 8", "Mod /spawnstash Bob 1"));
        assertTrue(m.find());
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
    }

    /**
     * Breaks `rocks` blocks along x at y 30, z 0. Then, for each given x, it sets and breaks a
     * diamond ore at y 20, z 5. The logs of all those runs are joined and returned.
     */
    String mine(int rocks, int... oreXs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rocks; i++) sb.append(run("break Bob " + i + " 30 0"));
        for (int x : oreXs) sb.append(run("setblock world " + x + " 20 5 diamond_ore", "break Bob " + x + " 20 5"));
        return sb.toString();
    }

    @Test
    void cheatsSignsAndStashesAlertStaffWithAlertsOn() throws Exception {
        // Both ops get alerts by default. Eve's toggle turns hers off, which the last assert
        // checks.
        run("join Mod op", "join Eve op", "join Bob", "Eve /sus toggle");
        StringBuilder log = new StringBuilder(run("leftclick Bob air 30"));
        // Bob clicks 30 times in each of three bursts with real half-second gaps. The next test
        // shows that one burst of 100 raises nothing.
        Thread.sleep(510);
        log.append(run("leftclick Bob air 30"));
        Thread.sleep(510);
        // The reach alert quotes 9.70 blocks against a limit of 4.8.
        log.append(run("leftclick Bob air 30", "tp Eve world 10 64 0", "hit Bob Eve", "hit Bob Eve", "hit Bob Eve"));
        // 80 rock breaks with five separate ore veins trip XRay. Sign text containing an IP
        // address trips the sign filter.
        log.append(mine(80, 0, 10, 20, 30, 40)).append(run("sign Bob 3 64 3 play at 1.2.3.4"));
        int[] c = stash();
        // Breaking a block placed at the stash centre counts as disturbing the decoy, giving the
        // fifth alert.
        log.append(run("setblock world " + c[0] + " " + c[1] + " " + c[2] + " stone", "break Bob " + c[0] + " " + c[1] + " " + c[2]));
        String s = log.toString();
        has(s, "[Mod] [SydaTec] [SUS] Bob flagged for AutoClicker (SydaTec) ", "Bob flagged for Reach (SydaTec) hit from 9.70 blocks (limit 4.8) #2",
                "Bob flagged for XRay (SydaTec) 5 diamond veins in the last 80 rock blocks mined #3",
                "Bob flagged for Sign filter (SydaTec) IP address: \"play at 1.2.3.4\" #4",
                "[Mod] [SydaTec] [DECOY STASH] Bob Decoy stash (SpawnStash) Broke a block inside decoy stash #1 (STONE) #5");
        // Counts Mod's alert lines. Splitting with limit -1 keeps trailing parts, so parts minus
        // one equals the number of matches, here 5.
        assertEquals(5, s.split("\\[Mod] \\[SydaTec] \\[", -1).length - 1, s);
        assertFalse(s.contains("[Eve] [SydaTec]"), s);
    }

    @Test
    void cheatChecksNeedTheirThresholds() {
        run("join Mod op", "join Bob", "join Eve", "tp Eve world 10 64 0");
        // Each check is kept just under its threshold. The ores at x 100 to 103 touch and count as
        // one vein, so the 8 ores make 5 veins, but only 79 rocks are mined.
        String log = run("leftclick Bob air 100", "hit Bob Eve", "hit Bob Eve", "tp Eve world 5 64 0", "hit Bob Eve",
                "gamemode Bob creative", "tp Eve world 10 64 0", "hit Bob Eve", "gamemode Bob survival")
                + mine(79, 100, 101, 102, 103, 120, 140, 160, 180);
        assertFalse(log.contains("[Mod]"), log);
        // One more far hit and the 80th rock break push reach and x-ray over their limits.
        has(run("hit Bob Eve", "break Bob 0 31 0"), "flagged for Reach", "5 diamond veins in the last 80 rock blocks mined");
        run("break Mod 0 40 0", "leftclick Mod air 100");
        // Neither Bob in creative nor the op Mod raises a reach alert, even with three far hits
        // each.
        assertFalse(run("gamemode Bob creative", "hit Bob Eve", "hit Bob Eve", "hit Bob Eve", "hit Mod Eve", "hit Mod Eve", "hit Mod Eve").contains("[Mod]"));
    }

    @Test
    void susInfoNotesFlagsMenuSurviveRestartAndClear() {
        // Eve holds only sydatec.sus. The later counts (1 flag, and a note left after clearflags)
        // show that her flag and cleardata were both refused.
        run("join Mod op", "join Bob", "join Eve", "perm Eve sydatec.sus true", "Mod /sus flag Bob", "Mod /sus note Bob alt of Carl");
        // Eve ends at Bob's new spot, 20 64 20, so a shift click on his head in slot 0 teleports
        // her to him.
        String log = run("Eve /sus info Bob", "Eve /sus flag Bob", "Eve /sus cleardata Bob", "Eve /sus", "menu Eve", "click Eve 0",
                "tp Bob world 20 64 20", "Eve /sus", "click Eve 0 shift", "where Eve");
        has(log, "SUS Bob - 1 flags, 1 notes", "Manual flag (Manual)", "Note by Mod: alt of Carl", "You don't have permission to do that.",
                "0: PLAYER_HEAD x1 \"Bob\" Flags: 1 | Latest: Manual flag | Online: yes", "Teleported to Bob.", "Eve is at world 20.00 64.00 20.00");
        run("quit Bob");
        // After the restart the offline Bob's flag and note are still listed, and teleports to him
        // report him offline.
        restart();
        log = run("join Mod op", "Mod /sus", "menu Mod", "click Mod 0 shift", "Mod /sus", "click Mod 47", "menu Mod", "Mod /sus tp Bob",
                "Mod /sus clearflags Bob", "Mod /sus info Bob", "Mod /sus", "menu Mod", "Mod /sus cleardata Bob", "Mod /sus info Bob");
        has(log, "Flags: 1 | Latest: Manual flag | Online: no", "[Mod] [SydaTec] Bob is offline.", "Online only: ON", "0 suspects",
                "Cleared Bob's flags.", "SUS Bob - 0 flags, 1 notes", "Cleared all sus data for Bob.", "No flags or notes for Bob.");
        // The two "offline" replies come from the shift click on his head and from /sus tp Bob.
        // The click on slot 47 sets "Online only" and hides him ("0 suspects").
        assertEquals(2, log.split("Bob is offline", -1).length - 1, log);
        server.stop();
        // Once Bob's data is cleared and the server is stopped, sus.yml keeps no players section.
        assertFalse(data("sus.yml").contains("players"));
    }

    @Test
    void stashIsCarvedFlagsOpeningAndTunnellingPersistsAndIsRestored() {
        run("join Mod op", "join Bob");
        int[] c = stash();
        String at = c[0] + " " + c[1] + " " + c[2];
        StringBuilder cavity = new StringBuilder();
        // Lists the 3x3 footprint around the centre, two blocks high: 18 cells.
        for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy <= 1; dy++) for (int dz = -1; dz <= 1; dz++)
            cavity.append("block world ").append(c[0] + dx).append(' ').append(c[1] + dy).append(' ').append(c[2] + dz).append('\n');
        String[] blocks = cavity.toString().split("\n");
        String carved = run(blocks);
        // All 18 cells are carved, each reported as air, a chest or an amethyst block.
        assertEquals(18, carved.split(": (AIR|CHEST|AMETHYST_BLOCK) ", -1).length - 1, carved);
        // Mod, an op, opens the same chest with no alert. The count of two below holds only Bob's
        // opening and his tunnelling.
        String log = run("setblock world " + at + " chest", "rightclick Mod " + at, "close Mod", "rightclick Bob " + at, "close Bob");
        // Six breaks run one block below the floor, stepping x from c to c+1 (i%2) and z from c-1
        // to c+1 (i/2-1). For example, i=5 gives x c+1, z c+1.
        for (int i = 0; i < 6; i++) log += run("break Bob " + (c[0] + i % 2) + " " + (c[1] - 1) + " " + (c[2] + i / 2 - 1));
        has(log, "[DECOY STASH] Bob Decoy stash (SpawnStash) Opened a chest inside decoy stash #1 #1",
                "[DECOY STASH] Bob Digging toward decoy (SpawnStash) Tunnelling straight at sealed decoy stash #1");
        assertEquals(2, log.split("DECOY STASH", -1).length - 1, log);
        restart();
        // After the restart, stashes.yml still records Bob as having triggered stash 1.
        assertEquals(List.of("Bob"), data("stashes.yml").getStringList("stashes.1.triggered"));
        log = run("join Mod op", "Mod /spawnstash list", "Mod /spawnstash tp 1", "where Mod", "Mod /spawnstash tp 2", "Mod /spawnstash remove 1");
        // The tp to stash 1 lands at x .50 (the block centre) and at the floor y.
        has(log, "#1 type 1 world " + at + " for Bob, age 1m, expires ", "found by Bob", "Mod is at world " + c[0] + ".50 " + c[1] + ".00 ",
                "Stash not found.", "Stash #1 removed.");
        String restored = run(blocks);
        // After removal no cavity cell is air, a chest or amethyst, so the carved space is filled
        // back.
        assertFalse(restored.matches("(?s).*: (AIR|CHEST|AMETHYST_BLOCK) .*"), restored);
        // Error paths: type 7 is outside 1-5, an unknown suspect, planting from the nether,
        // "remove all" sent without a player when none exist, and a non-op listing.
        has(run("Mod /spawnstash list", "Mod /spawnstash remove 1", "join Bob", "Mod /spawnstash Bob 7", "Mod /spawnstash Nobody",
                "tp Mod world_nether 0 64 0", "Mod /spawnstash Bob", "/spawnstash remove all", "Bob /spawnstash list"),
                "No stashes.", "Stash not found.", "Usage: /spawnstash <suspect> [1-5]", "Player not found.",
                "Stashes can only be planted in the overworld.", "Removed 0 stash(es).", "[Bob] You do not have permission.");
    }

    @Test
    void expiredStashIsTakenDownByTheTimer() {
        // An expiry of 0 hours means the stash counts as expired once the timer runs during wait
        // 301.
        plugin.getConfig().set("spawnstash.expire-hours", 0);
        run("join Mod op", "join Bob");
        int[] c = stash();
        has(run("wait 301", "Mod /spawnstash list"), "No stashes.");
        // The cell above the centre is solid again once the expired stash is taken down.
        assertFalse(run("block world " + c[0] + " " + (c[1] + 1) + " " + c[2]).contains(": AIR "));
    }
}
