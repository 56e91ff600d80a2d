/*
 * Keeps client-side copies of time-loop data and draws them. The network entry points state() and
 * effect() store per-player tags and short-lived effect records, each stamped with a tick counter
 * that tick() advances and uses to expire them. render() draws line markers for armed players and
 * active effects after particles, then runs a post-processing shader whose strength comes from
 * pulse or the local player's armed flag. overlay() prints a HUD line from the local tag, and
 * pose() bends player-model arms while a gesture count lasts. Everything resets when the world
 * object changes.
 */
package net.milator.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.LoopNetwork;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class LoopClient {
    /**
     * born is the clock value when the effect arrived, so the effect's age is clock minus born,
     * for both expiry and animation.
     */
    record Visual(LoopNetwork.Effect effect, int born) {}
    /**
     * seen is the clock value of the last update; state(UUID) treats data older than 80 ticks as
     * empty, and tick() drops it after 100.
     */
    record Status(CompoundTag data, int seen) {}

    static final Map<UUID, Status> STATES = new HashMap<>();
    static final ArrayList<Visual> FX = new ArrayList<>();
    /**
     * world and resources are only compared by identity to detect a change, so they are typed as
     * Object.
     */
    static Object world;
    static Object resources;
    /**
     * clock counts only unpaused ticks since the last world change, so paused time does not age
     * stored data.
     */
    static int clock;
    /**
     * pulse counts down the ticks of the strong prism effect that a nearby effect starts.
     */
    static int pulse;
    static PostChain chain;
    static PostPass pass;
    static int width;
    static int height;
    /**
     * Once set, prism() returns false without retrying until closeShader() clears this flag.
     */
    static boolean shaderFailed;

    public static void state(LoopNetwork.State value) {
        // Once 128 players are tracked, updates for new players are dropped, but known players
        // still refresh; null data is stored as an empty tag so readers never get null.
        if (STATES.size() >= 128 && !STATES.containsKey(value.player())) return;
        STATES.put(value.player(), new Status(value.data() == null ? new CompoundTag() : value.data(), clock));
    }

    public static CompoundTag state(UUID id) {
        Status value = STATES.get(id);
        // For example, seen 10 and clock 91 gives 81 > 80, so an empty tag is returned even though
        // tick() keeps the entry until it is more than 100 ticks old.
        return value == null || clock - value.seen > 80 ? new CompoundTag() : value.data;
    }

    public static void effect(LoopNetwork.Effect value) {
        // Evicts the oldest record first, so the list never holds more than 128 records.
        if (FX.size() >= 128) FX.remove(0);
        FX.add(new Visual(value, clock));
        Minecraft minecraft = Minecraft.m_91087_();
        // Kinds 4 and 5 never start a pulse; other kinds start one when the effect's end point is
        // within 3 blocks (squared distance 9), and pulse only ever grows to the longest duration
        // seen.
        if (minecraft.f_91074_ != null && value.kind() != 4 && value.kind() != 5
                && minecraft.f_91074_.m_20182_().m_82557_(value.end()) < 9D) {
            pulse = Math.max(pulse, value.duration());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so clock advances once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Leaving or changing worlds, including to null, wipes all stored data and the shader, so
        // nothing from the previous world is shown.
        if (world != minecraft.f_91073_) {
            world = minecraft.f_91073_;
            STATES.clear();
            FX.clear();
            pulse = clock = 0;
            closeShader();
        }
        if (minecraft.f_91073_ == null || minecraft.m_91104_()) return;
        clock++;
        if (pulse > 0) pulse--;
        // An effect with duration 40 and born 100 is removed when clock reaches 140.
        FX.removeIf(value -> clock - value.born >= value.effect.duration());
        STATES.entrySet().removeIf(value -> clock - value.getValue().seen > 100);
    }

    /**
     * Zeroing the size forces prepareShader() to resize a newly built chain, and clearing
     * shaderFailed lets prism() try again after a world change.
     */
    static void closeShader() {
        if (chain != null) chain.close();
        chain = null;
        pass = null;
        width = height = 0;
        shaderFailed = false;
    }

    /**
     * Builds the chain lazily and rebuilds it when the resource-manager object changes. The
     * time_loop pass writes from the main target into the "swap" target and a blit copies it back,
     * so the result lands in the main target. Resizing happens only when the window size differs
     * from the last one seen.
     */
    static void prepareShader() throws IOException {
        Minecraft minecraft = Minecraft.m_91087_();
        if (resources != minecraft.m_91098_()) {
            closeShader();
            resources = minecraft.m_91098_();
        }
        if (chain == null) {
            chain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(), minecraft.m_91385_(),
                    new ResourceLocation("sbs:shaders/post/time_loop.json"));
            pass = chain.m_110042_("sbs:time_loop", minecraft.m_91385_(), chain.m_110036_("swap"));
            chain.m_110042_("blit", chain.m_110036_("swap"), minecraft.m_91385_());
        }
        int nextWidth = minecraft.m_91268_().m_85441_();
        int nextHeight = minecraft.m_91268_().m_85442_();
        if (nextWidth != width || nextHeight != height) {
            chain.m_110025_(nextWidth, nextHeight);
            width = nextWidth;
            height = nextHeight;
        }
    }

    /**
     * Returns true only if the chain ran. Phase advances 0.025 per tick, so clock 40 with partial
     * 0.5 gives 1.0125. Any exception sets shaderFailed, so a broken shader is not retried every
     * frame.
     */
    public static boolean prism(float strength, float partial) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (strength <= 0.001 || shaderFailed) return false;
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        try {
            prepareShader();
            pass.m_110074_().m_108960_("Strength").m_5985_(strength);
            pass.m_110074_().m_108960_("Phase").m_5985_((clock + partial) * 0.025F);
            chain.m_110023_(partial);
            return true;
        } catch (Exception value) {
            shaderFailed = true;
            System.err.println("[SBS] Time Loop prism unavailable; retaining geometric effects: " + value.getMessage());
            return false;
        } finally {
            minecraft.m_91385_().m_83947_(true);
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.enableDepthTest();
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        // Markers are skipped beyond 80 blocks (squared 6400) and drawn at alpha 0.8 for the local
        // player, 0.3 for others. Effects draw when either end is within 96 blocks (squared 9216).
        // The batch is flushed at the end, so the lines are drawn in this stage.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            MultiBufferSource.BufferSource buffer = minecraft.m_91269_().m_110104_();
            VertexConsumer lines = buffer.m_6299_(RenderType.m_110502_());
            Vec3 camera = event.getCamera().m_90583_();
            for (var entry : STATES.entrySet()) {
                CompoundTag tag = entry.getValue().data;
                if (!tag.m_128471_("armed")) continue;
                Vec3 position = new Vec3(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"));
                if (position.m_82557_(camera) >= 6400D) continue;
                LoopVisuals.mark(event.getPoseStack(), lines, position, camera, clock + event.getPartialTick(),
                        entry.getKey().equals(minecraft.f_91074_.m_20148_()) ? 0.8F : 0.3F);
            }
            for (Visual value : FX) {
                if (value.effect.start().m_82557_(camera) < 9216D || value.effect.end().m_82557_(camera) < 9216D) {
                    LoopVisuals.effect(event.getPoseStack(), lines, value.effect, camera, clock - value.born + event.getPartialTick());
                }
            }
            buffer.m_109912_(RenderType.m_110502_());
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && minecraft.f_91066_.m_92176_().m_90612_()
                && minecraft.m_91288_() == minecraft.f_91074_) {
            float scale = minecraft.f_91066_.m_231924_().m_231551_().floatValue();
            // While pulse runs, strength is sin(min(1, (pulse - partial) / 32) * 0.8π) * 0.8:
            // pulse 32 gives about 0.47, and pulse 16 about 0.76. Without a pulse it is 0.08 when
            // the local player is armed, else 0.
            float ambient = pulse > 0 ? (float) Math.sin(Math.min(1F, (pulse - event.getPartialTick()) / 32F) * Math.PI * 0.8F) * 0.8F
                    : (state(minecraft.f_91074_.m_20148_()).m_128471_("armed") ? 0.08F : 0F);
            prism(Math.max(0F, ambient) * scale, event.getPartialTick());
        }
    }

    @SubscribeEvent
    public static void overlay(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null || minecraft.f_91066_.f_92062_) return;
        CompoundTag tag = state(minecraft.f_91074_.m_20148_());
        if (!tag.m_128471_("armed")) return;
        // Frames are shown as seconds with one decimal, zero-padded to four characters, so 130
        // frames reads "06.5s".
        String time = String.format(Locale.ROOT, "%04.1fs", tag.m_128451_("frames") / 20F);
        String line = (tag.m_128471_("recording") ? "REC " : "LOOP ") + time + (tag.m_128471_("death") ? "  /  SECOND CHANCE" : "");
        // Centres the text horizontally, 65 units above the bottom of the scaled window.
        int x = (minecraft.m_91268_().m_85445_() - minecraft.f_91062_.m_92895_(line)) / 2;
        int y = minecraft.m_91268_().m_85446_() - 65;
        event.getGuiGraphics().m_280056_(minecraft.f_91062_, line, x, y, 0xFFC4DCD8, true);
    }

    public static void pose(PlayerModel<?> model, LivingEntity living) {
        if (!(living instanceof Player) || living.m_6117_() || living.f_20911_) return;
        Status value = STATES.get(living.m_20148_());
        if (value == null) return;
        // The remaining gesture ticks are the stored count minus the ticks since the update.
        // Amount is sin(min(1, age/20) * π) * 0.8, so any age of 20 or more gives 0, and age 10
        // gives the 0.8 peak.
        float age = value.data.m_128451_("gesture") - (clock - value.seen);
        if (age <= 0) return;
        float amount = (float) Math.sin(Math.min(1F, age / 20F) * Math.PI) * 0.8F;
        model.f_102811_.f_104203_ = Mth.m_14179_(amount, model.f_102811_.f_104203_, -1.2F);
        model.f_102811_.f_104204_ = Mth.m_14179_(amount, model.f_102811_.f_104204_, -0.5F);
        model.f_102812_.f_104203_ = Mth.m_14179_(amount, model.f_102812_.f_104203_, -0.9F);
        model.f_102812_.f_104204_ = Mth.m_14179_(amount, model.f_102812_.f_104204_, 0.65F);
        // The overlay parts copy the arm transforms after blending, so they follow the moved arms.
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
    }
}
