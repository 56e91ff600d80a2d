// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.VoicechatServerApi): the server side of the API.
package de.maxhenkel.voicechat.api;

public interface VoicechatServerApi extends VoicechatApi {
}
