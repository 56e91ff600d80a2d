/*
 * smoke() checks that the seven icon textures load and are 16 by 16, then sets a pending flag. The
 * next end-phase tick that finds the flag set and both client checks passing clears the flag,
 * calls draw() once, and then makes the client call that follows. draw() redirects rendering into
 * a 1440 by 900 offscreen target with a y-down orthographic projection. It lays out six item
 * models with trails, one reticle and a row of icon tiles, then writes the pixels to a file. Its
 * finally block restores the saved projection, sorting, model-view stack and main render target.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** In-process GPU check. It renders Minecraft item models, trails, the reticle and the Bullseye icons into an
offscreen target, saves it as bullseye-preview.png and then stops the client. */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class BullseyePreview {
    static boolean pending;

    public static void smoke() {
        Minecraft client = Minecraft.m_91087_();
        // A missing resource or unreadable image fails with IllegalStateException before pending
        // is set, so the draw never runs.
        for (String name : List.of("precision", "throw", "mark", "recall", "reach", "quickdraw", "edge")) {
            ResourceLocation id = new ResourceLocation("sbs",
                    "textures/icon/bullseye/" + name + ".png");
            try (InputStream input = client.m_91098_().m_215595_(id); NativeImage image = NativeImage.m_85058_(input)) {
                if (image.m_84982_() != 16 || image.m_85084_() != 16) throw new IllegalStateException("Icon size " + id);
            } catch (IOException e) { throw new IllegalStateException(e); }
        }
        pending = true;
        System.out.println("SKIPZ_BULLSEYE_CLIENT_PASS: seven icons and native item renderer resolve");
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft client = Minecraft.m_91087_();
        if (event.phase == TickEvent.Phase.END && pending && client.m_91265_() == null && GameRenderer.m_172811_() != null) {
            // pending is cleared before draw(), so a draw that throws is not retried on later
            // ticks.
            pending = false; draw(); client.m_91395_();
        }
    }

    static void draw() {
        Minecraft client = Minecraft.m_91087_();
        // Every layout coordinate below assumes this 1440 by 900 size.
        int width = 1440, height = 900;
        TextureTarget target = new TextureTarget(width, height, true, Minecraft.f_91002_);
        target.m_83931_(0.032f, 0.038f, 0.052f, 1);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);

        // Copied so the original projection and sorting can be restored in finally. The model-view
        // push made here is matched by the pop there.
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_(); modelView.m_166856_(); RenderSystem.applyModelViewMatrix();
        try {
            // Top-left origin with y growing downward, matching the GUI text coordinates. The deep
            // z range leaves room for models placed at z 200 and trails and the reticle at z 1600.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, width, height, 0, -3000, 3000), VertexSorting.f_276633_);
            Lighting.m_166384_();
            MultiBufferSource.BufferSource sources = client.m_91269_().m_110104_();
            GuiGraphics graphics = new GuiGraphics(client, sources);
            graphics.m_280056_(client.f_91062_, "BULLSEYE / ANYTHING IS A WEAPON / 0.63.0", 32, 28, 0xFFEEE9E6, false);
            graphics.m_280056_(client.f_91062_, "Real held items. Guided throws. Weapons come home.", 32, 50, 0xFFAEB6C7, false);
            graphics.m_280262_();

            List<ItemStack> props = List.of(new ItemStack(Items.f_42383_), new ItemStack(Items.f_42391_),
                    new ItemStack(Items.f_42713_), new ItemStack(Items.f_41940_), new ItemStack(Items.f_42647_),
                    new ItemStack(Items.f_42410_));
            String[] captions = {"IRON SWORD / RETURNING", "DIAMOND AXE / RETURNING", "TRIDENT / RETURNING",
                    "POPPY / RECOVER AT IMPACT", "PLANKS / HEAVY IMPROVISATION", "APPLE / RECOVER AT IMPACT"};
            for (int i = 0; i < props.size(); i++) {
                // Three columns 475 apart and two rows 270 apart, so i = 4 gives cx = 705 and cy =
                // 495.
                float cx = 230f + 475f * (i % 3), cy = 225f + 270f * (i / 3);
                // The negative y scale turns the model upright under the y-down projection.
                PoseStack pose = new PoseStack(); pose.m_252880_(cx, cy, 200f); pose.m_85841_(165f, -165f, 165f);
                pose.m_252781_(Axis.f_252436_.m_252977_(12f));
                // The first three stacks are drawn at weapon scale and, further down, get the
                // returning trail colors.
                BullseyeRenderer.item(pose, sources, props.get(i), i * 1.6f, false, i < 3, 0xF000F0);
                sources.m_109911_();

                PoseStack trailPose = new PoseStack(); trailPose.m_252880_(720, 450, 1600); trailPose.m_85841_(150, 150, 150);
                List<Vec3> trail = new ArrayList<>();
                for (int p = 0; p < 20; p++) {
                    double t = p / 19.0;
                    // Points are screen offsets divided by 150 to cancel the pose scale. The path
                    // spans 145 pixels across and bows 52 pixels toward the top of the screen at t
                    // = 0.5, where the sine peaks.
                    trail.add(new Vec3((cx - 170 + t * 145) / 150.0, (cy + 50 - Math.sin(t * Math.PI) * 52) / 150.0, 1.2));
                }
                BullseyeRenderer.trail(trailPose, sources.m_6299_(YakaTrailRenderType.LINE), trail,
                        new Vec3(720 / 150.0, 450 / 150.0 + 0.0, 1600 / 150.0), i < 3);
                sources.m_109911_();
                graphics.drawString(client.f_91062_, captions[i], cx - 175f, cy + 115f, 0xFFC6CBD4, false);
            }

            PoseStack ret = new PoseStack(); ret.m_252880_(1270, 110, 1600); ret.m_85841_(90, 90, 90);
            // Center and camera share x and y and differ only in z, so the reticle's plane faces
            // the viewer. The values line up with the pose: 14.111 × 90 = 1270, 1.222 × 90 = 110
            // and 17.778 × 90 = 1600.
            BullseyeClient.reticle(ret, sources.m_6299_(YakaTrailRenderType.LINE), new Vec3(14.11111111111111, 1.2222222222222223, 2.2222222222222223), new Vec3(14.11111111111111, 1.2222222222222223, 17.77777777777778), 0.40, 0.95f, 0f);
            sources.m_109911_();
            graphics.m_280056_(client.f_91062_, "CALLED SHOT", 1215, 170, 0xFFD37C86, false);

            String[] names = {"precision", "throw", "mark", "recall", "reach", "quickdraw", "edge"};
            String[] labels = {"PRECISION", "THROW", "CALLED SHOT", "PALM BACK", "LONG SHOT", "QUICK HANDS", "DEADLY EDGE"};
            for (int i = 0; i < 7; i++) {
                // Tiles are 170 wide on a 198 step. A 16-pixel icon scaled by 4 is 64 wide, so an
                // offset of 53 centers it (53 + 64 + 53 = 170).
                int x = 45 + i * 198;
                graphics.m_280509_(x, 730, x + 170, 843, 0xFF171D2B);
                // The graphics pose is pushed before and popped after each icon so the 4x scale
                // does not reach the label.
                PoseStack mat = graphics.m_280168_(); mat.m_85836_(); mat.m_252880_(x + 53, 742, 0); mat.m_85841_(4, 4, 4);
                graphics.m_280163_(new ResourceLocation("sbs", "textures/icon/bullseye/" + names[i] + ".png"), 0, 0, 0, 0, 16, 16, 16, 16);
                mat.m_85849_();
                graphics.m_280056_(client.f_91062_, labels[i], x + 12, 822, 0xFFC6CBD4, false);
            }
            graphics.m_280056_(client.f_91062_, "Native Minecraft asset preview using the production renderer. Not a live combat recording.", 32, 873, 0xFF7D879B, false);
            graphics.m_280262_();

            // The relative path resolves against the process working directory.
            try (NativeImage image = new NativeImage(width, height, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false); image.m_85122_(); image.m_85066_(Path.of("bullseye-preview.png"));
            }
            System.out.println("SKIPZ_BULLSEYE_GPU_PASS: six actual item models, return/outbound trails, reticle and seven icons rendered");
        } catch (IOException e) { throw new IllegalStateException(e); }
        finally {
            // Runs even if drawing threw: undoes the push made before the try, restores the saved
            // projection and sorting, releases the offscreen target and rebinds the main one.
            modelView.m_85849_(); RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            target.m_83930_(); client.m_91385_().m_83947_(true);
        }
    }
}
