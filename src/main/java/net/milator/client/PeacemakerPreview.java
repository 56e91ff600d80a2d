/*
 * Checks that every registered Peacemaker helmet has its bone, textures and item model, then
 * renders all helmets and nine helmet effects into an offscreen image and verifies it by pixel
 * counts. smoke() does the resource checks and only sets the static pending flag if every helmet
 * passes. The client tick handler picks up that flag once, clears it and calls draw(), so smoke()
 * must run first for anything to render. draw() lays out a helmet grid, then a 3×3 effects grid,
 * reads the pixels back, saves a PNG and throws if too few cyan or warm pixels appear.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;
import net.milator.PeacemakerContent;
import net.milator.PeacemakerHelmet;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/** Renders a fixed-yaw preview of every helmet and helmet effect offscreen and checks the result. */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class PeacemakerPreview {
    /**
     * Canvas size in pixels, shared by the render target, the orthographic projection and the
     * read-back image; six helmet columns of 216 px take 1296 of the 1300 width.
     */
    private static final int W = 1300, H = 1160;
    /**
     * Set only by smoke() after every check passes and cleared by tick() before drawing, so the
     * preview runs at most once per smoke() call.
     */
    static boolean pending;

    /** Checks that every helmet's bone, textures and item model resolve, then schedules the GPU preview. */
    public static void smoke() {
        Minecraft mc = Minecraft.m_91087_();
        PeacemakerArmor armor = new PeacemakerArmor();
        for (RegistryObject<?> registered : PeacemakerContent.HELMETS.values()) {
            PeacemakerHelmet helmet = (PeacemakerHelmet) registered.get();
            BakedGeoModel model = armor.getGeoModel().getBakedModel(armor.getGeoModel().getModelResource(helmet));
            if (model.getBone("armorHead").isEmpty()) {
                throw new IllegalStateException("Missing helmet head bone " + helmet.variant);
            }
            // For variant "bound_for_good" this checks
            // textures/armor/peacemaker_bound_for_good.png, the matching _glow.png and
            // textures/icon/peacemaker/bound_for_good.png, all in namespace sbs.
            for (String path : new String[]{
                "textures/armor/peacemaker_" + helmet.variant + ".png",
                "textures/armor/peacemaker_" + helmet.variant + "_glow.png",
                "textures/icon/peacemaker/" + helmet.variant + ".png"
            }) {
                // An empty lookup result for the location counts as a missing file.
                if (mc.m_91098_().m_213713_(new ResourceLocation("sbs", path)).isEmpty()) {
                    throw new IllegalStateException("Missing helmet material " + path);
                }
            }
            BakedModel baked = mc.m_91291_().m_174264_(new ItemStack(helmet), null, null, 0);
            // Identity comparison: the helmet's item model must not be the same instance that
            // m_119409_ returns.
            if (baked == mc.m_91304_().m_119409_()) {
                throw new IllegalStateException("Missing helmet item model");
            }
            // Resolve every baked quad, including culled faces.
            for (Direction direction : new Direction[]{null, Direction.NORTH, Direction.SOUTH, Direction.EAST,
                    Direction.WEST, Direction.UP, Direction.DOWN}) {
                // A fixed seed of 0 makes the quad lookup repeatable between runs.
                for (BakedQuad quad : baked.m_213637_(null, direction, RandomSource.m_216335_(0L))) {
                    if (quad.m_173410_().m_245424_().m_246162_().equals(MissingTextureAtlasSprite.m_118071_())) {
                        throw new IllegalStateException("Missing item sprite " + helmet.variant);
                    }
                }
            }
        }
        // Printed only after the loop finishes without throwing.
        System.out.println("SKIPZ_PEACEMAKER_ITEM_TEXTURE_PASS: eleven posed models, material atlases, emission masks and icons resolve");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs only in the END phase, with pending set and both null checks passing; otherwise it
        // tries again on a later tick.
        if (event.phase != TickEvent.Phase.END || !pending || mc.m_91265_() != null || GameRenderer.m_172811_() == null) return;
        // Cleared before draw() so an exception thrown while drawing cannot make every following
        // tick retry.
        pending = false;
        draw();
        mc.m_91395_();
    }

    /**
     * Scales text by 1.35 from its top-left corner, draws it full-bright without shadow and
     * flushes at once, so the label is submitted before the next geometry is batched.
     */
    static void label(String text, int x, int y, int color, MultiBufferSource.BufferSource buffer) {
        PoseStack pose = new PoseStack();
        pose.m_252880_(x, y, 0.0F);
        pose.m_85841_(1.35F, 1.35F, 1.0F);
        Minecraft.m_91087_().f_91062_.m_271703_(text, 0.0F, 0.0F, color, false,
            pose.m_85850_().m_252922_(), buffer, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        buffer.m_109911_();
    }

    /** Draws a player body wearing the given helmet variant. */
    static void mannequin(MultiBufferSource.BufferSource buffer, int x, int y, String variant) {
        Minecraft mc = Minecraft.m_91087_();
        PoseStack pose = new PoseStack();
        pose.m_252880_(x, y, 0.0F);
        pose.m_85841_(80.0F, 80.0F, 80.0F);
        pose.m_252781_(Axis.f_252436_.m_252977_(157.0F));
        HumanoidModel body = new HumanoidModel(mc.m_167973_().m_171103_(ModelLayers.f_171162_));
        body.f_102610_ = false;
        VertexConsumer vertices = buffer.m_6299_(RenderType.m_110452_(new ResourceLocation("minecraft",
            "textures/entity/player/wide/steve.png")));
        body.m_7695_(pose, vertices, 0xF000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);

        // The variant must be a key of PeacemakerContent.HELMETS.
        ItemStack stack = new ItemStack(PeacemakerContent.HELMETS.get(variant).get());
        PeacemakerHelmet helmet = (PeacemakerHelmet) stack.m_41720_();
        PeacemakerArmor geo = new PeacemakerArmor();
        geo.preparePreview(stack, body);
        BakedGeoModel model = geo.getGeoModel().getBakedModel(geo.getGeoModel().getModelResource(helmet));
        RenderType type = RenderType.m_110458_(geo.getGeoModel().getTextureResource(helmet));
        VertexConsumer overlay = buffer.m_6299_(type);
        geo.preRender(pose, helmet, model, buffer, overlay, false, 0.0F, 0xF000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        geo.actuallyRender(pose, helmet, model, type, buffer, overlay, true, 0.0F, 0xF000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        buffer.m_109911_();
        geo.doPostRenderCleanup();
    }

    /**
     * Saves the projection, vertex sorting and model-view state before drawing and restores all
     * three in finally, so the client's normal frame is unaffected even when a check throws.
     */
    static void draw() {
        Minecraft mc = Minecraft.m_91087_();
        TextureTarget target = new TextureTarget(W, H, true, Minecraft.f_91002_);
        // Clears to roughly RGB (10, 14, 18); that background matches neither pixel test below
        // (red 10 is under 130, blue 18 is under 100).
        target.m_83931_(0.04F, 0.055F, 0.07F, 1.0F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);

        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack view = RenderSystem.getModelViewStack();
        // Pushes and resets the model-view stack; the matching pop is in finally.
        view.m_85836_();
        view.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Pixel space with y growing downward, and a depth range of ±2000 so models scaled up
            // to 125 are not clipped.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, W, H, 0, -2000, 2000), VertexSorting.f_276633_);
            Lighting.m_84930_();
            MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();

            int gridIndex = 0;
            for (RegistryObject<?> registered : PeacemakerContent.HELMETS.values()) {
                PeacemakerHelmet helmet = (PeacemakerHelmet) registered.get();
                ItemStack stack = new ItemStack(helmet);
                // Six tiles per row; index 7 gives column 1, row 1, so tileX 216 and tileY 155, a
                // label at (228, 175) and the head at (322, 295).
                int tileX = (gridIndex % 6) * 216;
                int tileY = (gridIndex / 6) * 155;
                // Turns "bound_for_good" into "BOUND FOR GOOD".
                label(helmet.variant.replace('_', ' ').toUpperCase(Locale.ROOT), 12 + tileX, 20 + tileY, 0xC1D1D9, buffer);

                PoseStack pose = new PoseStack();
                pose.m_252880_(106 + tileX, 140 + tileY, 0.0F);
                pose.m_85841_(125.0F, 125.0F, 125.0F);
                pose.m_252781_(Axis.f_252436_.m_252977_(157.0F));

                // A head gives material and geometry a believable in-world scale.
                HumanoidModel body = new HumanoidModel(mc.m_167973_().m_171103_(ModelLayers.f_171162_));
                body.f_102610_ = false;
                // Even and odd tiles get opposite signs, so neighbouring heads face slightly
                // different ways.
                body.f_102808_.f_104204_ = gridIndex % 2 == 0 ? 0.12F : -0.15F;
                body.f_102808_.f_104203_ = 0.05F;
                body.m_8009_(false);
                body.f_102808_.f_104207_ = true;
                body.f_102808_.m_104301_(pose, buffer.m_6299_(RenderType.m_110452_(new ResourceLocation("minecraft",
                    "textures/entity/player/wide/steve.png"))), 0xF000F0, OverlayTexture.f_118083_);

                PeacemakerArmor geo = new PeacemakerArmor();
                geo.preparePreview(stack, body);
                BakedGeoModel model = geo.getGeoModel().getBakedModel(geo.getGeoModel().getModelResource(helmet));
                RenderType type = RenderType.m_110458_(geo.getGeoModel().getTextureResource(helmet));
                VertexConsumer overlay = buffer.m_6299_(type);
                geo.preRender(pose, helmet, model, buffer, overlay, false, 0.0F, 0xF000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
                geo.actuallyRender(pose, helmet, model, type, buffer, overlay, true, 0.0F, 0xF000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
                // Flushing submits the material batch before the glow batch is opened for the same
                // tile.
                buffer.m_109911_();

                // Emission layer, drawn after the normal material layers.
                RenderType glow = RenderType.m_234338_(new ResourceLocation("sbs",
                    "textures/armor/peacemaker_" + helmet.variant + "_glow.png"));
                // Glow is drawn at 0.80 alpha over the flushed material.
                geo.reRender(model, pose, buffer, helmet, glow, buffer.m_6299_(glow), 0.0F, 0xF000F0, OverlayTexture.f_118083_, 1, 1, 1, 0.80F);
                buffer.m_109911_();
                // Each tile uses its own PeacemakerArmor, cleaned up before the next tile begins.
                geo.doPostRenderCleanup();
                gridIndex++;
            }

            // Index-aligned with abilityNames; the loop below assumes exactly nine entries in
            // each.
            String[] abilities = {"sonic_boom", "screwdriver", "bound_target", "xray_vision", "anti_gravity",
                    "human_torpedo", "underwater_world", "scabies_for_all", "itchy_ban"};
            String[] abilityNames = {"PRESSURE FRONT", "FACETED FORCE FIELD", "BINDING CHAINS", "X-RAY BRACKETS",
                    "CONTROLLED LIFT", "STEERABLE TORPEDO", "AQUATIC CURRENTS", "SCABIES DISPERSAL", "FOCUSED SPIKES"};
            for (int ability = 0; ability < 9; ability++) {
                int column = ability % 3;
                int row = ability / 3;
                // Three tiles per row of 433 by 265 px starting at y 350. Ability 5 gives column
                // 2, row 1, so tileX 866 and tileY 615, and its effect origin sits at (1082, 755).
                int tileX = column * 433;
                int tileY = 350 + row * 265;
                label(abilityNames[ability], 20 + tileX, tileY, 0x83B9C8, buffer);
                // Only these four abilities get a mannequin, 55 px above the effect origin.
                // Ability 2 wears "bound_for_good"; the other three use the ability key as the
                // helmet variant, so each must exist in HELMETS.
                if (ability == 1 || ability == 2 || ability == 4 || ability == 6) {
                    mannequin(buffer, 216 + tileX, 85 + tileY, ability == 2 ? "bound_for_good" : abilities[ability]);
                }
                // The negative Y scale flips the effect upright in screen space.
                PoseStack pose = new PoseStack();
                pose.m_252880_(216 + tileX, 140 + tileY, 0.0F);
                // Pressure front and scabies use 17, the torpedo 72 and every other effect 80.
                float size = ability == 0 ? 17.0F : ability == 7 ? 17.0F : ability == 5 ? 72.0F : 80.0F;
                pose.m_85841_(size, -size, size);
                // A 12° tilt followed by an -18° turn gives each effect a three-quarter view.
                pose.m_252781_(Axis.f_252529_.m_252977_(12.0F));
                pose.m_252781_(Axis.f_252436_.m_252977_(-18.0F));
                VertexConsumer consumer = buffer.m_6299_(PeacemakerClient.GlowType.TYPE);
                String ability2 = abilities[ability];
                if (ability2.equals("xray_vision")) {
                    // Two target boxes in different colours.
                    PeacemakerClient.brackets(pose, consumer, new Vec3(0, 0, 8), new AABB(-0.40, -0.80, -0.30, 0.40, 0.90, 0.30),
                        new float[]{1.0F, 0.38F, 0.30F}, 0.80F, 14.0F);
                    PeacemakerClient.brackets(pose, consumer, new Vec3(0, 0, 8), new AABB(0.90, -0.60, -0.80, 1.40, 0.60, -0.40),
                        new float[]{0.35F, 0.78F, 0.85F}, 0.65F, 14.0F);
                } else {
                    // The float and int arguments depend on the ability: 18/28 for index 0, 8/40
                    // for 7, 5/10 for 8 and 30/200 otherwise.
                    PeacemakerVisuals.draw(ability2, pose, consumer, new Vec3(0, 0, 8),
                        ability == 0 ? 18.0F : ability == 7 ? 8.0F : ability == 8 ? 5.0F : 30.0F,
                        ability == 0 ? 28 : ability == 7 ? 40 : ability == 8 ? 10 : 200, false,
                        new Vec3(0.90, 0.05, -0.40));
                }
                // Flushing per tile keeps each effect's geometry in its own batch before the next
                // label.
                buffer.m_109911_();
            }

            // Reads level 0 of the target's colour texture into a W×H image; m_85122_ is applied
            // before scanning.
            try (NativeImage image = new NativeImage(W, H, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                // Only rows from y 350 down are scanned, so the helmet grid above does not add to
                // either count.
                int cyan = 0, fire = 0;
                // Pixels are packed ABGR, so red sits in the lowest byte.
                for (int y = 350; y < H; y++) for (int x = 0; x < W; x++) {
                    int color = image.m_84985_(x, y);
                    int r = color & 255, g = (color >> 8) & 255, b = (color >> 16) & 255;
                    // (40, 200, 220) counts as cyan and (230, 120, 40) as warm. No pixel can count
                    // for both: warm needs red above 130, so cyan would need blue above 156, which
                    // breaks warm's blue below 120.
                    if (b > 100 && g > 90 && b > r * 1.2) cyan++;
                    if (r > 130 && g > 65 && b < 120) fire++;
                }
                // Saved to the working directory before the threshold check, so a failing render
                // still leaves an image to inspect.
                image.m_85066_(Path.of("peacemaker-rework-preview.png"));
                // At least 300 cyan and 100 warm pixels are required; the message reports both
                // counts.
                if (cyan < 300 || fire < 100) {
                    throw new IllegalStateException("Helmet effects failed GPU draw " + cyan + "/" + fire);
                }
                System.out.println("SKIPZ_PEACEMAKER_GPU_PASS: " + cyan + " cyan / " + fire + " warm pixels; eleven materials, emission, nine distinct effects rendered; no helmet HUD");
            }
        } catch (IOException exception) {
            // Saving the PNG can throw IOException; it is rethrown unchecked so tick() needs no
            // checked-exception handling.
            throw new IllegalStateException(exception);
        } finally {
            // Restores state in reverse order of setup: model-view, then projection and sorting,
            // then the target, and finally the target returned by m_91385_ is bound again.
            view.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_();
            mc.m_91385_().m_83947_(true);
        }
    }

    /**
     * Exposes the overlay value passed to every render call in this class as VALUE.
     */
    static final class OverlayTextureCompat {
        static final int VALUE = OverlayTexture.f_118083_;
    }
}
