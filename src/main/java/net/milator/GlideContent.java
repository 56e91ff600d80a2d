/*
 * Registers the glide track entity type and the glow block that glide tracks use, and hooks the
 * track's attribute setup onto an event bus.
 */
package net.milator;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

public final class GlideContent {
    /**
     * A misc-category entity type with a 1 by 0.1 size, built under the id sbs:glide_track and
     * registered through SidewaysMod.ENTITIES.
     */
    public static final RegistryObject<EntityType<GlideTrackEntity>> TRACK =
            SidewaysMod.ENTITIES.register("glide_track", () -> EntityType.Builder
                    .m_20704_(GlideTrackEntity::new, MobCategory.MISC)
                    .m_20699_(1F, .1F).m_20702_(96).m_20717_(1).m_20719_()
                    .m_20712_("sbs:glide_track"));
    /**
     * Gives light level 10 in every state and is registered in AwakeningContent.BLOCKS;
     * GlideGlowBlock itself removes collision and rendering.
     */
    public static final RegistryObject<GlideGlowBlock> GLOW =
            AwakeningContent.BLOCKS.register("glide_glow", () -> new GlideGlowBlock(
                    BlockBehaviour.Properties.m_284310_().m_280170_().m_60910_()
                            .m_60955_().m_222994_().m_60913_(-1F, 3_600_000F)
                            .m_60953_(state -> 10)));

    /**
     * Pass the bus that fires EntityAttributeCreationEvent; the track type gets LivingEntity's
     * base attributes with Attributes.f_22276_ set to 1.0.
     */
    public static void init(IEventBus bus) {
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(
                TRACK.get(), LivingEntity.m_21183_()
                        .m_22268_(Attributes.f_22276_, 1.0).m_22265_()));
    }
}
