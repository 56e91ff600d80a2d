/*
 * Client side of the Iceman power: it keeps the latest status per entity and a short queue of
 * effect frames from the network, ages both on a shared tick clock, and draws from them. status()
 * and frame() store entries stamped with the current clock. tick() advances the clock and drops
 * expired entries. prepare(), called first by most entry points, wipes everything when the client
 * level object changes. form() decides when a player gets the ice body, which the IceBody layer
 * and the first-person arm handler draw; pose() raises the main arm while casting, and render()
 * draws effect geometry and frost cages as lines.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.Dampening;
import net.milator.IcemanNetwork;
import net.milator.IcemanService;

@Mod.EventBusSubscriber(
        modid = "sbs",
        value = Dist.CLIENT
)
public final class IcemanClient {
    public static final ResourceLocation SKIN = new ResourceLocation("sbs", "textures/entity/iceman.png");
    public static final ResourceLocation SLIM = new ResourceLocation("sbs", "textures/entity/iceman_slim.png");

    /**
     * born is the clock value when the entry arrived; each age below is clock minus born.
     */
    record Seen(IcemanNetwork.Status state, int born) {}
    record Effect(IcemanNetwork.Frame frame, int born) {}

    static final Map<Integer, Seen> states = new HashMap<>();
    static final ArrayDeque<Effect> effects = new ArrayDeque<>();
    static Object world;
    static int clock;

    static void prepare() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The level is compared by identity only, so any new level instance, or a change to null,
        // resets the clock and both collections.
        if (world != level) {
            world = level;
            clock = 0;
            states.clear();
            effects.clear();
        }
    }

    public static void status(IcemanNetwork.Status status) {
        prepare();
        states.put(status.entity(), new Seen(status, clock));
    }

    public static void frame(IcemanNetwork.Frame frame) {
        prepare();
        while (effects.size() >= 100) effects.removeFirst();
        effects.addLast(new Effect(frame, clock));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        prepare();
        // The clock does not advance while this check is true, so all ages and expiries pause with
        // it.
        if (!Minecraft.m_91087_().m_91104_()) clock++;
        // A status that is not refreshed expires after 30 ticks: stored at clock 10, it is removed
        // at clock 41.
        states.values().removeIf(value -> clock - value.born > 30);
        // Frames live for their own tick count: one born at 5 with ticks() of 8 is removed at
        // clock 13.
        effects.removeIf(value -> clock - value.born >= value.frame.ticks());
    }

    static boolean form(AbstractClientPlayer player) {
        Seen value = states.get(player.m_19879_());
        return value != null && value.state.form()
            && !player.m_20145_() && !player.m_5833_()
            && !DeadmanClient.ghostRendering
            && !Dampening.blocked(player, IcemanService.POWER);
    }

    public static void pose(HumanoidModel<?> model, LivingEntity entity) {
        prepare();
        Seen value = states.get(entity.m_19879_());
        // The arm is held up while the age is below casting(): with casting 10 and born 20 it
        // applies through clock 29 and stops at 30.
        if (value == null || value.state.casting() <= clock - value.born
            || entity.m_5803_() || entity.m_20159_()) return;
        ModelPart arm = entity.m_5737_() == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        arm.f_104203_ = -1.35F;
        arm.f_104204_ = entity.m_5737_() == HumanoidArm.RIGHT ? -0.15F : 0.15F;
        arm.f_104205_ = entity.m_5737_() == HumanoidArm.RIGHT ? -0.12F : 0.12F;
        if (model instanceof PlayerModel<?> player) {
            // The sleeves copy the arm pose so the overlay layer follows the raised arm.
            player.f_103375_.m_104315_(player.f_102811_);
            player.f_103374_.m_104315_(player.f_102812_);
        }
    }

    public static void body(
        PlayerModel<?> model,
        IcemanRig rig,
        PoseStack pose,
        MultiBufferSource buffer,
        int light,
        boolean slim
    ) {
        // The rig takes the current model pose before rendering so the ice body matches the
        // player's animation.
        rig.copy(model);
        rig.m_7695_(pose,
            buffer.m_6299_(RenderType.m_110458_(slim ? SLIM : SKIN)),
            light, OverlayTexture.f_118083_,
            1, 1, 1, 1);
    }

    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (String type : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(type);
            if (renderer != null) renderer.m_115326_(new IceBody(renderer));
        }
    }

    static final class IceBody
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        /**
         * Two rigs, one per arm width, are built once per layer and reused every frame.
         */
        final IcemanRig wide = new IcemanRig(false);
        final IcemanRig slim = new IcemanRig(true);

        IceBody(PlayerRenderer renderer) {
            super(renderer);
        }

        @Override
        public void m_6494_(
            PoseStack pose,
            MultiBufferSource buffer,
            int light,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
        ) {
            // The model name "slim" selects both the slim rig and the slim texture.
            if (IcemanClient.form(player)) IcemanClient.body(m_117386_(),
                player.m_108564_().equals("slim") ? slim : wide,
                pose,
                buffer,
                light,
                player.m_108564_().equals("slim"));
        }
    }

    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        if (!form(event.getPlayer())) return;
        PlayerRenderer renderer = (PlayerRenderer) Minecraft.m_91087_().m_91290_()
            .m_114382_(event.getPlayer());
        boolean slim = event.getPlayer().m_108564_().equals("slim");
        // A new rig is made for each event; only the requested arm takes its pose from the
        // renderer's model before being drawn.
        IcemanRig rig = new IcemanRig(slim);
        ModelPart part = event.getArm() == HumanoidArm.RIGHT ? rig.f_102811_ : rig.f_102812_;
        part.m_104315_(event.getArm() == HumanoidArm.RIGHT
            ? renderer.m_7200_().f_102811_
            : renderer.m_7200_().f_102812_);
        part.m_104301_(
            event.getPoseStack(),
            event.getMultiBufferSource().m_6299_(RenderType.m_110458_(slim ? SLIM : SKIN)),
            event.getPackedLight(),
            OverlayTexture.f_118083_
        );
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        prepare();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffer = minecraft.m_91269_().m_110104_();
        VertexConsumer lines = buffer.m_6299_(YakaTrailRenderType.LINE);
        // 16384 is 128 squared and 9216 below is 96 squared; effects and cages beyond these values
        // from the camera are skipped.
        for (Effect value : effects) if (value.frame.from().m_82557_(camera) < 16384) {
            IcemanEffects.geometry(
                event.getPoseStack(),
                lines,
                value.frame,
                camera,
                clock - value.born + event.getPartialTick()
            );
        }
        for (Seen value : states.values()) {
            IcemanNetwork.Status status = value.state;
            Entity entity = minecraft.f_91073_.m_6815_(status.entity());
            // the local player's own cage is skipped in first person
            if (entity == null || !entity.m_6084_()
                || entity == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) continue;
            if (entity.m_20182_().m_82557_(camera) > 9216) continue;
            // While the age is below frozen() the cage is strong at 0.72; otherwise chill sets it,
            // so chill 60 gives 0.15, chill 96 or more caps at 0.24, and chill 0 gives no cage.
            float alpha = status.frozen() > clock - value.born
                ? .72F
                : Math.min(.24F, status.chill() / 400F);
            if (alpha > 0) IcemanEffects.cage(
                event.getPoseStack(),
                lines,
                entity.m_20318_(event.getPartialTick()),
                camera,
                entity.m_20205_() * .65,
                entity.m_20206_(),
                alpha,
                clock + event.getPartialTick()
            );
        }
        // Effect lines and cage lines share one buffer and are submitted together once after both
        // loops.
        buffer.m_109912_(YakaTrailRenderType.LINE);
    }
}
