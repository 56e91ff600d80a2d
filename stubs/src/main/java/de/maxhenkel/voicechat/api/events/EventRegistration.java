// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.events.EventRegistration): only what is called.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent, int priority);

    default <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        this.registerEvent(eventClass, onEvent, 0);
    }
}
