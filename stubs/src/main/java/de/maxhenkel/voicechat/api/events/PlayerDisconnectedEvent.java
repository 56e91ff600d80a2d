// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent): only what is called.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface PlayerDisconnectedEvent extends ServerEvent {
    UUID getPlayerUuid();
}
