package dev.sydatec;

import java.util.UUID;

/** Contract for an external voice chat integration that can mute players. */
public interface VoiceBridge {
    /** Mute or unmute one player through the voice integration. */
    void setMuted(UUID playerId, boolean muted);

    /** True if the player is muted. */
    boolean isMuted(UUID playerId);

    /** True if this plugin muted the player. */
    boolean isMutedByPlugin(UUID playerId);

    /** Remove all mutes. */
    void unmuteAll();
}
