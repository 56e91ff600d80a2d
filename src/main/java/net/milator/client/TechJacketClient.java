/*
 * Client-side state, posing and drawing for the jacket suit. Network packets feed `state` and
 * `effect`, which store per-player data and short-lived effects stamped with a local tick `clock`.
 * `tick` advances that clock, eases the arm mechanisms and expires stale entries. The render hooks
 * read this shared state to pose the model, hide parts, draw the suit layer and first-person arm,
 * and trace line effects. `prepare` runs before most entry points and wipes all state when the
 * client level object changes, so data from one level never leaks into another.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.Dampening;
import net.milator.FlightVisualState;
import net.milator.TechJacketNetwork;
import net.milator.TechJacketService;
import net.threetag.palladium.entity.BodyPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "sbs")
public final class TechJacketClient {
    /**
     * Render layer added to each player renderer; it holds one rig per skin model so wide and slim
     * players are fitted separately.
     */
    static final class Suit extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        final TechJacketRig wide = new TechJacketRig(false);
        final TechJacketRig slim = new TechJacketRig(true);

        Suit(PlayerRenderer renderer) {
            super(renderer);
        }

        /**
         * Returns early unless `visible` passes, then fits the rig to the parent model, the
         * current deployment fraction and the weapon blend, and draws it at full alpha.
         */
        @Override
        public void m_6494_(
                PoseStack poseStack,
                MultiBufferSource bufferSource,
                int packedLight,
                AbstractClientPlayer player,
                float limbSwing,
                float limbSwingAmount,
                float partialTick,
                float ageInTicks,
                float netHeadYaw,
                float headPitch
        ) {
            if (!TechJacketClient.visible(player)) {
                return;
            }
            // Only when the `skipz.techJacketChecks` system property is true, the player's UUID is
            // recorded in `TechJacketPreview.rendered`.
            if (Boolean.getBoolean("skipz.techJacketChecks")) {
                TechJacketPreview.rendered.add(player.m_20148_());
            }

            var rig = player.m_108564_().equals("slim") ? this.slim : this.wide;
            var deployment = TechJacketClient.deployment(player, partialTick);
            rig.fit(this.m_117386_(), deployment, TechJacketClient.weapon(player), ageInTicks);
            rig.draw(poseStack, bufferSource, packedLight, 1.0F);

            // Wing trails are drawn only once the suit is fully out (above 0.99) and flight is
            // active, once per model part in the array.
            if (deployment > 0.99F && FlightVisualState.active(player)) {
                for (var wing : new ModelPart[]{this.m_117386_().f_102814_, this.m_117386_().f_102813_}) {
                    poseStack.m_85836_();
                    wing.m_104299_(poseStack);
                    poseStack.m_85837_(0.0, 0.8, 0.0);
                    // The zero vector is passed through the inverse of the current pose matrix,
                    // and the pose is then translated by the result.
                    var world = new Vector3f();
                    new Matrix4f(poseStack.m_85850_().m_252922_())
                            .invert()
                            .transformPosition(world);
                    var nozzle = new Vec3(world.x, world.y, world.z);
                    poseStack.m_85836_();
                    poseStack.m_85837_(nozzle.f_82479_, nozzle.f_82480_, nozzle.f_82481_);
                    var lines = bufferSource.m_6299_(YakaTrailRenderType.LINE);
                    // Beam length is 0.95 with "boost" set, otherwise 0.48, plus a speed term
                    // capped at 0.6; a speed of 1.0 adds 0.25, giving 0.73 without boost.
                    var push = (TechJacketClient.data(player).m_128471_("boost") ? 0.95 : 0.48)
                            + Math.min(0.6, player.m_20184_().m_82553_() * 0.25);
                    TechJacketClient.beam(poseStack, lines, Vec3.f_82478_, new Vec3(0.0, push, 0.0), nozzle,
                            ageInTicks, 0.65F, 0.06F, true);
                    poseStack.m_85849_();
                    poseStack.m_85849_();
                }
            }
        }
    }

    /**
     * Last state tag received for a player, with the `clock` value at arrival; `born` drives both
     * deployment timing and expiry.
     */
    record Seen(CompoundTag data, long born) {
    }

    record Effect(TechJacketNetwork.Fx fx, long born) {
    }

    /**
     * Keyed by player UUID; entries expire 80 ticks after their last packet, so state must be
     * resent to persist.
     */
    static final Map<UUID, Seen> states = new HashMap<>();
    // previous and current values of the weapon arm (0, 1) and the raised arm (2, 3)
    static final Map<UUID, float[]> mechanisms = new HashMap<>();
    /**
     * FIFO of validated effects, capped at 128 with the oldest dropped first.
     */
    static final ArrayDeque<Effect> effects = new ArrayDeque<>();
    /**
     * Last level object seen by `prepare`; it is compared by identity only.
     */
    static Object world;
    static long clock;
    /**
     * Rigs for the first-person arm, created lazily and kept apart from the per-renderer rigs in
     * `Suit`.
     */
    static TechJacketRig firstWide;
    static TechJacketRig firstSlim;

    /**
     * Any change of level, including to null, resets the clock and clears all three collections,
     * so stale `born` stamps cannot outlive their level.
     */
    static void prepare() {
        var level = Minecraft.m_91087_().f_91073_;
        if (world != level) {
            world = level;
            clock = 0;
            states.clear();
            mechanisms.clear();
            effects.clear();
        }
    }

    /**
     * A packet with null data is ignored, so an existing entry is neither replaced nor refreshed.
     */
    public static void state(TechJacketNetwork.State packet) {
        prepare();
        if (packet.data() != null) {
            states.put(packet.owner(), new Seen(packet.data(), clock));
        }
    }

    /**
     * Effects are rejected unless kind is 1 to 4 and ticks is 1 to 40, both endpoints are finite,
     * and they lie within 60 blocks of each other (3600 squared).
     */
    public static void effect(TechJacketNetwork.Fx fx) {
        prepare();
        if (fx.kind() < 1 || fx.kind() > 4 || fx.ticks() < 1 || fx.ticks() > 40 ||
                !Double.isFinite(fx.from().m_82556_()) || !Double.isFinite(fx.to().m_82556_()) ||
                fx.from().m_82557_(fx.to()) > 3600) {
            return;
        }
        while (effects.size() >= 128) {
            effects.removeFirst();
        }
        effects.addLast(new Effect(fx, clock));
    }

    /**
     * Returns an empty tag for unknown players, so every flag read from it defaults to false or
     * zero.
     */
    static CompoundTag data(LivingEntity entity) {
        var seen = states.get(entity.m_20148_());
        return seen == null ? new CompoundTag() : seen.data;
    }

    /**
     * True only for client players passing both entity checks and not blocked by ghost rendering
     * or dampening, who either own the jacket or are reported as "equipped".
     */
    public static boolean visible(LivingEntity entity) {
        return entity instanceof AbstractClientPlayer && !entity.m_20145_() && !entity.m_5833_() &&
                !DeadmanClient.ghostRendering &&
                !Dampening.blocked(entity, TechJacketService.POWER) &&
                (TechJacketService.owned(entity) || data(entity).m_128471_("equipped"));
    }

    /**
     * Progress is `transition` plus ticks since the packet plus the partial tick, capped at 24 and
     * divided by 24; with transition 6 and 6 ticks elapsed that is 12/24 = 0.5. It counts up while
     * "deployed" is set and down from 1 otherwise, and returns 0 with no state.
     */
    static float deployment(LivingEntity entity, float partialTick) {
        var seen = states.get(entity.m_20148_());
        if (seen == null) {
            return 0.0F;
        }
        var progress = Math.min(24.0F,
                seen.data.m_128451_("transition") + clock - seen.born + partialTick) / 24.0F;
        return seen.data.m_128471_("deployed") ? progress : 1.0F - progress;
    }

    /**
     * Sealed means visible and deployment above 0.98, read with the client's fraction; it gates
     * full body hiding.
     */
    public static boolean sealed(LivingEntity entity) {
        return visible(entity) && deployment(entity, Minecraft.m_91087_().m_91296_()) > 0.98F;
    }

    /**
     * When sealed, every `BodyPart` is hidden on the result; otherwise the result is left
     * untouched.
     */
    public static void hide(LivingEntity entity, BodyPart.ModifiedBodyPartResult result) {
        if (sealed(entity)) {
            for (var part : BodyPart.values()) {
                result.hide(part);
            }
        }
    }

    /**
     * Blends the previous value at `index` with the current one at `index + 1` by the client
     * fraction; 0 for players with no mechanism entry.
     */
    static float blend(LivingEntity entity, int index) {
        var values = mechanisms.get(entity.m_20148_());
        return values == null ? 0.0F : Mth.m_14179_(
                Minecraft.m_91087_().m_91296_(),
                values[index],
                values[index + 1]
        );
    }

    static float weapon(LivingEntity entity) {
        return blend(entity, 0);
    }

    /**
     * Above 0.8 deployment and with a raise blend over 0.01, two arm parts are blended toward a
     * guard pose: -π/2 plus the entity angle converted from degrees. One blends by the raise
     * value, the other by the weapon value, with mirrored small roll offsets of -0.04 and 0.04.
     */
    public static void pose(PlayerModel<?> model, LivingEntity entity) {
        if (!visible(entity)) {
            return;
        }

        var raise = blend(entity, 2);
        var fire = weapon(entity);
        if (deployment(entity, 0.0F) > 0.8F && raise > 0.01F) {
            var guard = -1.5707964F + entity.m_146909_() * 0.017453292F;
            model.f_102811_.f_104203_ = Mth.m_14179_(raise, model.f_102811_.f_104203_, guard);
            model.f_102811_.f_104204_ = Mth.m_14179_(raise, model.f_102811_.f_104204_, 0.0F);
            model.f_102811_.f_104205_ = Mth.m_14179_(raise, model.f_102811_.f_104205_, -0.04F);
            model.f_102812_.f_104203_ = Mth.m_14179_(fire, model.f_102812_.f_104203_, guard);
            model.f_102812_.f_104204_ = Mth.m_14179_(fire, model.f_102812_.f_104204_, 0.0F);
            model.f_102812_.f_104205_ = Mth.m_14179_(fire, model.f_102812_.f_104205_, 0.04F);
        }

        // A sealed suit turns the whole model off and returns; otherwise the six listed parts are
        // forced back on, undoing any hiding from an earlier frame.
        if (sealed(entity)) {
            model.m_8009_(false);
            return;
        }
        ModelPart left = model.f_102808_, right = model.f_102810_,
                left1 = model.f_102812_, left2 = model.f_102811_,
                left3 = model.f_102814_, left4 = model.f_102813_;
        left4.f_104207_ = left3.f_104207_ = left2.f_104207_ = left1.f_104207_ = right.f_104207_ = left.f_104207_ = true;
    }

    /**
     * Armor is hidden in every slot when sealed, and in the chest slot whenever the suit is merely
     * visible.
     */
    public static void hideArmor(LivingEntity entity, HumanoidModel<?> model, EquipmentSlot slot) {
        if (sealed(entity) || visible(entity) && slot == EquipmentSlot.CHEST) {
            model.m_8009_(false);
        }
    }

    /**
     * Runs once per client tick in the END phase; the clock and mechanisms advance only when the
     * client check is false, but expiry runs every tick.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        prepare();
        if (!Minecraft.m_91087_().m_91104_()) {
            clock++;
            for (var live : states.entrySet()) {
                // Slot 0/1 tracks weapon-out and slot 2/3 tracks weapon-out or firing. Each tick
                // the current value becomes previous, then moves toward its goal by at most +0.25
                // or -0.16, so it rises from 0 to 1 in 4 ticks and falls in 7.
                var current = mechanisms.computeIfAbsent(live.getKey(), ignored -> new float[4]);
                var weaponOut = live.getValue().data.m_128451_("weapon") > 0;
                var firing = live.getValue().data.m_128471_("firing");
                for (var my = 0; my < 2; my++) {
                    var from = my * 2;
                    var to = from + 1;
                    current[from] = current[to];
                    var goal = my == 0
                            ? !weaponOut ? 0.0F : 1.0F
                            : !weaponOut && !firing ? 0.0F : 1.0F;
                    current[to] += Mth.m_14036_(goal - current[to], -0.16F, 0.25F);
                }
            }
        }
        // States older than 80 ticks are dropped, mechanisms are kept only for players still in
        // `states`, and an effect goes once its age exceeds its own tick count.
        states.entrySet().removeIf(live -> clock - live.getValue().born > 80);
        mechanisms.keySet().retainAll(states.keySet());
        effects.removeIf(live -> clock - live.born > live.fx.ticks());
    }

    /**
     * Adds a `Suit` layer to every player skin renderer the event supplies, skipping null
     * renderers.
     */
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (var skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new Suit(renderer));
            }
        }
    }

    /**
     * Replaces the first-person arm once the suit is at least 0.95 deployed. The rig is fitted at
     * full deployment, the chosen part's rotations are zeroed, and it is drawn twice: textured
     * with scene light, then glowing at full brightness (15728880). Cancelling the event stops the
     * default arm from also being drawn.
     */
    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        if (!visible(event.getPlayer()) || deployment(event.getPlayer(), 0.0F) < 0.95) {
            return;
        }
        var renderer = (PlayerRenderer) (Object) Minecraft.m_91087_().m_91290_()
                .m_114382_(event.getPlayer());
        if (firstWide == null) {
            firstWide = new TechJacketRig(false);
            firstSlim = new TechJacketRig(true);
        }
        var rig = event.getPlayer().m_108564_().equals("slim") ? firstSlim : firstWide;
        rig.fit(renderer.m_7200_(), 1.0F, weapon(event.getPlayer()), clock);
        var item = event.getArm() == HumanoidArm.LEFT ? rig.f_102812_ : rig.f_102811_;
        item.f_104205_ = item.f_104204_ = item.f_104203_ = 0.0F;
        item.f_104207_ = true;
        item.m_104301_(event.getPoseStack(),
                event.getMultiBufferSource().m_6299_(RenderType.m_110458_(TechJacketRig.TEXTURE)),
                event.getPackedLight(), OverlayTexture.f_118083_);
        item.m_104301_(event.getPoseStack(),
                event.getMultiBufferSource().m_6299_(RenderType.m_110488_(TechJacketRig.GLOW)),
                15728880, OverlayTexture.f_118083_);
        event.setCanceled(true);
    }

    static void line(PoseStack poseStack, VertexConsumer buffer, Vec3 start, Vec3 end, Vec3 camera, double size,
                     float alpha, int color) {
        ScarletClient.line(poseStack, buffer, start, end, camera, size, alpha, color);
    }

    /**
     * Returns the cross product of `direction` with world up, normalised. For a direction near
     * vertical, where that cross product is almost zero, it falls back to +X to avoid normalising
     * a zero vector.
     */
    static Vec3 side(Vec3 direction) {
        var flat = direction.m_82537_(new Vec3(0.0, 1.0, 0.0));
        return flat.m_82556_() < 0.001 ? new Vec3(1.0, 0.0, 0.0) : flat.m_82541_();
    }

    /**
     * Draws a circle of 16 segments in the plane normal to `normal`, stepping π/8 from `turn`; the
     * 17th point lands back on the first, closing the loop.
     */
    public static void ring(PoseStack poseStack, VertexConsumer buffer, Vec3 center, Vec3 normal, Vec3 camera,
                            double radius, float alpha, int color, double turn) {
        var u = side(normal);
        var v = normal.m_82537_(u).m_82541_();
        Vec3 last = null;
        for (var x = 0; x <= 16; x++) {
            var angle = x * Math.PI / 8.0 + turn;
            var point = center.m_82549_(u.m_82490_(Math.cos(angle) * radius)).m_82549_(v.m_82490_(Math.sin(angle) * radius));
            if (last != null) {
                line(poseStack, buffer, last, point, camera, 0.012, alpha, color);
            }
            last = point;
        }
    }

    /**
     * A core line in a colour picked by `blue`, a thin bright centre line at 0.3 of the width, and
     * two helical threads offset by π. Each thread has 20 segments turning 18 radians along the
     * beam at radius `width * 1.8`, spinning as `age` grows.
     */
    public static void beam(PoseStack poseStack, VertexConsumer buffer, Vec3 start, Vec3 end, Vec3 camera,
                            float age, float alpha, float width, boolean blue) {
        var normal = end.m_82546_(start).m_82541_();
        var u = side(normal);
        var v = normal.m_82537_(u);
        line(poseStack, buffer, start, end, camera, width, alpha, blue ? 0xF6BD64 : 0x74DAD1);
        line(poseStack, buffer, start, end, camera, width * 0.3, alpha, 0xECFFF0);
        for (var thread = 0; thread < 2; thread++) {
            Vec3 last = start;
            for (var step = 1; step <= 20; step++) {
                var fraction = step / 20.0;
                var angle = fraction * 18.0 - age * 0.5 + thread * Math.PI;
                var point = start.m_165921_(end, fraction)
                        .m_82549_(u.m_82490_(Math.cos(angle) * width * 1.8))
                        .m_82549_(v.m_82490_(Math.sin(angle) * width * 1.8));
                line(poseStack, buffer, last, point, camera, width * 0.22, alpha * 0.6F, 0x9BDAD4);
                last = point;
            }
        }
    }

    /**
     * Three axis rings of radius 1.05, plus three bands (heights -0.46, 0, 0.46) of eight small
     * rings placed 0.86 from the centre, each tilted to face outward.
     */
    static void field(PoseStack poseStack, VertexConsumer buffer, Vec3 center, Vec3 camera,
                      float age, float alpha) {
        for (var axis = 0; axis < 3; axis++) {
            var normal = axis == 0 ? new Vec3(1, 0, 0) : axis == 1 ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1);
            ring(poseStack, buffer, center, normal, camera, 1.05, alpha, 0x8BDFCF, age * 0.008);
        }
        for (var band = -1; band <= 1; band++) {
            for (var x = 0; x < 8; x++) {
                var angle = x * Math.PI / 4.0 + band * 0.2;
                ring(poseStack, buffer, center.m_82520_(Math.cos(angle) * 0.86, band * 0.46, Math.sin(angle) * 0.86),
                        new Vec3(Math.cos(angle), 0.05, Math.sin(angle)), camera, 0.26, alpha * 0.65F, 0x599CAA,
                        age * 0.005);
            }
        }
    }

    /**
     * Draws at the after-particles stage into one line buffer, which is ended once at the close so
     * all effects and player overlays share a single batch.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        prepare();
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        var camera = event.getCamera().m_90583_();
        var source = minecraft.m_91269_().m_110104_();
        var buffer = source.m_6299_(YakaTrailRenderType.LINE);
        var poseStack = event.getPoseStack();
        var partial = event.getPartialTick();

        // Fade runs from 1 down to 0 over the effect's ticks. Effects whose start point lies more
        // than 96 blocks from the camera (9216 squared) are skipped.
        for (var live : effects) {
            var age = clock - live.born + partial;
            var fade = 1.0F - age / (float) live.fx.ticks();
            var anchor = live.fx.from().m_82557_(camera) <= 9216 ? live.fx.from() : null;
            if (anchor == null) {
                continue;
            }
            // Kinds 1 and 2 draw a beam (kind 2 wider, 0.11 against 0.035) with an impact ring
            // whose radius grows by 0.045 per tick. Kind 3 draws a field one block up, and kind 4
            // draws four rings rising from the start point.
            if (live.fx.kind() == 1 || live.fx.kind() == 2) {
                var blade = live.fx.kind() == 2 ? 0.11F : 0.035F;
                beam(poseStack, buffer, live.fx.from(), live.fx.to(), camera, age, fade, blade, false);
                ring(poseStack, buffer, live.fx.to(), live.fx.to().m_82546_(live.fx.from()).m_82541_(),
                        camera, 0.12 + age * 0.045, fade, 0xF3CC83, age * 0.09);
            } else if (live.fx.kind() == 3) {
                field(poseStack, buffer, live.fx.from().m_82520_(0, 1, 0), camera, age, fade * 0.6F);
            } else {
                for (var rise = 0; rise < 4; rise++) {
                    ring(poseStack, buffer, live.fx.from().m_82520_(0, age * 0.045 + rise * 0.3, 0),
                            new Vec3(0, 1, 0), camera, 0.4, fade, 0x9ADBC5, age * 0.08);
                }
            }
        }

        // Per-player overlays are limited to 64 blocks from the camera (4096 squared) and driven
        // by the "shield", "charge", "repair" and "contacts" entries.
        for (var player : minecraft.f_91073_.m_6907_()) {
            if (!visible(player)) {
                continue;
            }
            var data = data(player);
            var center = player.m_20318_(partial).m_82520_(0, 1, 0);
            if (center.m_82557_(camera) > 4096) {
                continue;
            }
            if (data.m_128471_("shield")) {
                field(poseStack, buffer, center, camera, clock + partial, 0.3F);
            }
            if (data.m_128451_("charge") > 0) {
                // The charge ring sits 0.8 ahead along the player's look vector, growing 0.008 in
                // radius per charge unit; a charge of 25 gives 0.3.
                var mouth = player.m_20299_(partial).m_82549_(player.m_20252_(partial).m_82490_(0.8));
                ring(poseStack, buffer, mouth, player.m_20252_(partial), camera,
                        0.1 + data.m_128451_("charge") * 0.008, 0.8F, 0xF5C77C, clock * 0.2);
            }
            if (data.m_128471_("repair")) {
                for (var x = 0; x < 3; x++) {
                    ring(poseStack, buffer, center.m_82520_(0, Math.sin(clock * 0.08 + x) * 0.7, 0),
                            new Vec3(0, 1, 0), camera, 0.5, 0.4F, 0x9DD9C6, clock * 0.03);
                }
            }
            // Contact markers are drawn only for the player matching the client's `f_91074_`
            // field. Each listed id with a live entity gets a ring 0.25 above it, turned to face
            // the camera.
            if (player == minecraft.f_91074_) {
                for (var id : data.m_128465_("contacts")) {
                    var entity = minecraft.f_91073_.m_6815_(id);
                    if (entity == null || !entity.m_6084_()) {
                        continue;
                    }
                    var lock = entity.m_20318_(partial).m_82520_(0, entity.m_20206_() + 0.25, 0);
                    ring(poseStack, buffer, lock, camera.m_82546_(lock).m_82541_(), camera, 0.15, 0.65F,
                            0xF5C77C, clock * 0.02);
                }
            }
        }
        source.m_109912_(YakaTrailRenderType.LINE);
    }
}
