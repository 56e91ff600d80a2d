// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.opus.OpusDecoder): only what is called.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] data);

    void close();
}
