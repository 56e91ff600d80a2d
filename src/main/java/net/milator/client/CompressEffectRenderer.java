/*
 * Draws a compress effect entity as camera-facing line strokes. The render method turns the
 * entity's age into a progress value that reaches 1 after 24 ticks, and works out where the camera
 * sits relative to the entity. It hands both to mesh, which builds rings, spokes and kind-specific
 * extras from stroke quads. For kind 1 with a nonzero block id it also draws that block, scaled up
 * and then down during the animation. The marble renderer reuses stroke.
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.milator.CompressEffect;

/** Renders the Compress effect as a line-geometry tween, with an optional shrinking block. */
public final class CompressEffectRenderer extends EntityRenderer<CompressEffect> {
    public CompressEffectRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override public ResourceLocation m_5478_(CompressEffect effect) { return new ResourceLocation("sbs", "textures/item/compress_glass.png"); }

    /**
     * Draws segment a→b as one flat quad of half-width t, turned to face cam. Its corners are a+s,
     * a−s, b−s and b+s. The 0xRRGGBB colour is split into 0..1 floats, so 0x61DDED gives a red of
     * 97/255 ≈ 0.38.
     */
    static void stroke(PoseStack p, VertexConsumer c, Vec3 a, Vec3 b, Vec3 cam, double t, float alpha, int rgb) {
        // Segments with almost no length are skipped, because their side vector would be zero.
        if (a.m_82557_(b) < 1.0e-10) return;
        Vec3 side = b.m_82546_(a).m_82537_(cam.m_82546_(a));
        // When the segment points straight at the camera, the cross product vanishes, so a fixed x
        // axis keeps the quad from collapsing.
        Vec3 s = (side.m_82556_() < 1.0e-9 ? new Vec3(1, 0, 0) : side.m_82541_()).m_82490_(t);
        for (Vec3 v : new Vec3[]{a.m_82549_(s), a.m_82546_(s), b.m_82546_(s), b.m_82549_(s)})
            c.m_252986_(p.m_85850_().m_252922_(), (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_).m_85950_(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, alpha).m_5752_();
    }

    /**
     * The parameter k picks extras, r is the base radius, and a is the progress, which is clamped
     * below. The offset p2 moves the centre only for kind 0. The vector cam must be in the same
     * local space as the geometry.
     */
    public static void mesh(PoseStack p, VertexConsumer c, int k, float r, Vec3 p2, float a, Vec3 cam) {
        // s is the clamped progress; eased is its smoothstep, used for radius and centre travel
        float s = Math.max(0, Math.min(1, a)); double eased = s * s * (3 - 2 * s); double rr = Math.max(.04, r * (k == 1 ? eased : 1 - eased)); float al = (float) Math.sin(Math.PI * s) * .85f;
        Vec3 c0 = k == 0 ? p2.m_82490_(eased) : Vec3.f_82478_;
        // Each strand is a closed 33-point loop, and the π/16 step spans 2π. Even strands turn +5s
        // rad and odd strands −5s rad, each offset by 2.1 rad. circle puts each strand in its own
        // axis plane, and the sine term wobbles the radius by ±10%.
        for (int strand = 0; strand < 3; strand++) {
            Vec3 pr = null;
            for (int i = 0; i <= 32; i++) {
                double t = i * Math.PI / 16 + (strand % 2 == 0 ? 1 : -1) * s * 5 + strand * 2.1;
                Vec3 q = c0.m_82549_(CosmicStaffEffectRenderer.circle(rr * (1 + .1 * Math.sin(t * 3 + s * 6)), t, strand));
                if (pr != null) {
                    // A wide cyan stroke is drawn under a thin pale core for a glowing line.
                    stroke(p, c, pr, q, cam, .025, al, 0x61DDED);
                    stroke(p, c, pr, q, cam, .006, al, 0xECFFF8);
                }
                pr = q;
            }
        }
        // The bits of i choose the signs of the eight cube corners at 0.62·rr. Each corner is
        // joined to a point 0.38 of the way inward, which bobs vertically with s.
        for (int i = 0; i < 8; i++) {
            Vec3 outer = new Vec3((i & 1) == 0 ? -1 : 1, (i & 2) == 0 ? -1 : 1, (i & 4) == 0 ? -1 : 1).m_82490_(rr * .62);
            Vec3 lattice = outer.m_82490_(.38).m_82520_(0, Math.sin(s * 6 + i) * rr * .18, 0);
            stroke(p, c, c0.m_82549_(outer), c0.m_82549_(lattice), cam, .018, al * .8f, 0xD9F5FF);
        }
        if (k == 0 && p2.m_82556_() > .01) {
            // A 20-step path runs from the origin to p2. Its sideways wiggle is largest mid-path
            // and shrinks to nothing as s reaches 1.
            Vec3 old = Vec3.f_82478_; for (int i = 1; i <= 20; i++) { double n = i / 20.0, ang = n * 10 - s * 9, off = Math.sin(n * Math.PI) * (1 - s) * 0.2; Vec3 q = p2.m_82490_(n).m_82520_(Math.cos(ang) * off, Math.sin(ang) * off, 0); stroke(p, c, old, q, cam, .014, al * .75f, 0x8BF0ED); old = q; }
        }
        // Kinds 2 and 4 add nine rays that stretch outward from 0.4s to 1.3s.
        if (k == 2 || k == 4) for (int i = 0; i < 9; i++) { double t = i * Math.PI * 2 / 9 + s; Vec3 d = new Vec3(Math.cos(t), Math.sin(t), Math.sin(t * 2) * .4); stroke(p, c, d.m_82490_(s * .4), d.m_82490_(s * 1.3), cam, .02, al, 0xE5FFF2); }
        // Kind 5 adds twelve wide, faint, short strokes scattered within a radius that grows with
        // s.
        if (k == 5) for (int i = 0; i < 12; i++) { double t = i * 2.4; Vec3 q = new Vec3(Math.cos(t) * s * r, Math.sin(i * 1.7) * s * .55, Math.sin(t) * s * r); stroke(p, c, q, q.m_82520_(.12, .18, 0), cam, .12, al * .25f, 0xC3D7DD); }
    }

    @Override public void m_7392_(CompressEffect e, float yaw, float pt, PoseStack p, MultiBufferSource buffer, int light) {
        // The partial tick keeps progress smooth between ticks. For example, age 12 gives a=0.5.
        float a = Math.min(1f, (e.f_19797_ + pt) / 24f);
        // The camera position minus the interpolated entity position gives the camera in the pose
        // stack's starting space, which stroke needs.
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(e.m_20318_(pt));
        mesh(p, buffer.m_6299_(YakaTrailRenderType.LINE), e.kind(), e.radius(), e.end(), a, cam);
        // The endpoints are excluded, because there the scale z is about zero.
        if (e.block() != 0 && e.kind() == 1 && a > .001f && a < .999f) {
            BlockState state = Block.m_49803_(e.block());
            // The scale peaks at 1.5·radius when a=0.5.
            float z = (float) (Math.sin(a * Math.PI) * e.radius() * 1.5);
            // Push and pop keep the spin and scale off later drawing. The final −0.5 shift centres
            // the unit block on the origin before it is scaled.
            p.m_85836_(); p.m_252781_(Axis.f_252436_.m_252961_(a * 1.2f)); p.m_252781_(Axis.f_252403_.m_252961_((1 - a) * .12f)); p.m_85841_(z, z, z); p.m_85837_(-.5, -.5, -.5); Minecraft.m_91087_().m_91289_().m_110912_(state, p, buffer, light, OverlayTexture.f_118083_); p.m_85849_();
        }
    }
}
