/*
 * Draws an animated door block entity from three extra baked models, a textured window quad and
 * procedural lightning lines. `models` registers the frame and leaf models so the renderer can
 * later fetch them by location. The animation clock is `door.opened` plus the partial tick, capped
 * at 60. From it the leaves swing fully open by tick 35, and the window fades in from tick 25 to
 * 55. Lightning strands show until tick 60. All parts share one pose, which is centred on the
 * block and turned to the block's `FACING` before anything is drawn.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ModelEvent;
import net.milator.QuantumDoorBlock;
import net.milator.QuantumDoorEntity;
import net.milator.SidewaysMod;

public final class QuantumDoorRenderer implements BlockEntityRenderer<QuantumDoorEntity> {
    static final ResourceLocation FRAME = new ResourceLocation("sbs", "block/quantum_frame");
    static final ResourceLocation LEFT = new ResourceLocation("sbs", "item/quantum_half_left");
    static final ResourceLocation RIGHT = new ResourceLocation("sbs", "item/quantum_half_right");
    static final ResourceLocation VIEW =
            new ResourceLocation("sbs", "textures/entity/quantum_window.png");

    public QuantumDoorRenderer(BlockEntityRendererProvider.Context context) {}

    public static void models(ModelEvent.RegisterAdditional event) {
        event.register(FRAME);
        event.register(LEFT);
        event.register(RIGHT);
    }

    /**
     * Renders an item stack of `QUANTUM_DEVICE` but forces the baked model found at `location`, so
     * the item only carries the render call while the model decides the shape.
     */
    static void model(ResourceLocation location, PoseStack pose, MultiBufferSource buffers, int light) {
        var minecraft = Minecraft.m_91087_();
        minecraft.m_91291_().m_115143_(new ItemStack(SidewaysMod.QUANTUM_DEVICE.get()),
                ItemDisplayContext.NONE, false, pose, buffers, light, OverlayTexture.f_118083_,
                minecraft.m_91304_().getModel(location));
    }

    @Override
    public void m_6922_(QuantumDoorEntity door, float partial, PoseStack pose, MultiBufferSource buffers,
                        int light, int overlay) {
        float elapsed = Math.min(60F, door.opened + partial);
        // Example: at elapsed 17.5 the opening is 0.5, giving each leaf a 39° tilt; from 35
        // onwards it stays 1, which gives 78°.
        float open = Math.min(1, elapsed / 35F);
        pose.m_85836_();
        pose.m_85837_(.5, 0, .5);
        // Rotates about the vertical axis by the negated angle from the block's `FACING`, so the
        // door's local frame follows the placed direction.
        pose.m_252781_(Axis.f_252436_.m_252977_(-door.m_58900_().m_61143_(QuantumDoorBlock.FACING).m_122435_()));

        pose.m_85836_();
        pose.m_85837_(0, .5, 0);
        model(FRAME, pose, buffers, light);
        pose.m_85849_();

        for (int side = -1; side <= 1; side += 2) {
            pose.m_85836_();
            // Each leaf tilts outward about a low hinge as the door opens.
            pose.m_85837_(0, .09, 0);
            // The sign of `side` makes the left leaf (−1) and the right leaf (+1) tilt in opposite
            // directions about the hinge placed 0.09 up.
            pose.m_252781_(Axis.f_252529_.m_252977_(-side * open * 78F));
            pose.m_85837_(0, .19, 0);
            pose.m_85841_(.8F, .8F, .8F);
            model(side < 0 ? LEFT : RIGHT, pose, buffers, light);
            pose.m_85849_();
        }

        if (elapsed > 25) {
            // Double-sided window quad that fades in once the leaves are well open.
            float viewAlpha = Math.min(1F, (elapsed - 25F) / 30F);
            var view = buffers.m_6299_(RenderType.m_234338_(VIEW));
            var last = pose.m_85850_();
            // Each row holds x, y, u, v for one corner of the window.
            float[][] square = {{-.42F, .12F, 0, 1}, {.42F, .12F, 1, 1},
                    {.42F, 1.95F, 1, 0}, {-.42F, 1.95F, 0, 0}};
            for (int side : new int[]{-1, 1}) {
                for (int i = 0; i < 4; i++) {
                    // The back face (side −1) takes the corners in reverse order and sits 0.015
                    // behind the plane with its normal on −z. This flips the winding so each face
                    // shows from its own side.
                    float[] p = square[side == 1 ? i : 3 - i];
                    view.m_252986_(last.m_252922_(), p[0], p[1], side * .015F)
                            .m_85950_(1, 1, 1, viewAlpha).m_7421_(p[2], p[3]).m_86008_(overlay)
                            .m_85969_(15728880).m_252939_(last.m_252943_(), 0, 0, side).m_5752_();
                }
            }
        }

        if (elapsed < 60F) {
            // Random lightning strands, reseeded every two ticks, while the door animates.
            var random = new Random(door.m_58899_().m_121878_() + (int) elapsed / 2);
            var consumer = buffers.m_6299_(YakaTrailRenderType.LINE);
            for (int strand = 0; strand < 5; strand++) {
                // Strands alternate between starting at x = −0.44 and x = 0.44. Each of the 12
                // segments climbs 0.16 with up to ±0.08 sideways jitter, reaching y ≈ 2.02.
                float x = strand % 2 == 0 ? -.44F : .44F, y = .10F;
                for (int segment = 0; segment < 12; segment++) {
                    float nx = x + (random.nextFloat() - .5F) * .16F;
                    float ny = y + .16F;
                    // A wide, dim orange segment is drawn first, then a thin bright core along the
                    // same path.
                    line(pose, consumer, x, y, nx, ny, .024F, 1, .45F, .04F, .22F);
                    line(pose, consumer, x, y, nx, ny, .004F, 1, .93F, .65F, 1);
                    // Short side branches are drawn on segments 0, 3, 6 and 9.
                    if (segment % 3 == 0)
                        line(pose, consumer, nx, ny, nx + (random.nextFloat() - .5F) * .4F, ny + .12F,
                                .003F, 1, .8F, .3F, .8F);
                    x = nx;
                    y = ny;
                }
            }
        }
        pose.m_85849_();
    }

    /**
     * Turns a segment into a flat quad offset by `depth` on each side, perpendicular to the
     * segment, at z = 0.07. Only position and colour are written per vertex.
     */
    static void line(PoseStack pose, VertexConsumer consumer, float ax, float ay,
                     float bx, float by, float depth, float red, float green, float blue, float alpha) {
        float length = (float) Math.hypot(bx - ax, by - ay);
        // A zero-length segment is skipped so the perpendicular does not divide by zero.
        if (length == 0) return;
        // Example: from (0, 0) to (0, 1) with depth 0.02, the offset is (−0.02, 0), so the corners
        // lie at x = ±0.02.
        float px = -(by - ay) / length * depth;
        float py = (bx - ax) / length * depth;
        float[][] quad = {{ax + px, ay + py}, {bx + px, by + py}, {bx - px, by - py}, {ax - px, ay - py}};
        for (float[] point : quad)
            consumer.m_252986_(pose.m_85850_().m_252922_(), point[0], point[1], .07F)
                    .m_85950_(red, green, blue, alpha).m_5752_();
    }

    @Override public int m_142163_() { return 64; }
}
