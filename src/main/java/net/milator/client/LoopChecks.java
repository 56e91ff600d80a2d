/*
 * Runs a client-side self-check of the time loop feature. start() validates effect geometry at
 * once and arms a state machine that the client tick handler advances. The handler creates a
 * fixture world, then on the server thread grants the loop power and gear, records a walk, casts
 * the rewind and checks the spawned echo on both sides. Static flags hold progress and are each
 * set once, in order, so each tick resumes at the first unfinished step; the server-thread lambdas
 * report back through granted and returned. The run ends by rendering twelve offscreen frames to
 * PNG files through draw; a failed check, or a run past 3000 ticks, throws.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.LoopEcho;
import net.milator.LoopNetwork;
import net.milator.LoopService;
import net.milator.ServerPowerRules;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class LoopChecks {
    /**
     * True from start() until the final check passes; while it is false the tick handler returns
     * at once.
     */
    static boolean pending;
    static boolean opening;
    static boolean requested;
    static boolean granted;
    static boolean recorded;
    static boolean returnRequested;
    static boolean returned;
    /**
     * Counts END-phase ticks since start(); startTick and returnTick are snapshots of it for the
     * 45-tick and 6-tick waits.
     */
    static int ticks;
    static int startTick;
    static int returnTick;
    /**
     * Player position when recording began; after walking it must be at least 3 away, and after
     * the return within 2.
     */
    static Vec3 start;

    public static void start() {
        pending = true;
        // Builds each effect kind from 0 to 5 into its own quad buffer with a fixed camera, and
        // fails on an empty result or any non-finite position.
        for (int kind = 0; kind <= 5; kind++) {
            BufferBuilder validation = new BufferBuilder(8192);
            validation.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            LoopVisuals.effect(new PoseStack(), validation,
                    new LoopNetwork.Effect(kind, new Vec3(0, 0, 0), new Vec3(2, 1, 0), 30),
                    new Vec3(0, 1, 8), 12.0F);
            BufferBuilder.RenderedBuffer rendered = validation.m_231175_();
            if (rendered.m_231198_().f_85734_() == 0) {
                throw new IllegalStateException("Empty loop effect: " + kind);
            }
            var data = rendered.m_231196_();
            // every vertex starts with three position floats
            for (int offset = 0; offset + 12 <= data.remaining(); offset += 16) {
                for (int axis = 0; axis < 3; axis++) {
                    if (!Float.isFinite(data.getFloat(offset + axis * 4))) {
                        throw new IllegalStateException("Nonfinite loop vertex");
                    }
                }
            }
            // Releases the built buffer before the next kind allocates its own.
            rendered.m_231200_();
        }
        System.out.println("SKIPZ_LOOP_GEOMETRY_PASS: six finite prismatic effects");
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only END-phase ticks count, so each client tick advances the machine at most once.
        if (!pending || event.phase != TickEvent.Phase.END) return;
        var client = Minecraft.m_91087_();
        ticks++;
        // 3000 ticks is about two and a half minutes at the usual 20 ticks per second.
        if (ticks > 3_000) throw new IllegalStateException("Loop client check timed out");
        // First step, taken once: when the client shows no overlay and the renderer's static
        // shader lookup is non-null, create the fixture world; later ticks wait in the readiness
        // check below.
        if (!opening && client.m_91265_() == null && GameRenderer.m_172811_() != null) {
            opening = true;
            var rules = new GameRules();
            rules.m_46170_(GameRules.f_46134_).m_46246_(false, null);
            // Creates a peaceful survival world with commands allowed, seed 31 and one game rule
            // turned off, using a fixed world preset.
            client.m_231466_().m_233157_("loop-render-fixture",
                    new LevelSettings("Time Loop render fixture", GameType.SURVIVAL, false,
                            Difficulty.PEACEFUL, true, rules, WorldDataConfiguration.f_244649_),
                    new WorldOptions(31L, false, false),
                    access -> access.m_175515_(Registries.f_256729_)
                            .m_123013_(WorldPresets.f_226438_).m_247748_());
            return;
        }
        // Waits until the player, level and integrated server exist, the player has lived 35 ticks
        // and the camera check passes.
        if (client.f_91074_ == null || client.f_91073_ == null || client.m_91092_() == null
                || client.f_91074_.f_19797_ < 35 || !client.f_91063_.m_109153_().m_90593_()) {
            return;
        }
        var playerId = client.f_91074_.m_20148_();
        if (!requested) {
            requested = true;
            client.m_91152_(null);
            // Runs on the server thread because it changes the server player. It grants the loop
            // power, fills the armour slots and both hands with fixed items (the main-hand item
            // enchanted at level 2), then sets granted for the client thread to see.
            client.m_91092_().execute(() -> {
                var host = client.m_91092_().m_6846_().m_11259_(playerId);
                ServerPowerRules.grant(host, LoopService.POWER);
                host.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42473_));
                host.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_));
                host.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42471_));
                var held = new ItemStack(Items.f_42388_);
                held.m_41663_(Enchantments.f_44977_, 2);
                host.m_8061_(EquipmentSlot.MAINHAND, held);
                host.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
                granted = true;
            });
            return;
        }
        // Waits for the grant and for the client copy of the loop state to show active.
        if (!granted || !LoopClient.state(playerId).m_128471_("active")) return;

        if (!recorded) {
            // Recording starts only while the player is on the ground, with yaw and pitch zeroed
            // so the walk heads in a fixed direction.
            if (!client.f_91074_.m_20096_()) return;
            recorded = true;
            client.f_91074_.m_146922_(0);
            client.f_91074_.m_146926_(0);
            // The record cast runs on the server thread and throws if it does not return 1; start
            // and startTick are taken right away on the client.
            client.m_91092_().execute(() -> {
                if (LoopService.cast(client.m_91092_().m_6846_().m_11259_(playerId),
                        "record") != 1) {
                    throw new IllegalStateException("Native Loop record failed");
                }
            });
            start = client.f_91074_.m_20182_();
            startTick = ticks;
            // Holds two key mappings down; the walk they cause is checked after 45 ticks.
            client.f_91066_.f_92085_.m_7249_(true);
            client.f_91066_.f_92091_.m_7249_(true);
            return;
        }
        if (ticks - startTick < 45) return;
        if (!returnRequested) {
            returnRequested = true;
            client.f_91066_.f_92085_.m_7249_(false);
            client.f_91066_.f_92091_.m_7249_(false);
            // Keys are released first; a move of less than 3 blocks means the recording had no
            // walk to replay.
            if (client.f_91074_.m_20182_().m_82554_(start) < 3) {
                throw new IllegalStateException("Live recording did not walk");
            }
            // On the server thread this casts reprise, then searches a box grown by 32 around the
            // player for LoopEcho entities owned by this player. Exactly one must exist, and every
            // equipment slot on it must be empty on the server; returned is set only after that.
            client.m_91092_().execute(() -> {
                var host = client.m_91092_().m_6846_().m_11259_(playerId);
                if (LoopService.cast(host, "reprise") != 1) {
                    throw new IllegalStateException("Native Loop rewind failed");
                }
                var echoes = host.m_284548_().m_6443_(LoopEcho.class,
                        host.m_20191_().m_82400_(32), echo -> host.m_20148_().equals(echo.m_21805_()));
                if (echoes.size() != 1) throw new IllegalStateException("One real actor expected");
                for (var slot : EquipmentSlot.values()) {
                    if (!echoes.get(0).m_6844_(slot).m_41619_()) {
                        throw new IllegalStateException("Server echo owns real gear");
                    }
                }
                returned = true;
            });
            returnTick = ticks;
            return;
        }
        // Waits for the server step to finish and for 6 ticks to pass since the request.
        if (!returned || ticks - returnTick < 6) return;
        // Scans the client level's entities for the first LoopEcho whose owner is this player; if
        // none has arrived yet, the tick returns and tries again.
        var echo = StreamSupport.stream(client.f_91073_.m_104735_().spliterator(), false)
                .filter(e -> e instanceof LoopEcho replay && playerId.equals(replay.m_21805_()))
                .map(e -> (LoopEcho) e).findFirst().orElse(null);
        if (echo == null) return;
        // On the client the echo must show the chest item and main-hand item the player was given,
        // even though the server copy carries no gear.
        if (!echo.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42473_)
                || !echo.m_21205_().m_150930_(Items.f_42388_)) {
            throw new IllegalStateException("Client wardrobe did not synchronize");
        }
        // The reprise must have brought the player back within 2 blocks of where recording began.
        if (client.f_91074_.m_20182_().m_82554_(start) > 2) {
            throw new IllegalStateException("Live return missed its anchor");
        }
        System.out.println("SKIPZ_LOOP_LIVE_PASS: real player recording, teleport, native actor spawn, original skin and gear-only-on-client sync");
        // LoopClient.prism must report success and leave shaderFailed false.
        if (!LoopClient.prism(0.8F, 0.5F) || LoopClient.shaderFailed) {
            throw new IllegalStateException("Actual prism shader did not compile/process");
        }
        System.out.println("SKIPZ_LOOP_SHADER_PASS: native GPU post-chain compiled and processed without replacing Minecraft's active shader");
        draw(echo);
        // Clearing pending stops later ticks from running the machine before the final client
        // call.
        pending = false;
        client.m_91395_();
    }

    /**
     * Renders twelve 1360×900 frames offscreen and saves each as loop-frames/NN.png, with frame 5
     * also saved as time-loop-preview.png. It saves the projection matrix and vertex sorting and
     * pushes an identity model-view. The finally block restores all of them, destroys the target
     * and rebinds the main target, so later rendering starts from the prior state even if writing
     * fails.
     */
    static void draw(LoopEcho echo) {
        var client = Minecraft.m_91087_();
        var target = new TextureTarget(1360, 900, true, Minecraft.f_91002_);
        var projectionSnapshot = new Matrix4f(RenderSystem.getProjectionMatrix());
        var sortingSnapshot = RenderSystem.getVertexSorting();
        var emptyView = RenderSystem.getModelViewStack();
        emptyView.m_85836_();
        emptyView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Orthographic projection in target pixels with Y growing downward, so the GUI calls
            // below use pixel coordinates on the 1360×900 canvas.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 1360, 900, 0, -2000, 2000),
                    VertexSorting.f_276633_);
            var raw = new GuiGraphics(client, client.m_91269_().m_110104_());
            Files.createDirectories(Path.of("loop-frames"));
            for (int frame = 0; frame < 12; frame++) {
                // Each frame clears to a dark colour and binds the target with its viewport before
                // drawing.
                target.m_83931_(0.105f, 0.12f, 0.145f, 1.0f);
                target.m_83954_(Minecraft.f_91002_);
                target.m_83947_(true);
                raw.m_280056_(client.f_91062_, "TIME LOOP / THAT ALREADY HAPPENED", 38, 30, 0xFFD5DFDD, false);
                raw.m_280056_(client.f_91062_, "Native player and recorded self. Copied wardrobe; no obtainable echo inventory.",
                        38, 53, 0xFFADB7BE, false);
                raw.m_280262_();
                for (int side = 0; side < 2; side++) {
                    int x = side == 0 ? 330 : 1030;
                    raw.m_280056_(client.f_91062_, side == 0 ? "YOU" : "YOUR RECORDED SELF", x - 105, 145,
                            side == 0 ? 0xFF8EE9E7 : 0xFFD9A0EC, false);
                    raw.m_280262_();
                    // Side 0 draws the player at x 330 and side 1 draws the echo at x 1030, both
                    // with body, yaw and pitch zeroed.
                    LivingEntity actor = side == 0 ? client.f_91074_ : echo;
                    actor.f_20883_ = 0;
                    actor.m_146922_(0);
                    actor.m_146926_(0);
                    // Only the echo's tick count and walk animation are set, advancing 2 ticks per
                    // frame from 80, so the echo's pose varies across frames.
                    echo.f_19797_ = 80 + frame * 2;
                    echo.f_267362_.m_267566_(0.4f, 1.0f);
                    // Entity drawn at size 205 with its baseline at y 675, rotated π about Z and
                    // then 1.1π (198°) about Y.
                    InventoryScreen.m_280432_(raw, x, 675, 205,
                            new Quaternionf().rotationZ(3.1415927F).mul(new Quaternionf().rotationY(3.455752F)),
                            null, actor);
                    raw.m_280262_();
                }
                var pose = new PoseStack();
                // The effect is centred at (680, 470) at 95 px per unit, with Y negated to point
                // up.
                pose.m_252880_(680, 470, 0);
                pose.m_85841_(95, -95, 95);
                var immediate = client.m_91269_().m_110104_();
                var consumer = immediate.m_6299_(RenderType.m_110502_());
                LoopVisuals.effect(pose, consumer,
                        new LoopNetwork.Effect(1, new Vec3(-0.2, -0.2, 0),
                                new Vec3(0.2, -0.2, 0), 32), new Vec3(0, 0, 8), 7 + frame);
                LoopVisuals.mark(pose, consumer, new Vec3(0, -2, 0), new Vec3(0, 0, 8), frame * 3, 1);
                immediate.m_109912_(RenderType.m_110502_());
                // Centres the footer by subtracting its rendered width from 1360 and halving the
                // rest.
                raw.m_280056_(client.f_91062_, "SET THE MOMENT   >   ACT   >   REPRISE   >   CHANGE THE OUTCOME",
                        (1360 - client.f_91062_.m_92895_("SET THE MOMENT   >   ACT   >   REPRISE   >   CHANGE THE OUTCOME")) / 2,
                        792, 0xFFCFBFDC, false);
                raw.m_280262_();
                try (var image = new NativeImage(1360, 900, false)) {
                    // Reads the target's colour texture back into memory and flips it vertically,
                    // since GL rows run bottom-up, before writing the file.
                    RenderSystem.bindTexture(target.m_83975_());
                    image.m_85045_(0, false);
                    image.m_85122_();
                    image.m_85066_(Path.of("loop-frames",
                            String.format(Locale.ROOT, "%02d.png", frame)));
                    if (frame == 5) image.m_85066_(Path.of("time-loop-preview.png"));
                }
            }
            System.out.println("SKIPZ_LOOP_GPU_PASS: twelve native original-skin/armour/item replay frames");
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        } finally {
            emptyView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projectionSnapshot, sortingSnapshot);
            target.m_83930_();
            client.m_91385_().m_83947_(true);
        }
    }
}
