/*
 * Tests the plugin's lifecycle: default resource files are copied on start, balances are saved on
 * stop and loaded on start, and /sydatec reload picks up edits made to the data files on disk.
 * Each test drives the server through ServerTest's run and checks the returned log.
 */
package dev.sydatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class CoreJobsTest extends ServerTest {

    /**
     * Loads, changes and saves one file in the plugin folder. A null value removes the path.
     */
    private void edit(String file, String path, Object value) throws IOException {
        File f = new File(dir.toFile(), "plugins/SydaTec/" + file);
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
        yml.set(path, value);
        yml.save(f);
    }

    @Test
    void startCopiesResources() {
        for (String f : new String[] {"config.yml", "shop.yml", "ranks.yml", "shards.yml"})
            assertTrue(new File(dir.toFile(), "plugins/SydaTec/" + f).exists(), f);
    }

    @Test
    void stopSavesBalancesAndStartLoadsThem() {
        run("join Alice op", "/eco give Alice 10k");
        server.stop();
        String id = server.getOfflinePlayerIfCached("Alice").getUniqueId().toString();
        // The $100 starting balance plus the 10k given is 10100.
        assertEquals(10_100.0, data("balances.yml").getDouble(id));
        restart();
        assertTrue(run("join Alice", "Alice /balance").contains("[Alice] [SydaTec] Balance: $10.1K"));
    }

    @Test
    void reloadRereadsConfigRanksShopNetworkScoreboardDimensionsAndSignFilter() throws IOException {
        run("join Alice op", "join Bob");
        edit("config.yml", "network.current-server", "lobby");
        edit("config.yml", "scoreboard.lines", List.of("Hi {player}"));
        edit("config.yml", "sign-filter.blocked-words", List.of("banana"));
        // Removing the end dimension leaves "overworld, nether" as the only /rtp choices.
        edit("config.yml", "rtp.dimensions.end", null);
        edit("config.yml", "messages.reloaded", "Fresh.");
        edit("ranks.yml", "ranks.member.prefix", "[M] ");
        YamlConfiguration shop = data("shop.yml");
        List<Map<?, ?>> items = shop.getMapList("categories.blocks.items");
        // Replaces the first block item with DIRT priced at 7, which /worth dirt must then report.
        items.set(0, Map.of("material", "DIRT", "buy", 7));
        edit("shop.yml", "categories.blocks.items", items);
        List<Map<?, ?>> shardItems = data("shards.yml").getMapList("shop.rtx.items");
        shardItems.set(0, Map.of("material", "DIAMOND", "amount", 4, "cost", 77, "enchantments", List.of("sharpness:V")));
        edit("shards.yml", "shop.rtx.items", shardItems);
        // Each command reads one value that was edited above, so any part the reload misses shows
        // up in the log.
        String log = run("Alice /sydatec reload", "Alice /server", "wait 1", "sidebar Alice", "tab", "Alice /worth dirt",
                "Alice /worth diamond", "Alice /shardshop", "menu Alice", "Alice /rtp nowhere", "sign Bob 3 64 3 banana");
        for (String s : new String[] {"[Alice] [SydaTec] Fresh.", "You are on lobby", "- Survival (/server survival)",
                "| Hi Alice\n> tab", "Alice: \"[M] Alice\"", "Shop buy: $7", "Shard shop: 77 RTX", "0: DIAMOND x4  | Cost: 77 RTX", "Choose: overworld, nether\n", "sign edit cancelled"})
            assertTrue(log.contains(s), s + "\n" + log);
        // The edit is on disk, so the [M] prefix must survive a full restart too.
        restart();
        assertTrue(run("join Alice", "tab").contains("Alice: \"[M] Alice\""));
    }
}
