// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent): only what is called.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStoppedEvent extends ServerEvent {
}
