// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.VoicechatApi): only what is called.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;

public interface VoicechatApi {
    OpusDecoder createDecoder();
}
