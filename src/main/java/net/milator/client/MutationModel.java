/*
 * Builds a seeded set of extra cubes over the six humanoid body parts and draws them, with the
 * skin tinted by the genome colour. The constructor derives a MutationGenome and a Random from the
 * same seed and creates a skin, bone and eye group under each part. It then adds random patches, a
 * set of growths chosen by genome.form(), and a final cluster on one side of the head. box and
 * spike attach cubes to those groups, and render draws the three groups of one part.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Random;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.milator.MutationGenome;

public final class MutationModel {
    public static final ResourceLocation TEXTURE = new ResourceLocation("minecraft", "textures/block/white_wool.png");
    public final ModelPart root;
    public final MutationGenome genome;
    /**
     * Order and spelling matter here: the constructor builds part_layer group names from these
     * strings, render looks them up by the same names, and MutationPreview matches each one to a
     * doll part.
     */
    static final List<String> PARTS = List.of("head", "body", "left_arm", "right_arm", "left_leg", "right_leg");
    /**
     * Running counter shared by every instance and never reset; it only keeps box child names
     * distinct, so its value depends on how many models were built before.
     */
    static int count;

    public MutationModel(long seed, boolean slim) {
        genome = MutationGenome.from(seed);
        MeshDefinition mesh = new MeshDefinition(); PartDefinition r = mesh.m_171576_();
        // The same seed always gives the same layout. Every nextInt or nextFloat call below
        // consumes this one stream, so adding or reordering a call moves every later growth for
        // all existing seeds.
        Random random = new Random(seed ^ 0x13957fa1L);
        // Creates all eighteen empty groups, such as left_arm_bone, before any box is added. box
        // and spike look up their parent by this name, and render reads every layer of a part even
        // when a form put nothing in it.
        for (String part : PARTS) for (String layer : List.of("skin", "bone", "eye")) r.m_171599_(part + "_" + layer, CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // Thirteen head patches: nextInt(7) gives 0 to 6, so x runs from -3.6 to 2.4 and y from
        // -7.6 to -1.6, all at depth -4.1.
        for (int i=0;i<13;i++) box(r,"head_skin",-3.6f+random.nextInt(7),-7.6f+random.nextInt(7),-4.1f,1.4f,.8f,.2f);
        // The left arm starts at x -1 and the right at -3, or -2 for slim arms, with the spread
        // cut from 2.8 to 1.8 to match. A slim right arm therefore gets patches starting between
        // -1.8 and 0, with y from -1 to 8.
        for (String side : List.of("left_arm","right_arm")) { float x = side.startsWith("left") ? -1f : (slim ? -2f : -3f); for(int i=0;i<5;i++) box(r,side+"_skin",x+.2f+random.nextFloat()*(slim?1.8f:2.8f),random.nextInt(10)-1,-2.12f,1f,.65f,.22f); }
        // Five body patches, x from -3.5 to 2.5 and y from .2 to 9.2.
        for(int i=0;i<5;i++) box(r,"body_skin",random.nextInt(7)-3.5f,random.nextInt(10)+.2f,-2.1f,1.3f,.8f,.22f);
        // Cases 0 to 4 use only genome values and fixed numbers, but the default case also draws
        // from random, so the head growths added after the switch land differently depending on
        // the form.
        switch(genome.form()) {
            // Overlapping scale rows, with odd rows shifted by .45 on the head and .4 on the body,
            // plus one bone lump whose side follows genome.left().
            case 0 -> { for(int i=0;i<5;i++) for(int j=0;j<4;j++) box(r,"head_skin",-4.15f+j*2+(i%2)*.45f,-7.8f+i*1.4f,-4.25f,1.7f,1.05f,.45f); for(int i=0;i<5;i++) for(int j=0;j<3;j++) box(r,"body_skin",-3.8f+j*2.5f+(i%2)*.4f,.2f+i*2.1f,-2.3f,2f,1.5f,.5f); box(r,"head_bone",genome.left()?-5f:3f,-8.7f,-2f,2f,1.6f,3f); }
            // Six spine spikes spaced 1.65 apart, with heights cycling 2.8, 3.8, 4.8. Each arm
            // gets three quills with a z tilt of -.7 on the left arm and .7 on the right, and
            // there is one crown spike whose side and tilt follow left().
            case 1 -> { for(int i=0;i<6;i++) spike(r,"body_bone","spine"+i,-.6f,i*1.65f,2.1f,.7f,2.8f+i%3,-.8f,0); for(String side:List.of("left_arm","right_arm")) for(int i=0;i<3;i++) spike(r,side+"_bone","quill"+i,side.startsWith("left")?2f:-3.5f,i*2,0,.65f,2.5f,.1f,side.startsWith("left")?-.7f:.7f); spike(r,"head_bone","crown",genome.left()?-3f:2f,-7.5f,0,1.2f,3.5f,0,genome.left()?.3f:-.3f); }
            // A jaw block and five teeth, with the jaw, the extra skin patch and the two eye slots
            // placed by left().
            case 2 -> { box(r,"head_skin",genome.left()?-5f:-1f,-3.4f,-4.7f,6f,4.1f,2f); for(int i=0;i<5;i++) box(r,"head_bone",-3.9f+i*1.45f,-1.5f-(i%2)*.35f,-5f,.6f,1.2f,.55f); box(r,"head_skin",genome.left()?1.6f:-4.3f,-6.6f,-4.7f,2.7f,1.8f,.8f); box(r,"head_eye",genome.left()?2.2f:-3.7f,-6.05f,-5.1f,1.3f,.6f,.15f); box(r,"head_eye",genome.left()?-3f:1.8f,-4.7f,-4.38f,1.2f,.5f,.2f); }
            // All of this goes on one arm only, picked by left(), with x taken from the same left,
            // right and slim offsets as the arm patches above.
            case 3 -> { String side=genome.left()?"left_arm":"right_arm"; float x=genome.left()?-1f:(slim?-2f:-3f); box(r,side+"_skin",x-.15f,-2.1f,-2.2f,slim?3.3f:4.3f,4.8f,4.4f); box(r,side+"_bone",x+.2f,2.4f,-1.5f,slim?2.6f:3.6f,.7f,3f); box(r,side+"_skin",x+.2f,8f,-1.7f,slim?2.6f:3.6f,2f,3.4f); for(int i=0;i<3;i++){box(r,side+"_bone",x+.4f+i*.7f,9.5f,-2f,.5f,2.5f,.6f);box(r,side+"_skin",x+.4f+i*.7f,3f,-1.3f,.22f,5f,.22f);} box(r,"head_skin",genome.left()?-4.5f:1f,-5.4f,-4.3f,3.5f,4.6f,.5f); for(int i=0;i<3;i++) box(r,"head_bone",genome.left()?-3.5f:2f,-4.8f+i,-4.65f,1.4f,.35f,.3f); }
            // Four ridges on each side of the head at x -4.7 and 4, a fin spike on top, a wide
            // flat block on each leg with three bone tips, and two eye slots.
            case 4 -> { for(int i=0;i<4;i++){box(r,"head_skin",-4.7f,-4.8f+i*.85f,-1.7f,.7f,.45f,3.4f); box(r,"head_skin",4f,-4.8f+i*.85f,-1.7f,.7f,.45f,3.4f);} spike(r,"head_bone","fin",0,-7.8f,0,.7f,3.3f,0,0); for(String side:List.of("left_leg","right_leg")){box(r,side+"_skin",-2.3f,9.9f,-3.2f,4.6f,2.4f,5.4f); for(int i=0;i<3;i++) box(r,side+"_bone",-1.4f+i,11.6f,-3.5f,.6f,.35f,.6f);} box(r,"head_eye",-3f,-5.9f,-4.25f,2f,.8f,.4f); box(r,"head_eye",1f,-5.9f,-4.25f,2f,.8f,.4f); }
            // Six body growths and five head growths placed by random, unlike the fixed positions
            // in the other cases.
            default -> { box(r,"head_skin",genome.left()?-4.6f:1f,-6.4f,-4.2f,3.6f,5.6f,1f); box(r,"head_skin",genome.left()?1f:-3.9f,-2.2f,-4.5f,3f,2.8f,1f); for(int i=0;i<6;i++) box(r,"body_skin",-3.7f+random.nextInt(7),.5f+random.nextInt(10),-2.3f,1.6f,1.8f,.6f); for(int i=0;i<5;i++) box(r,"head_bone",random.nextInt(7)-3.5f,random.nextInt(6)-7,-4.9f,.65f,.65f,.25f); }
        }
        // Three growths on one side of the head: x is -4.35 when left() is true and 3.6 otherwise,
        // with y from -7 to -2 and z from -3 to 1.
        for(int i=0;i<3;i++) box(r,"head_skin",genome.left()?-4.35f:3.6f,-7+random.nextInt(6),random.nextInt(5)-3,.8f,.9f,.8f);
        // root is built once here; render only reads groups from it, so the geometry does not
        // change after construction.
        root = LayerDefinition.m_171565_(mesh,16,16).m_171564_();
    }
    /**
     * Adds one unrotated cube w by h by d, with its corner at x, y, z, under the group named
     * parent; the child name is p followed by the shared counter.
     */
    static void box(PartDefinition r,String parent,float x,float y,float z,float w,float h,float d){ r.m_171597_(parent).m_171599_("p"+count++,CubeListBuilder.m_171558_().m_171514_(0,0).m_171481_(x,y,z,w,h,d),PartPose.f_171404_); }
    /**
     * Two stacked cubes centred on the pivot. The base is width wide and spans from 0 to -.6
     * height; the tip is .6 as wide and spans from -height to -.55 height. The group is placed at
     * x, y, z and turned by rx and rz, so the spike leans from that point.
     */
    static void spike(PartDefinition r,String parent,String name,float x,float y,float z,float width,float height,float rx,float rz){ CubeListBuilder cubes=CubeListBuilder.m_171558_().m_171514_(0,0).m_171481_(-width/2,-height*.6f,-width/2,width,height*.6f,width).m_171514_(0,0).m_171481_(-width*.3f,-height,-width*.3f,width*.6f,height*.45f,width*.6f); r.m_171597_(parent).m_171599_(name,cubes,PartPose.m_171423_(x,y,z,rx,0,rz)); }

    public void render(String part, PoseStack pose, MultiBufferSource buffers, int light, float scale) {
        // Splits the 0xRRGGBB genome colour into 0..1 channels: for example, 0x8040C0 gives red
        // 128/255 ≈ .50, green 64/255 ≈ .25 and blue 192/255 ≈ .75. Any higher bits are ignored.
        int colour = genome.color(); float red=((colour>>16)&255)/255f, green=((colour>>8)&255)/255f, blue=(colour&255)/255f;
        // This push and the pop at the end keep the scale from leaking into the caller's pose.
        pose.m_85836_();
        pose.m_85841_(scale,scale,scale);
        root.m_171324_(part+"_skin").m_104306_(pose,buffers.m_6299_(RenderType.m_110458_(TEXTURE)),light,OverlayTexture.f_118083_,red,green,blue,1f);
        // Bone uses one fixed colour for every genome; only the skin layer takes the tint.
        root.m_171324_(part+"_bone").m_104306_(pose,buffers.m_6299_(RenderType.m_110458_(TEXTURE)),light,OverlayTexture.f_118083_,.77f,.75f,.62f,1f);
        // Eyes ignore the light argument and use this fixed packed light value and a fixed colour.
        root.m_171324_(part+"_eye").m_104306_(pose,buffers.m_6299_(RenderType.m_110458_(TEXTURE)),15<<20|15<<4,OverlayTexture.f_118083_,.73f,.5f,.26f,1f);
        pose.m_85849_();
    }
}
