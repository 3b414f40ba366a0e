package dev.sydatec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Network branding and server switching.
 *
 * <p>Each shard defines its own <b>current</b> identity and a server catalog
 * ({@code network.servers}) to jump between.
 *
 * <p>Switching uses the BungeeCord plugin-messaging channel:
 * {@code Connect <server-id>}.
 */
public final class NetworkManager implements PluginMessageListener {

    private final SydaTec plugin;

    /** One reachable shard. */
    public record ServerEntry(String id, String display) {}

    private Map<String, ServerEntry> servers = new LinkedHashMap<>();
    private String currentId = "server";
    private String currentDisplayRaw = "<gray>SERVER";

    public NetworkManager(SydaTec plugin) {
        this.plugin = plugin;
        load();
    }

    // ---- Config ----

    public void load() {
        // Builds into a fresh map and swaps it in, so a reload replaces the whole catalog and
        // shards removed from config disappear.
        Map<String, ServerEntry> loaded = new LinkedHashMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("network.servers");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                ConfigurationSection s = section.getConfigurationSection(id);
                String display = s != null ? s.getString("display", id) : id;
                // Ids are lowercased as keys and in the entry. The display text keeps the
                // configured case and falls back to the raw id.
                loaded.put(id.toLowerCase(Locale.ROOT), new ServerEntry(id.toLowerCase(Locale.ROOT), display));
            }
        }
        this.servers = loaded;
        // With no display configured, it is derived from the id, for example "hub" gives
        // "<gray>HUB".
        this.currentId = plugin.getConfig().getString("network.current-server", "server").toLowerCase(Locale.ROOT);
        this.currentDisplayRaw = plugin.getConfig().getString("network.current-server-display",
                "<gray>" + currentId.toUpperCase(Locale.ROOT));
    }

    /** This shard's name tag, exactly as configured (MiniMessage). */
    public String currentDisplayRaw() {
        return currentDisplayRaw;
    }

    public Component currentDisplay() {
        return SydaTec.mm(currentDisplayRaw);
    }

    public String currentId() {
        return currentId;
    }

    /** Every catalogued shard (including this one). */
    public Map<String, ServerEntry> servers() {
        return servers;
    }

    /** Catalogued shards a player can be sent to (excludes the current one). */
    public Map<String, ServerEntry> otherServers() {
        // Returns a new map on every call, so callers may modify it without touching the catalog.
        Map<String, ServerEntry> others = new LinkedHashMap<>();
        servers.forEach((id, entry) -> {
            if (!id.equals(currentId)) others.put(id, entry);
        });
        return others;
    }

    public boolean networkEnabled() {
        return plugin.getConfig().getBoolean("network.enabled", false);
    }

    // ---- Switching ----

    /** Send a player to another shard of the network. */
    public void sendToServer(Player player, String serverId) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The proxy reads two writeUTF strings, the subchannel and then the target server id,
            // in that order.
            out.writeUTF("Connect");
            out.writeUTF(serverId);
            player.sendPluginMessage(plugin, "BungeeCord", bytes.toByteArray());
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not send " + player.getName()
                    + " to server '" + serverId + "': " + ex.getMessage());
        }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Incoming plugin messages are ignored.
    }
}
