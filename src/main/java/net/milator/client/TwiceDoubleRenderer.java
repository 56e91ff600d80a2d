/*
 * Draws the TwiceDouble entity as a player-shaped body that wears its owner's skin. The body grows
 * out of a sludge puddle and flattens back into one. Each m_7392_ call first looks up the owner,
 * then picks the wide or slim model by the owner's skin kind. It draws the puddle while the body
 * is emerging or melting, then hands off to the superclass, which calls back into m_5478_, m_7546_
 * and m_6931_. The smoke method checks at startup that the eleven skill icons and this renderer's
 * two models are in place.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.milator.SidewaysMod;
import net.milator.TwiceDouble;

public final class TwiceDoubleRenderer extends MobRenderer<TwiceDouble, PlayerModel<TwiceDouble>> {
    /**
     * Field initializers run after super() returns, so this keeps the wide model given to the
     * constructor. m_7392_ can then put it back after swapping f_115290_ to slim.
     */
    private final PlayerModel<TwiceDouble> normal = f_115290_;
    private final PlayerModel<TwiceDouble> slim;

    public TwiceDoubleRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.35f);
        slim = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
    }

    /**
     * Returns null when the double has no owner id, or when the lookup by that id does not give an
     * AbstractClientPlayer. Callers then fall back to the default skin.
     */
    private AbstractClientPlayer owner(TwiceDouble entity) {
        return entity.ownerId() != null
                && entity.m_9236_().m_46003_(entity.ownerId()) instanceof AbstractClientPlayer player
                ? player : null;
    }

    @Override public ResourceLocation m_5478_(TwiceDouble entity) {
        AbstractClientPlayer player = owner(entity);
        // Without a resolved owner, the default skin is keyed by the owner id, or by the entity's
        // own m_20148_ when the id is null. So the same double always gets the same fallback.
        return player != null ? player.m_108560_()
                : DefaultPlayerSkin.m_118627_(entity.ownerId() == null ? entity.m_20148_() : entity.ownerId());
    }

    @Override public void m_7392_(TwiceDouble entity, float yaw, float partial, PoseStack stack,
                                  MultiBufferSource buffers, int light) {
        AbstractClientPlayer player = owner(entity);
        // This overwrites the shared model field on every frame, so each frame must set it before
        // super.m_7392_ draws.
        f_115290_ = "slim".equals(player != null ? player.m_108564_() : DefaultPlayerSkin.m_118629_(entity.ownerId() == null ? entity.m_20148_() : entity.ownerId())) ? slim : normal;
        // While melting, melt()=6 with partial 0.5 gives 6.5/12≈0.54, reaching 1 at twelve ticks.
        // Otherwise the puddle shrinks as emerging goes from 0 to 1.
        float melt = entity.melt() > 0 ? Math.min(1f, (entity.melt() + partial) / 12f) : 1f - entity.emerging(partial);
        if (melt > 0.01f) TwiceVisuals.puddle(stack, buffers.m_6299_(YakaTrailRenderType.LINE), melt,
                entity.f_19797_ + partial);
        super.m_7392_(entity, yaw, partial, stack, buffers, light);
    }

    @Override protected void m_7546_(TwiceDouble entity, PoseStack stack, float partial) {
        float emerge = entity.emerging(partial);
        // Smoothstep: emerge 0.5 gives 0.5·0.5·2=0.5, and the ends stay at 0 and 1.
        float smooth = emerge * emerge * (3f - 2f * emerge);
        float collapse = entity.melt() == 0 ? 0f : Math.min(1f, (entity.melt() + partial) / 12f);
        // With smooth 0.5 and no collapse, x/z are 1.09 and y is 0.5. Full collapse gives x/z
        // 1.45, and y is held at 0.015 so it never reaches zero.
        stack.m_85841_(1f + (1f - smooth) * 0.18f + collapse * 0.45f,
                Math.max(0.015f, smooth * (1f - collapse)), 1f + (1f - smooth) * 0.18f + collapse * 0.45f);
    }

    @Override protected boolean m_6512_(TwiceDouble entity) { return false; }
    @Override protected float m_6931_(TwiceDouble entity, float partial) {
        // The white overlay starts at 0.35 and fades as the double emerges.
        return (1f - entity.emerging(partial)) * 0.35f;
    }

    /** Fails fast if any Twice icon or the normal/slim double renderer is missing. */
    public static void smoke(EntityRenderersEvent.AddLayers event) {
        Minecraft client = Minecraft.m_91087_();
        for (String icon : List.of("double", "direct", "dismiss", "stability", "endurance", "parade",
                "recall", "swap", "reserve", "combat", "legion")) {
            if (client.m_91098_().m_213713_(new ResourceLocation("sbs",
                    "textures/icon/twice/" + icon + ".png")).isEmpty()) {
                // Icons are looked up through the resource manager, whose result is empty when the
                // file is absent.
                throw new IllegalStateException("Missing Twice icon " + icon);
            }
        }
        // The renderer is looked up by entity type. If both fields point to one model, the
        // slim/wide switch would do nothing, so that also counts as a failure.
        if (!(event.getContext().m_174022_().f_114362_.get(SidewaysMod.TWICE_DOUBLE.get())
                instanceof TwiceDoubleRenderer renderer) || renderer.normal == renderer.slim) {
            throw new IllegalStateException("Twice normal/slim renderer missing");
        }
        System.out.println("SKIPZ_TWICE_PASS: eleven skill icons, normal/slim double models and renderer registered");
    }
}
