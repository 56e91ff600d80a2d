// Stand-in for Forge 47 (net.minecraftforge.client.event.RegisterClientReloadListenersEvent): only what is called.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners;

    public RegisterClientReloadListenersEvent(List<PreparableReloadListener> listeners) { this.listeners = listeners; }

    /**
     * Adds to the given list, whereas Forge registers the listener on the client's resource
     * manager.
     */
    public void registerReloadListener(PreparableReloadListener reloadListener) { listeners.add(reloadListener); }
}
