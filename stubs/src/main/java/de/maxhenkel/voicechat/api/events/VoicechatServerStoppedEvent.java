// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent): only what sbs calls.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStoppedEvent extends ServerEvent {
}
