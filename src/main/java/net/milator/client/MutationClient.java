/*
 * Tracks a per-player mutation seed and growth timer received from MutationNetwork, and draws the
 * matching MutationModel on players. state() stores each player's seed together with the local
 * clock tick at which growth completes. tick() advances that clock, and prepare() clears all
 * cached state whenever the client level instance changes. The Changes render layer, the
 * first-person arm handler and the body-part and armor hooks look up the same seen map. They draw
 * or hide limbs only for players that visible() accepts. Models are cached per seed and skin
 * slimness in a bounded least-recently-used map.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.BeastBoyService;
import net.milator.ClayfaceService;
import net.milator.DeadmanGhost;
import net.milator.DeadmanService;
import net.milator.MutationGenome;
import net.milator.MutationNetwork;
import net.milator.NegativeManService;
import net.threetag.palladium.entity.BodyPart;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class MutationClient {
    /**
     * end is the clock value at which growth reaches full size, and seed selects the genome and
     * model.
     */
    record Seen(long seed, int end) {
    }

    static final Map<UUID, Seen> seen = new HashMap<>();
    /**
     * Compared only by identity with the current client level, so a new level, or a null one after
     * leaving, wipes seen, models and clock.
     */
    static Object world;
    static int clock;
    /**
     * Passing true as the last constructor argument orders entries by access, so the first key is
     * always the least recently used one.
     */
    static final Map<String, MutationModel> models = new LinkedHashMap<>(32, 0.75F, true);

    static void prepare() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (world != level) {
            world = level;
            seen.clear();
            models.clear();
            clock = 0;
        }
    }

    public static void state(MutationNetwork.State state) {
        prepare();
        // Values outside 0 to 60 are ignored outright, leaving any earlier entry for that player
        // unchanged.
        if (state.unfolding() < 0 || state.unfolding() > 60) return;
        // For example, unfolding 60 received at clock 100 stores end 160, and growth() climbs from
        // its floor to full over those 60 ticks.
        seen.put(state.player(), new Seen(state.seed(), clock + state.unfolding()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        prepare();
        // The clock stays still while m_91104_() returns true, which also freezes every player's
        // growth.
        if (!Minecraft.m_91087_().m_91104_()) clock++;
    }

    static MutationModel model(long seed, boolean slim) {
        // Slim and wide skins get separate models because limb widths differ.
        var key = seed + ":" + slim;
        var model = models.get(key);
        if (model == null) {
            model = new MutationModel(seed, slim);
            // When the cache holds 128 models, the least recently used one is dropped before the
            // new one is inserted.
            if (models.size() >= 128) models.remove(models.keySet().iterator().next());
            models.put(key, model);
        }
        return model;
    }

    static boolean visible(AbstractClientPlayer player) {
        // Skip players that are hidden or drawn by another replacement renderer.
        return !player.m_20145_() && !player.m_5833_() && !DeadmanClient.ghostRendering
                && !DeadmanGhost.active(player) && !DeadmanService.possessing(player)
                && !NegativeManService.projecting(player)
                && BeastBoyService.form(player).m_128456_()
                && LokiClient.face(player.m_20148_()) == null && ShapeshiftClient.face(player.m_20148_()) == null
                && !ClayfaceService.CLIENT.containsKey(player.m_20148_());
    }

    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (var skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) renderer.m_115326_(new Changes(renderer));
        }
    }

    public static void hide(LivingEntity entity, BodyPart.ModifiedBodyPartResult result) {
        if (!(entity instanceof AbstractClientPlayer player) || !visible(player)) return;
        var data = seen.get(player.m_20148_());
        if (data == null) return;
        var genome = MutationGenome.from(data.seed);
        // Only form 3 hides a limb: the arm on the side given by left(), along with its overlay
        // layer.
        if (genome.form() == 3) {
            result.hide(genome.left() ? BodyPart.LEFT_ARM : BodyPart.RIGHT_ARM);
            result.hide(genome.left() ? BodyPart.LEFT_ARM_OVERLAY : BodyPart.RIGHT_ARM_OVERLAY);
        }
    }

    public static void hideArmor(LivingEntity entity, HumanoidModel<?> model) {
        if (!(entity instanceof AbstractClientPlayer player) || !visible(player)) return;
        var data = seen.get(player.m_20148_());
        if (data == null) return;
        var genome = MutationGenome.from(data.seed);
        if (genome.form() != 3) return;
        // The armor arm on the same side is hidden, so armor does not cover the arm that
        // MutationModel draws in its place.
        if (genome.left()) model.f_102812_.f_104207_ = false;
        else model.f_102811_.f_104207_ = false;
    }

    static float growth(Seen data, float partialTick) {
        // Growth is 1 minus the remaining ticks over 60, clamped to the range 0.05 to 1. With end
        // 160 at clock 130 and partialTick 0, that is 1 - 30/60 = 0.5. At clock 100 it clamps up
        // to 0.05, and from clock 160 on it stays at 1.
        return Math.max(.05F, Math.min(1, 1 - (data.end - clock - partialTick) / 60));
    }

    static final class Changes extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        Changes(PlayerRenderer renderer) {
            super(renderer);
        }

        @Override
        public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                           float animation, float speed, float partialTick, float age, float yaw, float pitch) {
            var data = seen.get(player.m_20148_());
            if (data == null || !visible(player)) return;
            // Models are reused through the LRU cache, so this call allocates only on a miss.
            var model = model(data.seed, player.m_108564_().equals("slim"));
            var players = m_117386_();
            for (var part : MutationModel.PARTS) {
                var source = switch (part) {
                    case "head" -> players.f_102808_;
                    case "body" -> players.f_102810_;
                    case "left_arm" -> players.f_102812_;
                    case "right_arm" -> players.f_102811_;
                    case "left_leg" -> players.f_102814_;
                    // The default case covers "right_leg" and any other name in PARTS, all drawn
                    // on the same limb.
                    default -> players.f_102813_;
                };
                stack.m_85836_();
                // The part's current pose is applied so the mutation follows the animated limb.
                // The push and pop around it stop transforms from one part leaking into the next.
                source.m_104299_(stack);
                model.render(part, stack, buffers, light, growth(data, partialTick));
                stack.m_85849_();
            }
        }
    }

    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        var player = event.getPlayer();
        var data = seen.get(player.m_20148_());
        if (data == null || !visible(player)) return;
        boolean left = event.getArm() == HumanoidArm.LEFT;
        var model = model(data.seed, player.m_108564_().equals("slim"));
        var stack = event.getPoseStack();
        stack.m_85836_();
        // The arm offset of ±0.3125 and the height of 0.125 are 5/16 and 2/16 of a block, shifting
        // the model onto the first-person arm for each side. partialTick 0 is passed to growth()
        // because the event supplies none here.
        stack.m_85837_(left ? .3125 : -.3125, .125, 0);
        model.render(left ? "left_arm" : "right_arm", stack, event.getMultiBufferSource(), event.getPackedLight(), growth(data, 0));
        // When this arm is the one that form 3 replaces, the event is cancelled so the normal arm
        // is not drawn; the mutation arm above is still drawn either way.
        if (model.genome.form() == 3 && model.genome.left() == left) event.setCanceled(true);
        stack.m_85849_();
    }
}
