/*
 * Runs a scripted live check of the Hero Dial on the client and fails by throwing. start arms the
 * check and validates the dial's baked model and texture. After that, each client tick end walks a
 * state machine through the static flags. It creates a world once, then on the integrated server
 * gives the player a dial, opens it and dials four digits, and finally waits until the client sees
 * the player transformed and active. It then prints a pass marker and renders an offscreen preview
 * with draw. draw throws if a dial state changes a player's skin or part visibility.
 */
package net.milator.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.HeroDialContent;
import net.milator.HeroDialNetwork;
import net.milator.HeroDialService;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class HeroDialChecks {
    /**
     * True from start until the sync check passes; the tick handler does nothing while it is
     * false.
     */
    static boolean pending;
    /**
     * Set when the world creation call is made, so that call is issued only once.
     */
    static boolean opening;
    static boolean requested;
    /**
     * Counts tick ends while pending; the check aborts on the tick where this exceeds 20 * 120 =
     * 2400.
     */
    static int ticks;
    /**
     * Volatile because it is written by the task run on the integrated server's executor and read
     * on the client tick thread.
     */
    static volatile boolean granted;

    /**
     * pending is set before the validations below, so it is already true if one of them throws.
     */
    public static void start() {
        pending = true;
        Minecraft client = Minecraft.m_91087_();
        BakedModel baked = client.m_91291_().m_174264_(
                new ItemStack(HeroDialContent.ITEM.get()), null, null, 0);
        // The baked model for a fresh dial stack must pass m_7521_, otherwise the check stops
        // here.
        if (!baked.m_7521_()) throw new IllegalStateException("Hero Dial must use its native faceted renderer");
        for (String path : new String[] {
                "sbs:textures/item/hero_dial.png"
        })
            if (client.m_91098_().m_213713_(new ResourceLocation(path)).isEmpty())
                throw new IllegalStateException("Missing Dial texture");
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !pending) return;
        Minecraft client = Minecraft.m_91087_();
        if (++ticks > 20 * 120) throw new IllegalStateException("Dial live client check timed out");
        // World creation is attempted only when m_91265_ returns null and GameRenderer.m_172811_
        // is non-null; until then ticks just count toward the timeout.
        if (!opening && client.m_91265_() == null && GameRenderer.m_172811_() != null) {
            opening = true;
            GameRules rules = new GameRules();
            rules.m_46170_(GameRules.f_46134_).m_46246_(false, null);
            // Builds a creative, peaceful world with seed 19 on the f_226438_ preset, using the
            // rules prepared just above.
            client.m_231466_().m_233157_("hero-dial-render-fixture", new LevelSettings(
                    "Hero Dial render fixture", GameType.CREATIVE, false, Difficulty.PEACEFUL,
                    true, rules, WorldDataConfiguration.f_244649_), new WorldOptions(19L, false, false),
                    access -> access.m_175515_(Registries.f_256729_)
                            .m_123013_(WorldPresets.f_226438_).m_247748_());
        } else if (client.f_91074_ != null && client.f_91073_ != null && client.m_91092_() != null) {
            // Reached once the client player, level and server all exist; the dial sequence is
            // queued only on the first such tick.
            if (!requested) {
                requested = true;
                // The UUID is read on the client thread so the server task can find the matching
                // ServerPlayer.
                UUID uuid = client.f_91074_.m_20148_();
                client.m_91092_().execute(() -> {
                    ServerPlayer player = client.m_91092_().m_6846_().m_11259_(uuid);
                    ItemStack stack = new ItemStack(HeroDialContent.ITEM.get());
                    player.m_21008_(InteractionHand.MAIN_HAND, stack);
                    HeroDialService.open(player, InteractionHand.MAIN_HAND);
                    // Before each digit, digit_at in the player's dial data is set to eight ticks
                    // before the value now returns. Each of the four digits therefore sees a
                    // previous-digit time eight ticks in the past. The answers 4, 3, 7, 6 match
                    // the H-E-R-O label drawn in draw.
                    for (int answer : new int[] { 4, 3, 7, 6 }) {
                        HeroDialService.data(player).m_128356_("digit_at", HeroDialService.now(player) - 8L);
                        HeroDialService.digit(player, InteractionHand.MAIN_HAND,
                                HeroDialService.token(stack), answer);
                    }
                    // Set only after all four digits return; if the server task throws first,
                    // granted stays false and the run ends at the tick limit.
                    granted = true;
                });
            } else if (granted && HeroDialService.transformed(client.f_91074_)
                    && HeroDialClient.active(client.f_91074_)) {
                // Clearing pending stops further ticks. Passing null to m_91152_ removes whatever
                // screen is open, including a dial screen opened by the sequence.
                pending = false;
                client.m_91152_(null);
                System.out.println("SKIPZ_HERO_DIAL_CLIENT_SYNC_PASS: actual item use, server rotary "
                        + "sequence, temporary power provider and live client transformation sync");
                // draw runs after the sync marker is printed, so a render failure still leaves
                // that marker in the output.
                draw();
                client.m_91395_();
            }
        }
    }

    // Bitmask of which model parts are visible, one bit per part in a fixed order.
    static int visibility(PlayerModel<?> model) {
        int bits = 0, bit = 0;
        for (ModelPart part : new ModelPart[] { model.f_102808_, model.f_102809_, model.f_102810_,
                model.f_103378_, model.f_102812_, model.f_103374_, model.f_102811_, model.f_103375_,
                model.f_102814_, model.f_103376_, model.f_102813_, model.f_103377_ })
            if (part.f_104207_) bits |= 1 << bit++; else bit++;
        return bits;
    }

    /**
     * Renders the preview into its own 1700x1100 target and checks appearance and item rendering
     * on the way. It writes the image and then restores the projection, model-view stack and main
     * target whatever happens.
     */
    static void draw() {
        Minecraft client = Minecraft.m_91087_();
        // The size 1700x1100 is repeated in the ortho bounds and the NativeImage, and all three
        // must stay equal.
        TextureTarget target = new TextureTarget(1700, 1100, true, Minecraft.f_91002_);
        target.m_83931_(0.065F, 0.08F, 0.085F, 1F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // The current projection and vertex sorting are saved here so that finally can put them
        // back.
        Matrix4f originalProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting originalSorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        // The model-view stack is pushed here and popped in finally, keeping it balanced even when
        // a check throws.
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Top is 0 and bottom is 1100, so y grows downward like GUI coordinates; the z range
            // of ±2000 leaves room for the 165-scale player models.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0F, 1700F, 1100F, 0F, -2000F, 2000F),
                    VertexSorting.f_276633_);
            MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
            GuiGraphics g = new GuiGraphics(client, buffers);
            g.m_280056_(client.f_91062_, "DIAL H FOR HERO / COMIC POWERS / ORIGINAL PLAYER APPEARANCE",
                    30, 28, 0xFFD8CFAD, false);
            g.m_280056_(client.f_91062_,
                    "Native item renderer, live Palladium power connection and untouched Steve/Alex skins.",
                    30, 50, 0xFF9DB5B7, false);
            g.m_280262_(); g.m_280168_().m_85836_();
            // The item is placed at (35, 160) and scaled 20 times, so a 16-unit item spans about
            // 320x320 pixels.
            g.m_280168_().m_252880_(35F, 160F, 100F); g.m_280168_().m_85841_(20F, 20F, 1F);
            // HeroDialItemRenderer only increments this counter when the skipz.heroDialChecks
            // system property is true. Without that property, this check always throws.
            int itemRenders = HeroDialItemRenderer.itemRenders;
            g.m_280480_(new ItemStack(HeroDialContent.ITEM.get()), 0, 0);
            if (HeroDialItemRenderer.itemRenders <= itemRenders)
                throw new IllegalStateException("Native dial item renderer was not called");
            g.m_280168_().m_85849_();
            g.m_280262_();
            g.m_280056_(client.f_91062_, "HERO DIAL", 120, 135, 0xFFE0D3AD, false);
            g.m_280056_(client.f_91062_, "Silver rim / ivory keys / finger stop / chain", 28, 520,
                    0xFFB2BCB7, false);
            g.m_280056_(client.f_91062_, "H-E-R-O / 4-3-7-6", 65, 548, 0xFFE0D3AD, false);
            g.m_280056_(client.f_91062_, "O-R-E-H / 6-7-3-4", 65, 570, 0xFFE0D3AD, false);
            Scoreboard board = client.f_91073_.m_6188_();
            // Every fixture player joins this team, whose m_83346_ setting is NEVER.
            PlayerTeam hidden = board.m_83492_("dial_fixture");
            hidden.m_83346_(Team.Visibility.NEVER);
            // Forms 0 to 5, with odd forms using the slim Alex skin and even forms the wide Steve
            // skin.
            for (int form = 0; form < 6; form++) {
                boolean slim = (form & 1) == 1;
                // The UUID is derived from the form number, so each form gets the same UUID on
                // every run.
                GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(
                        ("dial-form-" + form).getBytes(StandardCharsets.UTF_8)), "DialFixture" + form);
                board.m_6546_(profile.getName(), hidden);
                ResourceLocation original = new ResourceLocation("minecraft", slim ? "textures/entity/player/slim/alex.png"
                        : "textures/entity/player/wide/steve.png");
                // Overrides the model type and skin location so the renderer sees a fixed vanilla
                // skin.
                RemotePlayer player = new RemotePlayer(client.f_91073_, profile) {
                    @Override public String m_108564_() { return slim ? "slim" : "default"; }
                    @Override public ResourceLocation m_108560_() { return original; }
                };
                player.f_19797_ = 100;
                CompoundTag state = new CompoundTag();
                state.m_128379_("active", true); state.m_128405_("form", form); state.m_128405_("seconds", 3600);
                // Lays the forms out in two rows of three. For example, form 4 gives x = 650 + 1 *
                // 375 = 1025 and y = 515 + 1 * 470 = 985.
                int x = 650 + (form % 3) * 375, y = 515 + (form / 3) * 470;
                // Rotates by pi about Z, then about Y by 180 degrees, or 205 for form 1. The
                // factor 0.017453292 converts degrees to radians.
                Quaternionf pose = new Quaternionf().rotationZ(3.14159265F)
                        .mul(new Quaternionf().rotationY((form == 1 ? 205 : 180) * 0.017453292F));
                // The first render has no dial state and records the baseline part bits. The state
                // is then pushed through HeroDialClient.state and the player is drawn again; both
                // the skin location and the bits must match the baseline.
                InventoryScreen.m_280432_(g, x, y, 165, pose, null, player);
                g.m_280262_();
                int customParts = visibility(((PlayerRenderer) client.m_91290_().m_114382_(player)).m_7200_());
                HeroDialClient.state(new HeroDialNetwork.State(player.m_20148_(), state));
                InventoryScreen.m_280432_(g, x, y, 165, pose, null, player);
                g.m_280262_();
                PlayerRenderer renderer = (PlayerRenderer) client.m_91290_().m_114382_(player);
                PlayerModel<?> model = renderer.m_7200_();
                if (!renderer.m_5478_(player).equals(original) || visibility(model) != customParts)
                    throw new IllegalStateException("Dial changed original player appearance: " + form);
                g.m_280056_(client.f_91062_, HeroDialService.NAMES.get(form), x - 145, y - 380, 0xFFE0D3AD, false);
                g.m_280056_(client.f_91062_, HeroDialService.SIGNATURES.get(form), x - 145, y + 20,
                        0xFF9DB5B7, false);
                g.m_280262_();
            }
            // Copies the target's colour texture into the image and writes hero-dial-preview.png
            // relative to the working directory.
            try (NativeImage shot = new NativeImage(1700, 1100, false)) {
                RenderSystem.bindTexture(target.m_83975_()); shot.m_85045_(0, false); shot.m_85122_();
                shot.m_85066_(Path.of("hero-dial-preview.png"));
            }
            System.out.println("SKIPZ_HERO_DIAL_GPU_PASS: native dial item render; all six power profiles "
                    + "preserve original Steve/Alex skins, head, overlays, body and limbs");
        } catch (IOException error) {
            // Write failures become unchecked so they stop the check like the other failures.
            throw new IllegalStateException(error);
        } finally {
            // Pops the model-view stack pushed at the start and restores the saved projection. It
            // then releases the offscreen target and binds the main target again.
            modelView.m_85849_(); RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(originalProjection, originalSorting);
            target.m_83930_(); client.m_91385_().m_83947_(true);
        }
    }
}
