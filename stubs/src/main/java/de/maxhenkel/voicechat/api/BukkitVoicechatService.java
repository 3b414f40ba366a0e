// Stand-in of Simple Voice Chat's API: the service other plug-ins register with.
package de.maxhenkel.voicechat.api;

public interface BukkitVoicechatService {
    void registerPlugin(VoicechatPlugin plugin);
}
