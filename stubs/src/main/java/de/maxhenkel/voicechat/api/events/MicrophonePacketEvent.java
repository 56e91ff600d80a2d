// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.events.MicrophonePacketEvent): only what is called.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public interface MicrophonePacketEvent extends PacketEvent<MicrophonePacket> {
}
