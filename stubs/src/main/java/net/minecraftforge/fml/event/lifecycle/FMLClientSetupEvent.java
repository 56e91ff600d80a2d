// Stand-in for Forge 47 (net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent): only what is called.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    public FMLClientSetupEvent() {}

    public void enqueueWork(Runnable work) { work.run(); }
}
