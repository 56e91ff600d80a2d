/*
 * Renders one preview image of four of the mod's items, saves it as rogues-grips.png relative to
 * the working directory, and then shuts the client down. The tick handler waits until pending is
 * set and the client is ready, clears the flag and calls draw. draw switches to an offscreen
 * 1160x1020 target with a pixel-space projection and gives each item a 286-pixel column. Each
 * column holds the item's name, an enlarged icon, the item held on Steve's right and Alex's left
 * arm, and two first-person views in small perspective viewports. The finally block restores the
 * model-view stack, the projection and the main target whether or not rendering succeeds.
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
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class RoguesPreview {
    // When set, the next client tick renders the preview image and then stops the client.
    static boolean pending;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft client = Minecraft.m_91087_();
        // Each check that fails simply leaves pending set, so the preview is retried on a later
        // END-phase tick once m_91265_() is null and GameRenderer.m_172811_() is non-null.
        if (!pending || event.phase != TickEvent.Phase.END || client.m_91265_() != null || GameRenderer.m_172811_() == null) return;

        // The flag is cleared before draw runs, so an exception thrown from draw cannot make every
        // later tick try again.
        pending = false;
        draw(client);
        client.m_91395_();
    }

    private static void draw(Minecraft client) {
        final int w = 1160;
        final int h = 1020;
        // The size fits the layout. The last column starts at 24 + 3 * 286 = 882 and its viewport
        // ends at 882 + 264 = 1146, and the lowest viewport ends at 834 + 164 = 998.
        TextureTarget target = new TextureTarget(w, h, true, Minecraft.f_91002_);
        target.m_83931_(0.09f, 0.12f, 0.16f, 1.0f);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // Both values are copied before being replaced so that the finally block can put them
        // back.
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSorting = RenderSystem.getVertexSorting();
        PoseStack view = RenderSystem.getModelViewStack();
        view.m_85836_();
        view.m_166856_();
        RenderSystem.applyModelViewMatrix();

        try {
            // The orthographic projection puts y 0 at the top and h at the bottom, so every x and
            // y below is in top-down pixels.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0f, w, h, 0.0f, -2500.0f, 2500.0f), VertexSorting.f_276633_);
            Lighting.m_166384_();
            MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
            GuiGraphics graphics = new GuiGraphics(client, buffers);
            String[] ids = {"captains_boomerang", "heat_gun", "weather_wand", "tricksters_pop_gun"};

            for (int slot = 0; slot < ids.length; slot++) {
                int x = 24 + slot * 286;
                ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("sbs", ids[slot])));
                // This throws with the item id when m_174264_ returns the same object as
                // m_91304_().m_119409_(), which aborts the whole preview instead of drawing that
                // item.
                if (client.m_91291_().m_174264_(stack, null, null, 0) == client.m_91304_().m_119409_()) {
                    throw new IllegalStateException(ids[slot]);
                }
                graphics.m_280614_(client.f_91062_, stack.m_41786_(), x + 12, 22, 0xFFE8EFF5, false);
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(x + 44, 44.0F, 0.0F);
                graphics.m_280168_().m_85841_(10.0F, 10.0F, 10.0F);
                graphics.m_280480_(stack, 0, 0);
                graphics.m_280168_().m_85849_();
                graphics.m_280262_();

                for (boolean leftHand : new boolean[]{false, true}) {
                    int swatchY = leftHand ? 470 : 282;
                    PoseStack swatch = new PoseStack();
                    swatch.m_252880_(x + (leftHand ? 94 : 156), swatchY, 100.0F);
                    swatch.m_85841_(119.0F, 119.0F, -119.0F);
                    swatch.m_252781_(Axis.f_252436_.m_252977_(leftHand ? -65.0F : 65.0F));
                    // leftHand is passed as the model's boolean flag, pairing the left arm with
                    // the slim Alex skin and the right arm with the wide Steve skin.
                    PlayerModel player = new PlayerModel(LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, leftHand), 64, 64).m_171564_(), leftHand);
                    HumanoidArm arm = leftHand ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
                    ModelPart holder = leftHand ? player.f_102812_ : player.f_102811_;
                    // The angle is -0.33 rad, about 19 degrees.
                    holder.f_104203_ = -0.33f;
                    ResourceLocation skin = new ResourceLocation("minecraft", leftHand
                            ? "textures/entity/player/slim/alex.png"
                            : "textures/entity/player/wide/steve.png");
                    holder.m_104301_(swatch, buffers.m_6299_(RenderType.m_110458_(skin)), 15728880, OverlayTexture.f_118083_);
                    // After the arm is drawn, the same pose goes to m_6002_, is turned -90 and
                    // then 180 degrees, and is offset by (±1/16, 1/8, -10/16), so the item is
                    // placed relative to that arm.
                    player.m_6002_(arm, swatch);
                    swatch.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
                    swatch.m_252781_(Axis.f_252436_.m_252977_(180.0F));
                    swatch.m_85837_(leftHand ? -0.0625D : 0.0625D, 0.125D, -0.625D);
                    ItemDisplayContext context = leftHand ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
                    client.m_91291_().m_115143_(stack, context, leftHand, swatch, buffers, 15728880, OverlayTexture.f_118083_, client.m_91291_().m_174264_(stack, null, null, 0));
                    buffers.m_109911_();
                    graphics.m_280056_(client.f_91062_, leftHand ? "Alex / left hand" : "Steve / right hand", x + 12, swatchY - 40, 0xFFB6C9DA, false);
                }
            }

            // Fixed, normalized light directions are set only now, so they affect the first-person
            // pass and not the in-hand pass above.
            RenderSystem.setShaderLights(new Vector3f(0.30f, 0.80f, 0.55f).normalize(), new Vector3f(-0.40f, 0.75f, -0.50f).normalize());
            for (int slot = 0; slot < ids.length; slot++) {
                ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("sbs", ids[slot])));
                for (boolean leftHand : new boolean[]{false, true}) {
                    int x = 24 + slot * 286;
                    int y = leftHand ? 834 : 626;
                    graphics.m_280056_(client.f_91062_, leftHand ? "First person / left" : "First person / right", x + 12, y - 18, 0xFFB6C9DA, false);
                    graphics.m_280262_();
                    // The projection is saved before each view and restored after it, and the
                    // viewport is reset to the full target, so the next label draws in pixel space
                    // again.
                    Matrix4f hudProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
                    // Render the first-person view into a 264x164 viewport below the label.
                    RenderSystem.viewport(x, h - y - 164, 264, 164);
                    // The viewport origin is the bottom-left corner, so h - y - 164 places the
                    // 164-pixel box from y to y + 164 in top-down pixels, for example 626 to 790
                    // for the right hand. The perspective uses the box's 264:164 aspect ratio.
                    RenderSystem.setProjectionMatrix(new Matrix4f().perspective((float) Math.toRadians(75.0D), 264.0f / 164.0f, 0.05f, 100.0f), VertexSorting.f_276450_);
                    PoseStack fpv = new PoseStack();
                    // The item sits 0.56 to the side of its hand, 0.52 down and 0.72 in front of
                    // the camera.
                    fpv.m_85837_(leftHand ? -0.56D : 0.56D, -0.52D, -0.72D);
                    ItemDisplayContext context = leftHand ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
                    client.m_91291_().m_115143_(stack, context, leftHand, fpv, buffers, 15728880, OverlayTexture.f_118083_, client.m_91291_().m_174264_(stack, null, null, 0));
                    buffers.m_109911_();
                    RenderSystem.viewport(0, 0, w, h);
                    RenderSystem.setProjectionMatrix(hudProjection, VertexSorting.f_276633_);
                }
            }

            graphics.m_280262_();
            // The image matches the target's size. try-with-resources closes it even if writing
            // the file fails.
            try (NativeImage image = new NativeImage(w, h, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                image.m_85066_(Path.of("rogues-grips.png"));
            }
            // The marker is printed only after the file has been written without an exception.
            System.out.println("SBS_ROGUES_GRIPS_RENDERED");
        } catch (IOException error) {
            // A write failure is rethrown unchecked, and the finally block still runs before the
            // exception leaves draw.
            throw new IllegalStateException(error);
        } finally {
            // Setup is undone in reverse: the model-view entry is removed and reapplied, the
            // projection and sorting are restored, and m_83930_ is called on target. The main
            // target from m_91385_() is then bound with the same m_83947_(true) call used on
            // target at the start.
            view.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
            target.m_83930_();
            client.m_91385_().m_83947_(true);
        }
    }
}
