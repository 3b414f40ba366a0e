// Stand-in of Simple Voice Chat's API: the running voice server.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface VoicechatServerApi {
    /** The player's voice connection, or null when not connected. */
    VoicechatConnection getConnectionOf(UUID playerUuid);
}
