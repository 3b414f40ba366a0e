// Stand-in of Simple Voice Chat's API: one player's voice connection.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    boolean isDisabled();
    void setDisabled(boolean disabled);
}
