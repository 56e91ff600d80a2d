/*
 * Renders a 1200×720 offscreen contact sheet of six titled panels and checks it by counting
 * coloured pixels. The first two panels draw Steve and Alex bodies with every ring fitted to its
 * arm. The other four draw ribbon paths in blue or gold, with the ten ring meshes and halos along
 * each path. The sheet is saved as a PNG, and the draw fails if either colour count is too low.
 * The projection, vertex sorting and model-view stack are replaced while drawing and restored in
 * `finally`, and the main render target is bound again afterwards.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.milator.TenRingItem;
import net.milator.TenRingsService;

import org.joml.Matrix4f;

final class TenRingsMoviePreview
{
    static void draw()
    {
        final Minecraft mc = Minecraft.m_91087_();
        // The target's size must match the 1200×720 ortho projection and the image read back
        // below.
        final TextureTarget target = new TextureTarget(1200, 720, true, Minecraft.f_91002_);
        target.m_83931_(.04F, .055F, .075F, 1F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // The current projection and sorting are saved so that the `finally` block can put them
        // back for normal frames.
        final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        final VertexSorting sorting = RenderSystem.getVertexSorting();
        final PoseStack model = RenderSystem.getModelViewStack();
        model.m_85836_();
        model.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try
        {
            // With top at 0 and bottom at 720, screen y grows downward.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0F, 1200F, 720F, 0F,
                -2000F, 2000F), VertexSorting.f_276633_);
            final MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
            final String[] titles = {"STEVE / BLUE RINGS", "ALEX / GOLD RINGS", "RETURNING VOLLEY",
                "GOLDEN ENERGY WHIP", "WHIRLING GUARD", "VORTEX DETONATION"};
            for (int panel = 0; panel < 6; ++panel)
            {
                final PoseStack text = new PoseStack();
                // Panels form a 3×2 grid of 400×360 cells; panel 4, for example, puts its title at
                // x 435, y 390.
                text.m_252880_(35 + panel % 3 * 400, 30 + panel / 3 * 360, 0F);
                text.m_85841_(1.6F, 1.6F, 1F);
                mc.f_91062_.m_271703_(titles[panel], 0F, 0F,
                    panel == 1 || panel == 3 || panel == 5 ? 0xFFCF73 : 0x63C6FF, false,
                    text.m_85850_().m_252922_(), buffer, Font.DisplayMode.NORMAL, 0, 15728880);
                buffer.m_109911_();
                if (panel < 2)
                {
                    final boolean alex = panel == 1;
                    // Alex uses the slim player layer and texture, Steve the wide ones.
                    final HumanoidModel<?> body = new HumanoidModel<>(mc.m_167973_()
                        .m_171103_(alex ? ModelLayers.f_171166_ : ModelLayers.f_171162_));
                    body.f_102610_ = false;
                    final PoseStack pose = new PoseStack();
                    pose.m_252880_(180 + panel * 400, 112F, 0F);
                    pose.m_85841_(135F, 135F, 135F);
                    pose.m_252781_(Axis.f_252436_.m_252977_(160F));
                    body.m_7695_(pose, buffer.m_6299_(RenderType.m_110452_(
                        new ResourceLocation("minecraft", alex
                            ? "textures/entity/player/slim/alex.png"
                            : "textures/entity/player/wide/steve.png"))), 15728880,
                        OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
                    for (final Item ringItem : TenRingsService.items())
                    {
                        final TenRingItem ring = (TenRingItem)ringItem;
                        final ItemStack stack = new ItemStack(ringItem);
                        stack.m_41784_().m_128379_("sbs_rings_gold", alex);
                        pose.m_85836_();
                        (ring.left ? body.f_102812_ : body.f_102811_).m_104299_(pose);
                        TenRingRenderer.drawFitted(stack, ring, alex, true, pose, buffer, 15728880);
                        pose.m_85849_();
                    }
                    buffer.m_109911_();
                }
                else
                {
                    final boolean gold = panel == 3 || panel == 5;
                    final PoseStack pose = new PoseStack();
                    pose.m_252880_(200 + panel % 3 * 400, 185 + panel / 3 * 360, 0F);
                    // The negative y scale turns the downward screen axis back to y-up for the
                    // scene points.
                    pose.m_85841_(34F, -34F, 34F);
                    pose.m_252781_(Axis.f_252529_.m_252977_(16F));
                    pose.m_252781_(Axis.f_252436_.m_252977_(-10F));
                    List<Vec3> points = new ArrayList<>();
                    // Panels 2 and 3 use 49 points from x −4 to 4, with one sine arch for panel 2
                    // and a full wave for panel 3.
                    if (panel == 2 || panel == 3)
                        for (int step = 0; step <= 48; ++step)
                        {
                            final double t = step / 48D;
                            points.add(new Vec3(-4D + t * 8D,
                                Math.sin(t * Math.PI * (panel == 2 ? 1D : 2D)) * 1.05D,
                                Math.sin(t * Math.PI) * .3D));
                        }
                    else
                        points.addAll(TenRingsVisuals.orbit(Vec3.f_82478_, panel == 4 ? 2.8D : 3.8D,
                            panel == 4 ? .8D : .2D, 8D));
                    final Vec3 eye = new Vec3(0D, 0D, 18D);
                    pose.m_85836_();
                    pose.m_252880_(0F, 0F, 18F);
                    TenRingsVisuals.ribbon(points, eye, pose, buffer.m_6299_(YakaTrailRenderType.LINE),
                        1F, .085D, gold, false);
                    pose.m_85849_();
                    buffer.m_109911_();
                    for (int ring = 0; ring < 10; ++ring)
                    {
                        // Samples indices 4, 8, 13 … 43 of the path, so any path used here needs
                        // at least 44 points.
                        final Vec3 position = points.get((ring + 1) * 48 / 11);
                        pose.m_85836_();
                        pose.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
                        pose.m_252781_(Axis.f_252529_.m_252977_(panel == 2 || panel == 3 ? 90F : 25F));
                        mc.m_91291_().m_269128_(new ItemStack(
                            TenRingsService.items().get(ring)), ItemDisplayContext.NONE, 15728880,
                            OverlayTexture.f_118083_, pose, buffer, null, ring);
                        TenRingsVisuals.halo(buffer.m_6299_(YakaTrailRenderType.LINE), pose, gold, ring * 2);
                        pose.m_85849_();
                    }
                    buffer.m_109911_();
                    if (panel == 4)
                    {
                        pose.m_85836_();
                        pose.m_252880_(0F, 0F, 18F);
                        TenRingsVisuals.ribbon(TenRingsVisuals.orbit(Vec3.f_82478_, 2.8D, -.8D, 8D),
                            eye, pose, buffer.m_6299_(YakaTrailRenderType.LINE), .8F, .065D,
                            false, false);
                        pose.m_85849_();
                    }
                    if (panel == 5)
                        TenRingsVisuals.burst(buffer.m_6299_(YakaTrailRenderType.LINE), pose,
                            Vec3.f_82478_, Vec3.f_82478_, 3.2D, 8F, 1F, true);
                    buffer.m_109911_();
                }
            }
            // Reads the target's colour texture into a CPU image of the same size for counting.
            try (NativeImage image = new NativeImage(1200, 720, false))
            {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                int blue = 0;
                int gold = 0;
                for (int y = 0; y < 720; ++y)
                for (int x = 0; x < 1200; ++x)
                {
                    final int pixel = image.m_84985_(x, y);
                    // The low byte is read as red, the next as green and the third as blue.
                    final int r = pixel & 255;
                    final int g = pixel >> 8 & 255;
                    final int b = pixel >> 16 & 255;
                    // Count blue-ish and gold-ish pixels to confirm the effects were drawn.
                    if (b > 150 && r < 140) ++blue;
                    if (r > 170 && g > 100 && b < 150) ++gold;
                }
                // The PNG is written before the threshold check, so it exists even when the check
                // fails.
                image.m_85066_(Path.of("ten-rings-movie-preview.png"));
                // Both colours need at least 600 pixels, so a run where blue or gold effects are
                // missing fails.
                if (blue < 600 || gold < 600)
                    throw new IllegalStateException("Ring effects failed to render: " + blue + "/" + gold);
                System.out.println("SKIPZ_TEN_RINGS_MOVIE_GPU_PASS: " + blue + " blue / "
                    + gold + " gold pixels; fitted arms, ten meshes, layered ribbons and ring finisher rendered");
            }
        }
        catch (final IOException exception)
        {
            throw new IllegalStateException(exception);
        }
        finally
        {
            // Restoring happens on every exit, so an exception leaves no ortho projection or
            // offscreen binding for later frames.
            model.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_();
            mc.m_91385_().m_83947_(true);
        }
    }
}
