// Stand-in for Minecraft 1.20.1 (net.minecraft.tags.DamageTypeTags): only what is called. Members as in vanilla 1.20.1 data.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;

/**
 * Each tag's members here are fixed lists bound when the interface loads; in the game a TagKey
 * holds no members and tag contents come from loaded data packs.
 */
public interface DamageTypeTags {
    /** BYPASSES_ENCHANTMENTS */
    TagKey<DamageType> f_268413_ = TagKey.vanilla(Registries.f_268580_, "bypasses_enchantments", "sonic_boom");
    /** IS_EXPLOSION */
    TagKey<DamageType> f_268415_ = TagKey.vanilla(Registries.f_268580_, "is_explosion", "fireworks", "explosion", "player_explosion", "bad_respawn_point");
    /** IS_FREEZING */
    TagKey<DamageType> f_268419_ = TagKey.vanilla(Registries.f_268580_, "is_freezing", "freeze");
    /** BYPASSES_RESISTANCE */
    TagKey<DamageType> f_268437_ = TagKey.vanilla(Registries.f_268580_, "bypasses_resistance", "fell_out_of_world", "generic_kill");
    /** BYPASSES_ARMOR */
    TagKey<DamageType> f_268490_ = TagKey.vanilla(Registries.f_268580_, "bypasses_armor", "on_fire", "in_wall", "cramming", "drown", "fly_into_wall",
            "generic", "wither", "dragon_breath", "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic", "fell_out_of_world",
            "generic_kill", "sonic_boom", "outside_border");
    /** IS_PROJECTILE */
    TagKey<DamageType> f_268524_ = TagKey.vanilla(Registries.f_268580_, "is_projectile", "arrow", "trident", "mob_projectile",
            "unattributed_fireball", "fireball", "wither_skull", "thrown");
    /** IS_FALL */
    TagKey<DamageType> f_268549_ = TagKey.vanilla(Registries.f_268580_, "is_fall", "fall", "stalagmite");
    /** BYPASSES_EFFECTS */
    TagKey<DamageType> f_268630_ = TagKey.vanilla(Registries.f_268580_, "bypasses_effects", "starve");
    /** WITCH_RESISTANT_TO */
    TagKey<DamageType> f_268731_ = TagKey.vanilla(Registries.f_268580_, "witch_resistant_to", "magic", "indirect_magic", "sonic_boom", "thorns");
    /** BYPASSES_INVULNERABILITY */
    TagKey<DamageType> f_268738_ = TagKey.vanilla(Registries.f_268580_, "bypasses_invulnerability", "fell_out_of_world", "generic_kill");
    /** IS_FIRE */
    TagKey<DamageType> f_268745_ = TagKey.vanilla(Registries.f_268580_, "is_fire", "in_fire", "on_fire", "lava", "hot_floor",
            "unattributed_fireball", "fireball");
}
