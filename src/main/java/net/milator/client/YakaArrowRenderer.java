/*
 * Draws the arrow entity as the arrow item model, turned to point along its motion. It also turns
 * empty main-hand right clicks into a chat command while YonduService reports the set equipped.
 * ribbon emits one coloured quad between two points. smoke verifies the renderer registration, two
 * item models, seven icons and sampled trail spline points, then prints a marker and requests the
 * trail preview.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.SidewaysMod;
import net.milator.YakaArrowEntity;
import net.milator.YonduService;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class YakaArrowRenderer extends EntityRenderer<YakaArrowEntity> {
    /**
     * Acts only for the main hand, with a player present, an empty main-hand stack and the
     * equipment check passing. It sends "yondu recall" when m_6144_ holds and "yondu guide"
     * otherwise.
     */
    @SubscribeEvent public static void emptyHand(PlayerInteractEvent.RightClickEmpty event){Minecraft c=Minecraft.m_91087_();if(event.getHand()==InteractionHand.MAIN_HAND&&c.f_91074_!=null&&c.f_91074_.m_21205_().m_41619_()&&YonduService.equipped(c.f_91074_))c.f_91074_.f_108617_.m_246623_(c.f_91074_.m_6144_()?"yondu recall":"yondu guide");}

    public YakaArrowRenderer(EntityRendererProvider.Context context){super(context);}
    @Override public ResourceLocation m_5478_(YakaArrowEntity arrow){return new ResourceLocation("sbs","textures/item/yaka_materials.png");}
    /**
     * The last point of the copied trail is replaced by the interpolated head, so the heading
     * follows this frame's position. With fewer than two points the velocity falls back to
     * m_20184_, and below a squared length of .00001 it falls back to m_20154_. The rotation maps
     * +Y onto that direction. The model is then scaled by .6 and shifted along it by
     * -(.3125+.0578125)=-.3703125. The push and pop keep the caller's pose unchanged.
     */
    @Override public void m_7392_(YakaArrowEntity arrow, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light){Minecraft client=Minecraft.m_91087_();Vec3 head=arrow.m_20318_(partial);List<Vec3> points=new ArrayList<>(arrow.trail);if(!points.isEmpty())points.set(points.size()-1,head);Vec3 velocity=points.size()>1?head.m_82546_(points.get(points.size()-2)):arrow.m_20184_();if(velocity.m_82556_()<.00001)velocity=arrow.m_20154_();Vec3 tangent=velocity.m_82541_();pose.m_85836_();pose.m_252781_(new Quaternionf().rotateTo(new Vector3f(0,1,0),new Vector3f((float)tangent.f_82479_,(float)tangent.f_82480_,(float)tangent.f_82481_)));pose.m_85841_(.6f,.6f,.6f);pose.m_85837_(0,-.3125-.0578125,0);client.m_91291_().m_269128_(new ItemStack(SidewaysMod.YAKA_ARROW.get()),ItemDisplayContext.NONE,15728880,OverlayTexture.f_118083_,pose,buffers,arrow.m_9236_(),arrow.m_19879_());pose.m_85849_();}

    /**
     * The corners run from+up, from-up, to-up, to+up, giving a strip twice as wide as up is long.
     * gold colours it (1,.65,.5), otherwise it is (1,.015,.035), both with the given alpha.
     */
    static void ribbon(VertexConsumer consumer,PoseStack pose,Vec3 from,Vec3 to,Vec3 up,float alpha,boolean gold){for(Vec3 u:List.of(from.m_82549_(up),from.m_82546_(up),to.m_82546_(up),to.m_82549_(up)))consumer.m_252986_(pose.m_85850_().m_252922_(),(float)u.f_82479_,(float)u.f_82480_,(float)u.f_82481_).m_85950_(1,gold?.65f:.015f,gold?.5f:.035f,alpha).m_5752_();}

    /**
     * Fails if YAKA_ENTITY's registered renderer is not this class, or if either item resolves to
     * the missing model or a sprite whose name contains missingno. The spline is sampled at t = 0,
     * .05 … .95. Summing x, y and z catches any NaN or infinite component, since any such
     * component makes the sum non-finite.
     */
    public static void smoke(EntityRenderersEvent.AddLayers event){Minecraft client=Minecraft.m_91087_();if(!(event.getContext().m_174022_().f_114362_.get(SidewaysMod.YAKA_ENTITY.get()) instanceof YakaArrowRenderer))throw new IllegalStateException("Yaka renderer missing");for(Item item:List.of(SidewaysMod.YAKA_ARROW.get(),SidewaysMod.YONDU_FIN.get())){BakedModel model=client.m_91291_().m_174264_(new ItemStack(item),null,null,0);if(model==client.m_91304_().m_119409_()||model.m_6160_().m_245424_().m_246162_().toString().contains("missingno"))throw new IllegalStateException("Yaka model missing");}for(String id:List.of("guide","sentry","sweep","recall","speed","piercing","mastery"))if(client.m_91098_().m_213713_(new ResourceLocation("sbs","textures/icon/yondu/"+id+".png")).isEmpty())throw new IllegalStateException("Yaka icon missing");for(int i=0;i<20;i++){Vec3 p=CosmicStaffTrail.spline(new Vec3(-1,0,0),Vec3.f_82478_,new Vec3(1,1,0),new Vec3(1,2,1),i/20.0);if(!Double.isFinite(p.f_82479_+p.f_82480_+p.f_82481_))throw new IllegalStateException("Non-finite Yaka trail");}System.out.println("SKIPZ_YONDU_PASS: supplied models/textures, seven skill icons including Sentry, arrow renderer and curved trail geometry");YakaTrailClient.requestPreview();}
}
