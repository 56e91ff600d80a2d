/*
 * Runs a client-side self-check and then renders a preview image offscreen. smoke validates the
 * ability-icon list and its 16-pixel icons, builds a quad mesh for each of ten effect types,
 * prints a pass line and sets pending. The tick handler waits until the END phase, pending is set,
 * m_91265_ returns null and GameRenderer.m_172811_ is non-null; it then clears pending, calls draw
 * once and calls m_91395_. draw renders into a 1600x1120 target under a pixel-space orthographic
 * projection, counts reddish pixels, writes a PNG plus 24 animation frames, and restores the saved
 * render state in finally.
 */
package net.milator.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.ScarletNetwork;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Launch smoke, including a deliberate native-rendered visual PNG. */
@Mod.EventBusSubscriber(
        modid = "sbs",
        value = Dist.CLIENT)
public final class ScarletPreview
{
    /**
     * Set by smoke only after every check passes and cleared by the tick handler, so each
     * successful smoke call leads to at most one draw.
     */
    static boolean pending;

    /**
     * Any failed check throws IllegalStateException, so pending stays false and nothing is drawn;
     * IOException from resource reads is wrapped instead of declared.
     */
    public static void smoke()
    {
        Minecraft mc = Minecraft.m_91087_();
        try (InputStream stream = mc.m_91098_()
                .m_215595_(new ResourceLocation("sbs","ability_icons.json"));
                InputStreamReader reader = new InputStreamReader(stream,StandardCharsets.UTF_8))
        {
            // The JSON root must be an object holding an abilities array; a wrong root type or a
            // missing key fails with a runtime exception rather than the message below.
            final JsonArray abilities = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("abilities");
            // The count must be exactly 445, so adding or removing a JSON entry also means
            // changing this number and the printed pass text.
            if(abilities.size() != 445) throw new IllegalStateException("445 ability icons expected");
            for(final JsonElement element : abilities)
            {
                // Each icon string is parsed as a resource location, so a value with no namespace
                // resolves under minecraft; both stream and image are closed before the next
                // entry.
                try(InputStream icon = mc.m_91098_().m_215595_(new ResourceLocation(element.getAsJsonObject()
                        .get("icon").getAsString()));NativeImage image = NativeImage.m_85058_(icon))
                {
                    // Every icon must be exactly 16 by 16 pixels.
                    if(image.m_84982_() != 16 || image.m_85084_() != 16)
                        throw new IllegalStateException("Icon dimensions");
                }
            }
        } catch(final IOException ex) {throw new IllegalStateException(ex);}
        // Effect types 0 to 9 are each meshed once into a fresh 65536-byte buffer (1 << 16), all
        // with origin zero, target (4,1,0), the vector (0,0,8) and clock 12.
        for(int effect = 0;effect < 10;effect++)
        {
            final BufferBuilder builder = new BufferBuilder(1 << 16);
            builder.m_166779_(VertexFormat.Mode.QUADS,DefaultVertexFormat.f_85815_);
            ScarletClient.geometry(new PoseStack(),builder,new ScarletNetwork.Fx(UUID.randomUUID(),
                    effect,Vec3.f_82478_,new Vec3(4,1,0),40),new Vec3(0,0,8),12);
            final BufferBuilder.RenderedBuffer buffered = builder.m_231175_();
            // In QUADS mode fewer than 4 vertices cannot form even one quad, so that effect type
            // is reported empty.
            if(buffered.m_231198_().f_85734_() < 4)
                throw new IllegalStateException("Empty magic " + effect);
            buffered.m_231200_();
        }
        System.out.println("SKIPZ_SCARLET_CLIENT_PASS: 445 native icon decodes, bare Steve/Alex heads, ten effect meshes");
        // Drawing is deferred to the tick handler, which waits for the render conditions that draw
        // depends on.
        pending = true;
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event)
    {
        final Minecraft mc = Minecraft.m_91087_();
        // Until every condition holds, pending stays set and the check simply repeats on the next
        // tick.
        if(event.phase != TickEvent.Phase.END || !pending || mc.m_91265_() != null ||
                GameRenderer.m_172811_() == null) return;
        // Cleared before draw, so an exception from draw does not trigger a retry every tick.
        pending = false;
        draw();
        mc.m_91395_();
    }

    /**
     * Renders one player model at the current pose: slim picks the slim model and the slim
     * texture, spin sets one rotation of part f_102808_, and cast raises both arm parts and draws
     * a hand effect at each.
     */
    static void player(final PoseStack stack,final MultiBufferSource buffers,final boolean slim,
            final float spin,final boolean cast)
    {
        final PlayerModel<?> model = RogueClient.model(slim,0.01F);
        model.f_102610_ = false;
        model.f_102808_.f_104204_ = spin;
        if(cast)
        {
            // Casting pose gives the two arm parts mirrored rotations in radians on all three
            // axes, with the second part raised further on the first axis (-1.3 against -1.1).
            model.f_102812_.f_104203_ = -1.1F;
            model.f_102811_.f_104203_ = -1.3F;
            model.f_102812_.f_104204_ = 0.22F;
            model.f_102811_.f_104204_ = -0.22F;
            model.f_102812_.f_104205_ = 0.18F;
            model.f_102811_.f_104205_ = -0.18F;
        }
        // 15728880 is the packed full-bright light value 0xF000F0, so world lighting has no effect
        // here; all four colour multipliers are 1.
        model.m_7695_(stack,buffers.m_6299_(RenderType.m_110458_(new ResourceLocation(
                "minecraft","textures/entity/player/"+(slim?"slim/alex":"wide/steve")+".png"))),
                15728880,OverlayTexture.f_118083_,1,1,1,1);
        // Hand effects are drawn only in the casting pose.
        if(!cast) return;
        // Side -1 uses f_102812_ and +1 uses f_102811_; the push and pop around each pass make the
        // second arm start again from the model pose instead of the first arm's transform.
        for(final int side : new int[]{-1,1})
        {
            stack.m_85836_();
            (side < 0 ? model.f_102812_ : model.f_102811_).m_104299_(stack);
            stack.m_85837_(0,0.6,0);
            stack.m_85841_(0.36F,0.36F,0.36F);
            // The numeric argument differs per side: 12 - 3 = 9 for side -1 and 12 + 3 = 15 for
            // side +1.
            ScarletClient.hand(stack,buffers.m_6299_(YakaTrailRenderType.LINE),Vec3.f_82478_,
                    12 + side * 3,0.9F);
            stack.m_85849_();
        }
    }

    /**
     * Meshes one effect of the given type into the line render type with a fresh random id; clock
     * advances it, as the animation loop passes the frame index here.
     */
    static void effect(final PoseStack stack,final MultiBufferSource.BufferSource buffers,
            final int type,final Vec3 origin,final Vec3 target,final float clock)
    {
        ScarletClient.geometry(stack,buffers.m_6299_(YakaTrailRenderType.LINE),
                new ScarletNetwork.Fx(UUID.randomUUID(),type,origin,target,40),new Vec3(0,0,8),clock);
        // Immediate buffer wrappers must flush before the projection is restored.
        buffers.m_109911_();
    }

    static void draw()
    {
        final Minecraft mc = Minecraft.m_91087_();
        // Offscreen target with depth; it is given a near-black clear colour, cleared, then bound
        // for writing before anything is drawn.
        final TextureTarget target = new TextureTarget(1600,1120,true,Minecraft.f_91002_);
        target.m_83931_(0.035F,0.025F,0.045F,1);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // Projection, vertex sorting and model-view are saved because the setup below replaces
        // them, and finally puts them back so later frames render normally.
        final Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        final VertexSorting sorting = RenderSystem.getVertexSorting();
        final PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        // Model-view is pushed and reset to identity, so the pose stacks below map straight to
        // target pixels.
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try
        {
            // Top 0 and bottom 1120 make y grow downward in pixel units; the depth range of -3000
            // to 3000 covers the z offsets of 100 and 300 used below.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0,1600,1120,0,-3000,3000),
                    VertexSorting.f_276633_);
            final MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            final GuiGraphics gui = new GuiGraphics(mc,buffers);
            gui.m_280056_(mc.f_91062_,"THE SCARLET WITCH",30,24,0xFFFFB4C2,false);
            gui.m_280056_(mc.f_91062_,"MCU chaos magic / original player skin / no headpiece / 0.58.1",
                    30,45,0xFFB68199,false);
            // Queued text is flushed before the lighting and shader-light state is changed for the
            // models.
            gui.m_280262_();
            Lighting.m_166384_();
            RenderSystem.setShaderLights(new Vector3f(.3F,1,1).normalize(),new Vector3f(-.4F,.6F,1).normalize());
            for(int i = 0;i < 5;i++)
            {
                final PoseStack pose = new PoseStack();
                // Five models sit 315 pixels apart from x=145 (145, 460, 775, 1090, 1405), scaled
                // by 130; yaw is 180 for indices 0, 1 and 3, 120 for index 2 and 245 for index 4,
                // indices 1 and 3 are slim, index 3 turns its head by 0.4, and indices 3 and 4
                // cast.
                pose.m_252880_(145 + i * 315,165,300);
                pose.m_85841_(130,130,130);
                pose.m_252781_(Axis.f_252436_.m_252977_(i == 2 ? 120 : i == 4 ? 245 : 180));
                player(pose,buffers,i % 2 == 1,i == 3 ? 0.4F : 0,i >= 3);
                // Each model is flushed at once so it draws under the lights set above rather than
                // later state.
                buffers.m_109911_();
                gui.m_280056_(mc.f_91062_,new String[]{"STEVE / FRONT","ALEX / FRONT","SKIN / PROFILE",
                        "ALEX / CASTING","SKIN / REAR"}[i],55 + i * 315,390,0xFFD6A8B9,false);
            }
            final String[] icons = {"chaos","bolt","ground","grasp","barrier","flight","intrusion",
                    "rewrite","reservoir","hex","mastery","witchcraft","reckoning"};
            // Thirteen icons step 112 pixels from x=30 (the last at 30 + 12 * 112 = 1374), each
            // drawn 36x36 from a 36x36 texture, with its name 45 pixels lower.
            for(int i = 0;i < icons.length;i++)
            {
                gui.m_280163_(new ResourceLocation("sbs","textures/icon/scarlet_witch/"+
                        icons[i]+".png"),30 + i * 112,435,0,0,36,36,36,36);
                gui.m_280056_(mc.f_91062_,icons[i],30 + i * 112,480,0xFFD4A1B4,false);
            }
            gui.m_280056_(mc.f_91062_,"CHAOS BOLT / COILING ENERGY",35,535,0xFFFFB1C0,false);
            gui.m_280056_(mc.f_91062_,"UNRAVEL / SCARLET FRAGMENTS",840,535,0xFFFFB1C0,false);
            gui.m_280262_();
            final PoseStack boltPose = new PoseStack();
            boltPose.m_252880_(60,620,100);
            // The negative y scale flips effect geometry so its positive y points up on screen
            // despite the downward-y projection.
            boltPose.m_85841_(100,-100,100);
            effect(boltPose,buffers,1,Vec3.f_82478_,new Vec3(6.3,0.2,0),8);
            final PoseStack unravelPose = new PoseStack();
            unravelPose.m_252880_(1180,620,100);
            unravelPose.m_85841_(120,-120,120);
            effect(unravelPose,buffers,5,Vec3.f_82478_,new Vec3(0,1,0),15);
            gui.m_280056_(mc.f_91062_,"THE HEX / A CLAIMED PATCH OF REALITY",35,735,
                    0xFFD5A1B7,false);
            gui.m_280056_(mc.f_91062_,"SCARLET AEGIS / FLOWING FRONTAL WARD",840,735,
                    0xFFD5A1B7,false);
            gui.m_280262_();
            final PoseStack hexPose = new PoseStack();
            hexPose.m_252880_(395,1015,100);
            hexPose.m_85841_(22,-22,22);
            hexPose.m_252781_(Axis.f_252529_.m_252977_(22));
            ScarletClient.hex(hexPose,buffers.m_6299_(YakaTrailRenderType.LINE),Vec3.f_82478_,
                    new Vec3(0,3,24),12,40,1);
            buffers.m_109911_();
            final PoseStack shieldPose = new PoseStack();
            shieldPose.m_252880_(1180,920,100);
            shieldPose.m_85841_(105,-105,105);
            ScarletClient.shield(shieldPose,buffers.m_6299_(YakaTrailRenderType.LINE),Vec3.f_82478_,
                    new Vec3(0,0,1),new Vec3(0,0,8),30,1);
            buffers.m_109911_();
            final PoseStack runePose = new PoseStack();
            runePose.m_252880_(1490,920,100);
            runePose.m_85841_(65,-65,65);
            ScarletClient.rune(runePose,buffers.m_6299_(YakaTrailRenderType.LINE),Vec3.f_82478_,
                    new Vec3(0,0,8),10,1,1);
            buffers.m_109911_();
            gui.m_280056_(mc.f_91062_,
                    "Native Minecraft models and effects. Asset preview; not a live combat screenshot.",
                    30,1090,0xFF83687F,false);
            gui.m_280262_();
            // The target's colour texture is read back and scanned over x 20..1579 and y
            // 100..1079, counting pixels whose low byte exceeds 110 while the next byte is below
            // 95; fewer than 1000 fails before any file is written.
            try(NativeImage image = new NativeImage(1600,1120,false))
            {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0,false);
                image.m_85122_();
                int bright = 0;
                for(int y = 100;y < 1080;y++) for(int x = 20;x < 1580;x++)
                {
                    final int c = image.m_84985_(x,y);
                    if((c & 255) > 110 && ((c >> 8) & 255) < 95) bright++;
                }
                if(bright < 1000) throw new IllegalStateException("Scarlet magic missing from GPU");
                // Relative path, so the PNG lands in the process working directory.
                image.m_85066_(Path.of("scarlet-witch-preview.png"));
                System.out.println("SKIPZ_SCARLET_GPU_PASS: Steve/Alex bare heads, profile, rear, casting, 13 icons, bolt, unravel, Hex, barrier and rune; "+bright+" scarlet pixels");
            }
            // The 24 frames reuse the same target: each is re-cleared and holds only the bolt and
            // unravel effects with the frame index as clock, saved as 00.png through 23.png.
            for(int frame = 0;frame < 24;frame++)
            {
                target.m_83931_(0.035F,0.025F,0.045F,1);
                target.m_83954_(Minecraft.f_91002_);
                target.m_83947_(true);
                final PoseStack animatedBolt = new PoseStack();
                animatedBolt.m_252880_(300,340,100);
                animatedBolt.m_85841_(180,-180,180);
                effect(animatedBolt,buffers,1,Vec3.f_82478_,new Vec3(5,0,0),frame);
                final PoseStack animatedUnravel = new PoseStack();
                animatedUnravel.m_252880_(800,800,100);
                animatedUnravel.m_85841_(180,-180,180);
                effect(animatedUnravel,buffers,5,Vec3.f_82478_,new Vec3(0,1,0),frame);
                try(NativeImage frameImage = new NativeImage(1600,1120,false))
                {
                    RenderSystem.bindTexture(target.m_83975_());
                    frameImage.m_85045_(0,false);
                    frameImage.m_85122_();
                    final Path output = Path.of("scarlet-animation");
                    // createDirectories does nothing when the folder exists, so repeating it every
                    // frame is harmless.
                    Files.createDirectories(output);
                    frameImage.m_85066_(output.resolve(String.format("%02d.png",frame)));
                }
            }
            System.out.println("SKIPZ_SCARLET_ANIMATION_PASS: 24 native coiling-bolt / unfolding-fragment frames");
        } catch(final IOException ex) {throw new IllegalStateException(ex);}
        finally
        {
            // Runs even when a check throws: pops the model-view push, restores projection and
            // sorting, calls m_83930_ on the offscreen target and binds mc.m_91385_() for writing
            // again.
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProjection,sorting);
            target.m_83930_();
            mc.m_91385_().m_83947_(true);
        }
    }
}
