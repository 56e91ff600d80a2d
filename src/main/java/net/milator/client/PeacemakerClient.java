/*
 * Keeps a client-side list of timed visual effects received over the network, expires them on each
 * client tick and draws them after particles on each frame. effect() adds or replaces entries,
 * tick() drops finished ones and records trail points for human_torpedo, and render() filters the
 * entries and draws them through PeacemakerVisuals. An xray_vision entry instead boxes nearby
 * living entities. ACTIVE, world and BUFFERS are shared static state, and a change of level clears
 * every entry.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.Dampening;
import net.milator.PeacemakerNetwork;
import net.milator.PeacemakerService;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "sbs")
public final class PeacemakerClient {
    /**
     * The start is the level tick when the effect arrived. The trail holds recent positions, is
     * filled only for human_torpedo, and is capped at 10 points.
     */
    record Active(PeacemakerNetwork.Effect effect, long start, ArrayDeque<Vec3> trail) {}
    /**
     * Kept in arrival order, so index 0 is the oldest entry and is the one evicted when the cap is
     * reached.
     */
    static final List<Active> ACTIVE = new ArrayList<>();
    /**
     * The level the entries belong to, compared by identity; any mismatch clears ACTIVE.
     */
    static Object world;
    /**
     * One shared buffer source that render() draws into and flushes once per frame.
     */
    static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(16_384));

    static void reset(Object current) { world = current; ACTIVE.clear(); }
    public static void status(PeacemakerNetwork.Status status) {}

    public static void effect(PeacemakerNetwork.Effect effect) {
        var minecraft = Minecraft.m_91087_(); ClientLevel level = minecraft.f_91073_;
        // An effect that arrives with no level is dropped.
        if (level == null) return; if (world != level) reset(level);
        // a new effect replaces the entity's others; a running bound_target only yields to a stop or another bound_target
        ACTIVE.removeIf(active -> active.effect.entity() == effect.entity() && (effect.kind().equals("stop") || active.effect.kind().equals(effect.kind()) || !active.effect.kind().equals("bound_target")));
        // A stop only removes entries. With 128 entries already stored, a new one first evicts the
        // oldest.
        if (!effect.kind().equals("stop")) { if (ACTIVE.size() >= 128) ACTIVE.remove(0); ACTIVE.add(new Active(effect, level.m_46467_(), new ArrayDeque<>())); }
    }

    /**
     * Returns true when the entity has any effect other than bound_target or torpedo_impact.
     */
    public static boolean active(int entity) { return ACTIVE.stream().anyMatch(active -> active.effect.entity() == entity && !active.effect.kind().equals("bound_target") && !active.effect.kind().equals("torpedo_impact")); }
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        // On a level change, including a change to null, entries are cleared and pruning waits for
        // the next tick.
        if (event.phase != TickEvent.Phase.END) return; var level = Minecraft.m_91087_().f_91073_; if (level != world) { reset(level); return; } if (level == null) return;
        // An entry that starts at tick 100 with 40 ticks is removed at tick 140. An entry whose
        // entity can no longer be found is also removed.
        ACTIVE.removeIf(active -> level.m_46467_() - active.start >= active.effect.ticks() || level.m_6815_(active.effect.entity()) == null);
        // The lookup cannot be null here, because the line above just removed entries without an
        // entity. The point sits at half the entity's height, and only the last 10 points are
        // kept.
        for (var active : ACTIVE) if (active.effect.kind().equals("human_torpedo")) { var entity = level.m_6815_(active.effect.entity()); active.trail.addLast(entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.5, 0)); while (active.trail.size() > 10) active.trail.removeFirst(); }
    }
    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        // Nothing is drawn until tick() has reset the list for the current level.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return; var minecraft = Minecraft.m_91087_(); if (minecraft.f_91073_ == null || world != minecraft.f_91073_) return;
        var pose = event.getPoseStack(); Vec3 camera = event.getCamera().m_90583_();
        for (var active : ACTIVE) {
            // Non-living entities and entities more than 96 blocks away are skipped; the distance
            // is compared as a square.
            var effect = active.effect; var entity = minecraft.f_91073_.m_6815_(effect.entity()); if (!(entity instanceof LivingEntity living) || !living.m_6084_() || living.m_20238_(camera) > 96.0 * 96.0) continue; String kind = effect.kind();
            // Kinds other than bound_target and torpedo_impact are drawn only while the entity's
            // variant still equals the kind and Dampening does not block that kind's power.
            if (!kind.equals("bound_target") && !kind.equals("torpedo_impact") && (!PeacemakerService.variant(living).equals(kind) || Dampening.blocked(living, PeacemakerService.power(kind)))) continue;
            // The partial tick smooths the animation: started at 100, now 120, partial 0.5 gives
            // 20.5. A bound_target is drawn only while the entity still has the MobEffects effect.
            float elapsed = minecraft.f_91073_.m_46467_() - active.start + event.getPartialTick(); if (elapsed >= effect.ticks()) continue; if (kind.equals("bound_target") && !living.m_21023_(MobEffects.f_19597_)) continue;
            // xray_vision is drawn only when the entity is the client's own player.
            if (kind.equals("xray_vision")) { if (entity == minecraft.f_91074_) scan(living, pose, camera, elapsed); continue; }
            // The fixed-position kinds stay at effect.position(), while the others follow the
            // interpolated entity. The point is lifted half the entity's height for bound_target
            // and 1 block otherwise.
            Vec3 world = (kind.equals("sonic_boom") || kind.equals("bound_for_good") || kind.equals("scabies_for_all") || kind.equals("torpedo_impact") ? effect.position() : entity.m_20318_(event.getPartialTick())).m_82520_(0, kind.equals("bound_target") ? living.m_20206_() * 0.5 : 1.0, 0);
            // own marks the entity the camera views from under the current camera setting; for it
            // the human_torpedo trail is skipped.
            Vec3 local = world.m_82546_(camera); pose.m_85836_(); pose.m_85837_(local.f_82479_, local.f_82480_, local.f_82481_); boolean own = entity == minecraft.m_91288_() && minecraft.f_91066_.m_92176_().m_90612_();
            if (!kind.equals("underwater_world") || living.m_20069_()) PeacemakerVisuals.draw(kind, pose, BUFFERS.m_6299_(GlowType.TYPE), camera.m_82546_(world), elapsed, effect.ticks(), own, living.m_20154_());
            // The trail is drawn in world coordinates, and its alpha rises toward newer points.
            // With 10 points, the first segment gets 1/10*0.65 = 0.065 and the last gets 0.585.
            pose.m_85849_(); if (kind.equals("human_torpedo") && !own) { pose.m_85836_(); pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_); var trailBuffer = BUFFERS.m_6299_(GlowType.TYPE); Vec3 previous = null; int index = 0; for (var point : active.trail) { if (previous != null) PeacemakerVisuals.beam(pose, trailBuffer, camera, previous, point, 0.025, PeacemakerVisuals.color(kind), (float) index / Math.max(1, active.trail.size()) * 0.65f); previous = point; index++; } pose.m_85849_(); }
        }
        // A single flush after the loop submits every entry's geometry.
        BUFFERS.m_109911_();
    }

    static void scan(LivingEntity owner, PoseStack pose, Vec3 camera, float elapsed) {
        var minecraft = Minecraft.m_91087_(); pose.m_85836_(); pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_); var buffer = BUFFERS.m_6299_(XrayType.TYPE);
        // Takes the 48 nearest other living entities within 32 blocks, since the squared distance
        // must be at most 1024.
        for (var entity : minecraft.f_91073_.m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(32), candidate -> candidate != owner && candidate.m_6084_() && !candidate.m_5833_() && candidate.m_20280_(owner) <= 1024).stream().sorted(Comparator.comparingDouble(owner::m_20280_)).limit(48).toList()) {
            float[] color = entity instanceof Monster ? new float[] {1f, 0.38f, 0.3f} : entity instanceof Player ? new float[] {0.85f, 0.9f, 1f} : new float[] {0.35f, 0.78f, 0.85f};
            // The alpha fades with distance but is floored at 0.2: 14 blocks gives 0.45, and 35
            // blocks gives 0.15, which is raised to 0.2.
            brackets(pose, buffer, camera, entity.m_20191_(), color, (float) Math.max(0.2, 0.65 - entity.m_20270_(owner) / 70), elapsed);
        }
        pose.m_85849_();
    }

    // corner brackets on each box corner plus a scan line sweeping upwards over time
    static void brackets(PoseStack pose, VertexConsumer buffer, Vec3 camera, AABB box, float[] color, float alpha, float elapsed) { double size = Math.min(0.18, (box.f_82291_ - box.f_82288_) * 0.32);
        // The arm length is 0.32 of the box's x-width, capped at 0.18, so a width of 0.6 gives
        // 0.18. Each of the 8 corners gets three arms, each pointing inward along one axis.
        for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) for (int z = 0; z < 2; z++) { Vec3 origin = new Vec3(x == 0 ? box.f_82288_ : box.f_82291_, y == 0 ? box.f_82289_ : box.f_82292_, z == 0 ? box.f_82290_ : box.f_82293_); PeacemakerVisuals.line(pose, buffer, camera, origin, origin.m_82520_(x == 0 ? size : -size, 0, 0), 0.009, color, alpha); PeacemakerVisuals.line(pose, buffer, camera, origin, origin.m_82520_(0, y == 0 ? size : -size, 0), 0.009, color, alpha); PeacemakerVisuals.line(pose, buffer, camera, origin, origin.m_82520_(0, 0, z == 0 ? size : -size), 0.009, color, alpha); }
        // elapsed*0.025 mod 1 repeats every 40 ticks, so at elapsed 50 the line sits a quarter of
        // the way up the box. It runs along the x edge at minimum z at 45% of the alpha.
        double sweep = box.f_82289_ + (box.f_82292_ - box.f_82289_) * ((elapsed * 0.025) % 1); PeacemakerVisuals.line(pose, buffer, camera, new Vec3(box.f_82288_, sweep, box.f_82290_), new Vec3(box.f_82291_, sweep, box.f_82290_), 0.004, color, alpha * 0.45f); }

    /**
     * Subclassing RenderType lets the code reach its protected factory and state fields. TYPE is
     * built from the same state chain as XrayType except for one setting, and it has a larger
     * buffer.
     */
    static final class GlowType extends RenderType { static final RenderType TYPE = m_173215_("sbs_helmet_field", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65_536, false, true, CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110675_(f_110123_).m_110691_(false)); private GlowType() { super("sbs_helmet_field", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65_536, false, true, () -> {}, () -> {}); } }
    /**
     * This differs from GlowType only in the f_110111_ setting in place of f_110113_ and in its
     * smaller buffer.
     */
    static final class XrayType extends RenderType { static final RenderType TYPE = m_173215_("sbs_xray", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 16_384, false, true, CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110111_).m_110687_(f_110115_).m_110675_(f_110123_).m_110691_(false)); private XrayType() { super("sbs_xray", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 16_384, false, true, () -> {}, () -> {}); } }
}
