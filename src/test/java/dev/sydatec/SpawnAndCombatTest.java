/*
 * Checks the saved spawn point and the ways it is used (first join, every join, respawn and
 * /spawn), spawn protection against PvP and building, and the combat tag. The tag blocks some
 * commands, punishes logging out and mutes voice chat. The voice plug-in is loaded so that mute
 * state can be read. Some timing steps use real sleeps because the tag is measured in wall-clock
 * time.
 */
package dev.sydatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpawnAndCombatTest extends ServerTest {

    @Override
    boolean voicechat() { return true; }

    private static void has(String log, String... parts) {
        for (String p : parts) assertTrue(log.contains(p), p + " missing in:\n" + log);
    }

    @Test
    void spawnIsSavedAndUsedOnFirstJoinRespawnAndCommand() {
        String log = run("join Admin op", "join Bob", "Bob /spawn", "Bob /setspawn", "tp Admin world 10 70 20", "Admin /setspawn",
                "join Carol", "tp Bob world 100 64 100", "Bob /spawn", "wait 3", "kill Carol", "respawn Carol");
        // /spawn before any /setspawn reports that none is set, and /setspawn needs permission.
        // Carol's first join, Bob's /spawn after the wait and Carol's respawn all use 10 70 20.
        has(log, "[Bob] [SydaTec] No spawn has been set.", "[Bob] You do not have permission.", "[Admin] [SydaTec] Spawn set.",
                "[Carol] (teleported to world 10.00 70.00 20.00)", "[Bob] (teleported to world 10.00 70.00 20.00)",
                "Carol respawned at world 10.00 70.00 20.00");
        assertEquals(10.0, data("locations.yml").getDouble("spawn.x"));
        restart();
        log = run("join Dave", "join Bob", "quit Dave");
        has(log, "[Dave] (teleported to world 10.00 70.00 20.00)");
        // After the restart, first-time Dave is sent to spawn but returning Bob is not.
        assertFalse(log.contains("[Bob] (teleported"), log);
        plugin.getConfig().set("spawn.on-every-join", true);
        plugin.getConfig().set("spawn.on-respawn", false);
        // With on-every-join, returning Dave goes to spawn. With on-respawn off, Bob respawns at 0
        // 64 0 instead.
        has(run("join Dave", "kill Bob", "respawn Bob"), "[Dave] (teleported to world 10.00 70.00 20.00)", "Bob respawned at world 0.00 64.00 0.00");
    }

    @Test
    void spawnProtectionCancelsPvpAndBuildingUnlessBypass() {
        String log = run("join Admin op", "Admin /setspawn", "join Bob", "join Carol", "hit Bob Carol", "hit Bob Carol arrow",
                "break Bob 3 63 3", "hand Bob stone", "place Bob 2 64 2", "break Admin 1 63 1");
        has(log, "hit on Carol cancelled", "break of GRASS_BLOCK cancelled",
                "[Bob] [SydaTec] You can't build at spawn.", "placing STONE cancelled", "Admin broke GRASS_BLOCK at 1 63 1");
        // Both the melee hit and the arrow hit print the PvP message, so splitting gives three
        // pieces. The op can still break at spawn.
        assertEquals(3, log.split("PvP is off at spawn.").length);
        // Carol's hit at spawn is cancelled, and Bob's /spawn still completes after the wait.
        has(run("Bob /spawn", "hit Carol Bob", "wait 3"), "[Bob] [SydaTec] Teleported.");
        log = run("perm Bob sydatec.spawn.bypass true", "place Bob 2 64 2", "perm Bob sydatec.spawn.bypass false",
                "tp Bob world 60 64 0", "tp Carol world 61 64 0", "break Bob 60 63 0", "hit Bob Carol");
        // The bypass permission lets Bob place at spawn. At x = 60 he is outside the protected
        // area, so breaking and PvP go through.
        has(log, "Bob placed STONE at 2 64 2", "Bob broke GRASS_BLOCK at 60 63 0", "Bob hit Carol");
    }

    @Test
    void combatTagBlocksCommandsPunishesLogoutAndMutesVoice() throws Exception {
        String log = run("join Admin op", "join Bob", "join Carol", "join Dave", "voice Bob", "hit Admin Bob", "hit Bob Carol arrow",
                "voice Carol", "Carol /spawn", "Carol /bal", "Admin /spawn", "quit Carol");
        has(log, "Bob is unmuted", "[Bob] [SydaTec] You are in combat for 20s. Don't log out!", "[Bob] [SydaTec] Voice chat muted while in combat.",
                "Carol is muted", "[Carol] [SydaTec] You can't use that in combat (20s left).", "[Carol] [SydaTec] Balance: $100",
                "[Admin] [SydaTec] No spawn has been set.", "Carol was slain by Bob");
        assertFalse(log.contains("[Admin] [SydaTec] You are in combat"), log);
        plugin.getConfig().set("combat.duration-seconds", 1);
        // With a 1-second tag, Dave is muted right after being hit.
        has(run("hit Dave Bob", "voice Dave"), "Dave is muted");
        Thread.sleep(1100);
        log = run("Bob /spawn", "wait 1", "voice Bob", "voice Dave", "join Carol", "Carol /spawn");
        // After 1.1 s of real time and one tick, both tags have run out. Voice is unmuted again
        // and /spawn is allowed. Carol, rejoining, is not tagged.
        has(log, "Bob is unmuted", "Dave is unmuted", "[Bob] [SydaTec] No spawn has been set.", "[Carol] [SydaTec] No spawn has been set.");
    }
}
