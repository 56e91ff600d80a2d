// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.packets.MicrophonePacket): only what is called.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
    byte[] getOpusEncodedData();

    boolean isWhispering();
}
