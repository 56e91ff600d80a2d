// Stand-in for Minecraft 1.20.1 (net.minecraft.world.damagesource.DamageTypes): only what is called.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Lists only some of the game's keys: in_fire, lava, on_fire and others are absent.
 */
public interface DamageTypes {
    ResourceKey<DamageType> f_268450_ = key("lightning_bolt");
    ResourceKey<DamageType> f_268612_ = key("in_wall");
    ResourceKey<DamageType> f_268613_ = key("cramming");
    ResourceKey<DamageType> f_268722_ = key("drown");
    ResourceKey<DamageType> f_268441_ = key("starve");
    ResourceKey<DamageType> f_268513_ = key("falling_stalactite");
    ResourceKey<DamageType> f_268671_ = key("fall");
    ResourceKey<DamageType> f_268576_ = key("fly_into_wall");
    ResourceKey<DamageType> f_268724_ = key("fell_out_of_world");
    ResourceKey<DamageType> f_268515_ = key("magic");
    ResourceKey<DamageType> f_268493_ = key("wither");
    ResourceKey<DamageType> f_268482_ = key("dragon_breath");
    ResourceKey<DamageType> f_268669_ = key("stalagmite");
    ResourceKey<DamageType> f_268444_ = key("freeze");
    ResourceKey<DamageType> f_268440_ = key("thorns");
    ResourceKey<DamageType> f_268659_ = key("falling_block");
    ResourceKey<DamageType> f_268526_ = key("falling_anvil");
    ResourceKey<DamageType> f_268656_ = key("sting");
    ResourceKey<DamageType> f_268585_ = key("cactus");
    ResourceKey<DamageType> f_268464_ = key("player_attack");
    ResourceKey<DamageType> f_268511_ = key("mob_attack_no_aggro");
    ResourceKey<DamageType> f_268566_ = key("mob_attack");
    ResourceKey<DamageType> f_268739_ = key("arrow");
    ResourceKey<DamageType> f_268714_ = key("trident");
    ResourceKey<DamageType> f_268425_ = key("thrown");
    ResourceKey<DamageType> f_268448_ = key("player_explosion");
    ResourceKey<DamageType> f_268530_ = key("indirect_magic");
    ResourceKey<DamageType> f_268469_ = key("sweet_berry_bush");
    ResourceKey<DamageType> f_268565_ = key("explosion");
    ResourceKey<DamageType> f_268679_ = key("sonic_boom");
    ResourceKey<DamageType> f_286979_ = key("generic_kill");
    ResourceKey<DamageType> f_268433_ = key("generic");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }
}
