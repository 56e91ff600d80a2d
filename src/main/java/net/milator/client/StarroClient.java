package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.ListModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.Dampening;
import net.milator.StarroContent;
import net.milator.StarroNetwork;
import net.milator.StarroService;
import net.milator.StarroSpore;
import net.threetag.palladium.power.SuperpowerUtil;

/**
 * Client half of Starro: the input lock and motion of a possessed player, the focus HUD,
 * and the face drawn on hosts and on powered players' heads.
 */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class StarroClient {

    /**
     * Lets a living model name the parts that carry its face.
     */
    public interface HeadAccess {
        /** The parts that carry this entity's face. */
        Iterable<ModelPart> starroHeads();

        /** Applies the model's baby transform to the pose. */
        void starroBaby(PoseStack head);
    }

    /** Latest state seen per host, plus the client-clock tick it arrived, for freshness rules. */
    record Seen(StarroNetwork.State state, int received) {}

    static final Map<UUID, Seen> seen = new HashMap<>();

    /** Client tick counter, reset per world. */
    static int clock;

    /** Ages out stale hosts and streams the possessed player's keys. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        prepare();
        var minecraft = Minecraft.m_91087_();

        if (minecraft.m_91104_()) {
            return;
        }

        // The clock only advances after the pause check, so hosts do not age and keys are not sent
        // while the game is paused.
        clock++;

        // Forget hosts whose state went stale or ran out.
        seen.values().removeIf(s -> (clock - s.received) > 30 || (clock - s.received) >= s.state.ticks());

        // Stream the possessed player's Sneak and Jump keys every other tick.
        if (own() != null && (clock % 2) == 0) {
            StarroNetwork.input(minecraft.f_91066_.f_92090_.m_90857_() && minecraft.f_91080_ == null,
                    minecraft.f_91066_.f_92089_.m_90857_() && minecraft.f_91080_ == null);
        }
    }

    /** Drop all tracked state when the world changes so a reconnect never inherits old hosts. */
    static void prepare() {
        var minecraft = Minecraft.m_91087_();
        // This compares the world by identity. Any change, including a reconnect, clears every
        // host and restarts the clock from 0, so the received stamps stay comparable with the
        // clock.
        if (world != minecraft.f_91073_) {
            world = minecraft.f_91073_;
            seen.clear();
            clock = 0;
        }
    }

    static Object world;

    public static void state(StarroNetwork.State state) {
        prepare();
        // A state with zero or negative ticks removes the host instead of being stored.
        if (state.ticks() <= 0) {
            seen.remove(state.host());
            return;
        }
        // These bounds reject a state outright without touching the stored entry: more than 12000
        // ticks, a non-finite position component, or a motion value above 9. A previously stored
        // state for that host keeps aging out normally.
        if (state.ticks() > 12000
                || !Double.isFinite(state.at().f_82479_) || !Double.isFinite(state.at().f_82480_) || !Double.isFinite(state.at().f_82481_)
                || state.motion().m_82556_() > 9.0) {
            return;
        }
        // The arrival is stamped with the client clock, so freshness depends on local ticks rather
        // than on any server time.
        seen.put(state.host(), new Seen(state, clock));
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(state.host())) {
            // The local player is moved only when this distance check against the host position
            // exceeds 0.5, so small drift is left alone. The motion is applied on every accepted
            // state.
            if (minecraft.f_91074_.m_20182_().m_82557_(state.at()) > 0.5) {
                minecraft.f_91074_.m_146884_(state.at());
            }
            minecraft.f_91074_.m_20256_(state.motion());
        }
    }

    /** The local player's tracked state, if it is currently a host. */
    static Seen own() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? null : seen.get(player.m_20148_());
    }

    /** While possessed, the body's own movement, jump and sneak inputs are zeroed. */
    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        // Only the local player's own input is cleared, and only while it is a host.
        if (own() != null && event.getEntity() == Minecraft.m_91087_().f_91074_) {
            event.getInput().f_108567_ = 0f;
            event.getInput().f_108566_ = 0f;
            event.getInput().f_108572_ = false;
            event.getInput().f_108573_ = false;
        }
    }

    /**
     * While possessed, interaction key mappings are cancelled without swinging the hand.
     */
    @SubscribeEvent
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        if (own() != null) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /** Moves the possessed player by the host's motion instead of normal travel. */
    public static boolean travel(Player player) {
        Seen own = own();
        // False means the caller keeps normal travel. True means the host's motion has already
        // been applied as self movement.
        if (own == null || player != Minecraft.m_91087_().f_91074_) {
            return false;
        }
        var motion = own.state.motion();
        player.m_20256_(motion);
        player.m_6478_(MoverType.SELF, motion);
        return true;
    }

    /** HUD while possessed: resistance bar, blinking eye and focus prompt. */
    @SubscribeEvent
    public static void gui(RenderGuiEvent.Post event) {
        var minecraft = Minecraft.m_91087_();
        Seen own = own();
        if (own == null || minecraft.f_91080_ != null) {
            return;
        }

        var graphics = event.getGuiGraphics();
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        // The eye is open for 12 of every 80 ticks. The phase from the host shifts the cycle, and
        // ticks since arrival carry it forward. For example, phase 70 with 15 ticks elapsed gives
        // 85 % 80 = 5, so the eye is open.
        boolean open = ((own.state.phase() + clock - own.received) % 80) < 12;

        // Darken the top and bottom edges of the screen.
        graphics.m_280024_(0, 0, width, height / 6, 0x24523A82, 0x00523A82);
        graphics.m_280024_(0, height * 5 / 6, width, height, 0x00523A82, 0x24523A82);

        int barX = width / 2 - 60;
        int barY = height / 2 + 38;
        graphics.m_280509_(barX - 2, barY - 2, barX + 122, barY + 6, 0xB0121120);
        graphics.m_280509_(barX, barY, barX + 120, barY + 4, 0xFF38334E);
        // The fill is 120 * resistance / 100 in integer pixels, so resistance 50 gives 60 px.
        // Values outside 0..100 would draw past the track.
        graphics.m_280509_(barX, barY, barX + 120 * own.state.resistance() / 100, barY + 4, 0xFF89DBE7);
        graphics.m_280163_(new ResourceLocation("sbs",
                        "textures/icon/starro/" + (open ? "eye_open" : "eye_closed") + ".png"),
                width / 2 - 8, barY - 23, 0, 0, 16, 16, 16, 16);

        // The Jump prompt appears only while the eye is open and focus has reached 12. Otherwise
        // the text tells the player to hold Sneak.
        String text = open
                ? own.state.focus() >= 12 ? "NOW - tap Jump" : "Hold Sneak to focus"
                : "Hold Sneak - wait for the eye";
        graphics.m_280137_(minecraft.f_91062_, text, width / 2, barY + 10, open ? 0xFFBBEFF3 : 0xFFB4A8D3);
    }

    // ---------------------------------------------------------------------------------
    // The host's face.
    // ---------------------------------------------------------------------------------

    /** Add the face layer to every player skin and living renderer. */
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            var renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new FaceLayer(renderer));
            }
        }

        for (var renderer : event.getContext().m_174022_().f_114362_.values()) {
            if (renderer instanceof LivingEntityRenderer<?, ?> living) {
                @SuppressWarnings("unchecked")
                var cast = (LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>>) living;
                cast.m_115326_(new FaceLayer(cast));
            }
        }
    }

    /**
     * The model parts that carry this model's face, or none if no suitable part is found.
     */
    static Iterable<ModelPart> heads(EntityModel<?> model) {
        if (model instanceof HeadedModel headed) {
            return List.of(headed.m_5585_());
        }

        if (model instanceof HeadAccess access) {
            return access.starroHeads();
        }

        if (model instanceof HierarchicalModel<?> hierarchy) {
            // Names are tried in this order, and the first one present wins.
            for (String name : new String[]{"head", "center_head", "body", "cube"}) {
                var part = hierarchy.m_233393_(name);
                if (part.isPresent()) {
                    return List.of(part.get());
                }
            }

            // Otherwise the first part that has geometry.
            for (ModelPart part : (Iterable<ModelPart>) hierarchy.m_142109_().m_171331_()::iterator) {
                if (!part.m_171326_()) {
                    return List.of(part);
                }
            }
        }

        if (model instanceof ListModel<?> list) {
            for (var part : list.m_6195_()) {
                if (part.m_233562_("head")) {
                    return List.of(part.m_171324_("head"));
                }

                if (!part.m_171326_()) {
                    return List.of(part);
                }
            }
        }

        // An empty result makes the layer draw the generic body face instead.
        return List.of();
    }

    /**
     * Bounds of the part's own largest cube (children skipped), as {x0,y0,z0,x1,y1,z1} in px;
     * a standard head box if it has none.
     */
    static float[] bounds(ModelPart head) {
        float[] box = {-4, -8, -4, 4, 0, 4};
        // The starting value is -1 so that even a zero-volume cube beats it. The default head box
        // is kept only when the part has no cubes of its own.
        float[] best = {-1};

        head.m_171309_(new PoseStack(), (pose, path, index, cube) -> {
            // Only the part's own cubes are considered. A non-empty path means the cube belongs to
            // a child part.
            if (!path.isEmpty()) {
                return;
            }
            float size = (cube.f_104338_ - cube.f_104335_) * (cube.f_104339_ - cube.f_104336_) * (cube.f_104340_ - cube.f_104337_);
            if (size > best[0]) {
                best[0] = size;
                box[0] = cube.f_104335_;
                box[1] = cube.f_104336_;
                box[2] = cube.f_104337_;
                box[3] = cube.f_104338_;
                box[4] = cube.f_104339_;
                box[5] = cube.f_104340_;
            }
        });

        return box;
    }

    /**
     * Draws the face item and a pulsing eye quad at (x, y, z), facing {@code -Z}, sized from
     * {@code width}.
     */
    public static void face(PoseStack pose, MultiBufferSource buffer, int light, float width, float x, float y,
                          float z, boolean powered, float time) {
        var minecraft = Minecraft.m_91087_();
        // The size is clamped to 0.16..1.7 blocks. For example, a 0.5 wide head gives 0.47 when
        // powered and 0.38 otherwise.
        float size = Math.max(0.16F, Math.min(1.7F, width * (powered ? 0.94F : 0.76F)));

        pose.m_85836_();
        pose.m_252880_(x, y - size * 0.15625F, z - 0.022F - size * 0.256026F);
        // The negative X and Y scale flips the item to face -Z.
        pose.m_85841_(-size, -size, size);
        minecraft.m_91291_().m_269128_(new ItemStack(StarroContent.FACE.get()),
                ItemDisplayContext.NONE, Math.max(light, 0x00800080), OverlayTexture.f_118083_,
                pose, buffer, null, 0);
        pose.m_85849_();

        // Translucent eye quad just in front of the face, pulsing with time.
        pose.m_85836_();
        pose.m_252880_(x, y, z - 0.024F - size * 0.37712F);
        float e = size * 0.112F;
        float alpha = 0.65F + 0.18F * (float) Math.sin(time * 0.06);
        var cornea = buffer.m_6299_(RenderType.m_110488_(
                new ResourceLocation("sbs", "textures/entity/starro_eye.png")));

        var pose2 = pose.m_85850_();
        float[][] corners = {{-e, -e, 0, 0}, {-e, e, 0, 1}, {e, e, 1, 1}, {e, -e, 1, 0}};
        for (float[] c : corners) {
            // The eye uses full-bright light 0xF000F0 regardless of the light argument, and its
            // normal points along -Z.
            cornea.m_252986_(pose2.m_252922_(), c[0], c[1], 0).m_85950_(1f, 1f, 1f, alpha)
                    .m_7421_(c[2], c[3]).m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(0xF000F0).m_252939_(pose2.m_252943_(), 0, 0, -1).m_5752_();
        }
        pose.m_85849_();
    }

    /** Draws the face on the front of a head part, sized to its largest cube. */
    public static void headFace(ModelPart head, PoseStack pose, MultiBufferSource buffer, int light,
                                boolean powered, float time) {
        float[] box = bounds(head);

        pose.m_85836_();
        head.m_104299_(pose);
        float width = box[3] - box[0];
        // Model units are px, with 16 px to a block. The centre is (min + max) / 2 / 16, which is
        // written here as a sum / 32. For example, the default box -4..4 gives width 0.5 and x 0,
        // with the front at z = -0.25.
        face(pose, buffer, light, width / 16F,
                (box[0] + box[3]) / 32F,
                (box[1] + box[4]) / 32F - 0.04F,
                box[2] / 16F, powered, time);
        pose.m_85849_();
    }

    /** Applies the transforms of the part's ancestors in the model tree, root first. */
    private static void parents(HierarchicalModel<?> hierarchy, ModelPart part, PoseStack pose) {
        hierarchy.m_142109_().m_171331_()
                .filter(p -> p != part && p.m_171331_().anyMatch(q -> q == part))
                .forEachOrdered(p -> p.m_104299_(pose));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static final class FaceLayer extends RenderLayer {
        FaceLayer(LivingEntityRenderer<?, ?> renderer) {
            super((LivingEntityRenderer) renderer);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, Entity entity,
                           float limbSwing, float limbSwingAmount, float partial, float time, float yaw, float pitch) {
            // Entities that are invisible or spectating, by these two checks, get no face.
            if (!(entity instanceof LivingEntity living) || living.m_20145_() || living.m_5833_()) {
                return;
            }

            Seen seen = StarroClient.seen.get(living.m_20148_());
            boolean powered = living instanceof Player player && SuperpowerUtil.hasSuperpower(player, StarroService.POWER)
                    && !Dampening.blocked(living, StarroService.POWER);
            // A face is drawn for tracked hosts, and for players holding the power unless
            // dampening blocks it.
            if (!powered && seen == null) {
                return;
            }

            var model = this.m_117386_();
            pose.m_85836_();

            // Let baby models apply their own child scaling first.
            if (model.f_102610_ && model instanceof HeadAccess access) {
                access.starroBaby(pose);
            }

            boolean drawn = false;
            // The face goes on the first head part found.
            for (ModelPart part : heads(model)) {
                if (model instanceof HierarchicalModel<?> hierarchy) {
                    parents(hierarchy, part, pose);
                }
                headFace(part, pose, buffer, light, powered, time);
                drawn = true;
                break;
            }

            if (!drawn) {
                // No head part: a generic face near the top of the body, turned with the head yaw.
                pose.m_85837_(0, -living.m_20206_() + 0.7, 0);
                pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
                face(pose, buffer, light, Math.max(0.4F, living.m_20205_()), 0, 0, -living.m_20205_() / 2, false, time);
            }
            pose.m_85849_();
        }
    }

    /**
     * After entities: draws a face on tracked dragons and a ring under the hosts owned by
     * the local player.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        var buffers = minecraft.m_91269_().m_110104_();
        var pose = event.getPoseStack();
        var camera = event.getCamera().m_90583_();

        for (var entry : seen.entrySet()) {
            var state = entry.getValue();
            // When the first lookup finds nothing, every entity in the client world is scanned for
            // the UUID. This costs one full pass per unmatched host per frame.
            LivingEntity body = minecraft.f_91073_.m_46003_(entry.getKey());
            if (body == null) {
                for (Entity found : minecraft.f_91073_.m_104735_()) {
                    if (found.m_20148_().equals(entry.getKey()) && found instanceof LivingEntity living) {
                        body = living;
                        break;
                    }
                }
            }
            // The distance is compared squared, so only bodies within 96 blocks of the camera are
            // drawn.
            if (body == null || body.m_20182_().m_82557_(camera) > 96.0 * 96.0) {
                continue;
            }

            if (body instanceof EnderDragon dragon) {
                // The dragon face is anchored on this part's interpolated position, raised 1
                // block, and turned by 180 minus the body yaw.
                var at = dragon.f_31080_.m_20318_(event.getPartialTick()).m_82546_(camera);
                pose.m_85836_();
                pose.m_85837_(at.f_82479_, at.f_82480_ + 1.0, at.f_82481_);
                pose.m_252781_(Axis.f_252436_.m_252977_(180f - dragon.m_146908_()));
                // Dragons get a large face on their head part.
                face(pose, buffers, 0xF000F0, 2.2F, 0f, 0f, -1.3f, false, clock);
                pose.m_85849_();
            }

            // Ring under the host when the local player is its owner.
            if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(state.state.owner())) {
                var at = body.m_20318_(event.getPartialTick()).m_82546_(camera);
                pose.m_85836_();
                pose.m_85837_(at.f_82479_, at.f_82480_ + 0.05, at.f_82481_);
                // The ring radius is 0.6 of the body width with a floor of 0.45, and it rotates
                // 0.018 per clock tick.
                PathogenRenderers.ring(pose, buffers.m_6299_(YakaTrailRenderType.LINE), Vec3.f_82478_,
                        Math.max(0.45, body.m_20205_() * 0.6), clock * 0.018f, 0.6f, 0.45f, 1.0f, 0.6f);
                pose.m_85849_();
            }
        }

        // The shared buffers are flushed here because this stage runs after the normal entity
        // batch. Without the flush, the faces and rings would not be submitted this frame.
        buffers.m_109911_();
    }

    public static final class SporeRenderer extends EntityRenderer<StarroSpore> {
        public SporeRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation m_5478_(StarroSpore entity) {
            return new ResourceLocation("sbs", "textures/item/starro/bluelight.png");
        }

        @Override
        public void m_7392_(StarroSpore entity, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffer, int light) {
            pose.m_85836_();
            // Face the camera, then spin about the view axis.
            pose.m_252781_(this.f_114476_.m_253208_());
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0f));
            // The 0.19 scale is applied before the spin, so the spin happens in the scaled space.
            pose.m_85841_(0.19f, 0.19f, 0.19f);
            // The spin is 12 degrees per tick, so one full turn takes 30 ticks. Partial ticks keep
            // the rotation smooth between ticks.
            pose.m_252781_(Axis.f_252403_.m_252977_((entity.f_19797_ + partial) * 12.0f));
            Minecraft.m_91087_().m_91291_().m_269128_(
                    new ItemStack(StarroContent.FACE.get()), ItemDisplayContext.NONE, 0x00F000F0,
                    OverlayTexture.f_118083_,
                    pose, buffer, entity.m_9236_(), entity.m_19879_());
            pose.m_85849_();
        }
    }
}
