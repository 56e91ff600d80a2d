/*
 * Tracks recent spell casts per entity id on the client and draws a school-specific hand item
 * while a cast is live. hands records a cast with an expiry 30 ticks ahead, and the client tick
 * handler prunes expired entries. The first-person hand event and HandLayer, which is attached to
 * player skin renderers, both check glowing and FateService.equipped before drawing, and pick the
 * item through model. The CASTS map is the only state they share.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.FateService;
import net.milator.SidewaysMod;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class FateClient {
    public static final class Registration {
        /**
         * Adds one HandLayer to each player skin renderer the event offers, skipping names whose
         * renderer comes back null.
         */
        public static void layers(EntityRenderersEvent.AddLayers event) {
            for (String skin : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(skin);
                if (renderer != null) renderer.m_115326_(new HandLayer(renderer));
            }
        }
    }

    private record Cast(String school, long until) {
    }

    /**
     * Keyed by entity id, so a new cast by the same entity replaces the old entry and restarts its
     * 30-tick window.
     */
    private static final Map<Integer, Cast> CASTS = new HashMap<>();

    public static void hands(int id, String school) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Casts with no level loaded, or with a school absent from FATE_HANDS, are not stored.
        if (level != null && SidewaysMod.FATE_HANDS.containsKey(school)) {
            // The hands stay lit for 30 ticks after a cast.
            CASTS.put(id, new Cast(school, level.m_46467_() + 30));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level the map is emptied so ids from a previous world cannot light hands later;
        // otherwise entries whose until is at or before m_46467_ are removed.
        if (level == null) CASTS.clear();
        else CASTS.entrySet().removeIf(entry -> entry.getValue().until <= level.m_46467_());
    }

    /**
     * Rechecks the expiry because pruning happens only at tick end; a cast stored at time 100 has
     * until 130 and glows for times 100 through 129.
     */
    static boolean glowing(int id) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level != null && CASTS.containsKey(id) && CASTS.get(id).until > level.m_46467_();
    }

    /**
     * Without a recorded cast the arcanespells item is used, so callers always get a stack to
     * render.
     */
    static ItemStack model(int id) {
        Cast cast = CASTS.get(id);
        return new ItemStack(SidewaysMod.FATE_HANDS.get(cast == null ? "arcanespells" : cast.school).get());
    }

    @SubscribeEvent
    public static void firstPerson(RenderHandEvent event) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || !glowing(client.f_91074_.m_19879_()) || !FateService.equipped(client.f_91074_)) return;
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // True when the event's hand is on the right: main hand with a right main arm, or off hand
        // with a left main arm, since both comparisons are then equal.
        boolean right = event.getHand() == InteractionHand.MAIN_HAND
                == (client.f_91074_.m_5737_() == HumanoidArm.RIGHT);
        // Offset to the side of the rendered hand and tilt slightly.
        pose.m_85837_(right ? 0.42 : -0.42, -0.32, -0.6);
        pose.m_252781_(Axis.f_252436_.m_252977_(right ? -12 : 12));
        pose.m_85841_(0.70F, 0.70F, 0.70F);
        client.m_91291_().m_269128_(model(client.f_91074_.m_19879_()),
                right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                15728880, OverlayTexture.f_118083_, pose, event.getMultiBufferSource(), client.f_91073_, 0);
        pose.m_85849_();
    }

    static class HandLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        HandLayer(PlayerRenderer renderer) {
            super(renderer);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                float limb, float swing, float clock, float yaw, float pitch, float partial) {
            // Skips players that are not glowing or not equipped, the case with no local player,
            // and players whose m_20280_ value to the local player exceeds 2304 (48 * 48).
            if (!glowing(player.m_19879_()) || !FateService.equipped(player) || Minecraft.m_91087_().f_91074_ == null
                    || player.m_20280_(Minecraft.m_91087_().f_91074_) > 48 * 48) return;
            // One item per arm, each inside its own push and pop so the right arm's transforms do
            // not carry into the left; the left-hand flag below is true only for HumanoidArm.LEFT.
            for (HumanoidArm side : HumanoidArm.values()) {
                pose.m_85836_();
                m_117386_().m_6002_(side, pose);
                pose.m_252781_(Axis.f_252529_.m_252977_(-90));
                pose.m_252781_(Axis.f_252436_.m_252977_(180));
                pose.m_85837_(side == HumanoidArm.RIGHT ? 0.0625 : -0.0625, 0.125, -0.625);
                Minecraft.m_91087_().m_91291_().m_269491_(player, model(player.m_19879_()),
                        side == HumanoidArm.RIGHT ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                                : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                        side == HumanoidArm.LEFT, pose, buffers, player.m_9236_(), 15728880,
                        OverlayTexture.f_118083_, player.m_19879_());
                pose.m_85849_();
            }
        }
    }
}
