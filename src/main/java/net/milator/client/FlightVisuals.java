/*
 * Adds a render layer to every player renderer that draws a short plume under both legs while a
 * player flies. The layer returns early when the flight state is inactive, the player is hidden,
 * or a ghost or possession is in effect. Otherwise it picks one integer style from the first
 * matching power in a fixed priority order. For each leg, foot moves the pose onto that leg's
 * sole, and plume draws the style's geometry there, lengthened by the player's speed. Nothing is
 * drawn unless layers is called from the AddLayers event.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.milator.CosmicStaffService;
import net.milator.DeadmanGhost;
import net.milator.DeadmanService;
import net.milator.DoomEquipment;
import net.milator.DoomService;
import net.milator.FlightVisualState;
import net.milator.NovaService;
import net.milator.ScarletService;
import net.milator.StarfireService;
import net.milator.UltronService;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Draws a flight plume under each foot, styled by the power that grants the flight. */
public final class FlightVisuals {
    static final class Boots extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        Boots(PlayerRenderer r) { super(r); }

        @Override public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                                     float ignoredWalkAmount, float ignoredWalkPos, float partialTick,
                                     float age, float ignoredYHead, float ignoredXHead) {
            // Skips the player when flight is off, when it is invisible, while a ghost pass is
            // rendering, or while the player possesses another or is itself a ghost.
            if (!FlightVisualState.active(player) || player.m_20145_() || DeadmanClient.ghostRendering
                    || DeadmanService.possessing(player)
                    || DeadmanGhost.active(player)) return;
            // The checks run in priority order and the first match wins, so an armoured Doom user
            // who also has Scarlet flight still gets style 0. The style numbers do not follow that
            // order. Ultron is skipped whenever bit 4 of its flags is set, and -1 means no power
            // applies.
            int style = -1;
            if (DoomClient.active(player) && DoomEquipment.armoured(player)
                    && DoomClient.state(player).m_128471_("tech") && trained(player, DoomService.POWER))
                style = 0;
            else if (UltronClient.active(player) && (UltronClient.flags(player) & 4) == 0
                    && trained(player, UltronService.POWER))
                style = 1;
            else if (ScarletClient.active(player) && trained(player, ScarletService.POWER)) style = 2;
            else if (StarfireClient.active(player) && trained(player, StarfireService.POWER)) style = 5;
            else if (NovaService.unlocked(player, "flight")) style = 3;
            else if (CosmicStaffService.holder(player) != null) style = 4;
            if (style < 0) return;

            // Each of the parent model's two legs gets its own plume. The speed passed on is the
            // movement vector's length capped at 1.2, so the plume end in plume ranges from y 0.36
            // at rest to 0.96.
            ModelPart[] feet = {m_117386_().f_102814_, m_117386_().f_102813_};
            for (ModelPart foot : feet)
                foot(foot, pose, buffers.m_6299_(YakaTrailRenderType.LINE), style, age,
                        Math.min(1.2D, player.m_20184_().m_82553_()));
        }
    }

    /**
     * Returns true only when the player has a power handler, holds this power, and that power has
     * an unlocked ability keyed "flight". Any missing link yields false.
     */
    static boolean trained(Player player, ResourceLocation power) {
        return PowerManager.getPowerHandler(player).map(handler -> {
            IPowerHolder holder = handler.getPowerHolders().get(power);
            AbilityInstance flight = holder == null ? null : holder.getAbilities().get("flight");
            return flight != null && flight.isUnlocked();
        }).orElse(false);
    }

    /**
     * Adds one Boots layer to each skin's renderer and skips skins that have no renderer.
     */
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) renderer.m_115326_(new Boots(renderer));
        }
    }

    /**
     * Offsets are in model pixels divided by 16: 12.18 for Doom, 12.16 for Ultron, which also gets
     * a small z shift of -3.5/160, and 12.02 for the rest. The push and pop keep each leg's
     * transform from leaking into the next leg.
     */
    static void foot(ModelPart foot, PoseStack pose, VertexConsumer buffer,
                             int style, float age, double speed) {
        pose.m_85836_();
        foot.m_104299_(pose);
        pose.m_85837_(0, (style == 0 ? 12.18 : style == 1 ? 12.16 : 12.02) / 16.0,
                style == 1 ? -3.5 / 160.0 : 0);
        plume(pose, buffer, style, age, speed);
        pose.m_85849_();
    }

    static void plume(PoseStack pose, VertexConsumer b, int style, float age, double speed) {
        Vec3 start = Vec3.f_82478_;
        Vec3 end = new Vec3(0, 0.36 + speed * 0.5, 0);
        // Inverting the current pose matrix and transforming the zero vector gives the local-space
        // point that this pose maps to its origin. It is passed to the drawers as surface.
        Vector3f tip = new Matrix4f(pose.m_85850_().m_252922_()).invert()
                .transformPosition(new Vector3f());
        Vec3 surface = new Vec3(tip.x, tip.y, tip.z);
        pose.m_85836_();
        // Style 3 is drawn without this offset, and its helix call receives end directly.
        if (style != 3) pose.m_85837_(surface.f_82479_, surface.f_82480_, surface.f_82481_);
        switch (style) {
            case 0 -> DoomEffects.stream(pose, b, start, end, surface, age, 0.55F, false, false);
            case 1 -> {
                // Ultron draws two lines: a wide, dimmer outer one, then a thin, brighter core at
                // 60% of the length.
                UltronClient.line(pose, b, start, end, surface, 0.026, 0.7F, 0xf65831);
                UltronClient.line(pose, b, start, end.m_82490_(0.6), surface, 0.009, 0.95F, 0xffe2af);
            }
            case 2 -> ScarletClient.ribbon(pose, b, start, end, surface, 0.02, 0.45F, age, 0);
            // Taking age modulo 200 keeps the phase argument between 0 and 200 however long the
            // player has existed.
            case 3 -> HelmSpellGeometry.draw(b, pose, true, 6, end, age % 200, 1_000_000, false);
            // The staff stream is drawn at twice the normal length.
            case 4 -> DoomEffects.stream(pose, b, start, end.m_82490_(2.0), surface, age, .5F, true, true);
            case 5 -> StarfireClient.stream(pose, b, start, end, surface, age, 0.65F, 0.035);
            // Render only passes styles 0 to 5, so this throws only for another caller's value.
            default -> throw new IllegalArgumentException("Flight style " + style);
        }
        pose.m_85849_();
    }
}
