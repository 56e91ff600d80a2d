// Stand-in for Forge 47 (net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent): fired on the mod bus at setup.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    public FMLCommonSetupEvent() {}

    public void enqueueWork(Runnable work) { work.run(); }
}
