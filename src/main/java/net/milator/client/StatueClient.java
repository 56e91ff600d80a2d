/*
 * Keeps client-side statue state for players and feeds it into input and rendering. state()
 * records which player IDs are marked active, and tick() turns those IDs into StatueService.CLIENT
 * entries once the player is loaded, sends ability-key input through RiftNetwork and prunes stored
 * poses. freeze() pins a humanoid model to the first pose seen while active, and StoneLayer draws
 * a translucent stone-textured copy over the player. world() runs first in both state() and
 * tick(), so all of this state is wiped whenever the client level object changes. smoke() checks
 * the textures and the mesh output the layer depends on.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.RiftNetwork;
import net.milator.StatueService;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.power.ability.AbilityInstance;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class StatueClient {
    static final ResourceLocation STONE = new ResourceLocation("minecraft", "textures/block/stone.png");
    /**
     * IDs marked active by state(); an ID whose player is not loaded yet is retried on every tick
     * until m_46003_ finds it.
     */
    static final Set<UUID> PENDING = new HashSet<>();
    /**
     * For each player, 18 floats: the three f_10420x fields of each of six model parts, filled by
     * freeze().
     */
    static final Map<UUID, float[]> POSES = new HashMap<>();
    /**
     * The last level seen by world(), compared by identity.
     */
    private static Object world;
    /**
     * held is the last input value sent; ticks counts only END-phase ticks that pass the null
     * level and player check, and drives the five-tick resend.
     */
    private static boolean held; private static int ticks;

    // Drops all client statue state whenever the level changes.
    static void world() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != world) { world = level; StatueService.CLIENT.clear(); PENDING.clear(); POSES.clear(); held = false; }
    }

    /**
     * On deactivation, also drops the pose and the State and, if the player is still loaded,
     * passes the State's saved gravity field to m_20242_.
     */
    public static void state(UUID id, boolean active) {
        world();
        if (active) PENDING.add(id);
        else {
            PENDING.remove(id); POSES.remove(id);
            var old = StatueService.CLIENT.remove(id);
            var minecraft = Minecraft.m_91087_();
            if (old != null && minecraft.f_91073_ != null && minecraft.f_91073_.m_46003_(id) != null) minecraft.f_91073_.m_46003_(id).m_20242_(old.gravity);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        world();
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        // computeIfAbsent keeps the first State for an ID, so it is built only once, from the
        // entity as found on the first tick it is loaded.
        for (var id : PENDING) {
            var entity = minecraft.f_91073_.m_46003_(id);
            if (entity != null) StatueService.CLIENT.computeIfAbsent(id, old -> new StatueService.State(entity));
        }
        boolean input = false;
        var specific = AbilityBarRenderer.getSelectedList();
        // Input is looked for only when f_91080_ is null, m_91302_() is true and an ability list
        // is selected; otherwise input stays false, and a release is sent if it was held.
        if (minecraft.f_91080_ == null && minecraft.m_91302_() && specific != null) {
            AbilityInstance[] actual = specific.getDisplayedAbilities();
            // Scans key slots up to the shorter of the displayed-ability and key arrays; a pressed
            // key counts only if its slot holds the unlocked "statue" ability of
            // StatueService.POWER.
            for (int index = 0; index < Math.min(actual.length, PalladiumKeyMappings.ABILITY_KEYS.length); ++index) {
                var key = PalladiumKeyMappings.ABILITY_KEYS[index];
                if (key != null && key.m_90857_() && actual[index] != null && actual[index].id.equals("statue") && actual[index].isUnlocked() && actual[index].getHolder().getPower().getId().equals(StatueService.POWER)) { input = true; break; }
            }
        }
        // Sends the input when it changes, and again every five ticks while held.
        if (input != held || input && ticks % 5 == 0) { RiftNetwork.statueInput(input); held = input; }
        ++ticks;
        // Keeps POSES keyed only by IDs that still have a State in StatueService.CLIENT.
        POSES.keySet().retainAll(StatueService.CLIENT.keySet());
    }

    // Captures the pose on the first frame as a statue and keeps the model locked to it.
    public static void freeze(HumanoidModel<?> model, LivingEntity entity) {
        if (!StatueService.active(entity)) return;
        // This part order fixes the pose layout: part i uses slots 3i to 3i+2, so index 3
        // (f_102811_) uses slots 9, 10 and 11.
        var parts = new ModelPart[]{model.f_102808_, model.f_102810_, model.f_102812_, model.f_102811_, model.f_102814_, model.f_102813_};
        var pose = POSES.get(entity.m_20148_());
        if (pose == null) {
            pose = new float[18];
            // Only the first call for an ID records the current rotations; every later frame
            // writes them back over the animated values.
            for (int i = 0; i < 6; ++i) { pose[i * 3] = parts[i].f_104203_; pose[i * 3 + 1] = parts[i].f_104204_; pose[i * 3 + 2] = parts[i].f_104205_; }
            POSES.put(entity.m_20148_(), pose);
        }
        for (int i = 0; i < 6; ++i) { parts[i].f_104203_ = pose[i * 3]; parts[i].f_104204_ = pose[i * 3 + 1]; parts[i].f_104205_ = pose[i * 3 + 2]; }
        // f_102809_ is passed the restored f_102808_ after the write-back, so it follows the
        // frozen values.
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /**
     * Adds one StoneLayer per skin name, building its own PlayerModel from f_171166_ when the name
     * is "slim" and from f_171162_ otherwise; skins with no renderer are skipped.
     */
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (var skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            boolean slim = skin.equals("slim");
            if (renderer != null) renderer.m_115326_(new StoneLayer(renderer, new PlayerModel<>(event.getContext().m_174023_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim)));
        }
    }

    static class StoneLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        /**
         * A separate model owned by the layer, so posing it leaves the renderer's own model
         * untouched.
         */
        final PlayerModel<AbstractClientPlayer> stone;
        StoneLayer(PlayerRenderer renderer, PlayerModel<AbstractClientPlayer> stone) { super(renderer); this.stone = stone; }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource source, int light, AbstractClientPlayer entity, float limb, float amount, float partial, float age, float yaw, float pitch) {
            // Nothing is drawn for inactive players or when m_20145_() is true.
            if (!StatueService.active(entity) || entity.m_20145_()) return;
            var player = this.m_117386_();
            player.m_102872_(stone);
            // parts and sculpt list the same twelve fields in matching order, each base part
            // followed by its overlay, so even indices are base parts and odd indices are
            // overlays.
            var parts = new ModelPart[]{player.f_102808_, player.f_102809_, player.f_102810_, player.f_103378_, player.f_102812_, player.f_103374_, player.f_102811_, player.f_103375_, player.f_102814_, player.f_103376_, player.f_102813_, player.f_103377_};
            var sculpt = new ModelPart[]{stone.f_102808_, stone.f_102809_, stone.f_102810_, stone.f_103378_, stone.f_102812_, stone.f_103374_, stone.f_102811_, stone.f_103375_, stone.f_102814_, stone.f_103376_, stone.f_102813_, stone.f_103377_};
            // Base parts are always coated; overlay parts only where the player shows them.
            for (int index = 0; index < parts.length; ++index) { sculpt[index].m_104315_(parts[index]); sculpt[index].f_104207_ = index % 2 == 0 || parts[index].f_104207_; }
            pose.m_85836_();
            // The 1.004 scale enlarges the coating slightly (a 1-unit offset becomes 1.004) so it
            // sits just outside the skin instead of z-fighting with it; the push and pop keep the
            // scale from leaking.
            pose.m_85841_(1.004F, 1.004F, 1.004F);
            // Alpha 0.62 with the STONE texture makes the coating partly see-through.
            stone.m_7695_(pose, source.m_6299_(RenderType.m_110473_(STONE)), light, OverlayTexture.f_118083_, 1, 1, 1, 0.62F);
            pose.m_85849_();
        }
    }

    /**
     * Runs when layers are added and throws on the first missing resource. For both wide and slim
     * layers it draws a model into a standalone 1 << 16 byte quad buffer at light 15728880
     * (0xF000F0) and fails if f_85734_() of the result is 0.
     */
    public static void smoke(EntityRenderersEvent.AddLayers event) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.m_91098_().m_213713_(STONE).isEmpty()) throw new IllegalStateException("Missing stone texture");
        for (var key : List.of("statue", "reserve1", "reserve2", "reserve3")) if (minecraft.m_91098_().m_213713_(new ResourceLocation("sbs", "textures/icon/statue/" + key + ".png")).isEmpty()) throw new IllegalStateException("Missing Statue icon");
        for (ModelLayerLocation location : List.of(ModelLayers.f_171162_, ModelLayers.f_171166_)) {
            var model = new PlayerModel<Player>(event.getContext().m_174023_(location), location == ModelLayers.f_171166_);
            var builder = new BufferBuilder(1 << 16);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
            model.m_7695_(new PoseStack(), builder, 15728880, OverlayTexture.f_118083_, 1, 1, 1, 0.62F);
            var rendered = builder.m_231175_();
            if (rendered.m_231198_().f_85734_() == 0) throw new IllegalStateException("Empty stone coating");
            rendered.m_231200_();
        }
        System.out.println("SKIPZ_STATUE_PASS: four icons, stone texture, normal/slim translucent coating meshes");
    }
}
