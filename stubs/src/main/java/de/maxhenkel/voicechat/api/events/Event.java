// Stand-in of Simple Voice Chat's API: base of voice chat events.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
