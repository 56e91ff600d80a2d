// Stand-in for Forge 47 (net.minecraftforge.common.ForgeMod): Forge's own attributes that mods name by id
// (forge:swim_speed), registered from Forge's mod construction, which FML runs before any other mod's.
package net.minecraftforge.common;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.Keys.ATTRIBUTES, "forge");

    public static final RegistryObject<Attribute> SWIM_SPEED = ATTRIBUTES.register("swim_speed",
            () -> new RangedAttribute("forge.swim_speed", 1.0D, 0.0D, 1024.0D));

    public ForgeMod() {
        ATTRIBUTES.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
