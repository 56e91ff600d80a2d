/*
 * Runs a client-side self-test of the Tech Jacket rig, then renders six player fixtures into an
 * offscreen image. checks() builds the rig at four deployment values for both arm widths, verifies
 * vertex counts, part visibility and both textures, and only then sets pending. The END-phase
 * client tick then walks a one-way sequence through the static flags: create a creative peaceful
 * world, grant the power on the integrated server, ask it to deploy, wait until the client sees
 * ownership and sealed state, reject any armour or Curios slot, and call draw(). draw() renders
 * Steve and Alex through the player renderer, checks rendered for each fixture, writes
 * tech-jacket-preview.png and restores every render state it changed.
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
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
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
import net.minecraft.world.scores.Team;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.ServerPowerRules;
import net.milator.TechJacketNetwork;
import net.milator.TechJacketService;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import top.theillusivec4.curios.api.CuriosApi;

/// Renders real Steve and Alex players through their native production renderer.
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class TechJacketPreview {
    /**
     * Set by checks() and cleared once ownership is verified; while false, tick() returns
     * immediately.
     */
    static boolean pending;
    /**
     * Ensures the fixture world is created only once, even though later steps keep returning early
     * for many ticks.
     */
    static boolean opening;
    /**
     * Ensures the grant task is submitted to the server thread only once.
     */
    static boolean requested;
    /**
     * Counts END ticks while pending; after 2,400 (two minutes at 20 ticks per second) the check
     * fails instead of waiting forever.
     */
    static int ticks;
    /**
     * Volatile because granted and deployed are written inside tasks run on the integrated server
     * thread and read on the client thread.
     */
    static volatile boolean granted;
    static volatile boolean deployed;

    /**
     * draw() fails unless each fixture's UUID is present here once the native player renderer has
     * drawn it.
     */
    static final Set<UUID> rendered = new HashSet<>();

    public static void checks() {
        var minecraft = Minecraft.m_91087_();
        // Build the rig at several deployment stages and check its geometry and part visibility.
        for (var slim : new boolean[]{false, true}) {
            for (var value : new float[]{0, .35F, .7F, 1}) {
                var rig = new TechJacketRig(slim);
                var player = MutationPreview.doll(slim);
                player.f_102610_ = false;
                // Cannon is fully out and hand flash is zero, so only the deployment value changes
                // between iterations.
                rig.fit(player, value, 1, 0);
                // Holds 1 << 18 = 262,144 bytes, enough for one full rig in this vertex format.
                var builder = new BufferBuilder(1 << 18);
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
                rig.m_7695_(new PoseStack(), builder, 0xF000F0, OverlayTexture.f_118083_, 1, 1, 1, 1);
                var built = builder.m_231175_();
                // A rig that emits fewer than 800 vertices is treated as missing geometry, at
                // every stage including standby.
                if (built.m_231198_().f_85734_() < 800) {
                    throw new IllegalStateException("Incomplete Tech Jacket");
                }
                // Frees the built buffer before the next of the eight iterations allocates a new
                // one.
                built.m_231200_();
                // At value 0 the helmet progress is ease((0 - .45) / .55) = 0 and the arm progress
                // is likewise 0, so extend() must have hidden both parts.
                if (value == 0 && (rig.f_102808_.m_171324_("helmet").f_104207_
                        || rig.f_102812_.m_171324_("left_sleeve").f_104207_)) {
                    throw new IllegalStateException("Standby must cover torso only");
                }
                // At value 1 the helmet progress is ease(1) = 1, so the helmet part must be
                // visible.
                if (value == 1 && !rig.f_102808_.m_171324_("helmet").f_104207_) {
                    throw new IllegalStateException("Helmet did not deploy");
                }
            }
        }
        for (var location : new ResourceLocation[]{TechJacketRig.TEXTURE, TechJacketRig.GLOW}) {
            if (minecraft.m_91098_().m_213713_(location).isEmpty()) {
                throw new IllegalStateException("Missing jacket atlas");
            }
        }
        // Set last so the tick sequence starts only after every geometry and texture check has
        // passed.
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at the END phase only, and does nothing until checks() has
        // succeeded.
        if (event.phase != TickEvent.Phase.END || !pending) {
            return;
        }
        var minecraft = Minecraft.m_91087_();
        if (++ticks > 2_400) {
            throw new IllegalStateException("Tech Jacket isolated-world check timed out");
        }
        // World creation waits for both startup conditions and happens only once; the return below
        // gives the world time to load before later steps run.
        if (!opening && minecraft.m_91265_() == null && GameRenderer.m_172811_() != null) {
            opening = true;
            var rules = new GameRules();
            // Two game rules are turned off so the fixture world stays static while the test
            // waits.
            rules.m_46170_(GameRules.f_46140_).m_46246_(false, null);
            rules.m_46170_(GameRules.f_46134_).m_46246_(false, null);
            var settings = new LevelSettings(
                    "Tech Jacket render fixture", GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                    rules, WorldDataConfiguration.f_244649_);
            // Seed 17 with structures and the bonus chest off, using the preset looked up from the
            // world-preset registry.
            minecraft.m_231466_().m_233157_("tech-jacket-render-fixture", settings, new WorldOptions(17, false, false),
                    access -> access.m_175515_(Registries.f_256729_)
                            .m_123013_(WorldPresets.f_226438_).m_247748_());
            return;
        }
        // Every later step needs the local player, the client level and the integrated server, so
        // it waits until all three exist.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.m_91092_() == null) {
            return;
        }
        // Grant the power and deploy the jacket on the integrated server's own player.
        if (!requested) {
            requested = true;
            var id = minecraft.f_91074_.m_20148_();
            // The lambda runs on the server thread and finds the server-side player by the client
            // player's UUID; a missing player or a refused grant fails the whole check.
            minecraft.m_91092_().execute(() -> {
                var server = minecraft.m_91092_().m_6846_().m_11259_(id);
                if (server == null || !ServerPowerRules.grant(server, TechJacketService.POWER)) {
                    throw new IllegalStateException("Real player grant failed");
                }
                granted = true;
            });
            return;
        }
        // Resubmitted on every tick until a task reports success; the inner !deployed test stops
        // queued tasks from casting again after an earlier one succeeded.
        if (granted && !deployed) {
            var id = minecraft.f_91074_.m_20148_();
            minecraft.m_91092_().execute(() -> {
                var server = minecraft.m_91092_().m_6846_().m_11259_(id);
                if (!deployed && server != null && TechJacketService.holder(server) != null) {
                    // Only a return value of exactly 1 from cast() counts as deployed.
                    deployed = TechJacketService.cast(server, "deploy") == 1;
                }
            });
            return;
        }
        // Logs progress every 200 ticks while waiting, so a stall shows which stage it is stuck
        // in.
        if (ticks % 200 == 0) {
            System.out.println("SKIPZ_TECH_JACKET_WAIT: grant=" + granted + " deploy=" + deployed
                    + " owned=" + TechJacketService.owned(minecraft.f_91074_)
                    + " state=" + TechJacketClient.data(minecraft.f_91074_));
        }
        // The client must see the power as owned and the suit as sealed; until then the tick
        // waits, still bounded by the timeout.
        if (!granted || !TechJacketService.owned(minecraft.f_91074_) || !TechJacketClient.sealed(minecraft.f_91074_)) {
            return;
        }
        // Armour slot 2 must be empty and the Curios inventory must have no tech_jacket slot, so
        // the suit has to come from the power alone.
        if (!minecraft.f_91074_.m_150109_().m_36052_(2).m_41619_()
                || CuriosApi.getCuriosInventory(minecraft.f_91074_)
                .map(handler -> handler.getCurios().containsKey("tech_jacket")).orElse(false)) {
            throw new IllegalStateException("Fixture must have no armour item or obsolete slot");
        }
        System.out.println("SKIPZ_TECH_JACKET_OWNERSHIP_PASS: intrinsic server grant, actual client power sync, sealed render state without device or Curios slot");
        // Cleared before draw() so later ticks return at the first check, whether draw() succeeds
        // or throws.
        pending = false;
        draw();
        minecraft.m_91395_();
    }

    static void draw() {
        var minecraft = Minecraft.m_91087_();
        // The target size matches the orthographic projection and the NativeImage below, so one
        // pixel maps to one unit.
        var targetTexture = new TextureTarget(1_500, 1_000, true, Minecraft.f_91002_);
        targetTexture.m_83931_(.07F, .085F, .10F, 1);
        targetTexture.m_83954_(Minecraft.f_91002_);
        targetTexture.m_83947_(true);
        // Projection, sorting and the model-view stack are saved here and restored in finally, so
        // the normal game render is unaffected even if a check throws.
        var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var sorting = RenderSystem.getVertexSorting();
        var stack = RenderSystem.getModelViewStack();
        stack.m_85836_();
        stack.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Maps 0..1500 by 0..1000 with y pointing down, and depth -2000..2000 keeps the
            // 205-scale player models from being clipped.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 1_500, 1_000, 0, -2_000, 2_000),
                    VertexSorting.f_276633_);
            var source = minecraft.m_91269_().m_110104_();
            var graphics = new GuiGraphics(minecraft, source);
            graphics.m_280056_(minecraft.f_91062_, "TECH JACKET / NATIVE PLAYER RENDER / MACHINE SPLINTER POWER",
                    28, 24, 0xFFC0DCE2, false);
            graphics.m_280056_(minecraft.f_91062_,
                    "Steve and Alex, with original skins present underneath. No equipment device. Full helmet and jaw enclosure.",
                    28, 48, 0xFFA3BAC2, false);
            // Each flush draws the buffered text or model now, so later checks see the finished
            // render.
            graphics.m_280262_();
            var scoreboard = minecraft.f_91073_.m_6188_();
            // Every fixture name joins this team, whose visibility is set to NEVER.
            var team = scoreboard.m_83492_("jacket_fixture");
            team.m_83346_(Team.Visibility.NEVER);
            // Indices 0 to 2 are wide Steve and 3 to 5 are slim Alex; the column is index % 3 and
            // the row is index / 3. For example, index 4 is slim at x = 250 + 500 = 750 and y =
            // 470 + 450 = 920.
            for (var index = 0; index < 6; index++) {
                var slim = index >= 3;
                // Name-based UUIDs give the same id for each index on every run, and that id keys
                // both the suit state and the rendered set.
                var profile = new GameProfile(UUID.nameUUIDFromBytes(
                        ("tech-jacket-render-" + index).getBytes(StandardCharsets.UTF_8)),
                        "JacketFixture" + index);
                scoreboard.m_6546_(profile.getName(), team);
                var fixture = new RemotePlayer(minecraft.f_91073_, profile) {
                    @Override
                    public String m_108564_() {
                        return slim ? "slim" : "default";
                    }

                    @Override
                    public ResourceLocation m_108560_() {
                        return new ResourceLocation("minecraft", slim
                                ? "textures/entity/player/slim/alex.png"
                                : "textures/entity/player/wide/steve.png");
                    }
                };
                // A nonzero tick count gives the render layer an animation time other than zero.
                fixture.f_19797_ = 100;
                var tag = new CompoundTag();
                tag.m_128379_("equipped", true);
                // Column 0 is undeployed (torso standby), and columns 1 and 2 are deployed; the
                // state is registered with the client under the fixture's UUID before it is
                // rendered.
                tag.m_128379_("deployed", index % 3 != 0);
                tag.m_128405_("transition", 24);
                TechJacketClient.state(new TechJacketNetwork.State(fixture.m_20148_(), tag));
                var x = 250 + index % 3 * 500;
                var y = 470 + index / 3 * 450;
                // A Z rotation by pi turns the model upright for the inventory renderer, then a Y
                // turn of 180 degrees faces the front, or 215 degrees for the three-quarter
                // column; .017453292 converts degrees to radians.
                InventoryScreen.m_280432_(graphics, x, y, 205,
                        new Quaternionf().rotationZ((float) Math.PI)
                                .mul(new Quaternionf().rotationY((index % 3 == 2 ? 215 : 180) * .017453292F)),
                        null, fixture);
                graphics.m_280262_();
                if (!rendered.contains(fixture.m_20148_())) {
                    throw new IllegalStateException("Native player renderer did not invoke suit layer: " + index);
                }
                // For deployed fixtures, the player renderer's own model must have its head and
                // hat hidden after rendering, so only the suit's helmet shows.
                if (index % 3 != 0) {
                    var original = ((PlayerRenderer) (Object) minecraft.m_91290_().m_114382_(fixture)).m_7200_();
                    if (original.f_102808_.f_104207_ || original.f_102809_.f_104207_) {
                        throw new IllegalStateException("Sealed suit must hide original head and hat");
                    }
                }
                // The label is placed 180 left and 370 above the model anchor, with the suffix
                // chosen by column.
                graphics.m_280056_(minecraft.f_91062_, (slim ? "ALEX / " : "STEVE / ")
                                + (new String[]{"TORSO STANDBY", "FULL HELMET / FRONT", "FULL HELMET / THREE-QUARTER"})[index % 3],
                        x - 180, y - 370, 0xFFE1CDA1, false);
                graphics.m_280262_();
            }
            graphics.m_280056_(minecraft.f_91062_,
                    "Actual production PlayerRenderer, original skin, live Palladium connection and Tech Jacket render layer.",
                    28, 965, 0xFFA3BAC2, false);
            graphics.m_280262_();
            // Reads the target's colour texture back at mip level 0, flips it vertically to match
            // image row order, and writes it to the working directory.
            try (var image = new NativeImage(1_500, 1_000, false)) {
                RenderSystem.bindTexture(targetTexture.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                image.m_85066_(Path.of("tech-jacket-preview.png"));
            }
            System.out.println("SKIPZ_TECH_JACKET_GPU_PASS: six actual Steve/Alex player-layer renders, torso standby, full helmet with underlying skins, original head/hat masking");
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        } finally {
            // Pops the model-view entry pushed above, frees the offscreen target and binds the
            // main render target again for writing.
            stack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            targetTexture.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }
}
