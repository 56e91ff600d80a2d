/*
 * Wires Etrigan client rendering into Forge events. Effect entities that join a client level are
 * tracked in EFFECTS. Each client tick rebuilds TRANSITIONS from the live kind 3 and kind 7
 * effects. `arm` and `AssemblyLayer` then draw the Etrigan skin over a player's hand and body,
 * fading it in or out with the effect's progress. They render through `Tiles`, which cuts each
 * model quad into texture-sized tiles that appear one by one. `smoke` is a standalone check that
 * renders sample meshes and throws if their vertex counts are wrong.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.EtriganEffectEntity;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class EtriganClient {
    /**
     * Texture drawn over the player by both the arm and body paths, and reported as the texture of
     * `EtriganEffectRenderer`.
     */
    public static final ResourceLocation SKIN =
            new ResourceLocation("sbs", "textures/entity/etrigan.png");

    /**
     * Rebuilt from scratch at the end of every client tick, so a lookup only finds effects that
     * were still running at the last tick.
     */
    private static final Map<Integer, EtriganEffectEntity> TRANSITIONS = new HashMap<>();
    /**
     * Keyed by the effect's own m_19879_ value, so an effect that joins twice replaces its earlier
     * entry.
     */
    private static final Map<Integer, EtriganEffectEntity> EFFECTS = new HashMap<>();
    /**
     * Stays null until `layers` runs, and `arm` does nothing while it is null.
     */
    private static PlayerModel<AbstractClientPlayer> hands;

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Only levels whose f_46443_ flag is set are tracked, so effects joining any other level
        // are ignored.
        if (event.getLevel().f_46443_ && event.getEntity() instanceof EtriganEffectEntity effect) EFFECTS.put(effect.m_19879_(), effect);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase, so the map is not rebuilt twice in one tick.
        if (event.phase != TickEvent.Phase.END) return;
        TRANSITIONS.clear();
        var level = Minecraft.m_91087_().f_91073_;
        // With no level loaded, every tracked effect is dropped, and TRANSITIONS has already been
        // emptied above.
        if (level == null) { EFFECTS.clear(); return; }
        // Drops effects that m_213877_ reports, and effects from a level other than the current
        // one, so the map cannot keep old levels' entities.
        EFFECTS.values().removeIf(effect -> effect.m_213877_() || effect.m_9236_() != level);
        // Active transformation effects, keyed by the player they belong to
        for (EtriganEffectEntity effect : EFFECTS.values()) {
            // age(0) reads the age with no partial-tick offset, and effects at or past their life
            // are skipped.
            if (effect.age(0) >= effect.life()) continue;
            // If one owner has several live transitions, the one visited last in HashMap order
            // wins.
            if (effect.kind() == 3 || effect.kind() == 7) TRANSITIONS.put(effect.ownerId(), effect);
        }
    }

    /**
     * Builds one shared model for first-person hands, plus a separate model for each player skin
     * renderer.
     */
    public static void layers(EntityRenderersEvent.AddLayers event) {
        hands = new PlayerModel<>(event.getContext().m_174023_(ModelLayers.f_171162_), false);
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            // Each AssemblyLayer gets its own model, because the layer writes parent state into it
            // on every frame.
            if (renderer != null) renderer.m_115326_(new AssemblyLayer(renderer,
                    new PlayerModel<>(event.getContext().m_174023_(ModelLayers.f_171162_), false)));
        }
    }

    /**
     * Self-check that renders sample meshes off-screen and throws IllegalStateException on the
     * first bad vertex count.
     */
    public static void smoke() {
        int previous = -1;
        for (float progress : new float[]{0.0F, 0.50F, 1.0F}) {
            com.mojang.blaze3d.vertex.BufferBuilder buffer = new com.mojang.blaze3d.vertex.BufferBuilder(32_768);
            buffer.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85812_);
            // An 8×8×8 cube on a 64×64 texture has a UV span of 8/64 = 0.125 per face edge. Tiles
            // therefore cuts each face into 4×4 tiles, and 6 faces × 16 tiles × 4 vertices gives
            // 384.
            new ModelPart.Cube(0, 0, -4, -8, -4, 8, 8, 8, 0, 0, 0, false, 64, 64,
                    java.util.EnumSet.allOf(net.minecraft.core.Direction.class))
                    .m_171332_(new com.mojang.blaze3d.vertex.PoseStack().m_85850_(),
                            new Tiles(buffer, progress, true, 0xF000F0),
                            0xF000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            var rendered = buffer.m_231175_();
            int count = rendered.m_231198_().f_85734_();
            rendered.m_231200_();
            // Progress 0 must emit nothing and progress 1 must emit all 384 vertices. Each stage
            // must emit strictly more than the one before, so progress 0.5 must fall between 1 and
            // 383.
            if ((progress == 0.0F && count != 0) || (progress == 1.0F && count != 384)
                    || count <= previous) throw new IllegalStateException(
                    "Etrigan skin assembly mesh failed: " + progress + " / " + count);
            previous = count;
        }

        // Covers every kind branch of geometry at lives 0.1, 0.5 and 0.9.
        for (int kind : new int[]{1, 2, 3, 5, 7}) for (float life : new float[]{0.10F, 0.50F, 0.90F}) {
            var buffer = new com.mojang.blaze3d.vertex.BufferBuilder(131_072);
            buffer.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85815_);
            // These are the same age and fade values the entity renderer passes. Life 0.9 gives
            // age 36 and fade min(1, 0.1×5) = 0.5.
            EtriganEffectRenderer.geometry(kind, new net.minecraft.world.phys.Vec3(0, 0, 16), life * 40.0F, life,
                    Math.min(1.0F, (1.0F - life) * 5.0F), new com.mojang.blaze3d.vertex.PoseStack(), buffer);
            var rendered = buffer.m_231175_();
            int count = rendered.m_231198_().f_85734_();
            rendered.m_231200_();
            // Quads need a positive vertex count that is a multiple of four.
            if (count <= 0 || count % 4 != 0) throw new IllegalStateException("Etrigan effect mesh failed: " + kind);
        }

        System.out.println("SKIPZ_ETRIGAN_EFFECTS_PASS: every attack and transformation mesh emitted valid geometry at three animation stages");
        System.out.println("SKIPZ_ETRIGAN_MESH_PASS: skin quads subdivide and materialize progressively, complete UV face coverage");
    }

    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        EtriganEffectEntity effect = TRANSITIONS.get(event.getPlayer().m_19879_());
        // Returns early when there is no transition for this player, when `layers` has not run
        // yet, or when m_20145_ holds for the player.
        if (effect == null || hands == null || event.getPlayer().m_20145_()) return;
        // Kind 3 reverses progress so the skin dissolves; kind 7 builds it up.
        float progress = Math.min(1.0F, effect.age(Minecraft.m_91087_().m_91296_()) / effect.life());
        if (effect.kind() == 3) progress = 1.0F - progress;
        // The hand uses the same timing window as the arm group of the body layer. At progress
        // 0.6, alpha is (0.6 − 0.36)/0.45 ≈ 0.53.
        float alpha = Math.max(0.0F, Math.min(1.0F, (progress - 0.36F) / 0.45F));
        if (alpha <= 0.0F) return;
        // The shared model may still hold state from earlier calls, so these fields are reset
        // before the pose is set up.
        hands.f_102608_ = 0.0F;
        hands.f_102817_ = false;
        hands.f_102818_ = 0.0F;
        hands.m_6973_(event.getPlayer(), 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        boolean right = event.getArm() == HumanoidArm.RIGHT;
        ModelPart arm = right ? hands.f_102811_ : hands.f_102812_;
        ModelPart sleeve = right ? hands.f_103375_ : hands.f_103374_;
        // The x rotations are zeroed after setup, so the arm and sleeve are drawn unrotated in the
        // hand's pose.
        arm.f_104203_ = 0.0F;
        sleeve.f_104203_ = 0.0F;
        var pose = event.getPoseStack();
        pose.m_85836_();
        // A slight upscale puts the skin just outside the player's own arm, so it covers it.
        pose.m_85841_(1.008F, 1.008F, 1.008F);
        Tiles vertices = new Tiles(event.getMultiBufferSource().m_6299_(RenderType.m_110473_(SKIN)),
                alpha, effect.kind() == 7, event.getPackedLight());
        arm.m_104301_(pose, vertices, event.getPackedLight(), OverlayTexture.f_118083_);
        sleeve.m_104301_(pose, vertices, event.getPackedLight(), OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    // Draws the Etrigan skin over the player part by part, legs first and head last
    static class AssemblyLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        private final PlayerModel<AbstractClientPlayer> model;
        AssemblyLayer(PlayerRenderer parent, PlayerModel<AbstractClientPlayer> model) {
            super(parent);
            this.model = model;
        }
        @Override
        public void m_6494_(com.mojang.blaze3d.vertex.PoseStack pose, MultiBufferSource source,
                int light, AbstractClientPlayer player, float limb, float speed, float partial,
                float age, float yaw, float pitch) {
            // Looked up by player id, so it matches the ownerId keys built in tick.
            EtriganEffectEntity effect = TRANSITIONS.get(player.m_19879_());
            var viewer = Minecraft.m_91087_().f_91074_;
            // Also skips when the effect and player are in different levels, when there is no
            // local viewer, or when the distance passes 2304 (48 squared).
            if (effect == null || effect.m_9236_() != player.m_9236_() || player.m_20145_()
                    || viewer == null || player.m_20280_(viewer) > 2304.0D) return;

            float progress = Math.min(1.0F, effect.age(partial) / effect.life());
            if (effect.kind() == 3) progress = 1.0F - progress;
            // Copies the parent model's state into this model, then runs both animation setups
            // with this frame's values, so the overlay follows the player's pose.
            this.m_117386_().m_102872_(this.model);
            this.model.m_6839_(player, limb, speed, partial);
            this.model.m_6973_(player, limb, speed, age, yaw, pitch);
            var vertices = source.m_6299_(RenderType.m_110473_(SKIN));
            ModelPart[] parts = {this.model.f_102813_, this.model.f_102814_, this.model.f_103377_,
                    this.model.f_103376_, this.model.f_102810_, this.model.f_103378_, this.model.f_102811_,
                    this.model.f_102812_, this.model.f_103375_, this.model.f_103374_,
                    this.model.f_102808_, this.model.f_102809_};
            for (int i = 0; i < parts.length; i++) {
                // Parts start appearing in four groups: the first four at 0, the next two at 0.18,
                // the next four at 0.36 and the last two at 0.55. Each group takes 0.45 of
                // progress to become fully opaque.
                float start = i < 4 ? 0.0F : i < 6 ? 0.18F : i < 10 ? 0.36F : 0.55F;
                // Example: at progress 0.7, the last group has alpha (0.7 − 0.55)/0.45 ≈ 0.33 and
                // the others are at 1. At progress 1, every group reaches exactly 1.
                float alpha = Math.max(0.0F, Math.min(1.0F, (progress - start) / 0.45F));
                if (alpha <= 0.0F) continue;
                pose.m_85836_();
                // Applies the part's own offset and rotation to the pose. Scaling after this grows
                // the cube about the part's pivot.
                parts[i].m_104299_(pose);
                pose.m_85841_(1.012F, 1.012F, 1.012F);
                ModelPart part = parts[i];
                // Offset and rotation are saved because they are zeroed below for the draw.
                float x = part.f_104200_;
                float y = part.f_104201_;
                float z = part.f_104202_;
                float xr = part.f_104203_;
                float yr = part.f_104204_;
                float zr = part.f_104205_;
                // Zeroed so the render call does not apply the transform that the pose already
                // holds a second time.
                part.m_104227_(0.0F, 0.0F, 0.0F);
                part.m_171327_(0.0F, 0.0F, 0.0F);
                part.m_104301_(pose, new Tiles(vertices, alpha, effect.kind() == 7, light), light,
                        OverlayTexture.f_118083_);
                // Restores the values, so the shared model keeps its pose for later parts and
                // frames.
                part.m_104227_(x, y, z);
                part.m_171327_(xr, yr, zr);
                pose.m_85849_();
            }
        }
    }

    // Splits every incoming quad into small tiles that appear one by one as progress grows
    static final class Tiles implements VertexConsumer {
        private final VertexConsumer out;
        private final float progress;
        private final boolean rising;
        private final int light;
        /**
         * A negative value turns off row ordering, leaving the per-tile hash as the sole source of
         * timing.
         */
        private int rowOrigin = -1;
        /**
         * When set, only tiles that are not yet solid are drawn, with alpha 0.
         */
        private boolean inverse;

        Tiles(VertexConsumer out, float progress, int light, int rowOrigin, boolean inverse) {
            this(out, progress, light, rowOrigin);
            this.inverse = inverse;
        }

        Tiles(VertexConsumer out, float progress, int light, int rowOrigin) {
            this(out, progress, true, light);
            this.rowOrigin = rowOrigin;
        }

        Tiles(VertexConsumer out, float progress, boolean rising, int light) {
            this.out = out;
            this.progress = progress;
            this.rising = rising;
            this.light = light;
        }

        /**
         * Four corners per quad; slots 0–2 hold position and 3–4 hold texture UV.
         */
        private final float[][] corners = new float[4][8];
        /**
         * Number of vertices received for the current quad, from 0 to 3.
         */
        private int count;
        /**
         * The last normal received is used for every tile of the quad.
         */
        private float nx, ny, nz;

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            // Each incoming call fills the slots of the current corner; nothing is forwarded until
            // the quad is complete.
            corners[count][0] = (float) x;
            corners[count][1] = (float) y;
            corners[count][2] = (float) z;
            return this;
        }
        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            return this;
        }
        @Override
        public VertexConsumer m_7421_(float u, float v) {
            corners[count][3] = u;
            corners[count][4] = v;
            return this;
        }
        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }
        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }
        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            return this;
        }
        @Override
        public void m_7404_(int a, int b, int c, int d) {}
        @Override
        public void m_141991_() {}

        @Override
        public void m_5752_() {
            // Waits for the fourth vertex; the corners must follow 0→1→2→3 around the quad.
            if (++count < 4) return;
            // Tile counts come from UV edge length times 32. An edge spanning 0.125 in u gives
            // round(4) = 4 columns. At least one tile is always made.
            int columns = Math.max(1, Math.round(32 * (Math.abs(corners[1][3] - corners[0][3])
                    + Math.abs(corners[1][4] - corners[0][4]))));
            int rows = Math.max(1, Math.round(32 * (Math.abs(corners[3][3] - corners[0][3])
                    + Math.abs(corners[3][4] - corners[0][4]))));
            for (int column = 0; column < columns; column++) for (int row = 0; row < rows; row++) {
                float u0 = column / (float) columns;
                float v0 = row / (float) rows;
                float u1 = (column + 1.0F) / columns;
                float v1 = (row + 1.0F) / rows;
                float u = interpolate(3, (u0 + u1) * 0.5F, (v0 + v1) * 0.5F);
                float v = interpolate(4, (u0 + u1) * 0.5F, (v0 + v1) * 0.5F);
                // The hash is taken at the tile's texture center, rounded to 1/128, so each tile
                // keeps the same threshold in every frame and in every pass.
                int seed = Math.round(u * 128.0F) * 73_428_767 ^ Math.round(v * 128.0F) * 912_931;
                seed ^= seed >>> 13;
                float threshold = (seed & 1023) / 1024.0F;
                // Mixes 85% row position with 15% noise. Example: rowOrigin 10 at texel row 16
                // gives 0.85×(6/12) = 0.425 plus the noise share.
                if (rowOrigin >= 0) threshold = 0.85F * Math.max(0.0F, Math.min(1.0F,
                        (v * 64.0F - rowOrigin) / 12.0F)) + 0.15F * threshold;
                // Progress 0 shows nothing, even where the threshold is 0.
                boolean solid = progress > 0.0F && progress >= threshold;
                if (inverse ? solid : !solid) continue;
                // Newly shown tiles glow: alpha falls from 1 to 0 over 0.13 progress after their
                // threshold. At progress 1 the glow is cut to 0.
                float alpha = inverse || progress >= 1.0F ? 0.0F : Math.max(0.0F,
                        1.0F - (progress - threshold) / 0.13F);
                emit(u0, v0, alpha);
                emit(u1, v0, alpha);
                emit(u1, v1, alpha);
                emit(u0, v1, alpha);
            }
            // Resets for the next quad; a trailing partial quad would stay buffered.
            count = 0;
        }

        /**
         * Bilinear blend, where u runs from corner 0 to corner 1 and v from corner 0 to corner 3;
         * corner 2 is the far corner.
         */
        float interpolate(int component, float u, float v) {
            return (corners[0][component] * (1.0F - u) + corners[1][component] * u) * (1.0F - v)
                    + (corners[3][component] * (1.0F - u) + corners[2][component] * u) * v;
        }
        void emit(float u, float v, float alpha) {
            // Glow lowers green and blue. Alpha 0.6 gives green 201 and blue 129, and any glowing
            // vertex gets full light 0xF000F0.
            out.m_5483_(interpolate(0, u, v), interpolate(1, u, v), interpolate(2, u, v))
                    .m_6122_(255, (int)(255.0F - 90.0F * alpha), (int)(255.0F - 210.0F * alpha), 255)
                    .m_7421_(interpolate(3, u, v), interpolate(4, u, v))
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(alpha > 0.0F ? 0xF000F0 : this.light)
                    .m_5601_(nx, ny, nz).m_5752_();
        }
    }
}
