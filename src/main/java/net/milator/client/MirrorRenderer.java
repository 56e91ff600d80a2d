/*
 * Draws a mirror entity as a rectangular frame made only of textured boxes, turned to match the
 * mirror's facing, with four tilted corner pieces and four accent strips whose tint depends on the
 * mirror kind. The render method places every box through one shared PoseStack and one
 * VertexConsumer, and box writes each cuboid as six quads.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.milator.MirrorSurface;

public final class MirrorRenderer extends EntityRenderer<MirrorSurface> {
    static final ResourceLocation TEXTURE = new ResourceLocation("sbs:textures/entity/mirror_frame.png");

    public MirrorRenderer(EntityRendererProvider.Context context) { super(context); }
    @Override public ResourceLocation m_5478_(MirrorSurface entity) { return TEXTURE; }

    @Override
    public void m_7392_(MirrorSurface mirror, float f, float ticks, PoseStack pose, MultiBufferSource buffers,
                        int light) {
        pose.m_85836_();
        // The yaw is atan2(x, z) of the facing normal, so local +Z points along it; a normal of
        // (1,0,0) gives 90 degrees and (0,0,1) gives 0.
        Vec3i n = Direction.m_122376_(mirror.face()).m_122436_();
        pose.m_252781_(Axis.f_252436_.m_252977_(
                (float) Math.toDegrees(Math.atan2(n.m_123341_(), n.m_123343_()))));
        VertexConsumer c = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        // Frame: left, right, top and bottom bars.
        box(pose,c,-1.015f,-1.47f,-.055f,-.9f,1.47f,.08f,light,1,1,1); box(pose,c,.9f,-1.47f,-.055f,1.015f,1.47f,.08f,light,1,1,1);
        box(pose,c,-.9f,1.5f,-.055f,.9f,1.615f,.08f,light,1,1,1); box(pose,c,-.9f,-1.615f,-.055f,.9f,-1.5f,.08f,light,1,1,1);
        // Tilted corner pieces.
        for (int i:new int[]{-1,1}) for(int j:new int[]{-1,1}) { pose.m_85836_(); pose.m_85837_(i*.935,j*1.535,0);
            pose.m_252781_(Axis.f_252403_.m_252977_(i*j*45)); box(pose,c,-.09f,-.065f,-.055f,.09f,.065f,.08f,light,.75f,.8f,.76f); pose.m_85849_(); }
        // Kind 2 gives the tint (.63,.88,.86), other multiples of 3 (0, 3, 6) give (1,.82,.42),
        // and every remaining kind gives (.66,.82,1).
        float rr = mirror.kind() == 2 ? .63f : (mirror.kind()%3==0 ? 1f : .66f);
        float rg = mirror.kind() == 2 ? .88f : .82f;
        float rb = mirror.kind() == 2 ? .86f : (mirror.kind()%3==0 ? .42f : 1f);
        // Full-bright accent strips tinted by the mirror kind.
        for(int i:new int[]{-1,1}) for (int j:new int[]{-1,1}) box(pose,c,i*.957f-.017f,j*.92f-.075f,.081f,i*.957f+.017f,j*.92f+.075f,.086f,0xf000f0,rr,rg,rb);
        // This pop pairs with the push at the start, so the rotation is removed before the base
        // renderer runs with the same pose.
        pose.m_85849_(); super.m_7392_(mirror,f,ticks,pose,buffers,light);
    }

    /**
     * Writes an axis-aligned box from corner a to corner b as six faces, in the order +Z, -Z, -X,
     * +X, +Y, -Y, each with a matching entry in the normal table.
     */
    static void box(PoseStack pose, VertexConsumer c, float ax, float ay, float az, float bx, float by, float bz,
                    int light, float r, float g, float b) {
        float[][][] s = {{{ax,ay,bz},{bx,ay,bz},{bx,by,bz},{ax,by,bz}},{{bx,ay,az},{ax,ay,az},{ax,by,az},{bx,by,az}},
                {{ax,ay,az},{ax,ay,bz},{ax,by,bz},{ax,by,az}},{{bx,ay,bz},{bx,ay,az},{bx,by,az},{bx,by,bz}},
                {{ax,by,bz},{bx,by,bz},{bx,by,az},{ax,by,az}},{{ax,ay,az},{bx,ay,az},{bx,ay,bz},{ax,ay,bz}}};
        float[][] n = {{0,0,1},{0,0,-1},{-1,0,0},{1,0,0},{0,1,0},{0,-1,0}};
        // The corner index sets the UV: corner 0 gets (0,1), corner 1 gets (1,1), corner 2 gets
        // (1,0) and corner 3 gets (0,0), so the whole texture is stretched over every face.
        for(int q=0;q<6;q++) for(int v=0;v<4;v++) { float[] p=s[q][v]; c.m_252986_(pose.m_85850_().m_252922_(),p[0],p[1],p[2])
                .m_85950_(r,g,b,1).m_7421_(v==1||v==2?1:0,v>=2?0:1).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light).m_252939_(pose.m_85850_().m_252943_(),n[q][0],n[q][1],n[q][2]).m_5752_(); }
    }
}
