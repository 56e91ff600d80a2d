// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.events.Event): only what sbs calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatApi;

public interface Event {
    boolean isCancelled();

    VoicechatApi getVoicechat();
}
