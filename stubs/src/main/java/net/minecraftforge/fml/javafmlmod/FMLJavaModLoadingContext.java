// Stand-in for Forge 47 (net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext): only what is
// called. One mod event bus (this JVM loads one mod).
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private final IEventBus modEventBus = BusBuilder.builder().build();

    public static FMLJavaModLoadingContext get() { return INSTANCE; }

    public IEventBus getModEventBus() { return modEventBus; }
}
