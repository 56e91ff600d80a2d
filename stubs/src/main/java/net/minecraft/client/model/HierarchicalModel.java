// Stand-in for Minecraft 1.20.1 (net.minecraft.client.model.HierarchicalModel): only what is called.
package net.minecraft.client.model;

import java.util.Optional;
import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
    public HierarchicalModel() {
        this(RenderType::m_110458_);
    }

    public HierarchicalModel(Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        m_142109_().m_104306_(pose, consumer, light, overlay, r, g, b, a);
    }

    public abstract ModelPart m_142109_();

    public Optional<ModelPart> m_233393_(String name) {
        if (name.equals("root")) return Optional.of(m_142109_());
        return m_142109_().m_171331_().filter(part -> part.m_233562_(name)).findFirst().map(part -> part.m_171324_(name));
    }
}
