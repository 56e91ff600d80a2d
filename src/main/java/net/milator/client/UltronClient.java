/*
 * Client-side rendering for a networked power: incoming per-player state and short-lived effect
 * packets are stored against a local tick clock, then used to pose player models, draw an armor
 * layer and a first-person gauntlet, and draw world effects as colored quads. state() and effect()
 * fill the shared map and deque, tick() advances the clock and expires entries, pose(), Armor and
 * arm() read the map, and world() walks the deque through geometry(), which builds every shape
 * from line(), cube() and ring(). prepare() runs before these accesses and wipes all stored data
 * whenever the current level object changes, so nothing carries over between worlds.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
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
import net.minecraft.resources.ResourceLocation;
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
import net.milator.UltronNetwork;
import net.milator.UltronService;
import net.threetag.palladium.power.SuperpowerUtil;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class UltronClient {
    /**
     * Both textures are drawn over the same rig: ALLOY with the caller's packed light, GLOW with
     * the fixed light value 0xF000F0 and its own render type.
     */
    public static final ResourceLocation ALLOY = new ResourceLocation("sbs", "textures/entity/ultron_alloy.png");
    public static final ResourceLocation GLOW = new ResourceLocation("sbs", "textures/entity/ultron_emissive.png");
    /**
     * The clock value at arrival lets tick() age entries: a Seen is dropped once it is more than
     * 60 ticks old, and a Visual once its age reaches its effect's tick count.
     */
    record Seen(UltronNetwork.State state, int born) {}
    record Visual(UltronNetwork.Effect effect, int born) {}
    /**
     * Keyed by owner UUID, so a newer state for the same player replaces the older one.
     */
    static final Map<UUID, Seen> states = new HashMap<>();
    static final ArrayDeque<Visual> visuals = new ArrayDeque<>();
    /**
     * world is compared only by identity, which is why Object suffices; clock counts ticks since
     * the last reset in prepare().
     */
    static Object world; static int clock;
    /**
     * Created lazily on the first arm render and shared by every player, whereas each Armor layer
     * owns its own pair.
     */
    static UltronRig armWide, armSlim;

    static void prepare() {
        var level = Minecraft.m_91087_().f_91073_;
        // Any change of level, including to null, resets the clock and clears both collections, so
        // stored born values never mix with a clock from another world.
        if (world != level) { world = level; clock = 0; states.clear(); visuals.clear(); }
    }
    public static void state(UltronNetwork.State s) {
        prepare();
        // States with any field out of range are ignored and the previous state is kept; the flags
        // limit of 31 admits only the low five bits.
        if (s.heat() > 100 || s.units() > 6 || s.directive() > 2 || s.flags() > 31) return;
        states.put(s.owner(), new Seen(s, clock));
    }
    public static void effect(UltronNetwork.Effect e) {
        // Kind 10 effects are discarded before prepare() runs, so they never enter the queue.
        if (e.kind() == 10) return;
        prepare();
        while (visuals.size() >= 192) visuals.removeFirst();
        visuals.addLast(new Visual(e, clock));
    }
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so the clock advances at most once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        prepare();
        // On ticks where this check returns true the clock stands still, which also freezes effect
        // ages and state lifetimes.
        if (!Minecraft.m_91087_().m_91104_()) clock++;
        // States outlive exactly 60 ticks: one born at clock 10 survives through 70 and is removed
        // at 71. A visual with 20 ticks born at 5 is removed at 25.
        states.values().removeIf(s -> clock - s.born > 60);
        visuals.removeIf(v -> clock - v.born >= v.effect.ticks());
    }

    static boolean active(LivingEntity entity) {
        // All gates must pass: both entity checks false, the ghost-rendering flag off, the power
        // present and not blocked by dampening.
        return !entity.m_20145_() && !entity.m_5833_() && !DeadmanClient.ghostRendering
                && SuperpowerUtil.hasSuperpower(entity, UltronService.POWER)
                && !Dampening.blocked(entity, UltronService.POWER);
    }
    static int flags(LivingEntity e) {
        var s = states.get(e.m_20148_());
        // With no stored state every flag bit reads as clear.
        return s == null ? 0 : s.state.flags();
    }
    public static void pose(HumanoidModel<?> model, LivingEntity entity) {
        if (!active(entity)) return;
        int flags = flags(entity);
        // Bit 2 wins over bits 8 and 16: flags 10 (2 and 8) takes this branch and lifts both arms
        // to -0.8 with opposite 0.2 rolls.
        if ((flags & 2) != 0) {
            model.f_102812_.f_104203_ = model.f_102811_.f_104203_ = -0.8F;
            model.f_102812_.f_104205_ = 0.2F; model.f_102811_.f_104205_ = -0.2F;
        } else if ((flags & 24) != 0) {
            // Bits 8 or 16 lift only the main arm, chosen from the entity's arm side, to -1.35
            // with yaw and roll zeroed.
            ModelPart arm = entity.m_5737_() == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_;
            arm.f_104203_ = -1.35F; arm.f_104204_ = 0; arm.f_104205_ = 0;
        }
        if (model instanceof PlayerModel<?> player) {
            var seen = states.get(entity.m_20148_());
            // The head is shown only when a received state explicitly has mask false.
            if (seen == null || seen.state.mask()) {
                // Hide the head and hat while masked or while no state is known.
                player.f_102808_.f_104207_ = false;
                player.f_102809_.f_104207_ = false;
            }
            // Hide the outer skin layers.
            var jacket = player.f_103378_;
            player.f_103374_.f_104207_ = false;
            player.f_103375_.f_104207_ = false;
            jacket.f_104207_ = false;
            player.f_103376_.f_104207_ = false;
            player.f_103377_.f_104207_ = false;
        }
    }
    /**
     * Copies the model pose into the rig, then draws it twice. The glow tint drops green by 0.003
     * and blue by 0.005 per heat point, so heat 100 gives 0.7 and 0.5. Alpha pulses between 0.5
     * and 0.9 at 0.5 radians per age unit when bit 1 is set, otherwise at 0.09.
     */
    public static void attire(PlayerModel<?> limbs, UltronRig rig, PoseStack pose, MultiBufferSource buffer,
                              int light, boolean mask, int flags, float age, int heat) {
        rig.copy(limbs, mask, flags, age);
        rig.m_7695_(pose, buffer.m_6299_(RenderType.m_110458_(ALLOY)), light, OverlayTexture.f_118083_, 1, 1, 1, 1);
        rig.m_7695_(pose, buffer.m_6299_(RenderType.m_110488_(GLOW)), 0xF000F0, OverlayTexture.f_118083_,
                1, 1.0F - heat * 0.003F, 1.0F - heat * 0.005F, 0.7F + 0.2F * (float) Math.sin(age * ((flags & 1) != 0 ? 0.5 : 0.09)));
    }

    public static void layers(EntityRenderersEvent.AddLayers event) {
        // Adds one Armor layer to each player skin renderer; skins with no renderer are skipped.
        for (var skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) renderer.m_115326_(new Armor(renderer));
        }
    }
    static final class Armor extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        /**
         * Each layer picks slim or wide by the player's model name "slim", so the armor matches
         * the arm width.
         */
        final UltronRig wide = new UltronRig(false), slim = new UltronRig(true);
        Armor(PlayerRenderer renderer) { super(renderer); }

        @Override public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, AbstractClientPlayer player,
                                    float limb, float limbAmount, float partial, float age, float yaw, float pitch) {
            if (!active(player)) return;
            var s = states.get(player.m_20148_());
            // Without a state the armor defaults to masked, no flags and zero heat.
            attire(m_117386_(), player.m_108564_().equals("slim") ? slim : wide, pose, buffer, light,
                    s == null || s.state.mask(), s == null ? 0 : s.state.flags(), age, s == null ? 0 : s.state.heat());
        }
    }

    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        if (!active(event.getPlayer())) return;
        // Replace the first-person arm with the gauntlet.
        var dispatcher = Minecraft.m_91087_().m_91290_();
        // The renderer is assumed to be a PlayerRenderer, since the event's entity is a player.
        var renderer = (PlayerRenderer) dispatcher.m_114382_(event.getPlayer());
        if (armWide == null) { armWide = new UltronRig(false); armSlim = new UltronRig(true); }
        var rig = event.getPlayer().m_108564_().equals("slim") ? armSlim : armWide;
        // The arm rig is always masked and aged by the integer clock, without a partial tick, so
        // its glow pulse steps once per tick.
        rig.copy(renderer.m_7200_(), true, flags(event.getPlayer()), clock);
        // Canceling stops the normal arm from drawing, so only the gauntlet appears.
        event.setCanceled(true);
        gauntlet(rig, event.getArm(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
    }
    public static void gauntlet(UltronRig rig, HumanoidArm hand, PoseStack pose,
                                MultiBufferSource buffer, int light) {
        ModelPart part = hand == HumanoidArm.LEFT ? rig.leftArm : rig.rightArm;
        // Zeroing the rotations draws the arm at rest relative to the event's pose stack, and
        // visibility is forced on whatever copy() set.
        part.f_104203_ = part.f_104204_ = part.f_104205_ = 0;
        part.f_104207_ = true;
        part.m_104306_(pose, buffer.m_6299_(RenderType.m_110458_(ALLOY)), light, OverlayTexture.f_118083_, 1, 1, 1, 1);
        // The gauntlet glow uses a fixed 0.8 alpha with no heat tint, unlike attire().
        part.m_104306_(pose, buffer.m_6299_(RenderType.m_110488_(GLOW)), 0xF000F0, OverlayTexture.f_118083_, 1, 1, 1, 0.8F);
    }

    // World effect geometry.
    static void line(PoseStack pose, VertexConsumer buffer, Vec3 a, Vec3 b, Vec3 camera,
                     double width, float alpha, int rgb) {
        // Crossing the segment with the direction to the camera gives a half-width offset facing
        // the viewer; if the camera lies on the line or a equals b, the cross is near zero and the
        // x axis is used instead.
        var view = b.m_82546_(a).m_82537_(camera.m_82546_(a));
        var wing = (view.m_82556_() < 1.0e-9 ? new Vec3(1, 0, 0) : view.m_82541_()).m_82490_(width);
        // The corners a+w, a-w, b-w, b+w form one quad; vertices are made relative to the camera
        // and colors unpacked as 0xRRGGBB bytes divided by 255.
        for (var c : List.of(a.m_82549_(wing), a.m_82546_(wing), b.m_82546_(wing), b.m_82549_(wing))) {
            var v = c.m_82546_(camera);
            buffer.m_252986_(pose.m_85850_().m_252922_(), (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
                    .m_85950_((rgb >> 16 & 255) / 255F, (rgb >> 8 & 255) / 255F, (rgb & 255) / 255F, alpha).m_5752_();
        }
    }
    static void cube(PoseStack pose, VertexConsumer buffer, Vec3 c, Vec3 camera, double size, float alpha, int rgb) {
        var p = new Vec3[]{
                c.m_82520_(-size, -size, -size), c.m_82520_(size, -size, -size), c.m_82520_(size, size, -size), c.m_82520_(-size, size, -size),
                c.m_82520_(-size, -size, size), c.m_82520_(size, -size, size), c.m_82520_(size, size, size), c.m_82520_(-size, size, size)};
        // Six faces of four corner indices each emit 24 vertices; a size of 0 collapses the cube
        // to a point.
        for (var f : new int[][]{{0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7}, {1, 5, 6, 2}, {3, 2, 6, 7}, {4, 5, 1, 0}})
            for (int i : f) {
                var v = p[i].m_82546_(camera);
                buffer.m_252986_(pose.m_85850_().m_252922_(), (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
                        .m_85950_((rgb >> 16 & 255) / 255F, (rgb >> 8 & 255) / 255F, (rgb & 255) / 255F, alpha).m_5752_();
            }
    }
    static void ring(PoseStack pose, VertexConsumer buffer, Vec3 center, Vec3 camera, double radius, float alpha, int rgb, double spin) {
        // 32 steps of pi/16 trace a circle in the horizontal plane; steps 0, 8, 16 and 24 are
        // skipped, leaving four arcs of seven segments each, rotated by spin.
        for (int i = 0; i < 32; i++) if (i % 8 != 0) line(pose, buffer,
                center.m_82520_(Math.cos(i * Math.PI / 16 + spin) * radius, 0, Math.sin(i * Math.PI / 16 + spin) * radius),
                center.m_82520_(Math.cos((i + 1) * Math.PI / 16 + spin) * radius, 0, Math.sin((i + 1) * Math.PI / 16 + spin) * radius),
                camera, 0.018, alpha, rgb);
    }

    public static void geometry(PoseStack pose, VertexConsumer buffer, UltronNetwork.Effect e, Vec3 camera, float t) {
        // u is progress clamped to 1, and fade falls quadratically: at u = 0.5 it is 0.25, at the
        // end 0.
        float u = Math.min(1, t / (float) e.ticks());
        float fade = (1 - u) * (1 - u);
        Vec3 a = e.from(), b = e.to();
        switch (e.kind()) {
            case 0 -> {
                double height = b.f_82480_ - a.f_82480_;
                for (int ring = 0; ring < 3; ring++) {
                    // Three rings climb from a toward b's height a third apart, wrapping at the
                    // top; radius shrinks from 0.65 to about 0.49 as f nears 1.
                    double f = (u + ring / 3.0) % 1;
                    ring(pose, buffer, a.m_82520_(0, f * height, 0), camera, 0.65 * (1 - f * 0.25), fade, 0xF55038, t * 0.025);
                    for (int spur = 0; spur < 4; spur++) {
                        double angle = spur * Math.PI / 2 + t * 0.03;
                        cube(pose, buffer, a.m_82520_(Math.sin(angle) * (0.8 - f * 0.3), f * height,
                                Math.cos(angle) * (0.8 - f * 0.3)), camera, 0.055, fade, 0xB5C2C7);
                    }
                }
            }
            case 1 -> {
                // Three stacked widths make a glow, a core and a bright center; the widest runs at
                // 20% alpha. Four cubes ride the segment a quarter apart, and the end cube shrinks
                // to nothing.
                line(pose, buffer, a, b, camera, 0.07, fade * 0.2F, 0x941C17);
                line(pose, buffer, a, b, camera, 0.026, fade, 0xF32D1B);
                line(pose, buffer, a, b, camera, 0.008, fade, 0xFFE6AA);
                for (int i = 0; i < 4; i++) cube(pose, buffer, a.m_165921_(b, (u + i * 0.25) % 1), camera, 0.025, fade, 0xFF9255);
                cube(pose, buffer, b, camera, 0.07 * (1 - u), fade, 0xFFC282);
            }
            case 2 -> {
                // side is perpendicular to both the segment and the vertical, the axis along which
                // each bolt bends sideways.
                var side = b.m_82546_(a).m_82537_(new Vec3(0, 1, 0)).m_82541_();
                for (int bolt = 0; bolt < 2; bolt++) {
                    var previous = a;
                    for (int i = 1; i <= 24; i++) {
                        double f = i / 24.0;
                        // Multiplying by sin(pi*f) pins the bolt ends to a and b, since it is 0 at
                        // f = 0 and f = 1; the second bolt is shifted by pi, which mirrors it.
                        double bend = Math.sin(f * 18 - t * 0.5 + bolt * Math.PI) * Math.sin(Math.PI * f) * 0.15;
                        var point = a.m_165921_(b, f).m_82549_(side.m_82490_(bend)).m_82520_(0, Math.cos(f * 18 - t * 0.5 + bolt * Math.PI) * Math.sin(Math.PI * f) * 0.15, 0);
                        line(pose, buffer, previous, point, camera, 0.009, fade, bolt == 0 ? 0xF65B3E : 0xB9C8CE);
                        // Sparks sit on every sixth point, and the pattern shifts by one point
                        // each tick.
                        if ((i + (int) t) % 6 == 0) cube(pose, buffer, point, camera, 0.035, fade, 0xFFB977);
                        previous = point;
                    }
                }
            }
            case 3 -> {
                // Two L-shaped brackets sit 0.5 to either side of a and 0.3 up, each with a 0.22
                // upright and a 0.15 arm bent inward; only a is used.
                for (int side : new int[]{-1, 1}) {
                    var stem = a.m_82520_(side * 0.5, 0.3, 0);
                    line(pose, buffer, stem, stem.m_82520_(0, 0.22, 0), camera, 0.013, fade, 0xFFB07A);
                    line(pose, buffer, stem, stem.m_82520_(side * -0.15, 0, 0), camera, 0.013, fade, 0xFFB07A);
                }
                ring(pose, buffer, a, camera, 0.6, fade, 0xE83C29, t * 0.04);
            }
            case 4 -> {
                for (int shard = 0; shard < 6; shard++) {
                    double angle = shard * Math.PI / 3 + t * 0.08;
                    // Six shards spaced 60 degrees apart orbit in a vertical plane 0.1 in front of
                    // a, drawing in from radius 0.7 to 0.4 while the center cube grows from 0.06
                    // to 0.14.
                    var p = a.m_82520_(Math.cos(angle) * (0.7 - u * 0.3), Math.sin(angle) * (0.7 - u * 0.3), 0.1);
                    cube(pose, buffer, p, camera, 0.045, fade, 0xF65434);
                    line(pose, buffer, p, a, camera, 0.006, fade * 0.5F, 0xFFDBA0);
                }
                cube(pose, buffer, a, camera, 0.06 + u * 0.08, fade, 0xFFBE7E);
            }
            case 5 -> {
                for (int ring = 0; ring < 3; ring++) ring(pose, buffer, a.m_82520_(0, ring * 0.18, 0),
                        camera, Math.min(8, u * 10 - ring * 0.3), fade, ring == 1 ? 0xFFC28A : 0xE73524, t * 0.02);
                for (int i = 0; i < 20; i++) {
                    // Twenty cubes spread outward to radius 7, with heights varied by sin(i*7) and
                    // scaled by u.
                    double angle = i * Math.PI / 10, radius = u * 7.0;
                    cube(pose, buffer, a.m_82520_(Math.cos(angle) * radius, 0.15 + Math.sin(i * 7) * u,
                            Math.sin(angle) * radius), camera, 0.045, fade, i % 3 == 0 ? 0xB1BFC6 : 0xF96B45);
                }
            }
            case 6 -> {
                for (var base : List.of(a, b)) {
                    // At each endpoint four rings stacked from -0.45 to 0.9 shrink to nothing,
                    // while eight cubes spiral out to radius 0.5 at heights from -0.7 to 0.35.
                    for (int ring = 0; ring < 4; ring++) ring(pose, buffer, base.m_82520_(0, (ring - 1) * 0.45, 0), camera,
                            0.55 * (1 - u), fade, 0xFB4F32, t * 0.03);
                    for (int i = 0; i < 8; i++) {
                        double angle = i * Math.PI / 4 + t * 0.08, radius = 0.5 * u;
                        cube(pose, buffer, base.m_82520_(Math.cos(angle) * radius, (i % 4 - 2) * 0.35, Math.sin(angle) * radius),
                                camera, 0.05, fade, 0xE1D4B3);
                    }
                }
                line(pose, buffer, a, b, camera, 0.008, fade * 0.4F, 0xC6D3D6);
            }
            case 7 -> {
                // Endpoints more than 0.1 apart (squared distance above 0.01) pick the rising
                // variant: larger cubes lifting by u*1.1 instead of scattering by sin(i).
                boolean toward = a.m_82557_(b) > 0.01;
                for (int i = 0; i < 12; i++) {
                    double angle = i * Math.PI / 6 + t * 0.07, radius = u * 0.9;
                    cube(pose, buffer, a.m_82520_(Math.cos(angle) * radius, toward ? u * 1.1 : Math.sin(i) * u * 0.5,
                            Math.sin(angle) * radius), camera, 0.035 + (toward ? 0.025 : 0),
                            fade, toward ? i % 3 == 0 ? 0xFA7149 : 0x7D8D95 : i % 2 == 0 ? 0xF84828 : 0xFFD09E);
                }
            }
            case 8 -> {
                for (int i = 0; i < 4; i++) {
                    // Four rings travel from a to b a quarter apart, wrapping back to a, each with
                    // a cube 0.25 along world x.
                    var p = a.m_165921_(b, (u + i * 0.25) % 1);
                    ring(pose, buffer, p, camera, 0.4, fade, 0xFFAF73, t * 0.03);
                    cube(pose, buffer, p.m_82520_(0.25, 0, 0), camera, 0.025, fade, 0xBACDD2);
                }
            }
            case 9 -> {
                line(pose, buffer, a, b, camera, 0.02, fade, 0xED3C23);
                cube(pose, buffer, b, camera, 0.07, fade, 0x9AAAB3);
                // Two nested cubes mark the endpoint; a faint cube sits a quarter of the way
                // along.
                cube(pose, buffer, b, camera, 0.04, fade, 0xFFD19A);
                cube(pose, buffer, a.m_165921_(b, 0.25), camera, 0.025, fade * 0.5F, 0xF94322);
            }
            case 10 -> {
                for (int side : new int[]{-1, 1}) {
                    // The offset is along world x rather than across the segment, so the two lines
                    // merge when viewed end-on along x.
                    var offset = new Vec3(side * 0.12, 0, 0);
                    line(pose, buffer, a.m_82549_(offset), b.m_82549_(offset), camera, 0.024, fade, 0xF65831);
                    line(pose, buffer, a.m_82549_(offset),
                            a.m_82549_(offset).m_165921_(b.m_82549_(offset), 0.5), camera, 0.008, fade, 0xFFE2AF);
                }
            }
        }
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        // Drawing happens only once per frame, at the after-particles stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        prepare();
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        var source = minecraft.m_91269_().m_110104_();
        // Every visual writes into one buffer, which is ended after the loop.
        var buffer = source.m_6299_(YakaTrailRenderType.LINE);
        for (Visual visual : visuals) {
            // Effects whose origin is 128 blocks or more from the camera (16384 is 128 squared)
            // are skipped; adding the partial tick smooths motion between ticks.
            if (visual.effect.from().m_82557_(camera) < 16384) geometry(event.getPoseStack(), buffer,
                    visual.effect, camera, clock - visual.born + event.getPartialTick());
        }
        source.m_109912_(YakaTrailRenderType.LINE);
    }
}
