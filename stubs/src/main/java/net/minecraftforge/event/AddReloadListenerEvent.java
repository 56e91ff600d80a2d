// Stand-in for Forge 47 (net.minecraftforge.event.AddReloadListenerEvent): only what is called.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public AddReloadListenerEvent() {}

    /**
     * Stores the listener as given, while Forge first wraps it.
     */
    public void addListener(PreparableReloadListener listener) { listeners.add(listener); }

    public List<PreparableReloadListener> getListeners() { return List.copyOf(listeners); }
}
