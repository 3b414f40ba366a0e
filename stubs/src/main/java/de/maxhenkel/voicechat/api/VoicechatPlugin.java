// Stand-in of Simple Voice Chat's API: a plug-in using voice chat.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();
    void registerEvents(EventRegistration registration);
}
