/*
 * Client-side handling of a player's spirit projection: it takes state and effect messages, keeps
 * per-player maps, and replaces a projecting player's normal render with an energy figure. It also
 * draws a lying body entity in the owner's skin. All shared static state is wiped by prepare
 * whenever the client level object changes. The per-frame order is fixed: tick advances clock and
 * records trails, the spirit layer stamps chest anchors with the current clock, and the level
 * render pass turns trails, anchors, tethers and queued effects into electric arcs.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.NegativeBodyEntity;
import net.milator.NegativeFlight;
import net.milator.NegativeManService;
import net.milator.NegativeNetwork;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class NegativeClient {
    /**
     * world holds the last level seen by prepare, compared by identity. clock counts unpaused
     * client ticks since the last reset. rendering stops player() from handling the player event
     * again while its own renderer call is running.
     */
    static Object world; static int clock; static boolean rendering;
    /**
     * Holds one renderer per skin model name from the AddLayers event, for example "default" and
     * "slim"; the map is rebuilt each time layers runs.
     */
    static final Map<String, SpiritRenderer> RENDERERS = new HashMap<>();
    /**
     * Holds at most 32 entries because effect() drops the oldest; tick removes entries once their
     * age reaches the effect's tick count.
     */
    static final List<Visual> FX = new ArrayList<>();
    /**
     * start is the clock value on arrival and serves as both the age origin and part of the draw
     * seed.
     */
    record Visual(NegativeNetwork.Effect effect, int start) {}
    record Sample(Vec3 at, int tick) {}
    /**
     * Each deque keeps its newest sample at the head, with no more than 14 samples and none older
     * than 14 ticks.
     */
    static final Map<UUID, Deque<Sample>> TRAILS = new LinkedHashMap<>();
    record ChestAnchor(Vec3 offset, int tick) {}
    /**
     * The spirit layer writes these offsets relative to the entity root. spiritAnchor accepts one
     * only if it was stamped this tick or the previous one.
     */
    static final Map<UUID, ChestAnchor> CHEST_OFFSETS = new HashMap<>();

    /**
     * The level check runs first, so repeated calls within the same world cost nothing. On a new
     * level, including null after leaving, every map is cleared and clock restarts at 0, so stored
     * tick stamps cannot be compared across worlds.
     */
    static void prepare() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (world == level) return;
        NegativeManService.CLIENT.clear(); NegativeFlight.CLIENT_STATES.clear();
        TRAILS.clear(); CHEST_OFFSETS.clear(); FX.clear(); clock = 0; world = level;
    }
    public static void state(NegativeNetwork.State state) {
        // Null data becomes an empty compound, and the empty case then removes the player's entry.
        prepare(); CompoundTag data = state.data() == null ? new CompoundTag() : state.data();
        Minecraft client = Minecraft.m_91087_();
        // wasSpirit is read before the map is updated, so the old and new spirit flags can be
        // compared.
        boolean wasSpirit = NegativeManService.CLIENT.getOrDefault(state.player(), new CompoundTag()).m_128471_("spirit");
        if (data.m_128456_()) NegativeManService.CLIENT.remove(state.player()); else NegativeManService.CLIENT.put(state.player(), data);
        if (client.f_91074_ != null && client.f_91074_.m_20148_().equals(state.player())) {
            // The baseline is passed on entering, staying in or leaving spirit mode; updates with
            // spirit false on both sides skip it.
            if (wasSpirit || data.m_128471_("spirit")) NegativeFlight.receive(client.f_91074_, data.m_128469_("baseline"));
            // start runs only on the false-to-true transition. Every other update, including
            // leaving, goes through refresh.
            if (!wasSpirit && data.m_128471_("spirit")) {
                NegativeFlight.start(client.f_91074_);
            } else NegativeFlight.refresh(client.f_91074_);
        }
        // Leaving spirit mode drops the trail and chest anchor at once instead of waiting for the
        // tick and render purges.
        if (!data.m_128471_("spirit")) {
            TRAILS.remove(state.player());
            CHEST_OFFSETS.remove(state.player());
        }
    }
    public static void effect(NegativeNetwork.Effect effect) {
        prepare();
        // Rejects effects lasting fewer than 1 or more than 180 ticks (20 * 9), and effects whose
        // start or end gives a non-finite m_82556_ value, which happens with NaN or infinite
        // coordinates.
        if (effect.ticks() < 1 || effect.ticks() > 20 * 9 || !Double.isFinite(effect.start().m_82556_())
                || !Double.isFinite(effect.end().m_82556_())) return;
        // add appends, so index 0 is always the oldest entry.
        if (FX.size() >= 32) FX.remove(0);
        FX.add(new Visual(effect, clock));
    }
    public static void layers(EntityRenderersEvent.AddLayers event) {
        RENDERERS.clear();
        for (String skin : event.getSkins()) RENDERERS.put(skin, new SpiritRenderer(event.getContext(), skin.equals("slim")));
    }

    /**
     * A player renderer with its inherited layers removed and its base model pass returning null,
     * so only the added energy layer draws.
     */
    static final class SpiritRenderer extends PlayerRenderer {
        /**
         * This is the pose matrix at the start of the current render call; the layer measures the
         * body position against it.
         */
        private Matrix4f entityRoot;

        @Override
        public void m_7392_(AbstractClientPlayer player, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            // The old value is restored in finally, so a nested call or an exception leaves the
            // outer render's root in place.
            var oldRoot = entityRoot;
            entityRoot = new Matrix4f(pose.m_85850_().m_252922_());
            try { super.m_7392_(player, yaw, partial, pose, buffers, light); } finally { entityRoot = oldRoot; }
        }

        SpiritRenderer(EntityRendererProvider.Context context, boolean slim) {
            super(context, slim);
            f_114477_ = 0f;
            // Clears every layer the superclass added before the energy layer is added.
            f_115291_.clear();
            m_115326_(new RenderLayer<>(this) {
                @Override public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                                             AbstractClientPlayer player, float limbSwing, float limbAmount, float partial, float age, float head, float pitch) {
                    if (!NegativeManService.projecting(player)) return;
                    Minecraft client = Minecraft.m_91087_();
                    // near is true when there is no local player or the player is within 32
                    // blocks, compared against 32 * 32. It is passed straight to
                    // NegativeElectric.spirit.
                    boolean near = client.f_91074_ == null || player.m_20280_(client.f_91074_) < 32 * 32;
                    // The push and pop around the body-part transform keep it local, so the spirit
                    // draw below gets the unmodified pose.
                    pose.m_85836_(); m_117386_().f_102810_.m_104299_(pose);
                    Vec3 offset = chestOffset(entityRoot, pose.m_85850_().m_252922_());
                    // The anchor is stamped with the current clock. A frame that skips this layer
                    // leaves the old stamp, and the anchor goes stale after one tick.
                    if (offset != null) CHEST_OFFSETS.put(player.m_20148_(), new ChestAnchor(offset, clock));
                    pose.m_85849_();
                    // The UUID's low bits give each player a stable seed, so their figure keeps
                    // the same pattern from frame to frame.
                    NegativeElectric.spirit(pose, buffers.m_6299_(NegativeElectricRenderType.ENERGY), m_117386_(), slim,
                            player.m_20148_().getLeastSignificantBits(), age, 0.95f, near);
                }
            });
        }

        protected RenderType getRenderType(AbstractClientPlayer player, boolean visible, boolean transparent, boolean glowing) {
            return null;
        }

        // No base model pass; the spirit layer draws the figure instead.
        @Override
        protected RenderType m_7225_(AbstractClientPlayer player, boolean visible, boolean transparent, boolean glowing) {
            return getRenderType(player, visible, transparent, glowing);
        }
    }

    /**
     * The root matrix is inverted and multiplied by the body matrix, giving the body transform in
     * entity-root space. Mapping the point 0.3 up the body then yields the chest position relative
     * to the entity origin. The result is null when no root was captured, or when the point is
     * non-finite or more than 2.5 from the origin.
     */
    static Vec3 chestOffset(Matrix4f entityRoot, Matrix4f spiritBody) {
        if (entityRoot == null) return null;
        // The copy matters because JOML's invert works in place and would otherwise change the
        // captured field.
        Vector3f chest = new Matrix4f(entityRoot).invert().mul(spiritBody)
                .transformPosition(new Vector3f(0, 0.3f, 0));
        Vec3 offset = new Vec3(chest);
        return validOffset(offset) ? offset : null;
    }

    static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }
    /**
     * The limit is compared against 2.5 * 2.5 = 6.25, so an offset of length up to 2.5 passes.
     */
    static boolean validOffset(Vec3 vector) { return finite(vector) && vector.m_82556_() <= 2.5 * 2.5; }

    static Vec3 spiritAnchor(UUID owner, Vec3 feet, double eye, boolean first) {
        // In first person the anchor sits 0.35 below eye height but at least 0.25 above the feet;
        // for example, eye 1.62 gives 1.27.
        if (first) return feet.m_82520_(0, Math.max(0.25, eye - 0.35), 0);
        ChestAnchor chest = CHEST_OFFSETS.get(owner);
        // A negative age is rejected as well as one older than a tick, so a stamp from before a
        // clock reset is not used. Without a usable stamp the anchor falls back to 0.9 above the
        // feet.
        Vec3 offset = chest != null && clock - chest.tick >= 0 && clock - chest.tick <= 1
                && validOffset(chest.offset) ? chest.offset : new Vec3(0, 0.9, 0);
        return feet.m_82549_(offset);
    }

    static Vec3 bodyAnchor(Entity body, UUID owner, CompoundTag state, float partial) {
        // A live body entity is used only when it belongs to this owner and m_213877_ is false.
        // Its interpolated position is raised 0.3.
        if (body instanceof NegativeBodyEntity negativeBody) {
            if (owner.equals(negativeBody.ownerId()) && !negativeBody.m_213877_())
                return negativeBody.m_20318_(partial).m_82520_(0, 0.3, 0);
        }
        // Without a usable entity, the x, y and z stored in the state are used instead, but only
        // if all three pass the type-99 check and the result is finite.
        if (!state.m_128425_("x", 99) || !state.m_128425_("y", 99) || !state.m_128425_("z", 99)) return null;
        Vec3 anchor = new Vec3(state.m_128459_("x"), state.m_128459_("y"), state.m_128459_("z")).m_82520_(0, 0.3, 0);
        return finite(anchor) ? anchor : null;
    }

    /**
     * Returns null unless a level is loaded, the body has an owner id and that id resolves to a
     * client player in the level.
     */
    static AbstractClientPlayer owner(NegativeBodyEntity body) {
        Minecraft client = Minecraft.m_91087_();
        return client.f_91073_ != null && body.ownerId() != null
                && client.f_91073_.m_46003_(body.ownerId()) instanceof AbstractClientPlayer player
                ? player : null;
    }

    /**
     * This lookup goes through the connection, so it can still give the owner's info when the
     * owner entity is not loaded.
     */
    static PlayerInfo profile(NegativeBodyEntity body) {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        return connection == null || body.ownerId() == null ? null : connection.m_104949_(body.ownerId());
    }

    /**
     * The skin comes from the live player first, then the connection's player info, then the
     * default skin for the owner UUID. A missing owner id falls back to a fixed UUID, so a
     * bodiless owner still gets a deterministic default.
     */
    public static ResourceLocation bodySkin(NegativeBodyEntity body) {
        AbstractClientPlayer live = owner(body);
        if (live != null) return live.m_108560_();
        PlayerInfo profile = profile(body);
        return profile != null ? profile.m_105337_() : DefaultPlayerSkin.m_118627_(
                body.ownerId() == null ? new UUID(0, 0) : body.ownerId());
    }

    /**
     * The fallback chain matches bodySkin, so the arm width chosen here agrees with the texture.
     */
    static boolean slim(NegativeBodyEntity body) {
        AbstractClientPlayer live = owner(body);
        if (live != null) return live.m_108564_().equals("slim");
        PlayerInfo profile = profile(body);
        return (profile != null ? profile.m_105336_() : DefaultPlayerSkin.m_118629_(
                body.ownerId() == null ? new UUID(0, 0) : body.ownerId())).equals("slim");
    }

    public static final class BodyRenderer extends MobRenderer<NegativeBodyEntity, PlayerModel<NegativeBodyEntity>> {
        /**
         * Both variants are built once, so the per-frame swap in m_7392_ creates nothing. The
         * model passed to super is a third instance, replaced on the first render.
         */
        final SleepingBodyModel wide = new SleepingBodyModel(false), narrow = new SleepingBodyModel(true);

        public BodyRenderer(EntityRendererProvider.Context context) {
            super(context, new SleepingBodyModel(false), 0.35f);
        }

        @Override
        public void m_7392_(NegativeBodyEntity body, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            // The model is picked before super renders, so arm width matches the skin returned by
            // m_5478_.
            f_115290_ = slim(body) ? narrow : wide;
            super.m_7392_(body, yaw, partial, pose, buffers, light);
        }

        @Override
        public ResourceLocation m_5478_(NegativeBodyEntity body) {
            return bodySkin(body);
        }

        /**
         * It first turns by the negated yaw, then shifts in that turned frame, then tips 90
         * degrees about X so the figure lies flat. Reordering these steps would move the offset
         * into a different frame.
         */
        public static void sleepingPose(PoseStack pose, float visualYaw) {
            pose.m_252781_(Axis.f_252436_.m_252977_(-visualYaw));
            pose.m_85837_(0.0, 0.279375, -0.9384375);
            pose.m_252781_(Axis.f_252529_.m_252977_(90.0f));
        }

        @Override
        protected void m_7523_(NegativeBodyEntity body, PoseStack pose,
                                      float age, float yaw, float partial) {
            // Yaw is interpolated between the previous and current values using the partial tick,
            // which keeps the body's turn smooth between ticks.
            sleepingPose(pose, Mth.m_14189_(partial, body.f_19859_, body.m_146908_()));
        }

        @Override
        protected void m_7546_(NegativeBodyEntity body, PoseStack pose, float partial) {
            pose.m_85841_(0.9375f, 0.9375f, 0.9375f);
        }
    }

    static final class SleepingBodyModel extends PlayerModel<NegativeBodyEntity> {
        SleepingBodyModel(boolean slim) {
            // The mesh is the standard player mesh with no deformation, baked at 64 by 64.
            super(LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, slim), 64, 64).m_171564_(), slim);
            f_102610_ = false;
        }

        @Override
        public void m_6973_(NegativeBodyEntity body, float walk, float walkSpeed, float age, float yaw, float pitch) {
            // Every listed part is reset each frame before the overlay flags are set. When the
            // owner is not loaded, all six overlays stay visible.
            resting(this);
            var player = body == null ? null : owner(body);
            f_102809_.f_104207_ = player == null || player.m_36170_(PlayerModelPart.HAT);
            f_103378_.f_104207_ = player == null || player.m_36170_(PlayerModelPart.JACKET);
            f_103374_.f_104207_ = player == null || player.m_36170_(PlayerModelPart.LEFT_SLEEVE);
            f_103375_.f_104207_ = player == null || player.m_36170_(PlayerModelPart.RIGHT_SLEEVE);
            f_103376_.f_104207_ = player == null || player.m_36170_(PlayerModelPart.LEFT_PANTS_LEG);
            f_103377_.f_104207_ = player == null || player.m_36170_(PlayerModelPart.RIGHT_PANTS_LEG);
        }
    }

    /**
     * The three model fields are reset, then the three angle fields are set to 0 on the seven
     * humanoid parts. For player models the five overlay parts are included too.
     */
    public static void resting(HumanoidModel<?> model) {
        model.f_102608_ = 0; model.f_102817_ = false; model.f_102818_ = 0;
        ArrayList<ModelPart> parts = new ArrayList<>(List.of(model.f_102808_, model.f_102809_, model.f_102810_,
                model.f_102812_, model.f_102811_, model.f_102814_, model.f_102813_));
        if (model instanceof PlayerModel<?> player) parts.addAll(List.of(player.f_103378_, player.f_103374_,
                player.f_103375_, player.f_103376_, player.f_103377_));
        for (var part : parts) { part.f_104203_ = 0; part.f_104204_ = 0; part.f_104205_ = 0; }
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void player(RenderPlayerEvent.Pre event) {
        // The handler skips events another handler already cancelled, and the event re-raised by
        // its own render call below.
        if (rendering || event.isCanceled()) return;
        AbstractClientPlayer player = (AbstractClientPlayer) event.getEntity();
        if (!NegativeManService.projecting(player)) return;
        // If no renderer exists for the player's skin name, the event is left alone and the normal
        // model draws.
        SpiritRenderer renderer = RENDERERS.get(player.m_108564_());
        if (renderer == null) return;
        event.setCanceled(true); rendering = true;
        // Light is fixed at the packed value 0xF000F0, not the event's light. The flag is cleared
        // in finally so a failing render cannot block later frames.
        try { renderer.m_7392_(player, player.m_146908_(), event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(), 0xF000F0); }
        finally { rendering = false; }
    }

    /**
     * Projecting players get no first-person arm render.
     */
    @SubscribeEvent public static void arm(RenderArmEvent event) { if (NegativeManService.projecting(event.getPlayer())) event.setCanceled(true); }
    @SubscribeEvent public static void hand(RenderHandEvent event) {
        Minecraft client = Minecraft.m_91087_();
        // Only the local player's state matters here, since the hand pass belongs to the local
        // view.
        if (client.f_91074_ != null && NegativeManService.projecting(client.f_91074_)) event.setCanceled(true);
    }
    @SubscribeEvent public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft client = Minecraft.m_91087_();
        // While projecting, an attack key press is cancelled without a hand swing, and the string
        // "negativeman bolt" is passed to the connection instead.
        if (client.f_91074_ != null && event.isAttack() && NegativeManService.projecting(client.f_91074_)) {
            event.setCanceled(true); event.setSwingHand(false);
            client.f_91074_.f_108617_.m_246623_("negativeman bolt");
        }
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts. prepare runs before anything else, so a level change resets
        // state before the clock moves.
        if (event.phase != TickEvent.Phase.END) return; prepare();
        Minecraft client = Minecraft.m_91087_();
        // With no level or while paused, clock stays put, which freezes effect ages and trail
        // expiry.
        if (client.f_91073_ == null || client.m_91104_()) return;
        clock++;
        // An entry expires once its age reaches its tick count; for example, a 40-tick effect
        // started at 100 is removed at 140.
        FX.removeIf(visual -> clock - visual.start >= visual.effect.ticks());
        // A trail is dropped when its player is gone from the level or no longer has the spirit
        // flag.
        TRAILS.keySet().removeIf(uuid -> client.f_91073_.m_46003_(uuid) == null
                || !NegativeManService.CLIENT.getOrDefault(uuid, new CompoundTag()).m_128471_("spirit"));
        for (AbstractClientPlayer player : client.f_91073_.m_6907_()) {
            if (!NegativeManService.projecting(player)) continue;
            // Trails are recorded only within 96 blocks of the local player, or for everyone when
            // there is no local player.
            if (client.f_91074_ == null || player.m_20280_(client.f_91074_) < 96 * 96) {
                Deque<Sample> trail = TRAILS.get(player.m_20148_());
                if (trail == null) {
                    // New trails stop at 32 players; any extra player gets no trail until a slot
                    // frees up.
                    if (TRAILS.size() >= 32) continue;
                    TRAILS.put(player.m_20148_(), trail = new ArrayDeque<>());
                }
                Vec3 anchor = player.m_20182_().m_82520_(0, 0.9, 0);
                // A jump of more than 16 blocks, compared against 16 * 16, clears the trail so no
                // arc spans the gap.
                if (!trail.isEmpty() && trail.peekFirst().at.m_82557_(anchor) > 16 * 16) trail.clear();
                // A sample is added only after moving more than 0.05 blocks (0.0025 is 0.05
                // squared). A player standing still therefore lets the old samples age out.
                if (trail.isEmpty() || trail.peekFirst().at.m_82557_(anchor) > 0.0025)
                    trail.addFirst(new Sample(anchor, clock));
                // Samples are trimmed from the oldest end until at most 14 remain and none is more
                // than 14 ticks old.
                while (!trail.isEmpty() && (trail.size() > 14 || clock - trail.peekLast().tick > 14))
                    trail.removeLast();
            }
        }
        if (client.f_91074_ != null) NegativeFlight.refresh(client.f_91074_);
    }

    /**
     * Runs after particles. The pose is shifted by the negated camera position so world
     * coordinates can be drawn directly, and all geometry shares one ENERGY buffer that is flushed
     * at the end.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
        VertexConsumer electric = buffers.m_6299_(NegativeElectricRenderType.ENERGY);
        var pose = event.getPoseStack(); pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        // This counts ticks plus the partial fraction, not real seconds.
        float seconds = clock + event.getPartialTick();
        for (AbstractClientPlayer player : client.f_91073_.m_6907_()) {
            if (!NegativeManService.projecting(player) || player.m_20238_(camera) >= 96 * 96) continue;
            CompoundTag state = NegativeManService.CLIENT.get(player.m_20148_()); if (state == null) continue;
            long seed = player.m_20148_().getLeastSignificantBits();
            // The trail is copied into a list so segments can be read by index.
            ArrayList<Sample> samples = new ArrayList<>(TRAILS.getOrDefault(player.m_20148_(), new ArrayDeque<>()));
            // first is true for the local player when the camera check on the options passes. It
            // makes the trail start at index 2, switches to the eye-based anchor and adds the two
            // hand arcs.
            boolean first = player == client.f_91074_ && client.f_91066_.m_92176_().m_90612_();
            for (int i = first ? 2 : 0; i + 1 < samples.size(); i++) {
                var sample = samples.get(i); var next = samples.get(i + 1);
                // Fade drops linearly over 14 ticks; a sample 7 ticks old gives 0.5, and the alpha
                // passed on is half of that.
                float fade = Math.max(0, 1 - (seconds - sample.tick) / 14f);
                for (int arc = 0; arc < 2; arc++) {
                    // The two arcs sit on a circle of radius 0.23, 2 radians apart in phase, at
                    // heights of -0.275 and +0.275.
                    Vec3 offset = new Vec3(Math.sin(sample.tick * 0.4 + arc * 2) * 0.23,
                            (arc - 0.5) * 0.55, Math.cos(sample.tick * 0.4 + arc * 2) * 0.23);
                    NegativeElectric.arc(pose, electric, sample.at.m_82549_(offset), next.at.m_82549_(offset),
                            seed + i * 31 + arc, seconds, 0.006, fade * 0.5f, 3, 0.08, i % 3 == 0);
                }
            }
            // The body entity id is stored under "body". bodyAnchor falls back to the stored
            // coordinates when no matching entity is found.
            Vec3 body = bodyAnchor(client.f_91073_.m_6815_(state.m_128451_("body")), player.m_20148_(), state, event.getPartialTick());
            Vec3 anchor = spiritAnchor(player.m_20148_(), player.m_20318_(event.getPartialTick()),
                    player.m_20192_(), first);
            if (body != null) {
                // The last argument rises from 0 to 1 as the distance goes from 60 to 80; for
                // example, 70 gives 0.5.
                NegativeElectric.tether(pose, electric, body, anchor, seed, seconds,
                        (float) Math.max(0, Math.min(1, (body.m_82554_(anchor) - 60) / 20)));
                if (state.m_128471_("cocoon")) NegativeElectric.cocoon(pose, electric, body.m_82520_(0, -0.25, 0), seconds, 0.8f);
            }
            if (first) {
                Vec3 forward = player.m_20252_(event.getPartialTick()), right = forward.m_82537_(new Vec3(0, 1, 0));
                // When looking straight up or down, the cross product with up is near zero, so the
                // X axis is used instead.
                if (right.m_82556_() < 1.0e-6) right = new Vec3(1, 0, 0);
                for (int side : new int[] { -1, 1 }) {
                    // Each hand point sits 0.62 ahead of the camera, 0.36 to one side and 0.28
                    // down.
                    Vec3 hand = camera.m_82549_(forward.m_82490_(0.62)).m_82549_(right.m_82541_().m_82490_(side * 0.36)).m_82520_(0, -0.28, 0);
                    NegativeElectric.arc(pose, electric, hand.m_82520_(0, -0.16, 0), hand.m_82549_(forward.m_82490_(0.18)).m_82520_(0, 0.06, 0),
                            seed + side, seconds, 0.003, 0.4f, 5, 0.06, true);
                }
            }
        }
        for (Visual visual : FX) {
            NegativeNetwork.Effect effect = visual.effect;
            // Cocoon effects are skipped here because the cocoon is drawn from player state.
            // Effects starting more than 96 blocks from the camera are skipped too.
            if (effect.kind().equals("cocoon") || effect.start().m_82557_(camera) > 96 * 96) continue;
            // The seed mixes the owner with the start tick, so each effect instance keeps its own
            // stable pattern.
            NegativeElectric.effect(effect.kind(), effect.start(), effect.end(), pose, electric,
                    seconds - visual.start, effect.ticks(), effect.owner() * 103L + visual.start);
        }
        // Stale chest anchors are purged only after drawing, using the same rule as the trail
        // purge in tick.
        CHEST_OFFSETS.keySet().removeIf(uuid -> client.f_91073_.m_46003_(uuid) == null
                || !NegativeManService.CLIENT.getOrDefault(uuid, new CompoundTag()).m_128471_("spirit"));
        // The pose is popped and the ENERGY batch flushed, so all arcs draw within this stage.
        pose.m_85849_(); buffers.m_109912_(NegativeElectricRenderType.ENERGY);
    }
}
