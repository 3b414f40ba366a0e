// Stand-in of Simple Voice Chat's API: a player left the voice server.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface PlayerDisconnectedEvent extends Event {
    UUID getPlayerUuid();
}
