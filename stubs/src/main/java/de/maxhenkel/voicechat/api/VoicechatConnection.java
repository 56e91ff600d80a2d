// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.VoicechatConnection): only what is called.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    boolean isDisabled();

    ServerPlayer getPlayer();
}
