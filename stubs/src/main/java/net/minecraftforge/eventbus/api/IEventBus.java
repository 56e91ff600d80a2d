// Stand-in for Forge 47 (net.minecraftforge.eventbus.api.IEventBus): only what is called.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers an object's instance @SubscribeEvent methods, or a Class's static ones. */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    void unregister(Object target);

    /** Returns true when the event was canceled. */
    boolean post(Event event);
}
