/*
 * Client-side display for the deadman feature, driven by per-player state tags passed to state(),
 * which mirrors them into DeadmanService's client maps and the player's flight baseline. The
 * end-of-tick handler wipes all of that when no level is loaded and otherwise applies pending
 * power snapshot entries to the local player. Render events draw a player with a resolved host as
 * that host entity, or a manifested spirit through a ghost renderer and the pale Spirit vertex
 * wrapper, with the static rendering flag stopping the nested draw from being cancelled again.
 * Further handlers swap the hotbar, hide hands, draw arms and block screens and overlays, and
 * smoke() checks textures, the wrapper and both renderers.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderBlockScreenEffectEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.DeadmanFlight;
import net.milator.DeadmanGhost;
import net.milator.DeadmanService;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class DeadmanClient {
    static final ResourceLocation SPIRIT_SKIN = new ResourceLocation("sbs", "textures/entity/deadman_spirit.png");
    /**
     * Ghost renderers keyed by skin model name; layers() fills it and smoke() expects exactly two
     * entries.
     */
    static final Map<String, GhostRenderer> GHOSTS = new HashMap<>();
    /**
     * Players whose m_6210_ has already been called since their last state change, so tick() calls
     * it only once per player.
     */
    static final Set<UUID> RESIZED = new HashSet<>();
    /**
     * True only while player() draws a host or spirit, so hide() and player() let that nested draw
     * through instead of cancelling it.
     */
    static boolean rendering;
    public static boolean ghostRendering;
    /**
     * Hotbar contents shown while possessing, read as keys slot0 to slot8; reset to empty when no
     * level is loaded.
     */
    public static CompoundTag hotbar = new CompoundTag();
    /**
     * Power tags by power id waiting to be applied to the local player; each entry is removed once
     * applied.
     */
    public static CompoundTag powerSnapshot = new CompoundTag();
    /**
     * Last f_19797_ value seen per player in player(), used to run the first walk-animation call
     * once per value instead of once per frame.
     */
    static final Map<UUID, Integer> ANIM = new HashMap<>();

    /**
     * Clearing the resize and animation markers first makes the next tick or frame redo both for
     * this player. A null state clears the player from both client collections and gives the
     * flight code an empty baseline.
     */
    public static void state(UUID player, CompoundTag state) {
        RESIZED.remove(player);
        ANIM.remove(player);
        if (state != null && state.m_128471_("dormant")) DeadmanService.CLIENT_DORMANT.add(player);
        else DeadmanService.CLIENT_DORMANT.remove(player);
        // Only a state carrying a host key is kept in DeadmanService.CLIENT, and host() and tick()
        // rely on that map.
        if (state != null && state.m_128441_("host")) DeadmanService.CLIENT.put(player, state); else DeadmanService.CLIENT.remove(player);
        var level = Minecraft.m_91087_().f_91073_;
        var subject = level == null ? null : level.m_46003_(player);
        // If the player isn't in the loaded level, nothing is resized here; tick() does it once
        // the player appears, provided a state is stored.
        if (subject != null) {
            DeadmanFlight.clientBaseline(subject, state == null ? new CompoundTag() : state.m_128469_("flight_baseline"));
            DeadmanFlight.refresh(subject);
            subject.m_6210_();
            RESIZED.add(player);
        }
    }

    /**
     * Rebuilds the map on every call, making one renderer per skin name and giving slim arms only
     * to the skin named slim.
     */
    public static void layers(EntityRenderersEvent.AddLayers event) {
        GHOSTS.clear();
        for (String skin : event.getSkins()) GHOSTS.put(skin, new GhostRenderer(event.getContext(), skin.equals("slim")));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var level = Minecraft.m_91087_().f_91073_;
        // With no level loaded, all per-player client state and both tags are dropped, so nothing
        // from a previous world carries over.
        if (level == null) {
            DeadmanService.CLIENT.clear();
            DeadmanService.CLIENT_DORMANT.clear();
            RESIZED.clear();
            ANIM.clear();
            hotbar = new CompoundTag();
            powerSnapshot = new CompoundTag();
            return;
        }
        var local = Minecraft.m_91087_().f_91074_;
        if (local != null && !powerSnapshot.m_128456_()) {
            var handler = (PowerHandler) PowerManager.getPowerHandler(local).orElse(null);
            if (handler != null) {
                // Iterates over a copy of the keys because applied ids are removed inside the
                // loop. Ids with no matching holder stay in the snapshot and are retried next
                // tick.
                for (String id : new HashSet<>(powerSnapshot.m_128431_())) {
                    var holder = handler.getPowerHolders().get(new ResourceLocation(id));
                    if (holder != null) {
                        holder.fromNBT(powerSnapshot.m_128469_(id));
                        powerSnapshot.m_128473_(id);
                    }
                }
            }
        }
        // RESIZED.add returns false for players already marked, so each player with stored state
        // gets m_6210_ called once until state() clears the mark.
        for (var player : level.m_6907_())
            if (DeadmanService.CLIENT.containsKey(player.m_20148_()) && RESIZED.add(player.m_20148_()))
                player.m_6210_();
    }

    /**
     * Looks up the host by the stored entity id and accepts it only if its UUID equals host_uuid.
     * A reused id pointing at another entity therefore gives null, as does a missing state.
     */
    static LivingEntity host(AbstractClientPlayer player) {
        CompoundTag state = DeadmanService.CLIENT.get(player.m_20148_());
        if (state == null) return null;
        var entity = player.m_9236_().m_6815_(state.m_128451_("host"));
        return entity instanceof LivingEntity living && living.m_20148_().equals(state.m_128342_("host_uuid")) ? living : null;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hide(RenderLivingEvent.Pre<?, ?> event) {
        // Runs at highest priority so controlled entities vanish before other listeners act,
        // except during the host draw in player().
        if (!rendering && DeadmanService.controlled(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void player(RenderPlayerEvent.Pre event) {
        if (rendering) return;
        var player = (AbstractClientPlayer) event.getEntity();
        // A controlled player is hidden outright and never drawn as a host or spirit.
        if (DeadmanService.controlled(player)) { event.setCanceled(true); return; }
        var host = host(player);
        // A spirit is drawn only when active and manifested but not possessing; with neither a
        // host nor a spirit, vanilla rendering goes on.
        boolean spirit = DeadmanService.active(player) && DeadmanService.manifested(player) && !DeadmanService.possessing(player);
        if (host == null && !spirit) return;
        event.setCanceled(true);
        var pose = event.getPoseStack();
        pose.m_85836_();
        rendering = true;
        try {
            if (host != null) {
                // The host's invisibility is turned off for the draw and restored in the finally
                // block even if rendering throws.
                boolean invisible = host.m_20145_();
                try {
                    host.m_6842_(false);
                    host.m_146922_(player.m_146908_()); host.f_19859_ = player.f_19859_;
                    host.m_146926_(player.m_146909_()); host.f_19860_ = player.f_19860_;
                    host.f_20883_ = player.f_20883_; host.f_20884_ = player.f_20884_; host.f_20885_ = player.f_20885_;
                    host.f_20886_ = player.f_20886_;
                    host.f_20921_ = player.f_20921_;
                    // put returns the previous value, so the first frame at a new f_19797_ (or the
                    // first ever, with null) makes the call. For example, the first frame at 100
                    // compares null with 100 and runs it, while a later frame at 100 gets 100 back
                    // and skips it.
                    if (!Objects.equals(ANIM.put(player.m_20148_(), player.f_19797_), player.f_19797_))
                        host.f_267362_.m_267566_(player.f_267362_.m_267731_(), 1.0F);
                    host.f_267362_.m_267771_(player.f_267362_.m_267731_());
                    host.m_20124_(player.m_20089_());
                    // The host is drawn with the player's yaw and the event's pose, buffers and
                    // light, in place of the cancelled player draw.
                    Minecraft.m_91087_().m_91290_().m_114382_(host).m_7392_(host, player.m_146908_(), event.getPartialTick(), pose, event.getMultiBufferSource(), event.getPackedLight());
                } finally { host.m_6842_(invisible); }
            } else {
                ghostRendering = true;
                var ghost = GHOSTS.get(player.m_108564_());
                // Each render layer's consumer is wrapped in Spirit, and 0xF000F0 is passed as the
                // light value instead of the event's.
                if (ghost != null) ghost.m_7392_(player, player.m_146908_(), event.getPartialTick(), pose,
                        layer -> new Spirit(event.getMultiBufferSource().m_6299_(layer)), 0xF000F0);
            }
        } finally { rendering = false; ghostRendering = false; pose.m_85849_(); }
    }

    static final class GhostRenderer extends PlayerRenderer {
        GhostRenderer(EntityRendererProvider.Context context, boolean slim) {
            super(context, slim);
            // Empties f_115291_ on the ghost renderer, leaving only the base body drawn with the
            // spirit skin.
            this.f_115291_.clear();
        }
        protected RenderType getRenderType(AbstractClientPlayer player, boolean visible, boolean translucent, boolean glowing) {
            return RenderType.m_110473_(SPIRIT_SKIN);
        }
        @Override protected RenderType m_7225_(AbstractClientPlayer entity, boolean visible, boolean translucent, boolean glowing) {
            return getRenderType((AbstractClientPlayer) entity, visible, translucent, glowing);
        }
    }

    // Wraps a consumer so everything it draws comes out pale, translucent and fully lit
    static final class Spirit implements VertexConsumer {
        final VertexConsumer out;
        Spirit(VertexConsumer out) { this.out = out; }
        @Override public VertexConsumer m_5483_(double x, double y, double z) { out.m_5483_(x, y, z); return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // white maps 0 to 255 onto 190 to 253. For input 80, 100, 120, 255 this gives 210,
            // 215, 225 (220 plus 5), and alpha 96 from 96.9 truncated. For blue 255 the sum 258 is
            // capped at 255.
            out.m_6122_(white(r), white(g), Math.min(255, white(b) + 5), (int) (a * 0.38F));
            return this;
        }
        static int white(int channel) { return 190 + channel / 4; }
        @Override public VertexConsumer m_7421_(float u, float v) { out.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { out.m_7122_(u, v); return this; }
        /**
         * Ignores the given values and always passes 240, 240.
         */
        @Override public VertexConsumer m_7120_(int u, int v) { out.m_7120_(240, 240); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { out.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { out.m_5752_(); }
        @Override public void m_7404_(int red, int green, int blue, int alpha) { out.m_7404_(white(red), white(green), white(blue), (int) (alpha * 0.38F)); }
        @Override public void m_141991_() { out.m_141991_(); }
    }

    @SubscribeEvent public static void hand(RenderHandEvent event) {
        var local = Minecraft.m_91087_().f_91074_;
        // Hands are hidden when controlled, or when possessing a host that isn't a player.
        if (local != null && (DeadmanService.controlled(local) || (DeadmanService.possessing(local) && !(host(local) instanceof AbstractClientPlayer))))
            event.setCanceled(true);
    }

    @SubscribeEvent public static void arm(RenderArmEvent event) {
        var subject = event.getPlayer();
        var host = host(subject);
        boolean ghost = DeadmanService.active(subject) && DeadmanService.manifested(subject) && !DeadmanService.possessing(subject);
        // Only a spirit or a player host gets a replaced arm; other cases keep the vanilla arm.
        if (!ghost && !(host instanceof AbstractClientPlayer)) return;
        var renderer = GHOSTS.get((host instanceof AbstractClientPlayer player ? player : subject).m_108564_());
        if (renderer == null) return;
        event.setCanceled(true);
        var model = (PlayerModel) renderer.m_7200_();
        // These fields are reset before m_6973_ so the arm pose isn't carried over from an earlier
        // body draw.
        model.f_102608_ = 0.0F; model.f_102817_ = false; model.f_102818_ = 0.0F;
        model.m_6973_(subject, 0, 0, 0, 0, 0);
        var part = event.getArm() == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        part.f_104203_ = 0; part.f_104207_ = true;
        var skin = host instanceof AbstractClientPlayer player ? player.m_108560_() : SPIRIT_SKIN;
        var consumer = event.getMultiBufferSource().m_6299_(RenderType.m_110473_(skin));
        // A spirit arm goes through Spirit with light 15728880, which equals the 0xF000F0 used for
        // spirit bodies; a player host keeps its own skin and the event's light.
        part.m_104301_(event.getPoseStack(), ghost ? new Spirit(consumer) : consumer,
                ghost ? 15728880 : event.getPackedLight(), OverlayTexture.f_118083_);
    }

    @SubscribeEvent public static void hotbar(RenderGuiOverlayEvent.Pre event) {
        var local = Minecraft.m_91087_().f_91074_;
        if (local == null || !DeadmanService.possessing(local) || !event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;
        event.setCanceled(true);
        var canvas = event.getGuiGraphics();
        // The 182-wide hotbar strip is centred: for a window width of 427, x is 213 minus 91,
        // which is 122.
        int x = event.getWindow().m_85445_() / 2 - 91, y = event.getWindow().m_85446_() - 22;
        var texture = new ResourceLocation("minecraft", "textures/gui/widgets.png");
        canvas.m_280218_(texture, x, y, 0, 0, 182, 22);
        // Only a player host shows the local selected slot; otherwise the highlight stays on slot
        // 0, at x - 1 + selected * 20, so slot 3 at x 122 gives 181.
        int selected = host(local) instanceof AbstractClientPlayer ? local.m_150109_().f_35977_ : 0;
        canvas.m_280218_(texture, x - 1 + selected * 20, y - 1, 0, 22, 24, 22);
        for (int column = 0; column < 9; column++) {
            var stack = ItemStack.m_41712_(hotbar.m_128469_("slot" + column));
            canvas.m_280480_(stack, x + 3 + column * 20, y + 3);
            canvas.m_280370_(Minecraft.m_91087_().f_91062_, stack, x + 3 + column * 20, y + 3);
        }
    }

    @SubscribeEvent public static void screen(ScreenEvent.Opening event) {
        var local = Minecraft.m_91087_().f_91074_;
        // While DeadmanGhost is active, container screens are blocked, but the player and creative
        // inventories still open.
        if (local != null && DeadmanGhost.active(local) && event.getNewScreen() instanceof AbstractContainerScreen<?>
                && !(event.getNewScreen() instanceof InventoryScreen)
                && !(event.getNewScreen() instanceof CreativeModeInventoryScreen))
            event.setCanceled(true);
    }

    @SubscribeEvent public static void blockOverlay(RenderBlockScreenEffectEvent event) {
        if (DeadmanGhost.active(event.getPlayer())) event.setCanceled(true);
    }

    public static void smoke() {
        var client = Minecraft.m_91087_();
        // Fails fast if the spirit skin or any of the fourteen icon textures can't be found as a
        // resource.
        if (client.m_91098_().m_213713_(SPIRIT_SKIN).isEmpty()) throw new IllegalStateException("Spectral skin missing");
        for (var id : List.of("spirit", "possess", "release", "inventory", "instinct", "human_host",
                "reach", "reservoir1", "reservoir2", "reservoir3", "efficiency", "flight1", "flight2", "flight3"))
            if (client.m_91098_().m_213713_(new ResourceLocation("sbs", "textures/icon/deadman/" + id + ".png")).isEmpty())
                throw new IllegalStateException("Deadman icon missing: " + id);
        var builder = new BufferBuilder(1024);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        var spirit = new Spirit(builder);
        // Four vertices with colour 80, 100, 120, 255 go through Spirit, which writes 210, 215,
        // 225, 96 as traced in m_6122_.
        for (int i = 0; i < 4; i++) spirit.m_5483_(i, 0.0D, 0.0D).m_6122_(80, 100, 120, 255).m_5752_();
        var buffer = builder.m_231175_();
        var bytes = buffer.m_231196_();
        // Bytes 12 and 15 of the built buffer must read at least 190 and between 80 and 110, which
        // the traced 210 and 96 satisfy.
        if (Byte.toUnsignedInt(bytes.get(12)) < 190 || Byte.toUnsignedInt(bytes.get(15)) > 110 || Byte.toUnsignedInt(bytes.get(15)) < 80)
            throw new IllegalStateException("Spirit must be pale and translucent");
        // m_231200_ is called on the built buffer before the renderer-count check.
        buffer.m_231200_();
        // layers() makes one renderer per skin name, so this expects exactly two skin names to
        // have been present.
        if (GHOSTS.size() != 2) throw new IllegalStateException("Both spirit body models required");
        System.out.println("SKIPZ_DEADMAN_PASS: fourteen icons, normal/slim spirit renderers and pale translucent vertices");
    }
}
