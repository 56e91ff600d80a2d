/*
 * Draws a dropped relic entity as the cosmic staff item model, lifted so its lowest vertex rests
 * just above the floor, and adds a pulsing flat ring at its base. Each frame the render method
 * fetches the staff model from the item renderer and runs restHeight again only when a different
 * model object comes back, storing the result in two shared fields. restHeight finds the lowest y
 * by passing every quad vertex through the model's ground display transform. The static smoke
 * check verifies the model, texture, icons and registered renderers, throwing on the first
 * failure.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.milator.CosmicStaffRelic;
import net.milator.SidewaysMod;

import org.joml.Vector3f;

public final class CosmicStaffRelicRenderer extends EntityRenderer<CosmicStaffRelic>
{
    /**
     * Compared by reference, so any different model object returned by the item renderer triggers
     * a new measurement; starts null, so the first non-null model is always measured.
     */
    private BakedModel cachedModel;
    /**
     * Lift from restHeight; stays 0 until a model has been measured.
     */
    private float groundOffset;

    public CosmicStaffRelicRenderer(EntityRendererProvider.Context context)
    {
        super(context);
        f_114477_ = 0.65F;
    }

    @Override
    public ResourceLocation m_5478_(CosmicStaffRelic entity)
    {
        return new ResourceLocation("sbs", "textures/item/cosmic_staff.png");
    }

    @Override
    public void m_7392_(CosmicStaffRelic relic,
                       float yaw,
                       float partialTicks,
                       PoseStack stack,
                       MultiBufferSource buffer,
                       int light)
    {
        ItemRenderer renderer = Minecraft.m_91087_().m_91291_();
        ItemStack item = new ItemStack(SidewaysMod.COSMIC_STAFF.get());
        BakedModel model = renderer.m_174264_(item, relic.m_9236_(), null, relic.m_19879_());
        if (model != cachedModel)
        {
            cachedModel = model;
            groundOffset = restHeight(model);
        }

        stack.m_85836_();
        // The rotation comes before the lift, so the model turns about the relic's own origin.
        stack.m_252781_(Axis.f_252436_.m_252977_(-relic.m_146908_()));
        stack.m_252880_(0.0F, groundOffset, 0.0F);
        renderer.m_269128_(item,
                ItemDisplayContext.GROUND,
                light,
                OverlayTexture.f_118083_,
                stack,
                buffer,
                relic.m_9236_(),
                relic.m_19879_());
        // Reverses the lift so the ring below is drawn at the relic's base rather than under the
        // lifted model.
        stack.m_252880_(0.0F, -groundOffset, 0.0F);

        // Pulsing ring around the relic's base.
        VertexConsumer ringBuffer = buffer.m_6299_(RenderType.m_110502_());
        double radius = 0.65D;
        // Oscillates between 0.09 and 0.17; at age 0 with no partial tick it is 0.13, and it
        // completes one cycle roughly every 157 ticks.
        float pulse = 0.13F + 0.04F * (float) Math.sin((relic.f_19797_ + partialTicks) * 0.04D);
        // Height 0.015 matches the clearance restHeight adds, so the ring sits level with the
        // model's lowest point.
        CosmicStaffEffectRenderer.ring(ringBuffer,
                stack,
                new Vec3(0, 0.015D, 0),
                radius,
                0.015D,
                0,
                0,
                pulse);
        stack.m_85849_();
        super.m_7392_(relic, yaw, partialTicks, stack, buffer, light);
    }

    /** Offset that lifts the ground-transformed model so its lowest vertex sits just above the floor. */
    static float restHeight(BakedModel model)
    {
        PoseStack measuring = new PoseStack();
        model.m_7442_().m_269404_(ItemDisplayContext.GROUND).m_111763_(false, measuring);
        // Shifts by half a unit on every axis so raw quad coordinates are measured from the
        // model's centre before the ground transform applies.
        measuring.m_85837_(-0.5, -0.5, -0.5);
        // Despite its name this tracks the minimum y; it starts at infinity so any vertex lowers
        // it, and if no quads exist it stays infinite and the method returns 0.
        float highest = Float.POSITIVE_INFINITY;
        List<Direction> directions = new ArrayList<>();
        // The null entry collects quads not tied to a face; each Direction then adds that face's
        // quads, with a fixed seed so the result is repeatable.
        directions.add(null);
        directions.addAll(List.of(Direction.values()));
        for (Direction direction : directions)
        {
            for (BakedQuad quad : model.m_213637_(null, direction, RandomSource.m_216335_(0L)))
            {
                int[] vertices = quad.m_111303_();
                // Splits the packed int array evenly over four vertices; the first three ints of
                // each vertex are position floats stored as bits.
                int stride = vertices.length / 4;
                for (int vertex = 0; vertex < 4; ++vertex)
                {
                    int offset = vertex * stride;
                    Vector3f position = new Vector3f(
                            Float.intBitsToFloat(vertices[offset]),
                            Float.intBitsToFloat(vertices[offset + 1]),
                            Float.intBitsToFloat(vertices[offset + 2]));
                    highest = Math.min(highest, position.mulPosition(measuring.m_85850_().m_252922_()).y());
                }
            }
        }
        // Example: a lowest transformed y of -0.2 gives an offset of 0.215, leaving that vertex
        // 0.015 above the floor.
        return Float.isFinite(highest) ? -highest + 0.015F : 0.0F;
    }

    /**
     * Checks that the staff model, its texture, the icons and the relic and effect renderers are present; throws on
     * the first missing piece.
     */
    public static void smoke(EntityRenderersEvent.AddLayers event)
    {
        Minecraft client = Minecraft.m_91087_();
        // Uses a null level and seed 0, since no world exists at this point.
        BakedModel model = client.m_91291_().m_174264_(new ItemStack(SidewaysMod.COSMIC_STAFF.get()), null, null, 0);
        if (model == client.m_91304_().m_119409_()
                || !model.m_6160_().m_245424_().m_246162_().toString().equals("sbs:item/cosmic_staff"))
            throw new IllegalStateException("Cosmic staff model/texture missing");
        // Fewer than 100 face-independent quads is treated as geometry that failed to bake.
        if (model.m_213637_(null, null, RandomSource.m_216327_()).size() < 100)
            throw new IllegalStateException("Supplied staff geometry did not bake");
        // Also rejects any lift larger than 2 units in either direction.
        if (!Float.isFinite(restHeight(model)) || Math.abs(restHeight(model)) > 2.0F)
            throw new IllegalStateException("Invalid staff ground transform");
        for (String icon : List.of("staff", "flight", "blast", "beam", "pulse", "shield", "gravity",
                "light", "velocity", "reserve", "focus"))
        {
            if (client.m_91098_()
                    .m_213713_(new ResourceLocation(
                            "sbs",
                            "textures/icon/cosmic_staff/" + icon + ".png"))
                    .isEmpty())
                throw new IllegalStateException("Missing staff icon " + icon);
        }
        // Reads the live entity-to-renderer map from the event's dispatcher to confirm both staff
        // entity types got the expected renderer classes.
        Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?>> renderers =
                event.getContext().m_174022_().f_114362_;
        if (!(renderers.get(SidewaysMod.COSMIC_RELIC.get()) instanceof CosmicStaffRelicRenderer)
                || !(renderers.get(SidewaysMod.COSMIC_EFFECT.get()) instanceof CosmicStaffEffectRenderer))
            throw new IllegalStateException("Missing staff renderers");
        System.out.println("SKIPZ_COSMIC_STAFF_PASS: supplied model geometry and texture, eleven icons, relic and effect renderers");
    }
}
