/*
 * Checks three player-facing features by running console lines through the ServerTest harness and
 * matching exact text in the printed log: /server switching across the network, the /rules text
 * taken from config.yml, and the sidebar and tab-list tags. Each run() returns only what its own
 * lines printed, so each assertion sees just the output of that step. Settings are changed in two
 * ways: in memory through plugin.getConfig(), which takes effect at once, or by rewriting
 * config.yml on disk, which needs an in-game reload.
 */
package dev.sydatec;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class NetworkRulesScoreboardTest extends ServerTest {

    /**
     * Each expected text must be followed by a newline, so "| Money: $100" cannot match a longer
     * line such as "| Money: $1000".
     */
    private void assertShows(String log, String... lines) {
        for (String line : lines) assertTrue(log.contains(line + "\n"), line + "\n" + log);
    }

    @Test
    void serverListsOthersAndSendsConnect() {
        // Bob has the whole sydatec.server.* node set to false, so his /server lobby below is
        // refused; Alice keeps the default permissions.
        run("join Alice", "join Bob", "perm Bob sydatec.server.* false");
        // The listing shows only Lobby and not survival, the server Alice is on. "LOBBY" connects
        // to Lobby, so names are matched without regard to case. The final "/server" is sent from
        // the console, which is not a player.
        String log = run("Alice /server", "Alice /server LOBBY", "Alice /server survival", "Alice /server mars", "Bob /server lobby", "/server");
        assertShows(log, "[Alice] [SydaTec] You are on survival\n[Alice] [SydaTec] Servers:\n[Alice] [SydaTec] - Lobby (/server lobby)\n> Alice /server LOBBY",
                "[Alice] [SydaTec] Connecting to Lobby...\n[Alice] (plugin message BungeeCord: Connect, lobby)",
                "[Alice] [SydaTec] You are already on that server.",
                "[Alice] [SydaTec] Unknown server: mars",
                "[Bob] [SydaTec] You don't have permission to do that.",
                "[Console] [SydaTec] Only players can do that.");
        // A refused player must not send any BungeeCord plugin message at all, not just see the
        // denial text.
        assertFalse(log.contains("[Bob] (plugin message"), log);
        // Granting the specific node sydatec.server.lobby lets Bob connect even though the
        // wildcard node is still false.
        assertShows(run("perm Bob sydatec.server.lobby true", "Bob /server lobby"), "[Bob] (plugin message BungeeCord: Connect, lobby)");
        // Turning network.enabled off in memory affects the very next command; no reload is
        // needed.
        plugin.getConfig().set("network.enabled", false);
        assertShows(run("Alice /server lobby"), "[Alice] [SydaTec] Server switching is off.");
    }

    @Test
    void rulesShowConfiguredLinesAndReload() throws IOException {
        run("join Alice op", "join Bob");
        assertShows(run("Bob /rules"), "[Bob] RTX SMP Rules\n[Bob] 1. No cheats, x-ray or hacked clients.",
                "[Bob] 4. No advertising other servers.");
        // The edit on disk is not seen until "/rules reload" succeeds. The "<red>" tag on the rule
        // line does not appear in the logged text.
        File f = new File(dir.toFile(), "plugins/SydaTec/config.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
        yml.set("rules.header", "Rules");
        yml.set("rules.lines", List.of("<red>Be nice"));
        yml.set("rules.footer", "Have fun");
        yml.save(f);
        assertShows(run("Bob /rules reload", "Alice /rules reload", "Bob /rules"),
                "[Bob] [SydaTec] You don't have permission to do that.",
                "[Alice] [SydaTec] Rules reloaded.",
                "> Bob /rules\n[Bob] Rules\n[Bob] Be nice\n[Bob] Have fun");
        // With an empty rule list the command prints "No rules are set." even though a header and
        // footer are still configured.
        yml.set("rules.lines", List.of());
        yml.save(f);
        assertShows(run("Alice /rules reload", "Bob /rules"), "> Bob /rules\n[Bob] [SydaTec] No rules are set.");
    }

    @Test
    void sidebarFillsPlaceholdersEverySecondAndTagsShowRanks() {
        // play_one_minute is 72000 ticks, which is 3600 seconds and shows as "1h 0m". Bob's money
        // becomes 100 starting + 1,500,000 = 1,500,100, which shows as "$1.5M".
        run("join Alice op", "join Bob", "Alice /rank set Bob vip", "stat Bob player_kills 3", "stat Bob deaths 2",
                "stat Bob play_one_minute 72000", "/eco give Bob 1.5m", "/shards give Bob rtx 1234");
        // Right after the setup Bob's sidebar still shows the starting $100, so the sidebar is
        // refreshed on a timer rather than on each change.
        assertShows(run("sidebar Bob"), "| Money: $100");
        // After one second the lines are joined with the console prefix so that they must appear
        // consecutively and in this order. The team names carry a lower number for VIP (989) than
        // for member (999).
        assertShows(run("wait 1", "sidebar Bob", "tab"), String.join("\n[Console] ", "[Console] | RTX SMP", "| SURVIVAL", "| Player: Bob",
                "| Rank: VIP", "| Money: $1.5M", "| Shards: 1,234", "| Playtime: 1h 0m", "| Kills: 3 Deaths: 2"), "[Console] | Online: 2",
                "Bob: \"[VIP] Bob\" team r989vip prefix \"[VIP] \" colour green",
                "Alice: \"Alice\" team r999member prefix \"\" colour gray");
    }
}
