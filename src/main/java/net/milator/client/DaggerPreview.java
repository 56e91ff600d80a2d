/*
 * Checks that the throwing dagger's item model and name resolve on the client, then renders a
 * one-off promotional preview. smoke() throws when the model matches the one m_119409_ returns or
 * when the name string equals m_41778_, and otherwise sets pending. tick() waits for that flag and
 * a ready client, clears it, calls draw() once and then calls m_91395_. draw() paints a large
 * inventory icon, two BullseyeRenderer views and a recipe panel into an offscreen 1100 by 650
 * target and saves it as throwing-dagger-preview.png, without checking any pixels.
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
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.BullseyeContent;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class DaggerPreview {
    /**
     * Set only by smoke() and cleared by tick() just before draw() runs.
     */
    static boolean pending;

    public static void smoke() {
        Minecraft minecraft = Minecraft.m_91087_();
        ItemStack dagger = new ItemStack(BullseyeContent.DAGGER.get());
        // Either the same model object that m_119409_ returns or a display name equal to m_41778_
        // counts as failure.
        if (minecraft.m_91291_().m_174264_(dagger, null, null, 0) == minecraft.m_91304_().m_119409_()
                || dagger.m_41786_().getString().equals(dagger.m_41778_())) {
            throw new IllegalStateException("Dagger model/translation");
        }
        // Set before the pass line is printed; any throw above leaves it false.
        pending = true;
        System.out.println("SKIPZ_DAGGER_CLIENT_PASS: dagger model and name resolve");
    }

    // Renders the preview once no overlay is showing, then shuts the client down.
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns unless it is the END phase, smoke() has passed, m_91265_ is null and
        // GameRenderer.m_172811_ is available.
        if (event.phase != TickEvent.Phase.END || !pending
                || minecraft.m_91265_() != null || GameRenderer.m_172811_() == null) return;
        // Cleared first, so a failing draw() is not tried again on later ticks.
        pending = false;
        draw();
        minecraft.m_91395_();
    }

    static void draw() {
        Minecraft minecraft = Minecraft.m_91087_();
        // These sizes feed the target, the projection and the NativeImage, so all three stay the
        // same size.
        int width = 1100, height = 650;
        TextureTarget target = new TextureTarget(width, height, true, Minecraft.f_91002_);
        target.m_83931_(0.035f, 0.040f, 0.055f, 1.0f);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Top 0 and bottom height, so y grows downward like the GUI coordinates used below.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(
                    0f, width, height, 0f, -2500f, 2500f), VertexSorting.f_276633_);
            Lighting.m_166384_();
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            GuiGraphics graphics = new GuiGraphics(minecraft, buffers);
            graphics.m_280056_(minecraft.f_91062_, "THROWING DAGGER / BULLSEYE / 0.63.2",
                    32, 28, 0xFFEEEBE8, false);
            graphics.m_280056_(minecraft.f_91062_,
                    "One iron ingot above one stick. One dagger. Stacks to 16.",
                    32, 50, 0xFFAEB8CA, false);

            ItemStack stack = new ItemStack(BullseyeContent.DAGGER.get());
            graphics.m_280168_().m_85836_();
            // The item is drawn at scale 14 from (70, 135); a 16-pixel item then covers 224
            // pixels, ending above the INVENTORY label at y 390.
            graphics.m_280168_().m_252880_(70f, 135f, 0f);
            graphics.m_280168_().m_85841_(14f, 14f, 14f);
            graphics.m_280480_(stack, 0, 0);
            graphics.m_280168_().m_85849_();
            graphics.m_280056_(minecraft.f_91062_, "INVENTORY", 70, 390, 0xFFB9C2D2, false);
            graphics.m_280262_();

            for (int view = 0; view < 2; view++) {
                PoseStack poseStack = new PoseStack();
                // The views sit at x 480 and 760, with their labels 100 pixels to the left at 380
                // and 660.
                poseStack.m_252880_(480 + view * 280, 255f, 200f);
                // The negative y scale flips the model upright, because the orthographic
                // projection here has y growing downward.
                poseStack.m_85841_(300f, -300f, 300f);
                poseStack.m_252781_(Axis.f_252436_.m_252977_(view == 0 ? 0f : 55f));
                // View 0 is unrotated and passes false; view 1 is turned 55 degrees and passes
                // true, which its label calls the return model.
                BullseyeRenderer.item(poseStack, buffers, stack, 0f, view == 1, true, 0xF000F0);
                buffers.m_109911_();
                graphics.m_280056_(minecraft.f_91062_,
                        view == 0 ? "OUTBOUND MODEL" : "RETURN MODEL / ANGLED",
                        380 + view * 280, 390, 0xFFB9C2D2, false);
            }

            // Background panel spanning x 45 to 1055 and y 455 to 570 for the recipe row.
            graphics.m_280509_(45, 455, 1055, 570, 0xFF192131);
            graphics.m_280168_().m_85836_();
            // At scale 2.6 from (75, 468), item offsets (0,0), (0,20) and (58,10) land near
            // (75,468), (75,520) and (226,494).
            graphics.m_280168_().m_252880_(75f, 468f, 0f);
            graphics.m_280168_().m_85841_(2.6f, 2.6f, 2.6f);
            graphics.m_280480_(new ItemStack(Items.f_42416_), 0, 0);
            graphics.m_280480_(new ItemStack(Items.f_42398_), 0, 20);
            graphics.m_280480_(stack, 58, 10);
            graphics.m_280168_().m_85849_();
            graphics.m_280056_(minecraft.f_91062_, "CRAFT", 155, 480, 0xFFC0C9D6, false);
            graphics.m_280056_(minecraft.f_91062_, "->", 176, 506, 0xFFE4E7EC, false);
            graphics.m_280056_(minecraft.f_91062_, "BULLSEYE REQUIRED TO THROW", 400, 482, 0xFFEDE5E2, false);
            graphics.m_280056_(minecraft.f_91062_, "Right-click in the main hand, or use Anything Is a Weapon.",
                    400, 505, 0xFFAEB8CA, false);
            graphics.m_280056_(minecraft.f_91062_, "Guided flight and automatic return use the existing power limits.",
                    400, 528, 0xFFAEB8CA, false);
            graphics.m_280056_(minecraft.f_91062_, "Native Minecraft item render. Not a live combat recording.",
                    32, 615, 0xFF76849B, false);
            graphics.m_280262_();

            // The image is saved straight away; unlike the Cyborg preview, no pixel thresholds are
            // checked here.
            try (NativeImage image = new NativeImage(width, height, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                image.m_85066_(Path.of("throwing-dagger-preview.png"));
            }
            System.out.println("SKIPZ_DAGGER_GPU_PASS: inventory and two native projectile item views rendered");
        } catch (IOException failed) {
            throw new IllegalStateException(failed);
        } finally {
            // The model-view stack, projection, offscreen target and main target are restored
            // whether or not the save failed.
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }
}
