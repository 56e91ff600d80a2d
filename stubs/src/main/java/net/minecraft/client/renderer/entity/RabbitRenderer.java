// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.entity.RabbitRenderer): only what is called.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.RabbitModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Rabbit;

public class RabbitRenderer extends MobRenderer<Rabbit, RabbitModel<Rabbit>> {
    private static final ResourceLocation RABBIT_BROWN_LOCATION = new ResourceLocation("textures/entity/rabbit/brown.png");

    public RabbitRenderer(EntityRendererProvider.Context context) {
        super(context, new RabbitModel<>(RabbitModel.m_170882_().m_171564_()), 0.3F);
    }

    /**
     * This stub always returns the brown texture, while the real renderer picks by variant and
     * name.
     */
    @Override
    public ResourceLocation m_5478_(Rabbit rabbit) {
        return RABBIT_BROWN_LOCATION;
    }
}
