// Stand-in of Simple Voice Chat: the "voicechat" plug-in (service, events, per-player connections).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers itself as the voice chat service on enable, keeps each plug-in's event handlers by
 * event class, and hands server-start and player-quit events to every handler whose class accepts
 * them; connections live only in memory.
 */
public final class VoiceChat extends JavaPlugin implements BukkitVoicechatService, VoicechatServerApi, Listener {
    private final Map<Class<?>, List<Consumer<Object>>> handlers = new LinkedHashMap<>();
    private final Map<UUID, Connection> connections = new HashMap<>();

    /** A player's voice connection; disabled = muted. */
    private static final class Connection implements VoicechatConnection {
        private boolean disabled;

        @Override public boolean isDisabled() { return disabled; }
        @Override public void setDisabled(boolean disabled) { this.disabled = disabled; }
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(BukkitVoicechatService.class, this, this, ServicePriority.Normal);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void registerPlugin(VoicechatPlugin plugin) {
        // Only event registration runs here; the plug-in's initialize method, which Simple Voice
        // Chat calls with its API, is never called.
        plugin.registerEvents(new EventRegistration() {
            @Override
            public <T extends Event> void registerEvent(Class<T> type, Consumer<T> onEvent) {
                handlers.computeIfAbsent(type, k -> new ArrayList<>()).add((Consumer<Object>) (Consumer<?>) onEvent);
            }
        });
        getLogger().info("Registered voice chat plug-in " + plugin.getPluginId());
    }

    private <T extends Event> void fire(Class<T> type, T event) {
        handlers.forEach((k, list) -> {
            if (!k.isAssignableFrom(type)) return;
            for (Consumer<Object> c : list) {
                try {
                    c.accept(event);
                } catch (Throwable t) {
                    ((StandinServer) getServer()).error("Voice chat event handler failed", t);
                }
            }
        });
    }

    /** Fired by the server once every plug-in is enabled. */
    void serverStarted() {
        VoicechatServerStartedEvent e = () -> this;
        fire(VoicechatServerStartedEvent.class, e);
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID player) {
        if (Bukkit.getPlayer(player) == null) return null;
        return connections.computeIfAbsent(player, k -> new Connection());
    }

    /** True when the player's connection is disabled. */
    boolean isMuted(UUID player) {
        Connection c = connections.get(player);
        return c != null && c.disabled;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        connections.remove(id);
        PlayerDisconnectedEvent e = () -> id;
        fire(PlayerDisconnectedEvent.class, e);
    }
}
