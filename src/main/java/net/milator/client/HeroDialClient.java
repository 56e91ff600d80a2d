/*
 * Holds dial states and visual effects received for players on the client and draws the effects in
 * the world. state and effect record each message with the local clock. The tick handler advances
 * that clock and copies every stored state into the player's persistent data under sbs_hero_dial.
 * It expires states 80 ticks after their last update and effects after 28. prepare runs first in
 * every entry point and wipes all of this when the client level object changes.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.Dampening;
import net.milator.HeroDialNetwork;
import net.milator.HeroDialService;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class HeroDialClient {
    /**
     * The last state tag for a player and the clock value when it arrived.
     */
    record Seen(CompoundTag data, long at) {}
    record Effect(HeroDialNetwork.Fx fx, long at) {}
    static final Map<UUID, Seen> states = new HashMap<>();
    static final ArrayDeque<Effect> effects = new ArrayDeque<>();
    /**
     * Compared by identity with the current client level; any change, including to null, resets
     * the clock, states and effects.
     */
    static Object level;
    /**
     * Ticks counted since the last level change; it is not world time.
     */
    static long clock;

    static void prepare() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (level != current) { level = current; clock = 0; states.clear(); effects.clear(); }
    }

    public static void open(HeroDialNetwork.Open open) {
        Minecraft client = Minecraft.m_91087_();
        // A dial screen already showing the same dial is updated in place. Otherwise a new screen
        // opens only for fresh messages, so a non-fresh message for another dial is ignored.
        if (client.f_91080_ instanceof HeroDialScreen screen && screen.dial.equals(open.dial()))
            screen.update(open);
        else if (open.fresh()) client.m_91152_(new HeroDialScreen(open));
    }

    public static void state(HeroDialNetwork.State state) {
        prepare();
        // Null data and forms above 5 are dropped; negative forms pass here but form and active
        // then treat them as inactive.
        if (state.data() == null || state.data().m_128451_("form") > 5) return;
        // A later state for the same player replaces the earlier one and restarts its 80-tick
        // lifetime.
        states.put(state.player(), new Seen(state.data(), clock));
        apply(state.player(), state.data());
    }

    static void apply(UUID uuid, CompoundTag tag) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) return;
        Player player = client.f_91073_.m_46003_(uuid);
        if (player != null) player.getPersistentData().m_128365_("sbs_hero_dial", tag.m_6426_());
    }

    public static void effect(HeroDialNetwork.Fx fx) {
        prepare();
        // Rejects forms outside 0 to 5, kinds outside 0 to 4, non-finite endpoints and endpoints
        // whose m_82557_ value exceeds 3600. This range check is what lets COLORS be indexed by
        // form without further checks.
        if (fx.form() < 0 || fx.form() > 5 || fx.kind() < 0 || fx.kind() > 4
                || !Double.isFinite(fx.from().m_82556_()) || !Double.isFinite(fx.to().m_82556_())
                || fx.from().m_82557_(fx.to()) > 3600) return;
        while (effects.size() >= 96) effects.removeFirst();
        effects.addLast(new Effect(fx, clock));
    }

    static CompoundTag data(LivingEntity entity) {
        Seen seen = states.get(entity.m_20148_());
        return seen == null ? new CompoundTag() : seen.data;
    }

    public static int form(LivingEntity entity) {
        CompoundTag tag = data(entity);
        // Returns -1 unless the stored tag has active set, including when no state is stored.
        return tag.m_128471_("active") ? tag.m_128451_("form") : -1;
    }

    public static boolean active(LivingEntity entity) {
        int form = form(entity);
        return form >= 0 && form < 6 && !entity.m_20145_() && !entity.m_5833_()
                && !DeadmanClient.ghostRendering
                && !Dampening.blocked(entity, HeroDialService.POWER);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        prepare();
        // The clock does not advance while m_91104_ is true, so states and effects do not age
        // then.
        if (!Minecraft.m_91087_().m_91104_()) clock++;
        for (Map.Entry<UUID, Seen> entry : states.entrySet()) apply(entry.getKey(), entry.getValue().data);
        // A state received at clock 100 is kept through clock 180 and removed at 181. On removal
        // an empty tag is applied so the player's persistent copy is cleared as well.
        states.entrySet().removeIf(entry -> {
            if (clock - entry.getValue().at <= 80) return false;
            apply(entry.getKey(), new CompoundTag()); return true;
        });
        // Twenty-eight ticks is the same span over which alpha fades from 1 to 0 in world.
        effects.removeIf(effect -> clock - effect.at > 28);
    }

    /**
     * One colour per form, indexed 0 to 5.
     */
    static final int[] COLORS = { 0xA8A392, 0xB8CA75, 0xAC73C6, 0xEE9857, 0xE5B08C, 0x7AF1D3 };

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        prepare();
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
        VertexConsumer lines = buffers.m_6299_(YakaTrailRenderType.LINE);
        PoseStack pose = event.getPoseStack();
        for (Effect wrapped : effects) {
            HeroDialNetwork.Fx fx = wrapped.fx;
            // Effects whose start point gives an m_82557_ value above 6400 from the camera are
            // skipped.
            if (fx.from().m_82557_(camera) > 6400) continue;
            // Adding the partial tick makes age, and with it the fade and ring growth, change
            // smoothly between ticks.
            float age = (float)(clock - wrapped.at) + event.getPartialTick();
            float alpha = 1F - age / 28F;
            int color = COLORS[fx.form()];
            Vec3 direction = fx.to().m_82546_(fx.from());
            // A near-zero direction becomes straight up so that the normalised ring axis below is
            // defined.
            if (direction.m_82556_() < 1e-3) direction = new Vec3(0, 1, 0);
            // Kinds 1 and 2 draw a beam with a growing ring at the target. Form 4 adds four beams
            // starting 0.25 away from the start point, at 90-degree steps. The other kinds draw
            // four stacked rings 0.38 apart that bob and widen, faster for kinds other than 0.
            if (fx.kind() == 1 || fx.kind() == 2) {
                ScarletClient.line(pose, lines, fx.from(), fx.to(), camera, 0.035, alpha * 0.75F, color);
                TechJacketClient.ring(pose, lines, fx.to(), direction.m_82541_(), camera,
                        0.15 + age * 0.025, alpha * 0.6F, color, age * 0.07);
                if (fx.form() == 4) for (int i = 0; i < 4; i++) {
                    Vec3 side = new Vec3(Math.cos(i * Math.PI / 2) * 0.25,
                            Math.sin(i * Math.PI / 2) * 0.25, 0);
                    ScarletClient.line(pose, lines, fx.from().m_82549_(side), fx.to(), camera, 0.055,
                            alpha * 0.7F, color);
                }
            } else for (int i = 0; i < 4; i++)
                TechJacketClient.ring(pose, lines,
                        fx.from().m_82520_(0, i * 0.38 + Math.sin(age * 0.15 + i) * 0.08, 0),
                        new Vec3(0, 1, 0), camera, fx.kind() == 0 ? 0.25 + age * 0.045 : 0.4 + age * 0.065,
                        alpha * 0.5F, color, age * 0.03 + i);
        }
        // For the local player while active, draws a ring 0.2 above each listed contact entity
        // within an m_20280_ value of 1024, turned toward the camera.
        if (client.f_91074_ != null && active(client.f_91074_))
            for (int id : data(client.f_91074_).m_128465_("contacts")) {
                Entity target = client.f_91073_.m_6815_(id);
                if (target != null && target.m_20280_(client.f_91074_) < 1024) {
                    Vec3 point = target.m_20318_(event.getPartialTick()).m_82520_(0, target.m_20206_() + 0.2, 0);
                    TechJacketClient.ring(pose, lines, point, camera.m_82546_(target.m_20182_()).m_82541_(),
                            camera, 0.22, 0.6F, 0xD3C5AA, clock * 0.02);
                }
            }
        // Flushes the line batch once, after all effects and contact rings.
        buffers.m_109912_(YakaTrailRenderType.LINE);
    }
}
