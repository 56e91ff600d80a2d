/*
 * Draws cosmic staff effect entities as quads in one buffer. Render computes progress from age
 * over life plus a fade alpha, and for kinds 3 and 7 it moves to the owner. It then switches on
 * kind to combine tube, ring and shell. Those helpers all emit through quad and vertex, which
 * write four vertices at a time. The compress renderers reuse circle for their loops. Kinds
 * outside 0–8 draw nothing.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.milator.CosmicStaffEffect;

/** Renders Cosmic Staff effects as tubes, rings and shells chosen by the effect kind. */
public final class CosmicStaffEffectRenderer extends EntityRenderer<CosmicStaffEffect> {
    public CosmicStaffEffectRenderer(EntityRendererProvider.Context context) { super(context); }
    @Override public ResourceLocation m_5478_(CosmicStaffEffect effect) { return new ResourceLocation("sbs", "textures/item/cosmic_staff.png"); }

    @Override public void m_7392_(CosmicStaffEffect e, float yaw, float pt, PoseStack p, MultiBufferSource buffer, int light) {
        // Alpha stays 1 until a=0.8 and then falls linearly to 0 at a=1. For example, a=0.9 gives
        // 0.5.
        float t = e.f_19797_ + pt, a = Math.min(1f, t / e.life()), alpha = Math.min(1f, (1 - a) * 5f);
        VertexConsumer c = buffer.m_6299_(RenderType.m_110502_());
        p.m_85836_();
        // Kinds 3 and 7 centre one block above the owner's interpolated position. If the owner
        // cannot be found, they stay at the effect's own position.
        if (e.kind() == 3 || e.kind() == 7) {
            Entity owner = e.m_9236_().m_6815_(e.ownerId());
            if (owner != null) {
                Vec3 destination = owner.m_20318_(pt).m_82520_(0, 1, 0);
                Vec3 local = e.m_20318_(pt);
                p.m_85837_(destination.f_82479_ - local.f_82479_, destination.f_82480_ - local.f_82480_, destination.f_82481_ - local.f_82481_);
            }
        }
        switch (e.kind()) {
            case 0, 1, 6 -> {
                // Three nested tubes run along the vector: a faint halo at 2.8r, a body at r, and
                // a bright core at 0.32r. Kind 1 is the thickest.
                double r = e.kind() == 1 ? .24 : e.kind() == 6 ? .11 : .1;
                tube(c, p, Vec3.f_82478_, e.vector(), r * 2.8, alpha * .12f, false);
                tube(c, p, Vec3.f_82478_, e.vector(), r, alpha * .55f, false);
                tube(c, p, Vec3.f_82478_, e.vector(), r * .32, alpha * .9f, true);
                // Kinds 0 and 1 add a ring that expands from 0.25 to 0.75.
                if (e.kind() != 6) ring(c, p, Vec3.f_82478_, .25 + a * .5, .05, 2, t * .08, alpha * .7f);
            }
            // Kinds 2 and 8 draw three perpendicular rings that grow from 0.2 to 4.0 or 6.0. Their
            // half-width shrinks from 0.155 to 0.035.
            case 2, 8 -> { double r = .2 + a * (e.kind() == 2 ? 3.8 : 5.8); for (int axis = 0; axis < 3; axis++) ring(c, p, Vec3.f_82478_, r, .12 * (1 - a) + .035, axis, 0, alpha * (e.kind() == 2 ? .8f : .3f)); }
            case 3 -> {
                // When the viewing player owns the effect and the camera option check holds, the
                // shell and rings drop to about a fifth of their alpha.
                boolean local = Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_19879_() == e.ownerId() && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
                shell(c, p, 1.25, alpha * (local ? .014f : .065f));
                for (int axis = 0; axis < 3; axis++) ring(c, p, Vec3.f_82478_, 1.27, .018, axis, t * .012, alpha * (local ? .12f : .6f));
            }
            // The three rings pulse by ±0.25 around 1.5, each with a phase of its own.
            case 4 -> { shell(c, p, .5, alpha * .18f); for (int axis = 0; axis < 3; axis++) ring(c, p, Vec3.f_82478_, 1.5 + Math.sin(t * .1 + axis) * .25, .055, axis, t * .05 + axis, alpha * .8f); }
            // Kind 5 fades with 1−a rather than alpha, so it dims from the very start.
            case 5 -> { shell(c, p, .15 + a * 1.6, (1 - a) * .25f); for (int axis = 0; axis < 3; axis++) ring(c, p, Vec3.f_82478_, .2 + a * 2, .09 * (1 - a), axis, 0, (1 - a) * .8f); }
            case 7 -> { for (int axis = 0; axis < 3; axis++) ring(c, p, Vec3.f_82478_, 1.1 + Math.sin(t * .1) * .08, .03, axis, t * .025, alpha * .45f); }
        }
        p.m_85849_();
    }

    static void vertex(VertexConsumer c, PoseStack p, Vec3 v, float a, boolean core) {
        // Core vertices get higher green and blue than non-core ones, and red is always 1.
        c.m_252986_(p.m_85850_().m_252922_(), (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_).m_85950_(1f, core ? .98f : .83f, core ? .87f : .25f, a).m_5752_();
    }
    static void quad(VertexConsumer c, PoseStack p, Vec3 a, Vec3 b, Vec3 d, Vec3 e, float alpha, boolean core) { vertex(c, p, a, alpha, core); vertex(c, p, b, alpha, core); vertex(c, p, d, alpha, core); vertex(c, p, e, alpha, core); }
    static void tube(VertexConsumer c, PoseStack p, Vec3 a, Vec3 b, double r, float alpha, boolean core) {
        // Segments with a squared length under 1e-4 are skipped. The reference axis switches to x
        // when the direction is nearly vertical, so the cross products give a valid perpendicular
        // frame.
        Vec3 f = b.m_82546_(a); if (f.m_82556_() < 1e-4) return; Vec3 d = f.m_82541_(); Vec3 x = d.m_82537_(Math.abs(d.f_82480_) > .9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_(), y = d.m_82537_(x);
        // The tube has twelve sides, each spanning 30°.
        for (int i = 0; i < 12; i++) { double u0 = i * Math.PI / 6, u1 = (i + 1) * Math.PI / 6; Vec3 n0 = x.m_82490_(Math.cos(u0) * r).m_82549_(y.m_82490_(Math.sin(u0) * r)), n1 = x.m_82490_(Math.cos(u1) * r).m_82549_(y.m_82490_(Math.sin(u1) * r)); quad(c, p, a.m_82549_(n0), a.m_82549_(n1), b.m_82549_(n1), b.m_82549_(n0), alpha, core); }
    }
    /**
     * Axis 0 maps to the XZ plane, 1 to YZ, and any other value to XY. For example, circle(1, 0,
     * 2) is (1, 0, 0).
     */
    static Vec3 circle(double r, double u, int axis) { double x = r * Math.cos(u), y = r * Math.sin(u); return switch (axis) { case 0 -> new Vec3(x, 0, y); case 1 -> new Vec3(0, x, y); default -> new Vec3(x, y, 0); }; }
    /**
     * A band from r−w to r+w is built from 64 segments, and offset rotates its start.
     */
    static void ring(VertexConsumer c, PoseStack p, Vec3 center, double r, double w, int axis, double offset, float alpha) { for (int i = 0; i < 64; i++) { double u0 = i * Math.PI / 32 + offset, u1 = (i + 1) * Math.PI / 32 + offset; quad(c, p, center.m_82549_(circle(r - w, u0, axis)), center.m_82549_(circle(r + w, u0, axis)), center.m_82549_(circle(r + w, u1, axis)), center.m_82549_(circle(r - w, u1, axis)), alpha, false); } }
    static Vec3 sphere(double r, double lat, double lon) { return new Vec3(r * Math.cos(lat) * Math.cos(lon), r * Math.sin(lat), r * Math.cos(lat) * Math.sin(lon)); }
    /**
     * Eight latitude bands run from −π/2 to π/2 across sixteen π/8 longitude steps, making 128
     * quads.
     */
    static void shell(VertexConsumer c, PoseStack p, double r, float alpha) { for (int lat = 0; lat < 8; lat++) for (int lon = 0; lon < 16; lon++) { double a = -Math.PI / 2 + lat * Math.PI / 8, a1 = a + Math.PI / 8, o = lon * Math.PI / 8, o1 = o + Math.PI / 8; quad(c, p, sphere(r, a, o), sphere(r, a1, o), sphere(r, a1, o1), sphere(r, a, o1), alpha, false); } }
}
