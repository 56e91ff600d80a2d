/*
 * Draws an AerokenesisCurrent entity as translucent geometry on the block atlas. It first works
 * out the camera's position in the entity's local space, then draws the current's body from its
 * motion and kind, followed by line segments joining the recorded trail points relative to the
 * interpolated centre. One push/pop pair keeps the added translation from leaking into other
 * renderers.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.milator.AerokenesisCurrent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class AerokenesisCurrentRenderer extends EntityRenderer<AerokenesisCurrent> {
    public AerokenesisCurrentRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0;
    }

    @Override
    public ResourceLocation m_5478_(AerokenesisCurrent current) {
        return TextureAtlas.f_118259_;
    }

    @Override
    public void m_7392_(AerokenesisCurrent current, float yaw, float partialTick, PoseStack stack,
                       MultiBufferSource buffers, int light) {
        Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // camera position in the entity's local space
        var localCamera = new Matrix4f(stack.m_85850_().m_252922_()).invert()
            .transformPosition(new Vector3f());
        var cameraPosition = new Vec3(localCamera.x, localCamera.y, localCamera.z);
        stack.m_85836_();
        // Moves the origin to the local camera position, and the same position is also passed to
        // the drawing calls.
        stack.m_85837_(cameraPosition.f_82479_, cameraPosition.f_82480_, cameraPosition.f_82481_);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        AerokenesisVisuals.current(stack, consumer, Vec3.f_82478_, current.m_20184_(),
            cameraPosition, current.kind(), current.f_19797_ + partialTick, 1);
        var center = current.m_20318_(partialTick);
        Vec3 previous = null;
        int segment = 0;
        for (Vec3 trailPosition : current.trail) {
            // Consecutive points are only joined when their m_82557_ value is below 16, and the
            // far point still becomes the next start. Kind 1 gets the wider .04 line, and the last
            // argument grows by .35 for every 12 segments drawn, because segment only counts
            // segments that were drawn.
            if (previous != null && previous.m_82557_(trailPosition) < 16)
                AerokenesisVisuals.line(stack, consumer, previous.m_82546_(center),
                    trailPosition.m_82546_(center), cameraPosition,
                    current.kind() == 1 ? .04 : .022,
                    segment++ / 12f * .35f);
            previous = trailPosition;
        }
        stack.m_85849_();
    }
}
