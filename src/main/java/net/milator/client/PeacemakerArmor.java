/*
 * Renders the Peacemaker helmet through GeckoLib, choosing model, texture and animation files from
 * the helmet's variant. A second layer redraws the same baked model with the variant's _glow
 * texture at 0.8 alpha when previewEmission is set or the current entity's id is active in
 * PeacemakerClient. initialize registers an item extension that builds one renderer lazily and
 * prepares it on each armour-model request. preparePreview sets the same render fields for drawing
 * with no entity.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.milator.PeacemakerHelmet;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** GeckoLib helmet renderer with an emissive glow layer. */
public final class PeacemakerArmor extends GeoArmorRenderer<PeacemakerHelmet> {
    /**
     * When true, the glow layer draws even with no current entity or an inactive one.
     */
    boolean previewEmission;

    public PeacemakerArmor() {
        super(new GeoModel<>() {
            // All three paths share the variant string, so a new variant needs geo, texture and
            // animation files under these names, plus the _glow texture the layer loads.
            @Override public ResourceLocation getModelResource(PeacemakerHelmet helmet) {
                return new ResourceLocation("sbs",
                        "geo/armor/peacemaker_" + helmet.variant + ".geo.json");
            }
            @Override public ResourceLocation getTextureResource(PeacemakerHelmet helmet) {
                return new ResourceLocation("sbs",
                        "textures/armor/peacemaker_" + helmet.variant + ".png");
            }
            @Override public ResourceLocation getAnimationResource(PeacemakerHelmet helmet) {
                return new ResourceLocation("sbs",
                        "animations/armor/peacemaker_" + helmet.variant + ".animation.json");
            }
        });
        addRenderLayer(new GeoRenderLayer<>(this) {
            @Override
            public void render(PoseStack pose, PeacemakerHelmet animatable, BakedGeoModel model,
                               RenderType renderType, MultiBufferSource buffers,
                               VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
                // Glow only while the wearer is active, or in the preview.
                if (!previewEmission && (getCurrentEntity() == null || !PeacemakerClient.active(getCurrentEntity().m_19879_()))) return;
                // The glow reuses the baked geometry and pose with its own render type, built from
                // the variant's _glow texture; tint stays white.
                RenderType glow = RenderType.m_234338_(new ResourceLocation("sbs",
                        "textures/armor/peacemaker_" + animatable.variant + "_glow.png"));
                // Passes the constant 15728880 instead of packedLight, so glow brightness does not
                // follow the light level at the wearer.
                getRenderer().reRender(model, pose, buffers, animatable, glow, buffers.m_6299_(glow), partialTick,
                        15728880, packedOverlay, 1f, 1f, 1f, 0.8f);
            }
        });
    }

    /**
     * Fills the fields prepForRender would set, for rendering with no entity. The slot is HEAD,
     * and the stack's item must be a PeacemakerHelmet or the cast throws.
     */
    void preparePreview(ItemStack stack, HumanoidModel<?> template) {
        baseModel = template; currentStack = stack; currentSlot = EquipmentSlot.HEAD;
        animatable = (PeacemakerHelmet) stack.m_41720_();
    }

    public static void initialize(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Created on the first request and reused for every later one through this extension
            // instance.
            private PeacemakerArmor renderer;
            @Override public HumanoidModel<?> getHumanoidArmorModel(LivingEntity living, ItemStack stack,
                                                                    EquipmentSlot slot, HumanoidModel<?> original) {
                if (renderer == null) renderer = new PeacemakerArmor();
                // Because one renderer serves every request, prepForRender runs on each call so
                // its entity, stack and slot match the current request.
                renderer.prepForRender(living, stack, slot, original); return renderer;
            }
        });
    }
}
