/*
 * Exercises homes, random teleport, the rtp fight queue and tpa requests through scripted
 * commands. Results are read from chat lines and from the "(teleported to world x y z)" lines
 * logged for each teleport, which TELEPORTED parses so coordinates can be compared as numbers.
 * Config is changed either on the live plugin config, which the next command sees, or by rewriting
 * config.yml and running /sydatec reload. Persistence is checked in locations.yml and
 * player-settings.yml.
 */
package dev.sydatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class TeleportTest extends ServerTest {

    /**
     * Groups: 1 player, 2 world, 3-5 x y z. Coordinates may be negative and carry decimals, as in
     * "[Bob] (teleported to world 30.00 70.00 30.00)".
     */
    private static final Pattern TELEPORTED = Pattern.compile("\\[(\\w+)] \\(teleported to (\\w+) (-?[\\d.]+) (-?[\\d.]+) (-?[\\d.]+)\\)");

    private static void has(String log, String... parts) {
        for (String p : parts) assertTrue(log.contains(p), p + " missing in:\n" + log);
    }

    @Test
    void homesKeepNamesAndLimitsAndWarmUpCancels() {
        // My_Base is stored as my_base, and a missing name means "home". "no!" and the
        // 17-character name are refused. With three homes, "d" is over the default limit of 3.
        String log = run("join Bob", "Bob /home", "Bob /sethome", "tp Bob world 30 70 30", "Bob /sethome My_Base",
                "Bob /sethome no!", "Bob /sethome abcdefghijklmnopq", "Bob /sethome c", "Bob /sethome d", "Bob /homes");
        has(log, "[Bob] [SydaTec] You have no homes. Use /sethome.", "Home home set.", "Home my_base set.",
                "You can't have more than 3 homes.", "Homes: c, home, my_base");
        // Two refusals print the 1-16 name rule, so split gives 3 parts.
        assertEquals(3, log.split("Home names: 1-16").length);
        // Setting an existing name overwrites it without counting against the limit.
        has(run("Bob /sethome home"), "Home home set.");
        // The vip rank raises the limit to 5: d and e fit and f is refused.
        has(run("/rank set Bob vip", "Bob /sethome d", "Bob /sethome e", "Bob /sethome f"), "Home e set.", "more than 5 homes");
        // A sydatec.homes.6 permission raises the limit to 6.
        has(run("perm Bob sydatec.homes.6 true", "Bob /sethome f", "Bob /sethome g"), "Home f set.", "more than 6 homes");
        // Deleting a missing home lists the remaining homes in alphabetical order.
        has(run("Bob /delhome c", "Bob /delhome c"), "Home c deleted.", "No such home. Your homes: d, e, f, home, my_base");
        // Homes are stored under the player's UUID and the lower-cased name.
        String id = server.getOfflinePlayerIfCached("Bob").getUniqueId().toString();
        assertTrue(data("locations.yml").contains("homes." + id + ".my_base"));
        assertFalse(data("locations.yml").contains("homes." + id + ".c"));

        // A second /home during the 2s warm-up is refused, and moving one block cancels the
        // teleport.
        log = run("Bob /home My_Base", "Bob /home", "move Bob 1 0 0", "wait 1");
        has(log, "[Bob] [SydaTec] Teleporting in 2s - don't move.", "You are already teleporting.", "[Bob] [SydaTec] Teleport cancelled.");
        has(run("Bob /home my_base", "wait 2"), "[Bob] (teleported to world 30.00 70.00 30.00)", "[Bob] [SydaTec] Teleported.");
        // A hit from another player during the warm-up also cancels it, so no teleport follows.
        log = run("join Alice", "Bob /home", "hit Alice Bob", "wait 3");
        has(log, "[Bob] [SydaTec] Teleport cancelled.");
        assertFalse(log.contains("[Bob] (teleported") || log.contains("Bob] [SydaTec] Teleported."), log);
    }

    @Test
    void randomTeleportLandsSafelyWithCooldownAndDimensions() {
        // A successful /rtp starts a 30s cooldown. An unknown dimension name lists the choices.
        String log = run("join Bob", "Bob /rtp", "wait 4", "Bob /rtp", "Bob /rtp mars");
        has(log, "Looking for a safe spot in the overworld...", "[Bob] [SydaTec] Teleported.", "Wait 30s before doing that again.",
                "Unknown dimension. Choose: overworld, nether, end");
        Matcher m = TELEPORTED.matcher(log);
        assertTrue(m.find(), log);
        double x = Double.parseDouble(m.group(3)), z = Double.parseDouble(m.group(5));
        assertEquals("world", m.group(2));
        assertEquals("64.00", m.group(4));
        // The landing lies 99 to 1001 blocks from 0,0 on x and z. For example, x 600 and z 800
        // gives 1000.
        assertTrue(Math.hypot(x, z) >= 99 && Math.hypot(x, z) <= 1001, log);

        // Once dimension permission is required, "hell" is refused until sydatec.rtp.nether is
        // granted. It then lands in world_nether at y 65.
        plugin.getConfig().set("rtp.require-dimension-permission", true);
        has(run("join Carol", "Carol /rtp hell"), "You don't have permission to do that.");
        log = run("perm Carol sydatec.rtp.nether true", "Carol /rtp hell", "wait 4");
        m = TELEPORTED.matcher(log);
        assertTrue(m.find(), log);
        assertEquals("world_nether 65.00", m.group(2) + " " + m.group(4));
    }

    @Test
    void randomTeleportRejectsUnsafeGroundWithoutCooldown() throws Exception {
        // The radius is written to config.yml and applied by the /sydatec reload below. A radius
        // of 0 to 1 leaves only ground near 0,0 to try.
        File file = new File(dir.toFile(), "plugins/SydaTec/config.yml");
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        cfg.set("rtp.dimensions.overworld.min-radius", 0);
        cfg.set("rtp.dimensions.overworld.max-radius", 1);
        cfg.save(file);
        // Magma under the only spot makes it unsafe, so /rtp reports failure. The next run shows
        // that no cooldown was started.
        String log = run("/sydatec reload", "setblock world 0 63 0 magma_block", "join Bob", "Bob /rtp", "wait 1");
        has(log, "No safe spot found in the overworld. Try again.");
        // The landing is the block centre, 0.50 and 0.50, on top of the grass.
        has(run("setblock world 0 63 0 grass_block", "Bob /rtp", "wait 4"), "[Bob] (teleported to world 0.50 64.00 0.50)");
        // With magma at 3 63 0, Carol is still placed on the safe block at 0.50 64 0.50.
        has(run("setblock world 3 63 0 magma_block", "join Carol", "Bob /rtpqueue", "Carol /rtpqueue", "wait 2"),
                "[Carol] (teleported to world 0.50 64.00 0.50)");
    }

    @Test
    void rtpQueuePairsTwoPlayersOfOneDimension() {
        // Dave checks that leaving while not queued is refused and that joining nether and then
        // leaving works. He ends queued for the end. Carol's "world" counts as the overworld and
        // pairs her with Bob.
        String log = run("join Bob", "join Carol", "join Dave", "join Eve", "Bob /rtpqueue", "Bob /rtpqueue", "Bob /rtpqueue status",
                "Dave /rtpqueue status", "Dave /rtpqueue nether", "Dave /rtpqueue leave", "Dave /rtpqueue leave", "Dave /rtpqueue end",
                "Carol /rtpqueue world", "wait 2");
        has(log, "[Bob] [SydaTec] Queued for a fight in the overworld (#1).", "[Bob] [SydaTec] You are already queued (#1).",
                "[Bob] [SydaTec] Queue position: #1", "[Dave] [SydaTec] You are not in the rtp queue.", "[Dave] [SydaTec] You left the rtp queue.",
                "[Carol] [SydaTec] Queued for a fight in the overworld (#2).", "[Bob] [SydaTec] Matched against Carol. Fight!",
                "[Carol] [SydaTec] Matched against Bob. Fight!");
        Matcher m = TELEPORTED.matcher(log);
        assertTrue(m.find() && m.group(1).equals("Bob"), log);
        double bx = Double.parseDouble(m.group(3));
        String bz = m.group(5);
        assertTrue(m.find() && m.group(1).equals("Carol"), log);
        // Matched players share z, and the second lands 3 blocks further along x than the first.
        assertEquals(bx + 3, Double.parseDouble(m.group(3)), 1e-9);
        assertEquals(bz, m.group(5));

        plugin.getConfig().set("rtp.queue.max-size", 1);
        // With max size 1, Eve alone in the overworld gets #1 and no match. The end queue already
        // holds Dave, so Bob is refused as full.
        log = run("Eve /rtpqueue", "wait 2", "Bob /rtpqueue end", "Bob /rtpqueue status");
        has(log, "[Eve] [SydaTec] Queued for a fight in the overworld (#1).", "[Bob] [SydaTec] The queue is full.",
                "[Bob] [SydaTec] You are not in the rtp queue.");
        assertFalse(log.contains("Matched"), log);
    }

    @Test
    void tpaRequestsAcceptDenyAndExpire() throws Exception {
        // Carol's first /tpaccept takes Dave's later request, and Bob is never moved. Her second
        // accept finds nothing pending, so Bob's request is gone.
        String log = run("join Bob", "join Carol", "join Dave", "tp Carol world 50 64 50", "Bob /tpa Bob", "Bob /tpa Nobody",
                "Bob /tpa Carol", "Dave /tpa Carol", "Carol /tpaccept", "Carol /tpaccept", "wait 3");
        has(log, "[Bob] [SydaTec] You can't teleport to yourself.", "[Bob] [SydaTec] Player not found.", "[Bob] [SydaTec] Request sent to Carol.",
                "[Carol] [SydaTec] Bob wants to teleport to you. /tpaccept or /tpdeny", "[Carol] [SydaTec] Accepted Dave's request.",
                "[Dave] [SydaTec] Carol accepted your request.", "[Carol] [SydaTec] You have no pending request.",
                "[Dave] (teleported to world 50.00 64.00 50.00)");
        assertFalse(log.contains("[Bob] (teleported"), log);
        has(run("Bob /tpa Carol", "Carol /tpdeny", "Carol /tpaccept"), "[Carol] [SydaTec] Denied Bob's request.",
                "[Bob] [SydaTec] Carol denied your request.", "[Carol] [SydaTec] You have no pending request.");
        // A 1-second timeout and a real 1.1 s sleep let the request expire before Carol accepts.
        plugin.getConfig().set("tpa.timeout-seconds", 1);
        run("Bob /tpa Carol");
        Thread.sleep(1100);
        log = run("Carol /tpaccept", "wait 3");
        has(log, "[Carol] [SydaTec] You have no pending request.");
        assertFalse(log.contains("[Bob] (teleported"), log);
    }

    @Test
    void tpautoAcceptsAndTphereNeedsPermission() {
        // With /tpauto on, Bob's request teleports him with no accept from Carol.
        String log = run("join Bob", "join Carol", "join Admin op", "tp Carol world 50 64 50", "Carol /tpauto", "Bob /tpa Carol", "wait 3");
        has(log, "[Carol] [SydaTec] Auto-accept for teleport requests is on.", "[Bob] [SydaTec] Carol auto-accepts requests - teleporting.",
                "[Carol] [SydaTec] Bob is teleporting to you (auto-accept).", "[Bob] (teleported to world 50.00 64.00 50.00)");
        // The setting is saved in player-settings.yml under Carol's UUID as TPA_AUTO_ACCEPT.
        assertTrue(data("player-settings.yml").getBoolean(server.getOfflinePlayerIfCached("Carol").getUniqueId() + ".TPA_AUTO_ACCEPT"));
        has(run("Carol /tpauto", "Bob /tpa Carol"), "Auto-accept for teleport requests is off.", "[Bob] [SydaTec] Request sent to Carol.");
        // Non-op Bob is refused /tphere. Admin, an op, pulls Carol to Admin's spot, 7 64 7, with
        // no request.
        log = run("Bob /tphere Carol", "tp Admin world 7 64 7", "Admin /tphere Carol");
        has(log, "[Bob] [SydaTec] You don't have permission to do that.", "[Carol] (teleported to world 7.00 64.00 7.00)",
                "[Carol] [SydaTec] You were pulled to Admin.", "[Admin] [SydaTec] Pulled Carol to you.");
    }
}
