// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.ServerPlayer): only what is called.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();
}
