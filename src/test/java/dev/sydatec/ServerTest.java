package dev.sydatec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandinServer;

/**
 * Starts the stand-in server in a fresh folder with the plug-in as built (target/classes: its
 * plugin.yml and bundled YAMLs), and drives it through the console as players and admins do.
 */
abstract class ServerTest {

    @TempDir Path dir;
    private ByteArrayOutputStream out;
    StandinServer server;
    Console console;
    SydaTec plugin;

    /** Whether the stand-in voicechat plug-in is loaded too. */
    boolean voicechat() { return false; }

    @BeforeEach
    void startServer() {
        out = new ByteArrayOutputStream();
        server = StandinServer.start(dir.toFile(), voicechat(), new PrintStream(out, true, StandardCharsets.UTF_8));
        plugin = (SydaTec) server.loadPlugin(new File("target/classes"));
        console = new Console(server);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        int from = out.size();
        for (String line : lines) console.exec(line);
        return new String(out.toByteArray(), from, out.size() - from, StandardCharsets.UTF_8);
    }

    /** Stops the server and starts a new one in the same folder. */
    void restart() {
        server.stop();
        startServer();
    }

    /** Reads one of the plug-in's data files. */
    YamlConfiguration data(String name) {
        return YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/SydaTec/" + name));
    }
}
