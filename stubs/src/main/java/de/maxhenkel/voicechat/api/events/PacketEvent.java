// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.events.PacketEvent): only what is called.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface PacketEvent<T> extends ServerEvent {
    T getPacket();

    VoicechatConnection getSenderConnection();
}
