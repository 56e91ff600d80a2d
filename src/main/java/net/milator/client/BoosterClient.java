/*
 * Client-side drawing for a companion that floats beside each player for whom
 * BoosterService.equipped is true, for BoosterEffect entities, and for custom fog and sky in the
 * BoosterTravel dimensions. The end-of-tick handler moves each tracked companion a step towards a
 * target by its player and stores the last two positions in FOLLOW. The render handler reads
 * FOLLOW and interpolates between those two positions with the partial tick. Effects and sky are
 * drawn through line(), which builds glowing camera-facing quads. smoke() checks that models and
 * icons loaded, then sets the preview flag; the next suitable tick then renders an offscreen image
 * as a GPU check.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.milator.BoosterEffect;
import net.milator.BoosterService;
import net.milator.BoosterTravel;
import net.milator.SidewaysMod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class BoosterClient {
    public static final ResourceLocation SPHERE = new ResourceLocation("sbs", "item/time_sphere");
    /**
     * Separate buffer source backed by a 4096-byte builder, used only by drawSkeets, which flushes
     * it after each item so other batched geometry is not drawn early.
     */
    static final MultiBufferSource.BufferSource SKEETS_BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(4096));
    /**
     * Set by smoke() and cleared by tick() just before preview() runs, so the offscreen render
     * runs once even if it throws.
     */
    static boolean preview;
    /**
     * Last seen client level, compared by reference in tick() to notice a world change.
     */
    static Object world;
    /**
     * Companion positions keyed by player UUID, written in tick() and read in render().
     */
    static final Map<UUID, Follow> FOLLOW = new HashMap<>();

    /**
     * Positions from the last two ticks; both start at the player's eye position so the first
     * frame does not jump.
     */
    static final class Follow { Vec3 previous, current; Follow(Vec3 start) { previous = start; current = start; } }

    public static void open(CompoundTag data) { Minecraft.m_91087_().m_91152_(new BoosterScreen(data)); }

    /**
     * Runs only in the END phase, so the positions it reads are those of the finished tick.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft client = Minecraft.m_91087_();
        // On a world change old positions are dropped, so a companion never slides over from where
        // it was in the previous world.
        if (world != client.f_91073_) { FOLLOW.clear(); world = client.f_91073_; }
        // Waits until the check at m_91265_ returns null and GameRenderer.m_172811_ is not null
        // before the offscreen render.
        if (preview && client.m_91265_() == null && GameRenderer.m_172811_() != null) { preview = false; preview(); client.m_91395_(); return; }
        if (client.f_91073_ == null) return;
        HashSet<UUID> live = new HashSet<>();
        for (AbstractClientPlayer player : client.f_91073_.m_6907_()) {
            if (!BoosterService.equipped(player)) continue;
            live.add(player.m_20148_());
            // Target is 0.95 blocks from the player along the body yaw, about 1.6 blocks up; at
            // yaw 0 the offset is (0.95, 1.6±0.12, 0).
            double yaw = Math.toRadians(player.f_20883_);
            // The bob is a sine of tick count plus entity id, so players bob out of phase; the
            // period is 2π/0.06, about 105 ticks.
            Vec3 desired = player.m_20182_().m_82520_(Math.cos(yaw) * 0.95, 1.6 + Math.sin((player.f_19797_ + player.m_19879_()) * 0.06) * 0.12, Math.sin(yaw) * 0.95);
            // Pull the companion back towards the eyes when a block is in the way
            BlockHitResult hit = client.f_91073_.m_45547_(new ClipContext(player.m_146892_(), desired, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // With a block in the way the target is moved from the hit point 20% of the way back
            // to the eyes, keeping it out of the wall.
            if (hit.m_6662_() != HitResult.Type.MISS) desired = hit.m_82450_().m_165921_(player.m_146892_(), 0.2);
            Follow follow = FOLLOW.computeIfAbsent(player.m_20148_(), id -> new Follow(player.m_146892_()));
            // previous must be copied before current changes, since render() interpolates from
            // previous to current.
            follow.previous = follow.current;
            // Snap when too far away (over 8 blocks), otherwise ease towards the target
            follow.current = follow.current.m_82557_(desired) > 64 ? desired : follow.current.m_165921_(desired, 0.35);
        }
        // Removes players who left or stopped passing BoosterService.equipped, so FOLLOW stays
        // bounded.
        FOLLOW.keySet().removeIf(id -> !live.contains(id));
    }

    /**
     * Registers SPHERE as an extra model, so getModel(SPHERE) in sphere() and smoke() finds a
     * baked model.
     */
    public static void models(ModelEvent.RegisterAdditional event) { event.register(SPHERE); }

    /**
     * Draws the SKEETS item with the SPHERE model, lifted 1.125 and scaled 1.2, then the wire
     * canopy.
     */
    static void sphere(PoseStack pose, MultiBufferSource buffers, int light) {
        Minecraft client = Minecraft.m_91087_();
        pose.m_85836_(); pose.m_85837_(0, 1.125, 0); pose.m_85841_(1.2f, 1.2f, 1.2f);
        client.m_91291_().m_115143_(new ItemStack(SidewaysMod.SKEETS.get()), ItemDisplayContext.NONE, false, pose, buffers, light, OverlayTexture.f_118083_, client.m_91304_().getModel(SPHERE));
        // canopy() runs after the pop, so its own 1.425 centre height is in the caller's unscaled
        // space.
        pose.m_85849_(); canopy(pose, buffers);
    }

    @SubscribeEvent public static void fog(ViewportEvent.ComputeFogColor event) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) return;
        ResourceKey<Level> dimension = client.f_91073_.m_46472_();
        // Fixed colours: dark blue in STREAM, dim purple in FUTURE; other dimensions keep the
        // computed fog colour.
        if (dimension == BoosterTravel.STREAM) { event.setRed(0.035f); event.setGreen(0.045f); event.setBlue(0.13f); }
        else if (dimension == BoosterTravel.FUTURE) { event.setRed(0.18f); event.setGreen(0.11f); event.setBlue(0.21f); }
    }

    @SubscribeEvent public static void fogDistance(ViewportEvent.RenderFog event) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.f_91073_.m_46472_() != BoosterTravel.STREAM) return;
        // Fog runs from 30 to 190 blocks in STREAM; Forge applies changed fog distances only when
        // this event is cancelled.
        event.setNearPlaneDistance(30); event.setFarPlaneDistance(190); event.setCanceled(true);
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) return;
        MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        // In STREAM the custom sky is drawn at the AFTER_SKY stage, with game time plus partial
        // tick as its clock, and the handler returns.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY && client.f_91073_.m_46472_() == BoosterTravel.STREAM) { sky(pose, buffers, camera, client.f_91073_.m_46467_() + partial); return; }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        for (AbstractClientPlayer player : client.f_91073_.m_6907_()) {
            Follow follow = FOLLOW.get(player.m_20148_());
            // Skips players without FOLLOW entries, those failing the m_20145_ check, and those
            // whose squared distance exceeds 6400 (80 blocks).
            if (follow == null || player.m_20145_() || player.m_20238_(camera) > 6400) continue;
            // The pose stack here is camera-relative, so the interpolated world position has the
            // camera subtracted.
            Vec3 offset = follow.previous.m_165921_(follow.current, partial).m_82546_(camera);
            pose.m_85836_(); pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
            // Turns the model by 180 minus body yaw so it faces along the player, then scales it
            // by 1.3.
            pose.m_252781_(Axis.f_252436_.m_252977_(180 - player.f_20883_)); pose.m_85841_(1.3f, 1.3f, 1.3f);
            drawSkeets(pose, player.m_9236_(), player.m_19879_()); pose.m_85849_();
        }
        for (Entity entity : client.f_91073_.m_104735_()) {
            // Same 80-block limit as the companions; effects flagged by m_213877_ are skipped.
            if (!(entity instanceof BoosterEffect effect) || effect.m_213877_() || effect.m_20238_(camera) >= 6400) continue;
            // Full opacity until the last 6 ticks of life; e.g. life 40, tick 37, partial 0.5
            // gives 2.5/6 ≈ 0.42, and the clamp keeps 0..1.
            float fade = Math.max(0, Math.min(1, (effect.life() - effect.f_19797_ - partial) / 6f));
            Vec3 start = effect.m_20318_(partial);
            Entity owner = client.f_91073_.m_6815_(effect.ownerId());
            double time = effect.f_19797_ + partial;
            VertexConsumer lines = buffers.m_6299_(YakaTrailRenderType.LINE);
            // Kind 0 is a beam from the interpolated position to the current position plus
            // vector(); up is rebuilt from right and forward so all three are perpendicular.
            if (effect.kind() == 0) {
                Vec3 end = effect.m_20182_().m_82549_(effect.vector());
                ArrayList<Vec3> helix = new ArrayList<>();
                Vec3 forward = end.m_82546_(start).m_82541_();
                Vec3 right = forward.m_82537_(new Vec3(0,1,0)).m_82541_();
                Vec3 up = right.m_82537_(forward);
                // 37 points along the beam; the angle spans 20 radians, about 3.2 turns of radius
                // 0.09, and scrolls by 0.5 per tick.
                for (int s=0;s<=36;s++) { double p=s/36D; double a=p*20-time*.5; helix.add(start.m_165921_(end,p).m_82549_(right.m_82490_(Math.cos(a)*.09)).m_82549_(up.m_82490_(Math.sin(a)*.09))); }
                // The helix uses the warm palette, and a thinner straight dense core runs through
                // it.
                line(helix,camera,pose,lines,fade,.055,false); line(List.of(start,end),camera,pose,lines,fade,.025,true); continue;
            }
            Vec3 center = start;
            // Kind 1 centres on the owner when it is loaded, one block up; five rings at heights
            // −0.8 to 0.8 have radius √(1.7²−y²), so all lie on a 1.7 sphere (y=0.8 gives 1.5).
            if (effect.kind()==1) { if(owner!=null) center=owner.m_20318_(partial); center=center.m_82520_(0,1,0); for(int ring=-2;ring<=2;ring++){ ArrayList<Vec3> points=new ArrayList<>(); double y=ring*.4,r=Math.sqrt(1.7*1.7-y*y); for(int s=0;s<=48;s++){ double a=s*Math.PI/24+time*.03; points.add(center.m_82520_(Math.cos(a)*r,y,Math.sin(a)*r)); } line(points,camera,pose,lines,fade*.7f,.025,ring%2==0); } continue; }
            // Other kinds draw three stacked rings 0.65 apart whose radius grows with time, 0.4 at
            // tick 0 and 1.3 at tick 20, each rippling ±0.12 twice around.
            for (int ring=0; ring<3; ring++) { ArrayList<Vec3> points=new ArrayList<>(); double r=.4+time*.045; for(int s=0;s<=48;s++){ double a=s*Math.PI/24; points.add(center.m_82520_(Math.cos(a)*r,ring*.65+Math.sin(a*2+time*.15)*.12,Math.sin(a)*r)); } line(points,camera,pose,lines,fade,.03,ring==1); }
        }
        // All effect geometry shares the LINE type and is drawn in one batch here.
        buffers.m_109912_(YakaTrailRenderType.LINE);
    }
    /**
     * Full-bright light 0xF000F0; level may be null, as in preview().
     */
    static void drawSkeets(PoseStack pose, Level level, int id) { Minecraft.m_91087_().m_91291_().m_269128_(new ItemStack(SidewaysMod.SKEETS.get()), ItemDisplayContext.NONE, 0xF000F0, OverlayTexture.f_118083_, pose, SKEETS_BUFFERS, level, id); SKEETS_BUFFERS.m_109911_(); }
    // Wireframe dome around the sphere, leaving an opening in the lower half
    static void canopy(PoseStack pose, MultiBufferSource buffers) { VertexConsumer lines = buffers.m_6299_(YakaTrailRenderType.LINE); double radius=1.02,center=1.425; for(int v=0;v<12;v++)for(int u=0;u<24;u++){ double lat0=-Math.PI/2+v*Math.PI/12,lat1=lat0+Math.PI/12,lon0=u*Math.PI/12,lon1=lon0+Math.PI/12; if(v<6&&Math.sin(lon0)<-.4)continue; for(double[] p:List.of(new double[]{lat0,lon0},new double[]{lat0,lon1},new double[]{lat1,lon1},new double[]{lat1,lon0})){ double c=Math.cos(p[0]); lines.m_252986_(pose.m_85850_().m_252922_(),(float)(Math.cos(p[1])*c*radius),(float)(center+Math.sin(p[0])*radius),(float)(Math.sin(p[1])*c*radius)).m_85950_(.10f,.55f,1,.10f).m_5752_(); } } }
    /**
     * Points are placed around the camera, and line() subtracts it again, so the sky moves with
     * the viewer.
     */
    static void sky(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 camera, double time) {
        VertexConsumer lines = buffers.m_6299_(YakaTrailRenderType.LINE);
        // Seven rings of radius 80+11i, each a full circle of 128 segments, slowly turning and
        // waving ±18 blocks three times around; every third ring uses the warm palette.
        for(int i=0;i<7;i++){ ArrayList<Vec3> ribbon=new ArrayList<>(); for(int s=0;s<=128;s++){ double a=s*Math.PI/64+time*.0007+i*.5,r=80+i*11; ribbon.add(camera.m_82520_(Math.cos(a)*r,35+Math.sin(a*3+i)*18+i*4,Math.sin(a)*r)); } line(ribbon,camera,pose,lines,.55f,2.2,i%3!=0); }
        // 90 short dashes stepped by 2.399963 radians; y is 25+(37i mod 105) and radius 90+(13i
        // mod 65), so i=3 gives y 31, radius 129.
        for(int i=0;i<90;i++){ double a=i*2.399963,y=25+i*37%105,r=90+i*13%65; Vec3 p=camera.m_82520_(Math.cos(a)*r,y,Math.sin(a)*r); line(List.of(p.m_82520_(-.22,0,0),p.m_82520_(.22,0,0)),camera,pose,lines,.65f,.18,true); }
        buffers.m_109912_(YakaTrailRenderType.LINE);
    }
    // Draws camera-facing quads along the polyline in three passes: wide glow, body, bright core
    static void line(List<Vec3> points, Vec3 camera, PoseStack pose, VertexConsumer lines, float alpha, double width, boolean dense) {
        // side is the segment crossed with the direction to the camera, so each quad faces the
        // viewer; the passes use 3×, 1× and 0.35× width at 0.12, 0.65 and 1 opacity. Lists with
        // fewer than two points draw nothing.
        for(int pass=0;pass<3;pass++) for(int i=1;i<points.size();i++){ Vec3 a=points.get(i-1),b=points.get(i),side=b.m_82546_(a).m_82537_(camera.m_82546_(a)).m_82541_().m_82490_(width*(pass==0?3.0:pass==1?1.0:.35)); float opacity=alpha*(pass==0?.12f:pass==1?.65f:1f);
            // Dense lines give a blue tint that turns near-white in the core pass; others give a
            // warm orange tint.
            for(Vec3 raw:List.of(a.m_82549_(side),a.m_82546_(side),b.m_82546_(side),b.m_82549_(side))){ Vec3 p=raw.m_82546_(camera); lines.m_252986_(pose.m_85850_().m_252922_(),(float)p.f_82479_,(float)p.f_82480_,(float)p.f_82481_).m_85950_(dense?(pass==2?.8f:.12f):1f,dense?.7f:.72f,dense?1f:(pass==2?.65f:.12f),opacity).m_5752_(); } }
    }

    /**
     * Registered on the mod bus, where Forge fires RegisterDimensionSpecialEffectsEvent.
     */
    @Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Effects {
        /**
         * PAST gets cloud height 160 and the others NaN; STREAM has no vanilla sky because
         * render() draws its own; fog colour is scaled by 0.55+0.45×sun, and m_5781_ returns false
         * at every position.
         */
        @SubscribeEvent public static void dimensions(RegisterDimensionSpecialEffectsEvent event) { for (ResourceKey<Level> key : List.of(BoosterTravel.STREAM, BoosterTravel.PAST, BoosterTravel.FUTURE)) event.register(key.m_135782_(), new DimensionSpecialEffects(key == BoosterTravel.PAST ? 160 : Float.NaN, true, key == BoosterTravel.STREAM ? DimensionSpecialEffects.SkyType.NONE : DimensionSpecialEffects.SkyType.NORMAL, false, false) { @Override public Vec3 m_5927_(Vec3 fog, float sun) { return fog.m_82490_(.55+sun*.45);} @Override public boolean m_5781_(int x,int z){return false;} }); }
    }

    /**
     * Throws IllegalStateException at the first missing asset; on success prints a marker line and
     * arms the preview.
     */
    public static void smoke() {
        // Runs only when the system property skipz.dampenedSmokeTest is true, checking that all
        // eight listed mob effects are registered.
        if (Boolean.getBoolean("skipz.dampenedSmokeTest")) {
            for (String effect : List.of("dampen", "emp", "magic", "code", "genetic", "dark_matter", "kryptonite", "univirus")) if (!ForgeRegistries.MOB_EFFECTS.containsKey(new ResourceLocation("dampened", effect))) throw new IllegalStateException("Dampened effect missing: " + effect);
            System.out.println("SKIPZ_DAMPENED_INTEGRATION_PASS: all eight real addon effects registered");
        }
        Minecraft client = Minecraft.m_91087_();
        // Comparison by reference with the shared missing model from m_119409_.
        if (client.m_91304_().getModel(SPHERE) == client.m_91304_().m_119409_()) throw new IllegalStateException("Sphere model missing");
        for (Item item : List.of(SidewaysMod.SKEETS.get(), SidewaysMod.CHRONAL_CELL.get(), SidewaysMod.PAST_FRAGMENT.get(), SidewaysMod.FUTURE_FRAGMENT.get(), SidewaysMod.CHRONAL_MATRIX.get())) {
            BakedModel model = client.m_91291_().m_174264_(new ItemStack(item), null, null, 0);
            // Also fails when the model's sprite name contains missingno.
            if (model == client.m_91304_().m_119409_() || model.m_6160_().m_245424_().m_246162_().toString().contains("missingno")) throw new IllegalStateException("Booster item model missing");
        }
        // Checks the eleven icon textures exist as resources.
        for (String icon : List.of("tech", "blast", "shield", "sphere", "chart", "rewind", "past", "future", "multiverse", "flight2", "capacity")) if (client.m_91098_().m_213713_(new ResourceLocation("sbs", "textures/icon/booster/" + icon + ".png")).isEmpty()) throw new IllegalStateException("Missing Booster skill icon");
        System.out.println("SKIPZ_BOOSTER_CLIENT_PASS: Skeets, sphere, chronal item models and eleven icons loaded"); preview = true;
    }
    // Renders the assets offscreen, saves the image and checks that enough bright pixels were drawn
    static void preview() {
        // 800×500 offscreen target with depth, cleared to dark blue and bound for drawing.
        Minecraft client=Minecraft.m_91087_(); TextureTarget target=new TextureTarget(800,500,true,Minecraft.f_91002_); target.m_83931_(.02f,.028f,.085f,1f); target.m_83954_(Minecraft.f_91002_); target.m_83947_(true);
        // Saves projection and sorting and pushes an identity model-view, all restored in finally.
        Matrix4f oldProjection=new Matrix4f(RenderSystem.getProjectionMatrix()); VertexSorting oldSorting=RenderSystem.getVertexSorting(); PoseStack model=RenderSystem.getModelViewStack(); model.m_85836_(); model.m_166856_(); RenderSystem.applyModelViewMatrix();
        // finally restores matrices and rebinds the main target even when rendering or the pixel
        // check throws.
        try {
            // Orthographic pixel space with y growing down and depth ±2000 so scaled models are
            // not clipped.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0,800,500,0,-2000,2000),VertexSorting.f_276633_); MultiBufferSource.BufferSource buffers=client.m_91269_().m_110104_(); PoseStack pose=new PoseStack();
            // Negative y scale turns models upright on screen; 105 pixels per block, sphere placed
            // at (200,410).
            pose.m_252880_(200,410,0); pose.m_85841_(105,-105,105); pose.m_252781_(Axis.f_252436_.m_252977_(25)); sphere(pose,buffers,0xF000F0); pose.m_85836_(); pose.m_85837_(1.4,2.6,0); pose.m_85841_(1.8f,1.8f,1.8f); drawSkeets(pose,null,0); pose.m_85849_(); buffers.m_109911_();
            // Sky drawn about the origin at time 1000, tilted 55° about X so the rings show as
            // ellipses on the right side.
            PoseStack skyPose=new PoseStack(); skyPose.m_252880_(610,225,0); skyPose.m_85841_(1.2f,-1.2f,1.2f); skyPose.m_252781_(Axis.f_252529_.m_252977_(55)); sky(skyPose,buffers,Vec3.f_82478_,1000);
            // Reads the target texture back and counts pixels with either lowest colour byte over
            // 120; the image is saved before the test, so it exists even when fewer than 1500 of
            // 400,000 pixels are bright.
            try(NativeImage image=new NativeImage(800,500,false)){ RenderSystem.bindTexture(target.m_83975_()); image.m_85045_(0,false); image.m_85122_(); int bright=0; for(int y=0;y<500;y++)for(int x=0;x<800;x++){int c=image.m_84985_(x,y); if((c&255)>120||((c>>8)&255)>120)bright++;} image.m_85066_(Path.of("booster-preview.png")); if(bright<1500)throw new IllegalStateException("Booster assets failed GPU render"); System.out.println("SKIPZ_BOOSTER_GPU_PASS: sphere, Skeets and Time Stream sky rendered; "+bright+" bright pixels"); }
        } catch(IOException error){throw new IllegalStateException(error);} finally { model.m_85849_(); RenderSystem.applyModelViewMatrix(); RenderSystem.setProjectionMatrix(oldProjection,oldSorting); target.m_83930_(); client.m_91385_().m_83947_(true); }
    }
}
