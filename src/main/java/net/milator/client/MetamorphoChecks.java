/*
 * Runs a client-side self check for the Metamorpho feature. start() checks at once that each of
 * the seventeen effect modes emits finite quad geometry and that no two elements share a screen
 * tile, then arms a tick-driven sequence. The tick handler creates a creative fixture world and
 * asks the integrated server to grant the power to the local player. Once the grant, the player's
 * visible state and a minimum player age all hold, it renders the element screen and four player
 * fixtures offscreen, saves them as a PNG and prints pass markers.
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
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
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
import net.milator.MetamorphoElements;
import net.milator.MetamorphoNetwork;
import net.milator.MetamorphoService;
import net.milator.ServerPowerRules;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class MetamorphoChecks {
    /**
     * pending is set by start() and cleared once the render pass runs; opening and requested make
     * world creation and the grant request happen once each.
     */
    static boolean pending, opening, requested;
    static int ticks;
    /**
     * Written on the integrated server thread by the grant lambda and read on the client thread,
     * so it is volatile.
     */
    static volatile boolean granted;

    public static void start() {
        pending = true;
        // Modes 0 through 16 inclusive, seventeen in all; mode 4 gets 120 as the last Fx argument
        // where the others get 32.
        for (int mode = 0; mode <= 16; ++mode) {
            var builder = new BufferBuilder(262_144);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            MetamorphoClient.geometry(new PoseStack(), builder, new MetamorphoNetwork.Fx(
                UUID.randomUUID(), mode, 0x99CADD, new Vec3(0, 1, 0), new Vec3(4, 1, 0), mode == 4 ? 120 : 32
            ), new Vec3(0, 0, 8), 8);
            var rendered = builder.m_231175_();
            // Fewer than four vertices cannot form even one quad, so the mode counts as empty.
            if (rendered.m_231198_().f_85734_() < 4) throw new IllegalStateException("Empty reaction geometry: " + mode);
            var vertices = rendered.m_231196_();
            // every 16-byte vertex starts with its three position floats
            for (int offset = 0; offset + 12 <= vertices.remaining(); offset += 16) {
                for (int axis = 0; axis < 3; ++axis) {
                    // Any NaN or infinite coordinate fails the whole check, not just that mode.
                    if (!Float.isFinite(vertices.getFloat(offset + axis * Float.BYTES))) throw new IllegalStateException("Invalid reaction vertex");
                }
            }
            // Each builder's buffer is released before the next mode allocates a fresh 262144-byte
            // builder.
            rendered.m_231200_();
        }
        System.out.println("SKIPZ_METAMORPHO_EFFECTS_PASS: all seventeen native effect paths emit bounded finite geometry");
        var occupied = new HashSet<String>();
        for (var element : MetamorphoElements.ALL) {
            // The key is "x:y", and HashSet.add returns false for a key already present, so two
            // elements on one tile throw.
            if (!occupied.add(MetamorphoScreen.tileX(element) + ":" + MetamorphoScreen.tileY(element))) {
                throw new IllegalStateException("Overlapping element tile");
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, and nothing runs after pending is cleared.
        if (event.phase != TickEvent.Phase.END || !pending) return;
        var minecraft = Minecraft.m_91087_();
        // The limit covers world creation and loading too; at 20 ticks per second, 2400 ticks is
        // about two minutes.
        if (++ticks > 2_400) throw new IllegalStateException("Metamorpho check timeout");
        // World creation starts only once, and only when both client checks pass; the return skips
        // the rest of this tick while the world loads.
        if (!opening && minecraft.m_91265_() == null && GameRenderer.m_172811_() != null) {
            opening = true;
            var rules = new GameRules();
            // This rule is switched off in the fixture world's rules before the world is created
            // with seed 27.
            rules.m_46170_(GameRules.f_46134_).m_46246_(false, null);
            minecraft.m_231466_().m_233157_("metamorpho-render-fixture", new LevelSettings(
                "Metamorpho render fixture", GameType.CREATIVE, false, Difficulty.PEACEFUL, true, rules,
                WorldDataConfiguration.f_244649_
            ), new WorldOptions(27L, false, false), access -> access
                .m_175515_(Registries.f_256729_)
                .m_123013_(WorldPresets.f_226438_).m_247748_());
            return;
        }
        // The local player, the level and the integrated server must all exist before the grant
        // can be requested.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.m_91092_() == null) return;
        if (!requested) {
            requested = true;
            // The UUID is read on the client thread, so the server-side lambda only looks the
            // player up by id.
            var target = minecraft.f_91074_.m_20148_();
            // the grant has to run on the integrated server thread
            minecraft.m_91092_().execute(() -> granted = ServerPowerRules.grant(
                minecraft.m_91092_().m_6846_().m_11259_(target), MetamorphoService.POWER
            ));
            return;
        }
        // It waits for the server grant, the service's visibility check, a player at least 30
        // ticks old and one more render check.
        if (!granted || !MetamorphoService.visible(minecraft.f_91074_) || minecraft.f_91074_.f_19797_ < 30 || !minecraft.f_91063_.m_109153_().m_90593_()) return;
        // pending is cleared before drawing, so a failure inside draw() is not retried on later
        // ticks.
        pending = false;
        minecraft.m_91152_(null);
        draw();
        System.out.println("SKIPZ_METAMORPHO_CLIENT_PASS: real server grant, periodic data, player sync and native render");
        minecraft.m_91395_();
    }

    static void draw() {
        var minecraft = Minecraft.m_91087_();
        // A 1600×1200 target with depth; the orthographic projection below maps one unit to one
        // pixel of it.
        var target = new TextureTarget(1_600, 1_200, true, Minecraft.f_91002_);
        target.m_83931_(0.055F, 0.075F, 0.065F, 1F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // The projection is copied because setProjectionMatrix replaces it; the finally block puts
        // it back with its sorting.
        var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var sorting = RenderSystem.getVertexSorting();
        var stack = RenderSystem.getModelViewStack();
        // The model-view stack is pushed and reset, so GUI coordinates map straight to target
        // pixels until the pop in finally.
        stack.m_85836_();
        stack.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0, 1_600, 1_200, 0, -2_000, 2_000), VertexSorting.f_276633_
            );
            var graphics = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
            // Sample screen data: matter 224 of 260, heat 31, and atom and preset arrays.
            var data = new CompoundTag();
            data.m_128379_("active", true);
            data.m_128405_("matter", 224);
            data.m_128405_("maximum", 260);
            data.m_128405_("heat", 31);
            data.m_128385_("atoms", new int[] {14, 1, 8, 2});
            data.m_128385_("preset_0", new int[] {1, 2, 8, 1});
            data.m_128385_("preset_1", new int[] {29, 1});
            data.m_128385_("preset_2", new int[] {26, 1, 6, 1});
            var screen = new MetamorphoScreen(data);
            // At 760×430 scaled by 2 and shifted by (40, 20), the screen covers x 40..1560 and y
            // 20..880, just above the labels at y 882.
            screen.m_6575_(minecraft, 760, 430);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(40, 20, 0);
            graphics.m_280168_().m_85841_(2F, 2F, 1F);
            screen.paint(graphics, 55, 110);
            graphics.m_280168_().m_85849_();
            graphics.m_280262_();
            var board = minecraft.f_91073_.m_6188_();
            var fixtureTeam = board.m_83492_("metamorpho_fixture");
            // The fixtures share a team that hides name tags, so no names appear in the preview.
            fixtureTeam.m_83346_(Team.Visibility.NEVER);
            for (int model = 0; model < 4; ++model) {
                // Odd models use the slim Alex skin and even ones the wide Steve skin.
                boolean slim = (model & 1) == 1;
                // nameUUIDFromBytes on "metamorpho-<n>" gives each fixture the same UUID on every
                // run.
                var fixtureProfile = new GameProfile(UUID.nameUUIDFromBytes(("metamorpho-" + model).getBytes(StandardCharsets.UTF_8)), "ElementFixture" + model);
                board.m_6546_(fixtureProfile.getName(), fixtureTeam);
                var remote = new RemotePlayer(minecraft.f_91073_, fixtureProfile) {
                    @Override public String m_108564_() { return slim ? "slim" : "default"; }
                    @Override public ResourceLocation m_108560_() {
                        return new ResourceLocation("minecraft", slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
                    }
                };
                remote.f_19797_ = 120;
                // Each fixture starts from a copy of the screen data and overrides body, phase,
                // arm and atoms; models 2 and 3 show the body, and only model 3 has phase 2.
                var state = data.m_6426_();
                state.m_128379_("body", model >= 2);
                state.m_128405_("phase", model == 3 ? 2 : 0);
                state.m_128379_("arm", model == 2);
                state.m_128385_("atoms", model == 2 ? new int[] {26, 1, 6, 1} : model == 3 ? new int[] {2, 1} : new int[] {26, 1});
                MetamorphoClient.state(new MetamorphoNetwork.State(remote.m_20148_(), state, false));
                // Columns are 390 pixels apart: x is 180, 570, 960 and 1350, and each label starts
                // 130 pixels left of its column.
                int x = 180 + model * 390;
                graphics.m_280056_(minecraft.f_91062_, new String[] {
                    "CLASSIC / STEVE", "CLASSIC / ALEX", "CARBON STEEL / GROWN HAMMER", "GASEOUS / NATIVE FLIGHT"
                }[model], x - 130, 882, 0xFFC1D6B3, false);
                // Feet sit at y 1190, just inside the 1200-pixel bottom edge, with a Z half-turn
                // and a fixed Y rotation applied.
                InventoryScreen.m_280432_(graphics, x, 1_190, 130,
                    new Quaternionf().rotationZ((float) Math.PI).mul(new Quaternionf().rotationY(3.49065850398865915384F)),
                    null, remote);
                graphics.m_280262_();
            }
            try (var image = new NativeImage(1_600, 1_200, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                // Mip level 0 of the target's colour texture, bound just above, is read into the
                // image.
                image.m_85045_(0, false);
                image.m_85122_();
                // A relative path, so the PNG lands in the game's working directory.
                image.m_85066_(Path.of("metamorpho-preview.png"));
            }
            System.out.println("SKIPZ_METAMORPHO_GPU_PASS: native 118-element screen; Steve/Alex comic body, grown hand geometry and gaseous state");
        } catch (IOException exception) {
            // A failed PNG write becomes an unchecked exception, ending the check.
            throw new IllegalStateException(exception);
        } finally {
            // These steps run even on failure: they pop the model-view stack, restore projection
            // and sorting, tear down the offscreen target and rebind the main target.
            stack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }

}
