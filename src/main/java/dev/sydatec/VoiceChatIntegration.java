package dev.sydatec;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Simple Voice Chat integration. Discovers the voicechat plugin at runtime and
 * disables a player's mic via the API - {@link VoicechatConnection#setDisabled(boolean)}.
 *
 * <p>{@link #register(SydaTec)} returns {@code null} when the voicechat plugin or its
 * Bukkit service is missing, and callers treat the integration as absent.</p>
 */
public final class VoiceChatIntegration implements VoicechatPlugin, VoiceBridge {
    private final SydaTec plugin;
    /**
     * Stays null until Simple Voice Chat fires its server-started event, so every bridge call
     * before then does nothing or reports not muted.
     */
    private VoicechatServerApi api;
    /** Players currently disabled by this plugin. */
    private final Set<UUID> mutedByPlugin = new HashSet<>();

    public VoiceChatIntegration(SydaTec plugin) {
        this.plugin = plugin;
    }

    /**
     * Detect, wire up and register the integration. Returns the live bridge, or
     * {@code null} if Simple Voice Chat isn't installed / not registered.
     */
    public static VoiceBridge register(SydaTec plugin) {
        // Checking for the plugin first means a server without voicechat gets a plain null, with
        // no warning logged.
        if (Bukkit.getPluginManager().getPlugin("voicechat") == null) return null;
        RegisteredServiceProvider<BukkitVoicechatService> registration =
                Bukkit.getServicesManager().getRegistration(BukkitVoicechatService.class);
        if (registration == null) {
            plugin.getLogger().warning("Found the voicechat plugin but its Bukkit service wasn't registered yet - Simple Voice Chat integration disabled this run.");
            return null;
        }
        VoiceChatIntegration integration = new VoiceChatIntegration(plugin);
        registration.getProvider().registerPlugin(integration);
        plugin.getLogger().info("Simple Voice Chat detected - SydaTec integration registered.");
        return integration;
    }

    // ---- VoicechatPlugin ----

    @Override
    public String getPluginId() {
        return "sydatec";
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // The API handle arrives only through this event, not at registration time.
        registration.registerEvent(VoicechatServerStartedEvent.class,
                event -> api = event.getVoicechat());
        // Dropping departed players keeps unmuteAll from acting on players who are no longer
        // connected.
        registration.registerEvent(PlayerDisconnectedEvent.class,
                event -> mutedByPlugin.remove(event.getPlayerUuid()));
    }

    // ---- VoiceBridge ----

    public boolean isAvailable() {
        return api != null;
    }

    /** {@inheritDoc} */
    @Override
    public void setMuted(UUID playerId, boolean muted) {
        if (api == null) return;
        VoicechatConnection conn = api.getConnectionOf(playerId);
        // The tracking set is left unchanged here, so a player without a connection keeps whatever
        // plugin-mute state they had.
        if (conn == null) return;            // not connected to the voice chat (yet)
        conn.setDisabled(muted);
        // Only mutes applied through this method are tracked, so unmuteAll never lifts a mute this
        // class did not set.
        if (muted) mutedByPlugin.add(playerId); else mutedByPlugin.remove(playerId);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isMuted(UUID playerId) {
        if (api == null) return false;
        VoicechatConnection conn = api.getConnectionOf(playerId);
        // Reports any disabled state, whoever set it; isMutedByPlugin covers only this plugin's
        // own mutes.
        return conn != null && conn.isDisabled();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isMutedByPlugin(UUID playerId) {
        return mutedByPlugin.contains(playerId);
    }

    /** {@inheritDoc} */
    @Override
    public void unmuteAll() {
        // Iterates a copy because setMuted removes entries from the set being looped over.
        for (UUID id : new HashSet<>(mutedByPlugin)) setMuted(id, false);
    }
}
