/*
 * Checks on the client that the Cyborg assets resolve, then renders a one-off preview image of
 * them. smoke() throws IllegalStateException at the first missing icon, texture, item model or
 * empty generated mesh, and on success sets the shared pending flag. tick() waits for that flag
 * and for a ready client, clears it, calls draw() once and then calls m_91395_. draw() paints four
 * body stages, an icon row and captions into an offscreen target, saves it as
 * cyborg-models-preview.png and throws if too few silver or red pixels appear.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.CyborgService;
import net.milator.SidewaysMod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class CyborgPreview {
    /**
     * Set by smoke() and cleared by tick() before drawing, so each successful smoke() yields at
     * most one preview.
     */
    static boolean pending;

    public static void smoke() {
        Minecraft m = Minecraft.m_91087_();
        // Every name in CyborgService.ACTIONS needs its own png under textures/icon/cyborg, and
        // the message names the first one that is absent.
        for (String action : CyborgService.ACTIONS) {
            if (m.m_91098_().m_213713_(
                    new ResourceLocation("sbs",
                            "textures/icon/cyborg/" + action + ".png")).isEmpty()) {
                throw new IllegalStateException("Missing Cyborg icon " + action);
            }
        }
        // The same lookup for two fixed names; either one missing gives the same message, which
        // does not say which.
        for (String icon : new String[] {"infection", "humanity"}) {
            if (m.m_91098_().m_213713_(new ResourceLocation("sbs",
                    "textures/icon/cyborg/" + icon + ".png")).isEmpty()) {
                throw new IllegalStateException("Missing infection icon");
            }
        }
        if (m.m_91098_().m_213713_(CyborgModel.TEXTURE).isEmpty()) {
            throw new IllegalStateException("Missing frame texture");
        }
        // Getting back the same model object that m_119409_ returns counts as missing, so the
        // fragment item must resolve to a model of its own.
        if (m.m_91291_().m_174264_(new ItemStack(SidewaysMod.MOTHERBOX_FRAGMENT.get()),
                null, null, 0) == m.m_91304_().m_119409_()) {
            throw new IllegalStateException("Missing Mother Box model");
        }
        // Each tier is built with false as its second argument and rendered through root into a
        // QUADS buffer; the f_85734_ value must be at least 300 and a multiple of four, so 1204
        // passes while 296 or 1202 throws.
        for (int tier = 1; tier <= 4; tier++) {
            CyborgModel model = new CyborgModel(tier, false);
            BufferBuilder b = new BufferBuilder(1 << 17);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
            model.root.m_104301_(new PoseStack(), b, 0xF000F0, OverlayTexture.f_118083_);
            BufferBuilder.RenderedBuffer geometry = b.m_231175_();
            if (geometry.m_231198_().f_85734_() < 300
                    || geometry.m_231198_().f_85734_() % 4 != 0) {
                throw new IllegalStateException("Invalid integration geometry " + tier);
            }
            // Each buffer is handed back once it has been checked, before the next pass allocates
            // a new builder with a capacity of 131072 (1 << 17).
            geometry.m_231200_();
        }
        // These thirteen names are listed here rather than taken from CyborgService.ACTIONS, and
        // each is drawn with the same fixed vectors and the arguments 6.0f and 1.0f; only an empty
        // result fails.
        for (String action : new String[] {"sonic", "scatter", "grapple", "shield", "emp",
                "missile", "boom", "repair", "interface", "scan", "vent", "overclock", "thrust"}) {
            BufferBuilder b = new BufferBuilder(1 << 17);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            CyborgClient.draw(action, Vec3.f_82478_, new Vec3(1.0, 2.0, 3.0), new Vec3(0.0, 2.0, 8.0),
                    new PoseStack(), b, 6.0f, 1.0f);
            BufferBuilder.RenderedBuffer effect = b.m_231175_();
            if (effect.m_231198_().f_85734_() == 0) {
                throw new IllegalStateException("Empty tech effect " + action);
            }
            effect.m_231200_();
        }
        System.out.println("SKIPZ_CYBORG_CLIENT_PASS: 17 icons, Mother Box, four integration meshes and thirteen effect meshes resolve");
        // Set last, so any earlier throw leaves the preview unscheduled.
        pending = true;
    }

    // Renders the preview once no overlay is showing, then shuts the client down.
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Runs only at END phase, once smoke() has passed, with m_91265_ null and
        // GameRenderer.m_172811_ available; any other tick returns at once.
        if (event.phase != TickEvent.Phase.END || !pending || minecraft.m_91265_() != null
                || GameRenderer.m_172811_() == null) {
            return;
        }
        // Cleared before draw(), so an exception inside draw() does not start the same render
        // again on every later tick.
        pending = false;
        draw();
        minecraft.m_91395_();
    }

    /**
     * Draws into a private offscreen target with its own orthographic projection and identity
     * model-view, then reads the pixels back; the finally block undoes every global render-state
     * change even when a check throws.
     */
    static void draw() {
        Minecraft minecraft = Minecraft.m_91087_();
        TextureTarget target = new TextureTarget(1100, 760, true, Minecraft.f_91002_);
        target.m_83931_(0.055f, 0.075f, 0.085f, 1f);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // The current projection and vertex sorting are copied so the finally block can put them
        // back exactly.
        Matrix4f old = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack stack = RenderSystem.getModelViewStack();
        // The global model-view stack is pushed and reset here and popped in finally, so the two
        // always stay paired.
        stack.m_85836_();
        stack.m_166856_();
        RenderSystem.applyModelViewMatrix();

        try {
            // Top is 0 and bottom is 760, so y grows downward, matching the pixel positions used
            // for text and icons.
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0f, 1100f, 760f, 0f, -2000f, 2000f),
                    VertexSorting.f_276633_);
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            GuiGraphics graphics = new GuiGraphics(minecraft, buffers);
            graphics.m_280056_(minecraft.f_91062_, "CYBORG / FOREIGN HARDWARE", 25, 24, 0xFFE1E9E7, false);
            graphics.m_280056_(minecraft.f_91062_,
                    "The frame spreads. The face stays yours. Body-grown tech, restrained red light, silver plates.",
                    25, 44, 0xFFADBEC0, false);
            graphics.m_280262_();
            Lighting.m_166384_();
            for (int tier = 1; tier <= 4; tier++) {
                // The four columns sit at x = 145, 412, 679 and 946, 267 pixels apart.
                int cx = 145 + (tier - 1) * 267;
                PoseStack pose = new PoseStack();
                // Pushed to z 200 inside the ±2000 depth range, scaled 102 times, then turned 156
                // degrees.
                pose.m_252880_(cx, 360f, 200f);
                pose.m_85841_(102f, 102f, 102f);
                pose.m_252781_(Axis.f_252436_.m_252977_(156f));
                // A fresh body is built for each tier, so the arm poses set for tier 4 never carry
                // over into another column.
                HumanoidModel<LivingEntity> body = new HumanoidModel<>(LayerDefinition.m_171565_(
                        HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0f), 64, 64)
                        .m_171564_());
                body.f_102811_.f_104205_ = 0.06f;
                body.f_102812_.f_104205_ = -0.06f;
                // Only tier 4 raises both arms through f_104203_; the other tiers keep the small
                // f_104205_ splay set just above.
                if (tier == 4) {
                    body.f_102811_.f_104203_ = -1.2f;
                    body.f_102812_.f_104203_ = -0.8f;
                }
                body.m_7695_(pose,
                        buffers.m_6299_(RenderType.m_110458_(new ResourceLocation(
                                "sbs", "textures/entity/cyborg_preview_skin.png"))),
                        0xF000F0, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
                CyborgModel model = new CyborgModel(tier, false);
                String[] names = {"head", "body", "right_arm", "left_arm", "right_leg",
                        "left_leg"};
                // Must stay in the same order as names, because part i is paired with names[i].
                ModelPart[] parts = {body.f_102808_, body.f_102810_, body.f_102811_, body.f_102812_,
                        body.f_102813_, body.f_102814_};
                for (int i = 0; i < names.length; i++) {
                    CyborgClient.part(model, names[i], parts[i], pose, buffers, 0xF000F0, false);
                }
                // The extras add up: tier 2 gets the cannon, tier 3 adds the pod and two jets, and
                // tier 4 adds the twin and the tool, all on top of the lower tiers.
                if (tier >= 2) {
                    CyborgClient.part(model, "cannon", body.f_102811_, pose, buffers, 0xF000F0,
                            false);
                }
                if (tier >= 3) {
                    CyborgClient.part(model, "pod", body.f_102810_, pose, buffers, 0xF000F0, false);
                    CyborgClient.part(model, "jet", body.f_102814_, pose, buffers, 0xF000F0, false);
                    CyborgClient.part(model, "jet", body.f_102813_, pose, buffers, 0xF000F0, false);
                }
                if (tier == 4) {
                    CyborgClient.part(model, "twin", body.f_102812_, pose, buffers, 0xF000F0, false);
                    CyborgClient.part(model, "tool", body.f_102812_, pose, buffers, 0xF000F0, false);
                }
                // Called once per figure, before that column's labels are drawn through graphics.
                buffers.m_109911_();
                graphics.m_280056_(minecraft.f_91062_, "INTEGRATION " + tier, cx - 65, 120,
                        0xFFEEB2B5, false);
                graphics.m_280056_(minecraft.f_91062_,
                        switch (tier) {
                            case 1 -> "Eye + right arm";
                            case 2 -> "Chest reactor + arm";
                            case 3 -> "Legs + jump jets";
                            default -> "Full frame + twin cannon";
                        }, cx - 65, 145, 0xFFADBEC0,
                        false);
                graphics.m_280262_();
            }
            String[] icons = {"infection", "cannon", "sonic", "scan", "interface", "override",
                    "stabilize", "scatter", "grapple", "shield", "repair", "jets", "emp",
                    "missiles", "boom", "humanity", "overclock"};
            for (int i = 0; i < icons.length; i++) {
                // The pose is scaled 1.5 times, so positions are divided by 1.5 and each 32-pixel
                // icon covers 48 pixels; the last icon (i = 16) starts at x = 1017 and ends at
                // 1065, inside the 1100-wide target.
                int x = 25 + i * 62, y = 590;
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_85841_(1.5f, 1.5f, 1f);
                graphics.m_280163_(new ResourceLocation("sbs",
                        "textures/icon/cyborg/" + icons[i] + ".png"), (int) (x / 1.5), (int) (y / 1.5),
                        0f, 0f, 32, 32, 32, 32);
                graphics.m_280168_().m_85849_();
            }
            graphics.m_280056_(minecraft.f_91062_,
                    "SONIC CANNONS  /  WINCH  /  SHOULDER SALVO  /  JETS  /  SHIELD  /  BOOM TUBE",
                    25, 659, 0xFFE1E9E7, false);
            graphics.m_280056_(minecraft.f_91062_,
                    "Rare defence takeovers: a warning, five seconds maximum, sneak or Manual Override to resist.",
                    25, 681, 0xFFADBEC0, false);
            graphics.m_280056_(minecraft.f_91062_,
                    "GPU model / asset preview. Stand-in skin; player skins are preserved in game.",
                    25, 721, 0xFF81979B, false);
            graphics.m_280262_();

            try (NativeImage image = new NativeImage(1100, 760, false)) {
                // The pixels are read from the offscreen target's texture, not from the window.
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                // Count light silver and strong red pixels in the band where the models are drawn.
                int silver = 0, red = 0;
                // Only rows 160 to 569 and columns 15 to 1079 are scanned, which covers the
                // figures and leaves out the captions and the icon row.
                for (int y = 160; y < 570; y++) {
                    for (int x = 15; x < 1080; x++) {
                        // The low byte is read as red, the next as green and the third as blue.
                        int p = image.m_84985_(x, y), r = p & 255, g = (p >> 8) & 255,
                                b = (p >> 16) & 255;
                        if (r > 125 && g > 130 && b > 130) {
                            silver++;
                        }
                        // A pixel counts as red when red is above 130 and well above the other
                        // two: r 200, g 120, b 130 passes because 200 > 180 and 200 > 182.
                        if (r > 130 && r > g * 1.5 && r > b * 1.4) {
                            red++;
                        }
                    }
                }
                // The image is saved before the threshold check, so the file exists even when the
                // check then throws.
                image.m_85066_(Path.of("cyborg-models-preview.png"));
                // Fewer than 1000 silver or 50 red pixels throws, and the message carries both
                // counts.
                if (silver < 1000 || red < 50) {
                    throw new IllegalStateException("Cyborg GPU geometry missing: " + silver
                            + " / " + red);
                }
                System.out.println("SKIPZ_CYBORG_GPU_PASS: " + silver
                        + " silver armour pixels, " + red
                        + " red core pixels; four body stages and deployed accessories rendered");
            }
        } catch (IOException failed) {
            // Wraps a failed save in an unchecked exception, since neither draw() nor tick()
            // declares IOException.
            throw new IllegalStateException(failed);
        } finally {
            // Popping the model-view stack, restoring the projection, calling m_83930_ on the
            // target and rebinding the main target run on success and on failure alike.
            stack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(old, sorting);
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }
}
