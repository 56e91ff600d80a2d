// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.events.Event): only what is called.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatApi;

public interface Event {
    boolean isCancelled();

    VoicechatApi getVoicechat();
}
