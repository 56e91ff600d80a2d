/*
 * Keeps client-side copies of each player's deformation state from network messages, and draws
 * deformed players with a replacement renderer and model instead of the normal player drawing.
 * State and effect messages enter through state(...) and effect(...), which stamp them with a tick
 * clock. The tick handler advances that clock, eases each player's bloat, expires effects and
 * forgets players not heard from for more than 60 ticks. The render-player hook cancels normal
 * drawing for deformed players and routes them through an ElasticRenderer, which hands
 * ElasticModel the entity root pose so a stretched arm can be aimed at a world point. The
 * level-stage hook draws effect bursts and, in first person, the stretched arm beside the camera;
 * it and the message and tick handlers first call prepare(), which empties the shared maps when
 * the level object changes.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.DeadmanGhost;
import net.milator.DeadmanService;
import net.milator.PlasticNetwork;
import net.milator.PlasticService;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class PlasticClient {

    /**
     * Last state tag received for one player, with the clock value when it arrived; elapsed()
     * measures morph and arm ages from that stamp.
     */
    record Seen(CompoundTag data, int received) {
    }

    /**
     * An effect message with the clock value when it was queued; tick() drops it once clock minus
     * born reaches the frame's ticks.
     */
    record Fx(PlasticNetwork.Fx frame, int born) {
    }

    /**
     * Per-player swell amount from 0 to 1, eased each tick toward 1 while the state has brace set
     * and toward 0 otherwise.
     */
    static final Map<UUID, Float> BLOAT = new HashMap<>();
    /**
     * Latest state per player; tick() removes entries older than 60 ticks together with their
     * BLOAT and PlasticService.CLIENT entries.
     */
    static final Map<UUID, Seen> SEEN = new HashMap<>();
    /**
     * Queued effect bursts, oldest first, capped at 64 by effect().
     */
    static final ArrayDeque<Fx> FX = new ArrayDeque<>();
    /**
     * One renderer per skin name; player() looks it up by the player's m_108564_ value.
     */
    static final Map<String, ElasticRenderer> RENDERERS = new HashMap<>();
    /**
     * Level object the caches belong to, compared by identity in prepare().
     */
    static Object world;
    /**
     * Ticks counted since the last level change; it does not advance while m_91104_ is true, so
     * every age built from it holds still too.
     */
    static int clock;
    /**
     * Set while player() draws through an ElasticRenderer, so a RenderPlayerEvent.Pre posted again
     * during that drawing returns at once instead of recursing.
     */
    static boolean rendering;

    /**
     * Any change of level object resets the clock and clears all four caches, so received state,
     * bloat and effects never carry across levels.
     */
    static void prepare() {
        var level = Minecraft.m_91087_().f_91073_;
        if (world != level) {
            world = level;
            clock = 0;
            SEEN.clear();
            BLOAT.clear();
            FX.clear();
            PlasticService.CLIENT.clear();
        }
    }

    public static void state(PlasticNetwork.State message) {
        prepare();
        var data = message.data();
        if (data == null) {
            return;
        }
        // Mode is clamped to 0..8 and written back into the received tag itself, so 12 is stored
        // as 8 and -3 as 0.
        var mode = Math.max(0, Math.min(8, data.m_128451_("mode")));
        data.m_128405_("mode", mode);
        // The previous tag lets the checks below react only to real changes; a player's first tag
        // counts as a change.
        var before = PlasticService.CLIENT.put(message.owner(), data);
        SEEN.put(message.owner(), new Seen(data, clock));

        var client = Minecraft.m_91087_();
        if (client.f_91073_ == null) {
            return;
        }
        var player = client.f_91073_.m_46003_(message.owner());
        if (player == null) {
            return;
        }
        // Only the local player reacts to a mode change: entering mode 4 calls m_36319_, and
        // leaving mode 4 for any other mode calls stopBodyFlight.
        if (player == client.f_91074_ && (before == null || before.m_128451_("mode") != mode)) {
            if (mode == 4) {
                player.m_36319_();
            } else if (before != null && before.m_128451_("mode") == 4) {
                PlasticService.stopBodyFlight(player);
            }
        }
        // m_6210_ runs when mode or spring differs from the previous tag, and on the first tag.
        if (before == null || before.m_128451_("mode") != mode
                || before.m_128451_("spring") != data.m_128451_("spring")) {
            player.m_6210_();
        }
    }

    public static void effect(PlasticNetwork.Fx effect) {
        prepare();
        // Oldest entries go first, so the queue never holds more than 64 effects.
        while (FX.size() >= 64) {
            FX.removeFirst();
        }
        FX.addLast(new Fx(effect, clock));
    }

    /**
     * Returns the stored tag itself, or a fresh empty tag for a player with no received state.
     */
    static CompoundTag state(AbstractClientPlayer player) {
        var seen = SEEN.get(player.m_20148_());
        return seen == null ? new CompoundTag() : seen.data;
    }

    /**
     * Received at clock 100 and read at clock 103 with partial 0.5, this gives 3.5; an unseen
     * player gives 0.
     */
    static float elapsed(AbstractClientPlayer player, float partial) {
        var seen = SEEN.get(player.m_20148_());
        return seen == null ? 0.0F : clock - seen.received + partial;
    }

    /**
     * Since && binds tighter than ||, from_mode only counts while morph_age plus elapsed stays
     * under 10: with morph_age 4 it stops counting 6 ticks after the tag arrived.
     */
    static boolean deform(AbstractClientPlayer player) {
        var data = state(player);
        return data.m_128451_("mode") != 0
                || data.m_128451_("from_mode") != 0
                && data.m_128451_("morph_age") + elapsed(player, 0.0F) < 10.0F
                || data.m_128451_("arm") > 0
                || data.m_128451_("spring") > 0
                || data.m_128471_("brace")
                || BLOAT.getOrDefault(player.m_20148_(), 0.0F) > 0.01F;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        prepare();
        var client = Minecraft.m_91087_();
        if (client.m_91104_()) {
            return;
        }
        // The clock advances only after the m_91104_ check passes.
        clock++;
        // Bloat closes 35% of the gap to its target per tick and snaps once within 0.01; rising
        // from 0 it reads 0.35, 0.5775, 0.725 and reaches 1 on the eleventh tick, since 0.65 to
        // the tenth is still above 0.01.
        for (var id : SEEN.keySet()) {
            var current = BLOAT.getOrDefault(id, 0.0F);
            var target = SEEN.get(id).data.m_128471_("brace") ? 1.0F : 0.0F;
            var next = current + (target - current) * 0.35F;
            BLOAT.put(id, Math.abs(next - target) < 0.01 ? target : next);
        }
        // An effect lasting 20 ticks born at clock 100 is removed when the clock reaches 120.
        FX.removeIf(effect -> clock - effect.born >= effect.frame.ticks());
        // Iterates a copy of the keys because SEEN is changed inside the loop; a player silent for
        // more than 60 ticks loses all cached state and gets m_6210_, as a mode change would.
        for (var id : List.copyOf(SEEN.keySet())) {
            if (clock - SEEN.get(id).received > 60) {
                SEEN.remove(id);
                BLOAT.remove(id);
                PlasticService.CLIENT.remove(id);
                if (client.f_91073_ != null && client.f_91073_.m_46003_(id) != null) {
                    client.f_91073_.m_46003_(id).m_6210_();
                }
            }
        }
    }

    /**
     * Builds one ElasticRenderer per skin name in the event, using the slim layout only for the
     * name slim; a repeated name replaces the earlier renderer.
     */
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (var skin : event.getSkins()) {
            RENDERERS.put(skin, new ElasticRenderer(event.getContext(), skin.equals("slim")));
        }
    }

    // Player renderer drawing through ElasticModel, without any render layers.
    static final class ElasticRenderer extends PlayerRenderer {

        /**
         * The inherited model is replaced before any frame is drawn, so m_7392_ below can always
         * cast it to ElasticModel.
         */
        ElasticRenderer(EntityRendererProvider.Context context, boolean slim) {
            super(context, slim);
            this.f_115290_ = new ElasticModel(slim);
            f_115291_.clear();
        }

        // Hands the model the entity root pose and world origin for this frame, restoring the previous ones after.
        @Override
        public void m_7392_(AbstractClientPlayer player, float yaw, float partial, PoseStack pose,
                            MultiBufferSource buffers, int light) {
            // The root matrix is copied because the pose stack's top matrix is changed in place as
            // drawing continues; stretchTarget subtracts renderOrigin from world points before
            // applying it.
            var model = (ElasticModel) this.f_115290_;
            var outerRoot = model.entityRoot;
            var outerOrigin = model.renderOrigin;
            model.entityRoot = new Matrix4f(pose.m_85850_().m_252922_());
            model.renderOrigin = player.m_20318_(partial).m_82549_(m_7860_(player, partial));
            try {
                super.m_7392_(player, yaw, partial, pose, buffers, light);
            } finally {
                model.entityRoot = outerRoot;
                model.renderOrigin = outerOrigin;
            }
        }

        @Override
        protected void m_7523_(AbstractClientPlayer player, PoseStack pose, float bob,
                               float yaw, float partial) {
            // In mode 4 while m_21255_ is true, the inherited body rotation is replaced by 180
            // minus yaw followed by the negated m_146909_ angle.
            if (PlasticService.mode(player) == 4 && player.m_21255_()) {
                pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
                pose.m_252781_(Axis.f_252529_.m_252977_(-player.m_146909_()));
            } else {
                super.m_7523_(player, pose, bob, yaw, partial);
            }
        }

        // No nameplate in modes 5 and 6.
        @Override
        protected boolean m_6512_(AbstractClientPlayer player) {
            var mode = state(player).m_128451_("mode");
            return mode != 5
                    && mode != 6
                    && super.m_6512_(player);
        }
    }

    /**
     * Low priority lets normal-priority handlers run first, and a cancellation by them is
     * respected below.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void player(RenderPlayerEvent.Pre event) {
        if (rendering || event.isCanceled()) {
            return;
        }
        var player = (AbstractClientPlayer) event.getEntity();
        // Players that are not deformed, that have m_20145_ or m_5833_ true, or that the ghost or
        // possession checks flag keep the normal drawing.
        if (!deform(player) || player.m_20145_() || player.m_5833_()
                || DeadmanClient.ghostRendering || DeadmanGhost.active(player)
                || DeadmanService.possessing(player)) {
            return;
        }
        // A skin name with no renderer keeps the normal drawing.
        var model = RENDERERS.get(player.m_108564_());
        if (model == null) {
            return;
        }
        // Cancelling stops the normal drawing; the replacement uses the event's pose, buffers,
        // light and partial tick.
        event.setCanceled(true);
        rendering = true;
        try {
            model.m_7392_(player, player.m_146908_(), event.getPartialTick(), event.getPoseStack(),
                    event.getMultiBufferSource(), event.getPackedLight());
        } finally {
            rendering = false;
        }
    }

    // Player model that draws the rig shape, or the vanilla parts plus a stretched arm mesh in normal form.
    static final class ElasticModel extends PlayerModel<AbstractClientPlayer> {

        final boolean slim;
        /**
         * Animation inputs copied by m_6973_ and read by m_7695_ later in the same frame; while
         * player is null m_7695_ draws like the inherited model.
         */
        AbstractClientPlayer player;
        float age;
        float walk;
        float amount;
        float yaw;
        float pitch;
        /**
         * Set only for the span of ElasticRenderer.m_7392_; while null, stretchTarget returns null
         * and the arm keeps its normal cubes.
         */
        Matrix4f entityRoot;
        Vec3 renderOrigin;

        /**
         * Bakes its own 64 by 64 player mesh and sets f_102610_ to false.
         */
        ElasticModel(boolean slim) {
            super(LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, slim), 64, 64)
                    .m_171564_(), slim);
            this.slim = slim;
            f_102610_ = false;
        }

        @Override
        public void m_6973_(AbstractClientPlayer player, float walk, float amount, float age, float yaw, float pitch) {
            super.m_6973_(player, walk, amount, age, yaw, pitch);
            this.player = player;
            this.age = age;
            this.walk = walk;
            this.amount = amount;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        @Override
        public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                            float red, float green, float blue, float alpha) {
            if (player == null) {
                super.m_7695_(pose, buffer, light, overlay, red, green, blue, alpha);
                return;
            }
            var data = PlasticClient.state(player);
            // The renderer passes age as tick count plus partial tick, so subtracting f_19797_
            // leaves the partial tick, used for elapsed and endpoint in this frame.
            var spokenAge = age - player.f_19797_;
            var reported = PlasticClient.elapsed(player, spokenAge);
            // Morphs take 10 ticks, eased by smoothstep: morph_age 1 plus 1.5 reported ticks gives
            // progress 0.25 and mix 0.15625.
            var progress = Math.min(1.0F, (data.m_128451_("morph_age") + reported) / 10.0F);
            var mix = progress * progress * (3.0F - 2.0F * progress);
            var mode = data.m_128451_("mode");
            var leaving = data.m_128451_("from_mode");
            // The plain model is used only in mode 0 once any morph has finished, with no spring
            // and no visible bloat; everything else goes through PlasticRig.
            if (mode == 0 && (leaving == 0 || !(mix < 1.0F))
                    && data.m_128451_("spring") <= 0
                    && !(PlasticClient.BLOAT.getOrDefault(player.m_20148_(), 0.0F) > 0.01F)) {
                // Normal form. While an arm is stretched, hide its cubes and draw it as a mesh instead.
                var target = data.m_128451_("arm") > 0
                        ? stretchTarget(entityRoot, pose.m_85850_().m_252922_(), renderOrigin,
                        PlasticClient.endpoint(player, data, spokenAge)) : null;
                // A negative side picks the f_102812_ arm and f_103374_ sleeve; any other value
                // picks f_102811_ and f_103375_.
                var back = data.m_128451_("side") < 0;
                var arm = back ? f_102812_ : f_102811_;
                var sleeve = back ? f_103374_ : f_103375_;
                // These parts are shared by every player drawn with this model, so visibility is
                // restored in finally even if drawing throws.
                var armWas = arm.f_104207_;
                var sleeveWas = sleeve.f_104207_;
                if (target != null) {
                    arm.f_104207_ = false;
                    sleeve.f_104207_ = false;
                }
                try {
                    super.m_7695_(pose, buffer, light, overlay, red, green, blue, alpha);
                } finally {
                    arm.f_104207_ = armWas;
                    sleeve.f_104207_ = sleeveWas;
                }
                // The shoulder is the offset of 1/16, or 0.5/16 for slim arms, positive for the
                // back arm, and -0.125 down, carried through the arm part's transform on a fresh
                // stack.
                if (target != null) {
                    var start = new PoseStack();
                    arm.m_104299_(start);
                    var hand = start.m_85850_().m_252922_()
                            .transformPosition(new Vector3f((back ? 1 : -1) * (slim ? 0.5F : 1.0F) / 16.0F,
                                    -0.125F, 0.0F));
                    // Undo the model's offset, flipped space so the mesh is drawn in entity-local coordinates.
                    pose.m_85836_();
                    pose.m_85837_(0.0, 1.5, 0.0);
                    pose.m_85850_().m_252922_().scale(1.0F, -1.0F, 1.0F);
                    pose.m_85850_().m_252943_().scale(1.0F, -1.0F, 1.0F);
                    // The shoulder's y is flipped around 1.5 as stretchTarget flips the tip, so
                    // both ends share the frame set up above; arm age continues from the tag's age
                    // by reported ticks.
                    PlasticClient.armMesh(pose, buffer,
                            new Vec3(hand.x, 1.5 - hand.y, hand.z),
                            target, data.m_128451_("arm"),
                            data.m_128451_("age") + reported, back, slim,
                            age, light);
                    pose.m_85849_();
                }
            } else {
                // Blends the rig shape of the mode being left into the current mode's shape by
                // mix.
                var shape = PlasticRig.shape(leaving, slim, age, walk, amount)
                        .mix(PlasticRig.shape(mode, slim, age, walk, amount), mix);
                // With bloat s, the body size is scaled by 1 + 0.7 s on x and 1 + 1.2 s on z and
                // the sixth shape argument becomes 0.55 s; at s = 1 that is 1.7, 2.2 and 0.55.
                var surge = PlasticClient.BLOAT.getOrDefault(player.m_20148_(), 0.0F);
                if (surge > 0.0F) {
                    shape = new PlasticRig.Shape(shape.head(), shape.headSize(), shape.body(),
                            shape.bodySize().m_82542_(1.0 + 0.7 * surge, 1.0, 1.0 + 1.2 * surge),
                            shape.limbs(), 0.55 * surge, shape.bend(),
                            shape.neckA(), shape.neckB(), shape.neckWidth());
                }
                // Mode 2 rotates the whole rig by twice walk around a pivot 1.07 up and passes
                // zero yaw and pitch; the push here is paired with the pop after drawing.
                if (mode == 2) {
                    pose.m_85836_();
                    pose.m_85837_(0.0, 1.07, 0.0);
                    pose.m_252781_(Axis.f_252529_.m_252961_(walk * 2.0F));
                    pose.m_85837_(0.0, -1.07, 0.0);
                }
                // The last argument packs part visibility into bits: f_102809_ 1, f_103378_ 2,
                // f_103375_ 4, f_103374_ 8, f_103377_ 16, f_103376_ 32, so all visible gives 63.
                // Spring age is passed only while spring is positive.
                PlasticRig.draw(pose, buffer, shape, slim, light, age,
                        data.m_128451_("spring") > 0 ? data.m_128451_("spring") + reported : 0.0F,
                        false, mode == 2 ? 0.0F : yaw,
                        mode == 2 ? 0.0F : pitch,
                        (f_102809_.f_104207_ ? 1 : 0) | (f_103378_.f_104207_ ? 2 : 0)
                                | (f_103375_.f_104207_ ? 4 : 0) | (f_103374_.f_104207_ ? 8 : 0)
                                | (f_103377_.f_104207_ ? 16 : 0) | (f_103376_.f_104207_ ? 32 : 0));
                if (mode == 2) {
                    pose.m_85849_();
                }
            }
        }
    }

    // Maps a world point, relative to the render origin, from the entity root pose into the current pose's space.
    static Vec3 stretchTarget(Matrix4f entityRoot, Matrix4f partPose, Vec3 renderOrigin, Vec3 point) {
        // A null result makes the caller draw the arm with its normal cubes.
        if (entityRoot == null || renderOrigin == null) {
            return null;
        }
        // NaN or infinite coordinates are rejected before any matrix math.
        var rootLocal = point.m_82546_(renderOrigin);
        if (!Double.isFinite(rootLocal.m_82556_())) {
            return null;
        }
        // Applying the root pose and then the inverse of the part pose maps a root-space point
        // into part space; a singular part pose yields non-finite values, rejected below.
        var camera = new Matrix4f(partPose).invert().mul(entityRoot)
                .transformPosition(new Vector3f((float) rootLocal.f_82479_, (float) rootLocal.f_82480_,
                        (float) rootLocal.f_82481_));
        if (!Float.isFinite(camera.x) || !Float.isFinite(camera.y) || !Float.isFinite(camera.z)) {
            return null;
        }
        // y is mirrored around 1.5 to match the flipped frame m_7695_ draws the arm mesh in.
        return new Vec3(camera.x, 1.5 - camera.y, camera.z);
    }

    // Widens the render bounds of deformed players so their shapes and stretched arms aren't culled.
    public static AABB bounds(AbstractClientPlayer player, AABB plain) {
        if (!SEEN.containsKey(player.m_20148_()) || !deform(player)) {
            return plain;
        }
        var data = state(player);
        // The box grows by 2.2 in mode 4, 1.8 in mode 3 and 0.4 otherwise.
        var pad = data.m_128451_("mode") == 4 ? 2.2
                : data.m_128451_("mode") == 3 ? 1.8 : 0.4;
        var bounds = plain.m_82400_(pad);
        // An arm tip within 45 blocks, compared squared as 2025, is added with a margin of 1;
        // farther or non-finite tips are ignored.
        if (data.m_128451_("arm") > 0) {
            var tip = endpoint(player, data, 1.0F);
            if (Double.isFinite(tip.m_82556_()) && tip.m_82557_(player.m_20182_()) < 45 * 45) {
                bounds = bounds.m_82367_(new AABB(tip, tip).m_82400_(1.0));
            }
        }
        return bounds;
    }

    /**
     * For arm 4 whose target names an entity in the level, the tip follows that entity's
     * interpolated position raised by half its m_20206_ value; otherwise, including an unknown
     * target, it is the stored x, y and z.
     */
    static Vec3 endpoint(AbstractClientPlayer player, CompoundTag data, float partial) {
        var client = Minecraft.m_91087_();
        if (data.m_128451_("arm") == 4 && client.f_91073_ != null) {
            var target = client.f_91073_.m_6815_(data.m_128451_("target"));
            if (target != null) {
                return target.m_20318_(partial)
                        .m_82520_(0.0, target.m_20206_() / 2.0F, 0.0);
            }
        }
        return new Vec3(data.m_128459_("x"), data.m_128459_("y"), data.m_128459_("z"));
    }

    // 0 retracted, 1 fully extended, eased with a smoothstep.
    public static float extension(int arm, float age) {
        // Arm 5 reels in from full to none over 6 ticks: age 3 gives reel 0.5 and extension 0.5.
        if (arm == 5) {
            var reel = Math.max(0.0F, Math.min(1.0F, age / 6.0F));
            return 1.0F - reel * reel * (3.0F - 2.0F * reel);
        }
        // Arms 3 and 4 extend linearly without easing, reaching 1 after 6 and 8 ticks.
        if (arm == 3 || arm == 4) {
            return Math.min(1.0F, age / (arm == 3 ? 6 : 8));
        }
        // Other arms rest at 0.04 until onset, extend until arrival, hold for 3 ticks, then recede
        // to 0 at recede: 16, 24 and 40 for arm 2, otherwise 2, 8 and 20. At age 15 an ordinary
        // arm has x = 5/9, eased to about 0.583.
        var arrival = arm == 2 ? 24.0F : 8.0F;
        var onset = arm == 2 ? 16.0F : 2.0F;
        var recede = arm == 2 ? 40.0F : 20.0F;
        float x;
        if (age < onset) {
            x = 0.04F;
        } else if (age < arrival) {
            x = (age - onset) / (arrival - onset);
        } else if (age < arrival + 3.0F) {
            x = 1.0F;
        } else {
            x = Math.max(0.0F, (recede - age) / (recede - arrival - 3.0F));
        }
        return x * x * (3.0F - 2.0F * x);
    }

    // Builds one stretched arm mesh from the shoulder toward the tip.
    public static void armMesh(PoseStack poses, VertexConsumer buffer, Vec3 shoulder, Vec3 tip,
                               int arm, float age, boolean back, boolean slim, float time, int light) {
        var eased = extension(arm, age);
        var aim = tip.m_82546_(shoulder);
        // The free end, where the hand is drawn, starts 0.7 below the shoulder, 0.15 further on z
        // early in arm 2, and moves toward the tip by the eased extension.
        var middle = shoulder.m_82520_(0.0, -0.7, arm == 2 && age < 16 ? 0.15 : 0.0)
                .m_165921_(tip, eased);
        // A straight up or down aim has no horizontal perpendicular, so x is used.
        var across = aim.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (across.m_82556_() < 1.0e-7) {
            across = new Vec3(1.0, 0.0, 0.0);
        }
        // Bow the arm sideways and downward mid-extension.
        across = across.m_82541_().m_82490_((back ? -1 : 1)
                * Math.sin(eased * Math.PI) * Math.min(0.6, aim.m_82553_() * 0.05))
                .m_82520_(0.0, -Math.sin(eased * Math.PI) * 0.25, 0.0);
        // The bow is largest at half extension and zero at both ends: sideways min(0.6, 0.05 times
        // aim length), capped from 12 blocks, and 0.25 down. This size feeds both trailing
        // arguments of every curve, path and tube below.
        var speed = slim ? 0.1875 : 0.25;
        var path = PlasticGeometry.curve(shoulder, middle, across, speed, speed);

        // Arm 2 lunges for its first 16 ticks: 0.1 at age 0, 0.05 at age 9.
        var lunged = arm == 2 && age < 16 ? 0.1 * (1.0F - age / 18.0F) : 0.0;
        // Grab: the arm reaches past the target and coils upward around it.
        if (arm == 4 && eased > 0.8) {
            // The palm sits 0.55 from the tip horizontally toward the shoulder and 0.4 below it;
            // with the shoulder straight above, z is used.
            var away = shoulder.m_82546_(tip).m_82542_(1, 0, 1);
            if (away.m_82556_() < 1.0e-7) {
                away = new Vec3(0.0, 0.0, 1.0);
            }
            var outward = Math.atan2(away.f_82481_, away.f_82479_);
            var palm = tip.m_82520_(Math.cos(outward) * 0.55, -0.4, Math.sin(outward) * 0.55);
            var wrist = PlasticGeometry.curve(shoulder, palm,
                    new Vec3(0.0, -0.2, 0.0), speed, speed);
            // 29 samples of the wrist curve, then 12 coil points, each 60 degrees further round
            // and 0.065 higher, ending two turns later 0.38 above the tip; each step is guided 30
            // degrees behind at radius 0.62 and sampled 4 times, 77 points in all.
            var points = new ArrayList<Vec3>();
            for (var i = 0; i <= 28; i++) {
                points.add(wrist.at(i / 28.0));
            }
            var prior = palm;
            for (var i = 1; i <= 12; i++) {
                var angle = outward + i * Math.PI / 3.0;
                var point = tip.m_82520_(Math.cos(angle) * 0.55, -0.4 + i * 0.065,
                        Math.sin(angle) * 0.55);
                var guideAt = tip.m_82520_(Math.cos(angle - Math.PI / 6.0) * 0.62,
                        -0.4 + (i - 0.5) * 0.065, Math.sin(angle - Math.PI / 6.0) * 0.62);
                var partway = PlasticGeometry.curve(prior, point,
                        guideAt.m_82546_(prior.m_165921_(point, 0.5)), speed, speed);
                for (var j = 1; j <= 4; j++) {
                    points.add(partway.at(j / 4.0));
                }
                prior = point;
            }
            // Drawn twice, the second pass with the true flag of PlasticGeometry.arm and 0.004;
            // the closed hand sits at the last coil point, aimed from the palm toward it.
            PlasticGeometry.path(poses, buffer, points, PlasticGeometry.arm(back, slim, false),
                    speed, speed, 0.0, light, 1.0F);
            PlasticGeometry.path(poses, buffer, points, PlasticGeometry.arm(back, slim, true),
                    speed, speed, 0.004, light, 1.0F);
            handTip(poses, buffer, prior, prior.m_82546_(palm), PlasticGeometry.arm(back, slim, false),
                    0.25, time, light, true);
            // Returning skips the tube and the hand at the free end.
            return;
        }
        PlasticGeometry.tube(poses, buffer, path, PlasticGeometry.arm(back, slim, false),
                32, lunged, time, 0.0, light, 1.0F);
        PlasticGeometry.tube(poses, buffer, path, PlasticGeometry.arm(back, slim, true),
                32, lunged, time, 0.004, light, 1.0F);
        // Arm 2's hand grows with age: 0.32 at 0, 0.57 at 8, 0.82 from 16; other arms use 0.28.
        // Arms 3, 4 and 5 draw it closed, aimed from the shoulder toward the free end.
        var grip = arm == 2 ? 0.32 + 0.5 * Math.min(1.0F, age / 16.0F) : 0.28;
        var knuckled = arm == 3 || arm == 4 || arm == 5;
        handTip(poses, buffer, middle, middle.m_82546_(shoulder),
                PlasticGeometry.arm(back, slim, false),
                grip, time, light, knuckled);
    }

    // Draws the hand at the tip, pointed along the travel direction.
    static void handTip(PoseStack poses, VertexConsumer buffer, Vec3 tip, Vec3 travel,
                        PlasticGeometry.Skin skin, double scale, float time, int light, boolean closed) {
        // Travel shorter than about 3e-4 skips the rotation; push and pop keep the change local.
        poses.m_85836_();
        poses.m_85837_(tip.f_82479_, tip.f_82480_, tip.f_82481_);
        // Aim local -Z along travel.
        if (travel.m_82556_() > 1.0e-7) {
            var towards = travel.m_82541_();
            poses.m_252781_(new Quaternionf().rotationTo(
                    new Vector3f(0.0F, 0.0F, -1.0F),
                    new Vector3f((float) towards.f_82479_, (float) towards.f_82480_, (float) towards.f_82481_)));
        }
        PlasticGeometry.fist(poses, buffer, Vec3.f_82478_, skin, scale, time, light, closed);
        poses.m_85849_();
    }

    // Hides the first-person hand while the local player is deformed.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hand(RenderHandEvent event) {
        var player = Minecraft.m_91087_().f_91074_;
        // The stretched arm is then drawn by world(), and only in mode 0 with arm positive.
        if (player != null && deform(player)) {
            event.setCanceled(true);
        }
    }

    // A burst of radial lines that spreads out and fades over the effect's lifetime.
    public static void effectMesh(PoseStack poses, VertexConsumer buffer, PlasticNetwork.Fx effect,
                                  Vec3 camera, float age) {
        // Progress runs 0 to 1 over the effect's ticks. Kind 1 draws 12 spokes of length 0.5,
        // others 8 of 0.24; each starts at 0.1 plus 0.6 progress and shrinks away while width
        // falls from 0.022 to 0.004. Halfway, kind 1 spans 0.4 to 0.65 at width 0.013.
        var eased = Math.min(1.0F, age / effect.ticks());
        var out = 1.0F - eased;
        var at = effect.from();
        var arms = effect.kind() == 1 ? 12 : 8;
        for (var arm = 0; arm < arms; arm++) {
            var angle = arm * Math.PI * 2.0 / arms;
            var start = 0.1 + eased * 0.6;
            var end = start + (effect.kind() == 1 ? 0.5 : 0.24) * (1.0F - eased);
            // A unit circle in x and y plus a z wobble of 0.25 sin(2 angle), so directions are not
            // unit length.
            var direction = new Vec3(Math.cos(angle), Math.sin(angle),
                    Math.sin(angle * 2.0) * 0.25);
            ScarletClient.line(poses, buffer,
                    at.m_82549_(direction.m_82490_(start)),
                    at.m_82549_(direction.m_82490_(end)),
                    camera,
                    0.018 * (1.0F - eased) + 0.004, out,
                    effect.kind() == 2 ? 0xDCE8E9 : 0xFFE6A8);
        }
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        prepare();
        var client = Minecraft.m_91087_();
        if (client.f_91073_ == null) {
            return;
        }
        var buffers = client.m_91269_().m_110104_();
        var poses = event.getPoseStack();
        var camera = event.getCamera().m_90583_();
        for (var effect : FX) {
            // Effects over 64 blocks from the camera are skipped; age is clock minus born plus
            // partial.
            if (effect.frame.from().m_82557_(camera) < 64.0 * 64.0) {
                effectMesh(poses, buffers.m_6299_(YakaTrailRenderType.LINE), effect.frame, camera,
                        clock - effect.born + event.getPartialTick());
            }
        }
        // In first person, draw the stretched arm from beside the camera.
        if (client.f_91074_ != null && client.f_91066_.m_92176_().m_90612_()
                && deform(client.f_91074_)) {
            var player = client.f_91074_;
            var data = state(player);
            // In any other mode, or with no arm out, nothing is drawn here.
            if (data.m_128451_("mode") == 0 && data.m_128451_("arm") > 0) {
                var back = data.m_128451_("side") < 0;
                var gaze = player.m_20252_(event.getPartialTick());
                var across = gaze.m_82537_(new Vec3(0.0, 1.0, 0.0));
                if (across.m_82556_() < 1.0e-6) {
                    across = new Vec3(1.0, 0.0, 0.0);
                }
                // The shoulder is 0.3 to the side picked by side, 0.28 below and 0.12 along the
                // gaze; both ends are passed relative to the camera, and time comes from the clock
                // rather than a model age.
                var shoulder = camera.m_82549_(across.m_82541_().m_82490_(back ? -0.3 : 0.3))
                        .m_82520_(0.0, -0.28, 0.0).m_82549_(gaze.m_82490_(0.12));
                var tip = endpoint(player, data, event.getPartialTick());
                armMesh(poses, buffers.m_6299_(RenderType.m_110452_(player.m_108560_())),
                        shoulder.m_82546_(camera), tip.m_82546_(camera),
                        data.m_128451_("arm"), data.m_128451_("age") + elapsed(player, event.getPartialTick()),
                        back, player.m_108564_().equals("slim"), clock + event.getPartialTick(),
                        LevelRenderer.m_109541_(client.f_91073_, player.m_20183_()));
                // m_109912_ for the skin type follows the arm right away; for the line type it
                // runs once, after all effects and the arm.
                buffers.m_109912_(RenderType.m_110452_(player.m_108560_()));
            }
        }
        buffers.m_109912_(YakaTrailRenderType.LINE);
    }
}
