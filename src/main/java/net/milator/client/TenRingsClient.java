/*
 * Keeps a per-tick table of live ring constructs keyed by owner id, poses players' arms while a
 * construct exists, draws the equipped but undeployed rings on each arm, and renders each
 * construct's rings, halos, trails and effects in the world after particles. The client tick
 * rebuilds the table that `deployed` and `pose` read, so arm rendering reflects constructs seen on
 * the last tick. `ringPosition` turns a ring's ordinal into a position for each construct kind.
 * `smoke` checks that models, renderers and icons resolve, then sets a flag so a later tick draws
 * the offscreen movie preview.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.TenRingItem;
import net.milator.TenRingsConstruct;
import net.milator.TenRingsService;

import org.joml.Quaternionf;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class TenRingsClient
{
    /**
     * Owner entity id to that owner's construct, rebuilt every tick; if two constructs share an
     * owner, the one iterated last wins.
     */
    private static final Map<Integer, TenRingsConstruct> ACTIVE = new HashMap<>();
    /**
     * The last seen client level, compared by identity so that a level change drops constructs and
     * visuals belonging to the old level.
     */
    private static Object world;
    /**
     * Set by `smoke` and consumed by `tick`; the preview runs on a later tick once the screen
     * state allows it.
     */
    private static boolean preview;

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event)
    {
        // Only the END phase runs, so the table is rebuilt once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != world)
        {
            ACTIVE.clear();
            TenRingsVisuals.clear();
            world = mc.f_91073_;
        }
        if (mc.f_91073_ != null)
        {
            // The table is cleared even when the level is unchanged, so constructs that were
            // removed since the last tick drop out.
            ACTIVE.clear();
            for (final Entity entity : mc.f_91073_.m_104735_())
                if (entity instanceof TenRingsConstruct ring && !ring.m_213877_())
                    ACTIVE.put(ring.ownerId(), ring);
            TenRingsVisuals.tick(ACTIVE.values());
        }
        // The flag is cleared before drawing, so a preview that throws is not retried on every
        // following tick.
        if (preview && mc.m_91265_() == null && GameRenderer.m_172811_() != null)
        {
            preview = false;
            preview();
            mc.m_91395_();
        }
    }

    /**
     * A ring counts as deployed when its bit is set in the owner's live construct mask.
     */
    static boolean deployed(final LivingEntity player, final TenRingItem ring)
    {
        final TenRingsConstruct active = ACTIVE.get(player.m_19879_());
        // `+` binds tighter than `<<`, so the shift is by ordinal plus 5 for right-hand rings:
        // left rings use bits 0–4 and right rings bits 5–9, e.g. right ordinal 2 tests bit 7
        // (value 128).
        return active != null && !active.m_213877_()
            && (active.mask() & 1 << ring.ordinal + (ring.left ? 0 : 5)) != 0;
    }

    /**
     * Overrides both arm rotations only while the owner has a live construct, leaving the model
     * untouched otherwise.
     */
    public static void pose(final HumanoidModel<?> model, final LivingEntity player)
    {
        final TenRingsConstruct active = ACTIVE.get(player.m_19879_());
        if (active == null || active.m_213877_()) return;
        // Raises both arms by π/2 and adds the head pitch, so the arms follow where the head looks
        // up or down.
        final float arm = -1.5707963267948966F + model.f_102808_.f_104203_;
        model.f_102811_.f_104203_ = arm;
        model.f_102812_.f_104203_ = arm;
        // Arms fan around the head yaw, ±0.5 rad for kind 1 and ±0.12 rad for every other kind,
        // the right arm turning one way and the left the other.
        model.f_102811_.f_104204_ = model.f_102808_.f_104204_ - (active.kind() == 1 ? 0.5F : 0.12F);
        model.f_102812_.f_104204_ = model.f_102808_.f_104204_ + (active.kind() == 1 ? 0.5F : 0.12F);
    }

    /**
     * The arm part's transform is applied inside a push/pop pair so ring draws sit on the arm
     * without leaking the transform to the caller.
     */
    public static void arm(final AbstractClientPlayer player, final boolean left,
        final ModelPart arm, final PoseStack pose, final MultiBufferSource buffer, final int light)
    {
        final int mask = TenRingsService.mask(player);
        if (mask == 0) return;
        pose.m_85836_();
        arm.m_104299_(pose);
        for (final Item item : TenRingsService.items())
        {
            final TenRingItem ring = (TenRingItem)item;
            final int bit = ring.ordinal + (ring.left ? 0 : 5);
            // Skips rings for the other arm, rings not equipped, and rings currently flying in a
            // construct, so a ring never appears in both places.
            if (ring.left != left || (mask & 1 << bit) == 0 || deployed(player, ring)) continue;
            // The stack comes from the ring's Curios slot at index `ordinal`; a missing handler or
            // an out-of-range index gives the empty stack, which is then not drawn.
            final ItemStack stack = CuriosApi.getCuriosInventory(player).map(itemHandler ->
                {
                    final ICurioStacksHandler stacks = itemHandler.getCurios().get(ring.slot());
                    return stacks != null && ring.ordinal < stacks.getStacks().getSlots()
                        ? stacks.getStacks().getStackInSlot(ring.ordinal) : ItemStack.f_41583_;
                })
                .orElse(ItemStack.f_41583_);
            if (!stack.m_41619_()) TenRingRenderer.draw(stack, ring, player, pose, buffer, light);
        }
        pose.m_85849_();
    }

    /**
     * `ordinal` must be the ring's rank among set mask bits (0..count-1), so that the `2π/count`
     * phase spreads the rings evenly.
     */
    static Vec3 ringPosition(final TenRingsConstruct ring, final int ordinal, final int count,
        final float partialTick)
    {
        final double age = ring.f_19797_ + partialTick;
        // Phase advances 0.25 rad per tick, offset by the ring's share of a full turn; with count
        // 4, ordinal 1 starts a quarter turn ahead.
        final double orbit = age * .25D + ordinal * Math.PI * 2D / count;
        final LivingEntity owner = ring.owner();
        final Vec3 self = ring.m_20318_(partialTick);
        final Vec3 center = owner == null ? self : owner.m_20318_(partialTick).m_82520_(0D, 1.05D, 0D);
        return switch (ring.kind())
        {
            case 1 -> center.m_82520_(Math.cos(orbit) * 1.85D, Math.sin(orbit * 2D) * .65D,
                Math.sin(orbit) * 1.85D);
            case 2 ->
            {
                // Spaces rings along the owner-to-end line without touching either end: with count
                // 4, t runs 0.2, 0.4, 0.6, 0.8, and the sine bob fades to zero toward both ends.
                final double t = (ordinal + 1D) / (count + 1);
                yield center.m_165921_(ring.end(), t).m_82520_(0D,
                    Math.sin(t * Math.PI) * Math.sin(age * .23D + ordinal * .45D) * .7D, 0D);
            }
            case 3 -> center.m_82520_(Math.cos(orbit) * .65D, -.95D - ordinal * .065D,
                Math.sin(orbit) * .65D);
            case 4 ->
            {
                // Radius shrinks from 1.4 toward about 0.23 just before age 10, then jumps to 0.65
                // and grows 0.65 per tick until it caps at 10 near age 24.4.
                final double radius = age < 10D ? 1.4D * (1D - age / 12D)
                    : Math.min(10D, (age - 9D) * .65D);
                yield center.m_82520_(Math.cos(orbit) * radius, Math.sin(orbit * 2D) * .1D,
                    Math.sin(orbit) * radius);
            }
            case 5 ->
            {
                final Vec3 look = owner == null ? new Vec3(0D, 0D, 1D) : owner.m_20154_();
                final Vec3 side = look.m_82537_(new Vec3(0D, 1D, 0D)).m_82541_();
                yield center.m_82549_(look.m_82490_(Math.min(5D, age * .45D)))
                    .m_82549_(side.m_82490_(Math.cos(orbit) * .35D)).m_82520_(0D, Math.sin(orbit) * .35D, 0D);
            }
            case 6 ->
            {
                // Orbits the end point instead of the owner: radius falls from 1.8 to 0.85 by age
                // 19, then restarts at 0.4 at age 20 and grows to a cap of 5 by age 31.5.
                final double radius = age < 20D ? 1.8D - age * .05D
                    : Math.min(5D, (age - 19D) * .4D);
                yield ring.end().m_82520_(Math.cos(orbit) * radius, Math.sin(orbit * 2D) * .65D,
                    Math.sin(orbit) * radius);
            }
            default ->
            {
                // The axis points from the owner toward the end for the first half of the life,
                // then from the construct back toward the owner.
                final Vec3 axis = (age < ring.life() / 2 ? ring.end().m_82546_(center)
                    : center.m_82546_(self)).m_82541_();
                // The reference vector becomes the X axis when the axis is nearly vertical, so the
                // cross product does not collapse toward zero.
                final Vec3 side = axis.m_82537_(Math.abs(axis.f_82480_) > .9D ? new Vec3(1D, 0D, 0D)
                    : new Vec3(0D, 1D, 0D)).m_82541_();
                final Vec3 up = axis.m_82537_(side);
                // Rings circle the construct at radius 0.55 and are staggered 0.13 apart along the
                // axis, centred on the midpoint; with count 10 the offsets run from −0.65 to 0.52.
                yield self.m_82549_(side.m_82490_(Math.cos(orbit) * .55D))
                    .m_82549_(up.m_82490_(Math.sin(orbit) * .55D))
                    .m_82549_(axis.m_82490_((ordinal - count * .5D) * .13D));
            }
        };
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event)
    {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        final MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        final PoseStack pose = event.getPoseStack();
        final Vec3 eye = event.getCamera().m_90583_();
        for (final Entity entity : mc.f_91073_.m_104735_())
        {
            // Constructs whose squared distance from the camera is 6400 or more are skipped.
            if (!(entity instanceof TenRingsConstruct ring) || ring.m_213877_()
                || ring.m_20238_(eye) >= 6400D) continue;
            final int count = Integer.bitCount(ring.mask());
            final List<Vec3> positions = new ArrayList<>();
            final float time = ring.f_19797_ + event.getPartialTick();
            // Fades over the last 5 ticks of life: with life 40 at time 37.5, alpha is 0.5, and it
            // is clamped to the range 0–1.
            final float alpha = Math.max(0F, Math.min(1F, (ring.life() - time) / 5F));
            final Vec3 center = ring.owner() == null ? ring.m_20318_(event.getPartialTick())
                : ring.owner().m_20318_(event.getPartialTick()).m_82520_(0D, 1.05D, 0D);
            // `index` walks all ten mask bits and picks the item, while `ordinal` counts only set
            // bits and gives the ring's position slot.
            for (int index = 0, ordinal = 0; index < 10; ++index)
            {
                if ((ring.mask() & 1 << index) == 0) continue;
                final Vec3 position = ringPosition(ring, ordinal++, count,
                    event.getPartialTick());
                positions.add(position);
                pose.m_85836_();
                final Vec3 offset = position.m_82546_(eye);
                pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
                // Kind 0 aligns every ring with the owner-to-end direction; the other kinds point
                // each ring away from the owner, or away from the end point for kind 6.
                final Vec3 axis = ring.kind() == 0 ? ring.end().m_82546_(center).m_82541_()
                    : position.m_82546_(ring.kind() == 6 ? ring.end() : center).m_82541_();
                // Rotates the item's up axis onto the computed direction; near-zero directions are
                // skipped.
                if (axis.m_82556_() > .01D)
                    pose.m_252781_(new Quaternionf().rotationTo(0F, 1F, 0F,
                        (float)axis.f_82479_, (float)axis.f_82480_, (float)axis.f_82481_));
                pose.m_252781_(Axis.f_252436_.m_252961_(time * .22F));
                mc.m_91291_().m_269128_(new ItemStack(TenRingsService.items().get(index)),
                    ItemDisplayContext.NONE, 15728880, OverlayTexture.f_118083_, pose, buffer,
                    ring.m_9236_(), ring.m_19879_() + index);
                TenRingsVisuals.halo(buffer.m_6299_(YakaTrailRenderType.LINE), pose, ring.gold(),
                    time);
                pose.m_85849_();
            }
            // Flushes the batched item and halo draws before the shared line consumer is taken for
            // trails and effects.
            buffer.m_109911_();
            final VertexConsumer visual = buffer.m_6299_(YakaTrailRenderType.LINE);
            TenRingsVisuals.trails(ring, positions, eye, pose, visual, alpha);
            TenRingsVisuals.technique(ring, positions, center, eye, pose, visual, time, alpha);
            if (ring.kind() == 0 && time < ring.life() * .5D)
                TenRingsVisuals.burst(visual, pose, ring.m_20318_(event.getPartialTick()), eye,
                    .3D, time, alpha * .5F, ring.gold());
        }
        buffer.m_109911_();
    }

    static void line(final List<Vec3> points, final Vec3 eye, final PoseStack pose,
        final VertexConsumer buffer, final float alpha, final double width)
    {
        // Three passes over every segment: a wide faint glow (2.5× width, alpha 0.13), a middle
        // band (1×, 0.65) and a thin bright core (0.3×, full alpha with a lighter colour).
        for (int pass = 0; pass < 3; ++pass)
        for (int end = 1; end < points.size(); ++end)
        {
            final Vec3 begin = points.get(end - 1);
            final Vec3 finish = points.get(end);
            // The cross product of the segment direction with the direction to the eye gives a
            // side vector, so each quad faces the camera.
            final Vec3 right = finish.m_82546_(begin)
                .m_82537_(eye.m_82546_(begin)).m_82541_()
                .m_82490_(width * (pass == 0 ? 2.5D : pass == 1 ? 1D : .3D));
            final float layerAlpha = Math.max(0F, alpha) * (pass == 0 ? .13F : pass == 1 ? .65F : 1F);
            for (final Vec3 vertex : List.of(begin.m_82549_(right), begin.m_82546_(right),
                 finish.m_82546_(right), finish.m_82549_(right)))
            {
                // Vertices are written relative to the eye, so the pose must not already include a
                // translation to the camera.
                final Vec3 relative = vertex.m_82546_(eye);
                buffer.m_252986_(pose.m_85850_().m_252922_(), (float)relative.f_82479_, (float)relative.f_82480_,
                    (float)relative.f_82481_).m_85950_(pass == 2 ? .7F : .12F, pass == 2 ? .95F : .5F,
                    1F, layerAlpha).m_5752_();
            }
        }
    }

    /**
     * Throws IllegalStateException at the first fitted model, item model or texture, Curios
     * renderer or skill icon that resolves to the missing model or is absent.
     */
    public static void smoke()
    {
        final Minecraft mc = Minecraft.m_91087_();
        for (final boolean gold : new boolean[] {false, true})
        for (final boolean left : new boolean[] {false, true})
            if (mc.m_91304_().getModel(TenRingRenderer.modelId(gold, left))
                == mc.m_91304_().m_119409_())
                throw new IllegalStateException("Missing fitted ring model");
        for (final Item item : TenRingsService.items())
        {
            final BakedModel model = mc.m_91291_().m_174264_(new ItemStack(item), null, null, 0);
            if (model == mc.m_91304_().m_119409_()
                || model.m_6160_().m_245424_().m_246162_().toString().contains("missingno"))
                throw new IllegalStateException("Ring model or texture missing: " + item);
            if (CuriosRendererRegistry.getRenderer(item).isEmpty())
                throw new IllegalStateException("Ring Curios renderer missing");
        }
        for (final String icon : List.of("volley", "guard", "tether", "vault", "pulse", "focus",
                "momentum", "mastery", "strike", "vortex", "recall", "harmony"))
            if (mc.m_91098_().m_213713_(new ResourceLocation(
                "sbs", "textures/icon/ten_rings/" + icon + ".png")).isEmpty())
                throw new IllegalStateException("Missing skill icon " + icon);
        System.out.println("SKIPZ_TEN_RINGS_CLIENT_PASS: ten supplied models/textures, ten Curios renderers, twelve icons resolve");
        // Arms the preview for the next tick rather than drawing here.
        preview = true;
    }

    static void preview() { TenRingsMoviePreview.draw(); }
}
