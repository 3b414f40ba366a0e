/*
 * Drives the /settings menu by slot number. toggle() opens the menu, clicks one slot and closes
 * it. The tests check that each toggle changes behaviour on the next action and that the choices
 * survive a restart through player-settings.yml, keyed by UUID. Other players' settings stay
 * separate: a toggle by one player never shows in another's output.
 */
package dev.sydatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SettingsTest extends ServerTest {

    private String toggle(String who, int slot) {
        return run(who + " /settings", "click " + who + " " + slot, "close " + who);
    }

    @Test
    void togglesApplyAtOnceAndPersist() {
        run("join Alice op", "join Bob", "join Carol", "Alice /rank set Bob mvp");
        // Slot 10 turns off Bob's own sidebar.
        assertTrue(toggle("Bob", 10).contains("[Bob] [SydaTec] Scoreboard: OFF"));
        toggle("Bob", 19);
        String now = run("sidebar Bob", "tab");
        // After slot 19 Bob's tab name is plain "Bob", though he stays in team r979mvp.
        assertTrue(now.contains("Bob has no sidebar") && now.contains("Bob: \"Bob\" team r979mvp"), now);
        toggle("Bob", 12);
        toggle("Carol", 12);
        // Slot 4 and slot 64 (outside the menu) print nothing from the plug-in, and a drag into
        // the menu is cancelled. The menu item in slot 10 reports the saved status.
        String log = run("Bob /settings", "click Bob 4", "click Bob 64", "drag Bob 11", "menu Bob");
        assertFalse(log.contains("[SydaTec]"), log);
        assertTrue(log.contains("drag to slot 11 cancelled") && log.contains("  10: MAP x1 \"Scoreboard\" Show/hide your sidebar scoreboard. |  | Status: OFF"), log);
        YamlConfiguration yml = data("player-settings.yml");
        String id = server.getPlayerExact("Bob").getUniqueId().toString();
        assertEquals(false, yml.get(id + ".SCOREBOARD"));
        // Slot 12 is stored as NV_ON_LOGIN, and the scoreboard toggle as SCOREBOARD false.
        assertEquals(true, yml.get(id + ".NV_ON_LOGIN"));
        restart();
        log = run("join Bob", "join Carol", "sidebar Bob", "sidebar Carol", "tab", "info Bob", "info Carol");
        assertTrue(log.contains("Bob has no sidebar") && log.contains("| Player: Carol"), log);
        assertTrue(log.contains("Bob: \"Bob\" team r979mvp prefix \"[MVP] \""), log);
        assertTrue(log.contains("Bob: survival, op false, health 20.0, food 20, saturation 5.0, effects [NIGHT_VISION]"), log);
        // After the restart Bob, who is MVP, gets night vision on join. Carol toggled the same
        // slot but has no rank, and gets no effect.
        assertTrue(log.contains("Carol: survival, op false, health 20.0, food 20, saturation 5.0, effects [],"), log);
        toggle("Carol", 16);
        // Slot 16 makes the sidebar show "-" for playtime after the next refresh.
        assertTrue(run("wait 1", "sidebar Carol").contains("| Playtime: -\n"));
    }

    @Test
    void chatSoundsAndPublicChat() {
        run("join Alice", "join Bob", "join Carol");
        toggle("Alice", 11);
        toggle("Carol", 21);
        // Carol has hidden public chat with slot 21, so she does not get Bob's line. Alice turned
        // sounds off with slot 11, and the sender hears no sound of his own message.
        String log = run("Bob hi");
        assertTrue(log.contains("[Alice] Bob » hi") && log.contains("[Bob] Bob » hi"), log);
        assertFalse(log.contains("(sound") || log.contains("[Carol]"), log);
        log = run("Carol yo");
        // Bob still has sounds on and hears the note-block pling for Carol's message. Alice and
        // Carol hear nothing.
        assertTrue(log.contains("[Carol] Carol » yo") && log.contains("[Bob] (sound minecraft:block.note_block.pling)"), log);
        assertFalse(log.contains("[Alice] (sound") || log.contains("[Carol] (sound"), log);
    }

    @Test
    void compactChatShortensShopReplies() {
        run("join Bob");
        toggle("Bob", 15);
        String log = run("Bob /shop", "click Bob 10", "close Bob", "hand Bob DIRT 64", "Bob /sell", "give Bob STONE 2", "Bob /sell all");
        // With compact chat, the replies become short deltas: 64 dirt at $0.25 gives $16, and two
        // stone give $1 in total.
        for (String s : new String[] {"+1 Spruce Log (-$10)", "-64 Dirt (+$16)", "-2 items (+$1)"})
            assertTrue(log.contains("[Bob] [SydaTec] " + s + "\n"), s + "\n" + log);
    }

    @Test
    void ahNotifyTellsTheSellerOfASale() {
        run("join Alice", "join Bob", "hand Alice DIAMOND 2", "Alice /ah sell 50");
        String buy = "Bob /ah\nclick Bob 0\nclick Bob 11";
        // The seller receives $47.5 of the $50 price.
        assertTrue(run(buy.split("\n")).contains("[Alice] [SydaTec] Bob bought your 2x Diamond for $50. You got $47.5."));
        toggle("Alice", 13);
        run("hand Alice DIAMOND 2", "Alice /ah sell 50");
        String log = run(buy.split("\n"));
        assertFalse(log.contains("[Alice]"), log);
        // Muting the notice with slot 13 does not stop payment: 100 + 47.5 × 2 = $195.
        assertTrue(run("Alice /balance").contains("Balance: $195"));
    }

    @Test
    void mobSpawnsOffBlocksNaturalMonstersNearby() {
        run("join Alice", "tp Alice world 0 64 0");
        toggle("Alice", 20);
        String log = run("mob world 20 64 0 zombie", "mob world 3 64 0 cow", "mob world 30 64 0 zombie", "mob world_nether 0 64 0 zombie");
        assertTrue(log.contains("spawn of ZOMBIE cancelled"), log);
        // With slot 20 a natural zombie 20 blocks from Alice is cancelled. A cow, a zombie 30
        // blocks away and a zombie in world_nether still spawn.
        assertTrue(log.contains("spawned COW") && log.contains("spawned ZOMBIE at world 30.0") && log.contains("spawned ZOMBIE at world_nether"), log);
    }
}
