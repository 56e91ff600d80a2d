/*
 * Changes client rendering while the current level is the CompressService.POCKET dimension, and
 * checks the Compress assets. inside compares the loaded level's dimension key with POCKET, and
 * four Forge event handlers act only when it is true. They cover the GUI with an opaque black
 * rectangle, set the fog colour to black, pull the fog almost onto the camera and cancel hand
 * rendering. A nested mod-bus subscriber registers special effects for the same dimension. smoke
 * checks the item models, icons, marble renderer and effect mesh geometry, prints a pass line and
 * then makes a final call on the client.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.CompressService;
import net.milator.SidewaysMod;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class CompressClient {
    /**
     * False whenever no level is loaded, so every handler below does nothing in that case.
     */
    static boolean inside() {
        return Minecraft.m_91087_().f_91073_ != null
                && Minecraft.m_91087_().f_91073_.m_46472_() == CompressService.POCKET;
    }

    @SubscribeEvent
    public static void black(RenderGuiEvent.Pre event) {
        // Fills from the origin to the window's two reported dimensions with opaque black before
        // the rest of the GUI is drawn.
        if (inside()) event.getGuiGraphics().m_280509_(0, 0,
                Minecraft.m_91087_().m_91268_().m_85445_(),
                Minecraft.m_91087_().m_91268_().m_85446_(), 0xff000000);
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        if (inside()) {
            event.setRed(0F);
            event.setGreen(0F);
            event.setBlue(0F);
        }
    }

    /**
     * A near plane of 0 and a far plane of 0.05 make the fog fully opaque right at the camera. The
     * event is cancelled because Forge applies the changed distances only to a cancelled RenderFog
     * event.
     */
    @SubscribeEvent
    public static void fogDistance(ViewportEvent.RenderFog event) {
        if (inside()) {
            event.setNearPlaneDistance(0F);
            event.setFarPlaneDistance(.05F);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        if (inside()) event.setCanceled(true);
    }

    /**
     * Subscribes to the mod bus, unlike the outer class, because the dimension effects
     * registration event is posted there.
     */
    @Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void effects(RegisterDimensionSpecialEffectsEvent event) {
            // Registered under POCKET's location with NaN cloud height and no sky type. The colour
            // override always returns the same constant vector whatever the input, and the
            // position check returns true for every x and y.
            event.register(CompressService.POCKET.m_135782_(), new DimensionSpecialEffects(
                    Float.NaN, false, DimensionSpecialEffects.SkyType.NONE, false, false) {
                @Override
                public Vec3 m_5927_(Vec3 color, float light) { return Vec3.f_82478_; }
                @Override
                public boolean m_5781_(int x, int y) { return true; }
            });
        }
    }

    public static void smoke() {
        Minecraft mc = Minecraft.m_91087_();
        for (Item item : List.of(SidewaysMod.COMPRESS_MARBLE.get(),
                SidewaysMod.COMPRESS_CATALYST.get())) {
            // A model counts as missing when it is the model manager's fallback model, or when a
            // texture name reached through it contains "missingno".
            BakedModel model = mc.m_91291_().m_174264_(new ItemStack(item), null, null, 0);
            if (model == mc.m_91304_().m_119409_()
                    || model.m_6160_().m_245424_().m_246162_().toString().contains("missingno")) {
                throw new IllegalStateException("Missing Compress model " + item);
            }
        }
        for (String action : List.of("capture", "pocket", "pitch", "encore",
                "catch", "partial", "fan", "snap", "escape", "mastery")) {
            if (mc.m_91098_().m_213713_(new ResourceLocation(
                    "sbs", "textures/icon/compress/" + action + ".png")).isEmpty()) {
                throw new IllegalStateException("Missing Compress icon");
            }
        }
        if (!(mc.m_91290_().f_114362_.get(SidewaysMod.THROWN_MARBLE.get())
                instanceof CompressMarbleRenderer)) {
            throw new IllegalStateException("Missing Compress marble renderer");
        }
        int meshes = 0;
        // Six animations times five power values gives 30 meshes. Each must leave at least 100
        // vertices in the counting consumer and a maxDistance of at most 5, so meshes reaches 30
        // only when all pass.
        for (int animation = 0; animation < 6; animation++) for (float power : new float[]{0, .2F, .5F, .8F, 1}) {
            NegativeTetherChecks.CptCountingConsumer bounds = new NegativeTetherChecks.CptCountingConsumer();
            CompressEffectRenderer.mesh(new PoseStack(), bounds, animation, 1.4F,
                    new Vec3(2, 1, 0), power, new Vec3(4, 2, -6));
            if (bounds.vertices < 100 || bounds.maxDistance > 5) {
                throw new IllegalStateException("Invalid compression geometry");
            }
            meshes++;
        }
        System.out.println("SKIPZ_COMPRESS_ASSETS_PASS: ten icons, faceted marble model "
                + "and native projectile renderer resolve; " + meshes
                + " animated effect meshes are finite and bounded; no preview generated");
        mc.m_91395_();
    }
}
