// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.events.ServerEvent): only what is called.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface ServerEvent extends Event {
    @Override
    VoicechatServerApi getVoicechat();
}
