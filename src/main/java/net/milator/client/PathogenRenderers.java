/*
 * Draws pathogen sources as translucent coloured quads through one vertex consumer. The Source
 * renderer decides visibility, fades alpha over the last 40 ticks before expiry and turns the pose
 * by face in mode 1. It then hands radius, time, mode and alpha to the shared draw, which
 * PathogenPreview also calls directly. draw picks one of three shapes by mode and builds
 * everything from quad, with ring as a band of quads. All positions come from index-based
 * formulas, so the same time always gives the same picture.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.milator.PathogenSource;

public final class PathogenRenderers {
    /** Pathogen source; anything but a death cloud (mode 2) is drawn only for its owner. */
    public static final class Source extends EntityRenderer<PathogenSource> {
        public Source(EntityRendererProvider.Context context) { super(context); }
        /**
         * m_7392_ below draws with YakaTrailRenderType.LINE, not with this texture.
         */
        @Override public ResourceLocation m_5478_(PathogenSource source) {
            return new ResourceLocation("minecraft", "textures/particle/particles.png");
        }
        @Override public void m_7392_(PathogenSource source, float yaw, float partial, PoseStack pose,
                                     MultiBufferSource buffers, int light) {
            Minecraft minecraft = Minecraft.m_91087_();
            // Death clouds (mode 2) show to everyone. Other modes need a non-null f_91074_ whose
            // m_20148_ equals ownerId, and are skipped when it is null.
            if (source.mode() != 2 && (minecraft.f_91074_ == null || !minecraft.f_91074_.m_20148_().equals(source.ownerId()))) return;
            // Ticks left before expires, divided by 40 and clamped to 0..1: 20 left gives 0.5, 60
            // left gives 1, and past expiry gives 0.
            float alpha = Math.max(0, Math.min(1, (source.expires() - source.m_9236_().m_46467_() - partial) / 40));
            VertexConsumer consumer = buffers.m_6299_(YakaTrailRenderType.LINE);
            // The push and pop keep the face rotation from leaking into super's drawing.
            pose.m_85836_();
            // Face 1 keeps the default orientation. Face 0 turns 180 degrees; faces 2 and 3 turn
            // ±90 about one axis and faces 4 and 5 ±90 about the other, turning the flat mode-1
            // patch with them.
            if (source.mode() == 1) switch (source.face()) {
                case 0 -> pose.m_252781_(Axis.f_252529_.m_252977_(180));
                case 2 -> pose.m_252781_(Axis.f_252529_.m_252977_(-90));
                case 3 -> pose.m_252781_(Axis.f_252529_.m_252977_(90));
                case 4 -> pose.m_252781_(Axis.f_252403_.m_252977_(90));
                case 5 -> pose.m_252781_(Axis.f_252403_.m_252977_(-90));
            }
            draw(pose, consumer, source.radius(), source.f_19797_ + partial, source.mode(), alpha);
            pose.m_85849_();
            super.m_7392_(source, yaw, partial, pose, buffers, light);
        }
    }

    /**
     * The shape depends only on mode: 1 gives a flat smear, 0 a ring with motes, and any other
     * value the mist. intensity scales every alpha, and mode 1 ignores radius and time.
     */
    public static void draw(PoseStack pose, VertexConsumer consumer, float radius, float time, int mode, float intensity) {
        if (mode == 1) {
            for (int i = 0; i < 9; i++) {
                // Scattered by index: i=2 gives x=(14%11-5)*0.045=-0.09 and z=(6%9-4)*0.04=0.08.
                // Each quad is 0.08 by 0.12 and sits just below y=0.
                double x = ((i * 7) % 11 - 5) * 0.045, z = ((i * 3) % 9 - 4) * 0.04;
                quad(pose, consumer, new Vec3(x, -0.035, z), new Vec3(x + 0.08, -0.035, z),
                        new Vec3(x + 0.08, -0.035, z + 0.12), new Vec3(x, -0.035, z + 0.12), 0.38f, 0.70f, 0.58f, intensity * 0.35f);
            }
            return;
        }
        if (mode == 0) {
            // A faint rotating ring and drifting motes.
            ring(pose, consumer, new Vec3(0, -0.8, 0), radius, time * 0.008f, 0.30f, 0.65f, 0.57f, 0.24f * intensity);
            for (int i = 0; i < 10; i++) {
                // Motes are 2.4 radians apart at 0.25 to 0.9 of the radius. For i=1 the fraction
                // is 7/13, so the distance is about 0.60×radius. Each bobs ±0.4 on its own phase.
                double angle = i * 2.4 + time * 0.013, distance = radius * (0.25 + 0.65 * ((i * 7) % 13) / 13.0);
                Vec3 from = new Vec3(Math.cos(angle) * distance, Math.sin(time * 0.022 + i) * 0.4, Math.sin(angle) * distance);
                quad(pose, consumer, from.m_82520_(-0.04, 0, 0), from.m_82520_(0.04, 0, 0), from.m_82520_(0.04, 0.12, 0), from.m_82520_(-0.04, 0.12, 0), 0.42f, 0.77f, 0.65f, 0.20f * intensity);
            }
            return;
        }
        // Crossed quads scattered over the radius form the mist.
        for (int i = 0; i < 34; i++) {
            // Stepping by the golden angle spreads the 34 cells evenly. (i*11)%31/31 keeps the
            // distance between 0.15 and about 0.88 of the radius, and centres bob ±0.65 around
            // y=0.20.
            double angle = i * 2.39996 + time * 0.009, distance = radius * (0.15 + 0.75 * ((i * 11) % 31) / 31.0);
            Vec3 center = new Vec3(Math.cos(angle) * distance, 0.20 + Math.sin(i * 1.7 + time * 0.012) * 0.65,
                    Math.sin(angle) * distance);
            // Size and shade cycle with i: half-width 0.18 to 0.66, half-height 0.25 to 0.67, and
            // alpha 0.09 to 0.165 before intensity.
            double halfWidth = 0.18 + (i % 5) * 0.12, height = 0.25 + (i % 4) * 0.14;
            float shade = (0.09f + (i % 4) * 0.025f) * intensity;
            // Each cell gets two perpendicular vertical quads, one along x and one along z, so the
            // puff shows width from any horizontal view.
            quad(pose, consumer, center.m_82520_(-halfWidth, -height, 0), center.m_82520_(halfWidth, -height, 0), center.m_82520_(halfWidth, height, 0), center.m_82520_(-halfWidth, height, 0), 0.24f, 0.21f, 0.27f, shade);
            quad(pose, consumer, center.m_82520_(0, -height, -halfWidth), center.m_82520_(0, -height, halfWidth), center.m_82520_(0, height, halfWidth), center.m_82520_(0, height, -halfWidth), 0.35f, 0.30f, 0.39f, shade);
        }
        // This base ring does not rotate; its radius pulses between 0.63 and 0.87 of radius.
        ring(pose, consumer, new Vec3(0, -0.65, 0), radius * (0.75 + 0.12 * Math.sin(time * 0.03)), 0, 0.45f, 0.35f, 0.39f, 0.12f * intensity);
    }

    /**
     * Builds a flat band 0.036 wide from 32 segments of π/16. It skips segments 0, 7, 14, 21 and
     * 28, so 27 are drawn with gaps. offset rotates the whole ring in radians.
     */
    static void ring(PoseStack pose, VertexConsumer consumer, Vec3 center, double radius, float offset, float red, float green, float blue, float alpha) {
        for (int i = 0; i < 32; i++) if (i % 7 != 0) {
            double a = i * Math.PI / 16 + offset, b = (i + 1) * Math.PI / 16 + offset;
            quad(pose, consumer, center.m_82520_(Math.cos(a) * (radius - 0.018), 0, Math.sin(a) * (radius - 0.018)),
                    center.m_82520_(Math.cos(a) * (radius + 0.018), 0, Math.sin(a) * (radius + 0.018)),
                    center.m_82520_(Math.cos(b) * (radius + 0.018), 0, Math.sin(b) * (radius + 0.018)),
                    center.m_82520_(Math.cos(b) * (radius - 0.018), 0, Math.sin(b) * (radius - 0.018)), red, green, blue, alpha);
        }
    }

    /**
     * Emits the corners in the order given, each through the pose's matrix at call time, with
     * position and colour only.
     */
    static void quad(PoseStack pose, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float red, float green, float blue, float alpha) {
        for (Vec3 point : new Vec3[] {a, b, c, d}) consumer.m_252986_(pose.m_85850_().m_252922_(),
                (float)point.f_82479_, (float)point.f_82480_, (float)point.f_82481_).m_85950_(red, green, blue, alpha).m_5752_();
    }
}
