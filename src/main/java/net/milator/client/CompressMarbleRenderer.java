/*
 * Draws a marble entity as its item model, spinning about the vertical axis, followed by line
 * strokes that reuse CompressEffectRenderer.stroke. The model is drawn inside a push and pop, so
 * its bob, spin and tilt-scale never reach the strokes. In flight with enough speed it adds a
 * fading trail behind the velocity. While held it adds two orbiting loops instead.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.milator.ThrownMarble;

/** Spinning marble with a motion trail in flight and orbit rings while held. */
public final class CompressMarbleRenderer extends EntityRenderer<ThrownMarble> {
    public CompressMarbleRenderer(EntityRendererProvider.Context context) { super(context); }
    @Override public ResourceLocation m_5478_(ThrownMarble marble) { return InventoryMenu.f_39692_; }

    @Override public void m_7392_(ThrownMarble marble, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffer, int light) {
        float age = marble.f_19797_ + partialTick; pose.m_85836_();
        // A held marble bobs ±0.035 with a period of about 52 ticks (2π/0.12).
        if (marble.held()) pose.m_85837_(0, Math.sin(age * .12) * .035, 0);
        pose.m_252781_(Axis.f_252436_.m_252961_(age * .16f)); pose.m_252781_(Axis.f_252403_.m_252961_(.35f)); pose.m_85841_(.42f, .42f, .42f);
        // The constant light value replaces the light argument, so the marble's brightness does
        // not follow the surroundings.
        Minecraft.m_91087_().m_91291_().m_269128_(marble.m_7846_(), ItemDisplayContext.FIXED, 15728880, OverlayTexture.f_118083_, pose, buffer, marble.m_9236_(), marble.m_19879_());
        pose.m_85849_();
        // The camera offset is computed after the pop, so it matches the untransformed space the
        // strokes use.
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(marble.m_20318_(partialTick));
        VertexConsumer line = buffer.m_6299_(YakaTrailRenderType.LINE);
        Vec3 velocity = marble.m_20184_();
        // The trail needs a squared speed above 1e-3. It is six segments along −velocity spanning
        // 0.7× velocity. Width and alpha fall linearly: segment 0 is 0.018 wide at 0.65 alpha, and
        // segment 3 is 0.009 at 0.325.
        if (!marble.held() && velocity.m_82556_() > 1.0e-3) for (int index = 0; index < 6; index++) {
            double start = index / 6.0; CompressEffectRenderer.stroke(pose, line, velocity.m_82490_(-start * .7), velocity.m_82490_(-(start + 1 / 6.0) * .7), camera, .018 * (1 - start), .65f * (float) (1 - start), 0x9BE8FA);
        }
        // Two loops of radius 0.18 lie in different planes through circle's axis choice. Their 21
        // points cover a full turn, and they rotate at 0.06 rad per tick.
        if (marble.held()) for (int strand = 0; strand < 2; strand++) { Vec3 previous = null; for (int index = 0; index <= 20; index++) { Vec3 point = CosmicStaffEffectRenderer.circle(.18, index * Math.PI / 10 + age * .06, strand); if (previous != null) CompressEffectRenderer.stroke(pose, line, previous, point, camera, .006, .55f, 0xA8F3EE); previous = point; } }
    }
}
