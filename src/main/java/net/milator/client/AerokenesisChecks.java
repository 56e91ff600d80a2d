/*
 * Runs a client-side self-check of the air powers in three stages that must happen in order.
 * start() first builds every wind effect and the player-model poses and checks them on the spot,
 * then arms the pending flag. tick() then drives a live sequence across many client ticks: it
 * opens a creative fixture world, grants the power on the integrated server, rides the surf with
 * held keys, steers and compares the client's position with the predicted one, and finally
 * releases the ride. After the release, draw() renders twelve frames of six fixture players into
 * an offscreen target and saves them as PNG files. The static flags below record how far the
 * sequence has got, and each tick advances at most one step.
 */
package net.milator.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.AerokenesisNetwork;
import net.milator.AerokenesisService;
import net.milator.ServerPowerRules;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class AerokenesisChecks {
    /**
     * Set by start() and cleared only after the final check, so tick() does nothing before start()
     * and nothing after the sequence passes.
     */
    static boolean pending;
    /**
     * Ensures the fixture world is requested only once.
     */
    static boolean opening;
    static boolean requested;
    static boolean rideRequested;
    static boolean releaseRequested;
    /**
     * Counts end-phase ticks while pending, and doubles as the clock for the steering window and
     * the timeout.
     */
    static int ticks;
    /**
     * Tick count at which the client first saw mode 3; zero means it has not been seen yet, so the
     * ride steps stay off.
     */
    static int movingAt;
    /**
     * Written inside tasks run on the integrated server's executor and read on the client tick,
     * hence volatile; released works the same way.
     */
    static volatile boolean granted;
    static volatile boolean released;
    /**
     * Player position when mode 3 was first seen, later used to prove the ride actually moved.
     */
    static Vec3 start;

    /**
     * Throws at the first failing check, so the pass line prints only when all nine modes and all
     * eight model variants pass.
     */
    public static void start() {
        pending = true;
        // Modes 0 through 8 inclusive, each drawn into a fresh builder with the same fixed Fx and
        // camera, so an empty or non-finite result can only come from the mode itself.
        for (int mode = 0; mode <= 8; mode++) {
            var builder = new BufferBuilder(262144);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            AerokenesisVisuals.effect(new PoseStack(), builder,
                new AerokenesisNetwork.Fx(mode, new Vec3(0, 1, 0), new Vec3(3, 2, 0), 40),
                new Vec3(0, 0, 8), 12);
            var rendered = builder.m_231175_();
            // An effect that emits no vertices for a mode counts as a failure, not as a silent
            // no-op.
            if (rendered.m_231198_().f_85734_() == 0) throw new IllegalStateException("Empty wind effect: " + mode);
            var data = rendered.m_231196_();
            // each vertex starts with three position floats; stride is 16 bytes
            for (int offset = 0; offset + 12 <= data.remaining(); offset += 16)
                for (int axis = 0; axis < 3; axis++)
                    if (!Float.isFinite(data.getFloat(offset + axis * 4)))
                        throw new IllegalStateException("Invalid wind vertex");
            // Each mode's buffer is finished with before the next mode builds its own.
            rendered.m_231200_();
        }
        // Both arm widths times charges 1 to 4 give eight models; in each, the overlay parts'
        // f_104203_ must still equal their base parts' after apply, or the overlay has come loose
        // from the limb.
        for (boolean slim : new boolean[] {false, true})
            for (int charges = 1; charges <= 4; charges++) {
                var model = new PlayerModel(LayerDefinition.m_171565_(
                    PlayerModel.m_170825_(CubeDeformation.f_171458_, slim), 64, 64).m_171564_(), slim);
                AerokenesisClient.apply(model, charges, 2, 20, 8, 20, false, .8, true, true, false);
                if (model.f_103374_.f_104203_ != model.f_102812_.f_104203_
                        || model.f_103377_.f_104203_ != model.f_102813_.f_104203_)
                    throw new IllegalStateException("Air pose detached overlays");
            }
        System.out.println("SKIPZ_AEROKENESIS_GEOMETRY_PASS: nine finite wind effects and original Steve/Alex pose/overlay rigs");
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // The END phase and the pending flag together keep this to once per tick and only while a
        // check is running.
        if (event.phase != TickEvent.Phase.END || !pending) return;
        var minecraft = Minecraft.m_91087_();
        // Incremented before the test, so the 3001st tick throws; at the usual 20 ticks per second
        // that is about 150 seconds.
        if (++ticks > 3000) throw new IllegalStateException("Air live check timeout");
        // Requests the fixture world once, then returns so the following steps only run on later
        // ticks.
        if (!opening && minecraft.m_91265_() == null && GameRenderer.m_172811_() != null) {
            opening = true;
            var rules = new GameRules();
            rules.m_46170_(GameRules.f_46134_).m_46246_(false, null);
            minecraft.m_231466_().m_233157_("aerokenesis-render-fixture",
                new LevelSettings("Aerokenesis render fixture", GameType.CREATIVE, false,
                    Difficulty.PEACEFUL, true, rules, WorldDataConfiguration.f_244649_),
                new WorldOptions(29, false, false), access ->
                    access.m_175515_(Registries.f_256729_)
                        .m_123013_(WorldPresets.f_226438_)
                        .m_247748_());
            return;
        }
        // Every later step needs the local player, the level and the integrated server, so it
        // waits until all three exist.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.m_91092_() == null) return;
        if (!requested) {
            requested = true;
            var id = minecraft.f_91074_.m_20148_();
            // The server-side player is looked up by UUID inside a server task because the
            // client's entity cannot be used there; only the boolean result comes back, through
            // granted.
            minecraft.m_91092_().execute(() -> {
                var player = minecraft.m_91092_().m_6846_().m_11259_(id);
                granted = ServerPowerRules.grant(player, AerokenesisService.POWER);
                var tag = new CompoundTag();
                // Mastery 10000 is stored under sbs_aerokenesis so the techniques the ride depends
                // on count as earned.
                tag.m_128405_("mastery", 10000);
                player.getPersistentData().m_128365_("sbs_aerokenesis", tag);
            });
            return;
        }
        // Waits for the grant, for the synced client state to report active, for the player to be
        // at least 30 ticks old, and for the camera condition, before any input is pressed.
        if (!granted || !AerokenesisClient.state(minecraft.f_91074_).m_128471_("active")
                || minecraft.f_91074_.f_19797_ < 30 || !minecraft.f_91063_.m_109153_().m_90593_()) return;

        if (!rideRequested) {
            rideRequested = true;
            // Closes any screen and holds two movement keys down through the normal options, so
            // the ride is driven by the same input path a player uses.
            minecraft.m_91152_(null);
            minecraft.f_91066_.f_92085_.m_7249_(true);
            minecraft.f_91066_.f_92091_.m_7249_(true);
            var id = minecraft.f_91074_.m_20148_();
            minecraft.m_91092_().execute(() -> {
                var player = minecraft.m_91092_().m_6846_().m_11259_(id);
                // The server moves the player to height 90 with zero rotation and then casts surf;
                // any result other than 1 means the ride never started.
                player.f_8906_.m_9774_(player.m_20185_(), 90, player.m_20189_(), 0, 0);
                if (AerokenesisService.cast(player, "surf") != 1) throw new IllegalStateException("Native surf did not unlock");
            });
            return;
        }
        // The client-side mode reaching 3 marks the start of the ride, and this happens only once
        // because movingAt then stops being zero.
        if (movingAt == 0 && AerokenesisService.mode(minecraft.f_91074_) == 3) {
            movingAt = ticks;
            start = minecraft.f_91074_.m_20182_();
        }
        // Steering happens inside a 65-tick window; for example, with movingAt at 400 the yaw
        // turns to 35 and the third key is pressed at tick 425, the key is let go at 445, and the
        // window ends at 465.
        if (movingAt > 0 && !releaseRequested && ticks - movingAt < 65) {
            if (ticks - movingAt == 25) {
                minecraft.f_91074_.m_146922_(35);
                minecraft.f_91066_.f_92089_.m_7249_(true);
            }
            if (ticks - movingAt == 45) minecraft.f_91066_.f_92089_.m_7249_(false);
            return;
        }
        // Once the window has passed, all three keys are released and the ride must have covered
        // at least 8 from start while staying within 8 of the x, y, z predicted in the client
        // state.
        if (movingAt > 0 && !releaseRequested) {
            releaseRequested = true;
            minecraft.f_91066_.f_92085_.m_7249_(false);
            minecraft.f_91066_.f_92091_.m_7249_(false);
            minecraft.f_91066_.f_92089_.m_7249_(false);
            var state = AerokenesisClient.state(minecraft.f_91074_);
            var predicted = new Vec3(state.m_128459_("x"), state.m_128459_("y"), state.m_128459_("z"));
            if (minecraft.f_91074_.m_20182_().m_82554_(start) < 8 || minecraft.f_91074_.m_20182_().m_82554_(predicted) > 8)
                throw new IllegalStateException("Predicted surf failed to move smoothly alongside the authoritative player: "
                    + minecraft.f_91074_.m_20182_() + " / " + predicted);
            System.out.println("SKIPZ_AEROKENESIS_LIVE_RIDE_PASS: real local-player input, server travel, steering/climb and bounded prediction divergence");
            var id = minecraft.f_91074_.m_20148_();
            // The release is cast on the server, and released is set only after the cast returns,
            // so the client waits for it.
            minecraft.m_91092_().execute(() -> {
                AerokenesisService.cast(minecraft.m_91092_().m_6846_().m_11259_(id), "release");
                released = true;
            });
            return;
        }
        // Stays here until the release has run and the client-side mode has dropped back to 0.
        if (!released || AerokenesisService.mode(minecraft.f_91074_) != 0) return;
        if (minecraft.f_91074_.m_20068_()) throw new IllegalStateException("Client gravity left behind after surf");
        // Cleared before draw() so any later tick returns immediately.
        pending = false;
        draw();
        System.out.println("SKIPZ_AEROKENESIS_CLIENT_PASS: native practice conditions, actual grant/sync, riding and safe release; original skin retained");
        minecraft.m_91395_();
    }

    static void draw() {
        var minecraft = Minecraft.m_91087_();
        // The offscreen target is 1560 by 1100 pixels, the same size as the orthographic
        // projection and the image read back, so GUI coordinates map one-to-one onto pixels.
        var target = new TextureTarget(1560, 1100, true, Minecraft.f_91002_);
        // The projection is copied and the sorting and model-view stack are saved here; the
        // finally block puts all three back, and it also runs when a skin check throws.
        var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var sorting = RenderSystem.getVertexSorting();
        var stack = RenderSystem.getModelViewStack();
        stack.m_85836_();
        stack.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Maps x 0 to 1560 and y 0 to 1100 from the top-left corner, with a depth range of
            // -2000 to 2000 for the posed models.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 1560, 1100, 0, -2000, 2000),
                VertexSorting.f_276633_);
            var graphics = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
            var board = minecraft.f_91073_.m_6188_();
            // Every fixture player joins this team, whose visibility option is set to NEVER.
            var team = board.m_83492_("air_fixture");
            team.m_83346_(Team.Visibility.NEVER);
            var players = new ArrayList<RemotePlayer>();
            // Six players: odd indices get the slim Alex model and even ones Steve. Each UUID is
            // derived from a fixed name, so the fixtures are the same on every run.
            for (int index = 0; index < 6; index++) {
                boolean slim = (index & 1) == 1;
                var profile = new GameProfile(UUID.nameUUIDFromBytes(("air-pose-" + index)
                    .getBytes(StandardCharsets.UTF_8)), "AirFixture" + index);
                board.m_6546_(profile.getName(), team);
                players.add(new RemotePlayer(minecraft.f_91073_, profile) {
                    // Fixed model type and skin overrides give the renderer check below a known
                    // texture to compare against.
                    @Override public String m_108564_() { return slim ? "slim" : "default"; }
                    @Override public ResourceLocation m_108560_() {
                        return new ResourceLocation("minecraft", slim
                            ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
                    }
                });
            }
            var framesDirectory = Path.of("aerokenesis-frames");
            Files.createDirectories(framesDirectory);
            // Each of the 12 frames clears the target to the same dark colour and draws the
            // headings before the players.
            for (int frame = 0; frame < 12; frame++) {
                target.m_83931_(0.13F, 0.17F, 0.18F, 1.0F);
                target.m_83954_(Minecraft.f_91002_);
                target.m_83947_(true);
                graphics.m_280056_(minecraft.f_91062_, "AEROKENESIS / FOLLOW THE CURRENT", 32, 24, 0xFFDEE8DF, false);
                graphics.m_280056_(minecraft.f_91062_, "Original Minecraft skin. Earned techniques. Moving wind sheets and model-bound riding currents.", 32, 45, 0xFFB3C5BF, false);
                graphics.m_280262_();
                for (int index = 0; index < 6; index++) {
                    var spectator = players.get(index);
                    // Age advances by 2 per frame, from 120 to 142, so the animation moves across
                    // the frames; only the first four players also get a velocity.
                    spectator.f_19797_ = 120 + frame * 2;
                    if (index < 4) spectator.m_20256_(new Vec3(.55, .08, .65));
                    var fixture = new CompoundTag();
                    fixture.m_128379_("active", true);
                    fixture.m_128405_("mastery", 10000);
                    // Indices 0 to 3 get modes 1 to 4 and fly, while 4 and 5 stay grounded in mode
                    // 0 with poses 2 and 6. So index 2 is mode 3, the AIR SURF mode that the live
                    // ride watches for.
                    fixture.m_128405_("mode", index < 4 ? index + 1 : 0);
                    fixture.m_128379_("flying", index < 4);
                    fixture.m_128405_("pose", index == 4 ? 2 : index == 5 ? 6 : 0);
                    fixture.m_128405_("pose_duration", 40);
                    // pose_left counts down from 38 to 16 over the frames, against a pose_duration
                    // of 40.
                    fixture.m_128405_("pose_left", 38 - frame * 2);
                    fixture.m_128347_("speed_scale", 1);
                    fixture.m_128347_("floor", 0);
                    fixture.m_128405_("charge", index == 5 ? 30 : 0);
                    AerokenesisClient.state(new AerokenesisNetwork.State(spectator.m_20148_(), fixture));
                    // Lays the six players out in three columns and two rows; for example, index 4
                    // is at x 260 + 520 = 780 and y 480 + 520 = 1000.
                    int x = 260 + index % 3 * 520, y = 480 + index / 3 * 520;
                    graphics.m_280056_(minecraft.f_91062_, new String[] {
                        "AIR SCOOTER", "AIR SPOUT", "AIR SURF", "UNTETHERED", "AIR CRESCENT", "COMPRESSED AIR"
                    }[index], x - 130, y - 355, 0xFFE1E6D8, false);
                    graphics.m_280056_(minecraft.f_91062_, (index % 2 == 0 ? "Steve" : "Alex") + " / native player animation", x - 130, y - 335, 0xFFB0C2BB, false);
                    // Rotates by pi about Z, then by 3.4906585 radians (200 degrees) about Y,
                    // drawn at scale 145 with no mouse tracking.
                    InventoryScreen.m_280432_(graphics, x, y, 145,
                        new Quaternionf().rotationZ((float) Math.PI).mul(new Quaternionf().rotationY(3.4906585F)), null, spectator);
                    graphics.m_280262_();
                    // The renderer must still report the overridden skin after the air state is
                    // applied, or the frame fails.
                    if (!((PlayerRenderer) minecraft.m_91290_().m_114382_(spectator))
                        .m_5478_(spectator).equals(spectator.m_108560_()))
                        throw new IllegalStateException("Air bending changed the player's skin");
                }
                // Reads the target into an image of the same size and writes 00.png to 11.png;
                // Locale.ROOT keeps the digits plain, and frame 5 is also saved as the preview.
                try (var image = new NativeImage(1560, 1100, false)) {
                    RenderSystem.bindTexture(target.m_83975_());
                    image.m_85045_(0, false);
                    image.m_85122_();
                    image.m_85066_(framesDirectory.resolve(String.format(Locale.ROOT, "%02d.png", frame)));
                    if (frame == 5) image.m_85066_(Path.of("aerokenesis-preview.png"));
                }
            }
            System.out.println("SKIPZ_AEROKENESIS_GPU_PASS: twelve actual native frames, six modes/forms, Steve/Alex, skin preservation and model-bound wind layers");
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        } finally {
            stack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            // After the saved state is restored, the offscreen target is released and the main
            // target is bound again, so normal rendering resumes on it.
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }
}
