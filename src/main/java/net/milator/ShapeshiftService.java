/*
 * Lets a player with the shapeshifter power store other players' game profiles as memories and
 * wear one of them as their shown name and disguise. Memories, cooldown stamps and the "selected"
 * key live in a compound under the player's persistent data, while ACTIVE holds the profile each
 * player is showing right now. Commands and chat click events call remember, become, forget and
 * revert. become only records the selection and calls refresh, and the tick handler re-applies or
 * drops it every tick depending on ready. refresh is the one method that changes ACTIVE, and it
 * also renames the player and pushes the disguise through RiftNetwork.
 */
package net.milator;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;

@Mod.EventBusSubscriber(modid = "sbs")
public final class ShapeshiftService {
    /**
     * Used for the holder lookup, the dampening check and for granting the power in awaken.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "shapeshifter");
    /**
     * Maps a player UUID to the profile they currently show. A missing key means the player
     * appears as themselves. refresh is the only method that adds or removes entries, and stop
     * empties the map, so nothing survives a server restart.
     */
    static final Map<UUID, CompoundTag> ACTIVE = new HashMap<>();
    /**
     * Read by appearance in place of ACTIVE when the player's level flag selects it.
     */
    public static final Map<UUID, CompoundTag> CLIENT = new HashMap<>();

    /**
     * Creates the "sbs_shapeshifter" compound on first use. Callers write the cooldowns and the
     * selection straight into the returned tag.
     */
    public static CompoundTag data(Player player) {
        var root = player.getPersistentData();
        if (!root.m_128441_("sbs_shapeshifter")) root.m_128365_("sbs_shapeshifter", new CompoundTag());
        return root.m_128469_("sbs_shapeshifter");
    }

    /**
     * Keys are remembered players' UUID strings, and values are their serialized profiles with a
     * "Name" entry.
     */
    static CompoundTag memories(Player player) {
        var data = data(player);
        if (!data.m_128441_("memories")) data.m_128365_("memories", new CompoundTag());
        return data.m_128469_("memories");
    }

    /**
     * Returns null while the power is dampened, so ready and capacity treat a dampened player the
     * same as one without the power.
     */
    static IPowerHolder holder(Player player) {
        if (Dampening.blocked(player, POWER)) return null;
        return PowerManager.getPowerHandler(player).map(handler -> handler.getPowerHolders().get(POWER)).orElse(null);
    }

    /**
     * Gate used by remember, become, forget, library and tick. It needs the power holder and none
     * of the Deadman ghost, controlled or possessing states.
     */
    static boolean ready(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && holder(player) != null
                && !DeadmanGhost.active(player) && !DeadmanService.controlled(player)
                && !DeadmanService.possessing(player);
    }

    /**
     * 64 faces when the "archive" ability exists and is unlocked, otherwise 16, including when
     * there is no holder.
     */
    static int capacity(Player player) {
        var holder = holder(player);
        return holder != null && holder.getAbilities().get("archive") != null
                && holder.getAbilities().get("archive").isUnlocked() ? 64 : 16;
    }

    public static CompoundTag appearance(Player player) {
        return (player.m_9236_().f_46443_ ? CLIENT : ACTIVE).get(player.m_20148_());
    }

    /**
     * Clock used for every "scan_at" and "change_at" comparison.
     */
    static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }

    static void tell(ServerPlayer player, String message) {
        player.m_213846_(Component.m_237113_("[Shapeshifter] " + message));
    }

    /**
     * Grants the power only when ServerPowerRules allows it naturally, the player lacks it, and
     * the power is registered. The new id is appended to the player's existing superpower ids
     * rather than replacing them.
     */
    public static boolean awaken(ServerPlayer player) {
        if (!ServerPowerRules.natural(player, POWER)) return false;
        if (holder(player) != null || SuperpowerUtil.hasSuperpower(player, POWER)
                || PowerManager.getInstance(player.m_9236_()).getPower(POWER) == null) return false;
        var powers = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
        powers.add(POWER);
        SuperpowerUtil.setSuperpowerIds(player, powers);
        tell(player, "Bind Remember Player, Remembered Faces and Return to Self in Palladium.");
        return true;
    }

    /**
     * Casts the look ray 12 blocks to the first solid block, then tests every other eligible
     * player's box, inflated by 0.15, between the eye and that block point. The closest hit wins.
     * Distances are squared: with a wall 8 blocks away the limit starts at 64, so a player hit at
     * 5 blocks (25) is chosen and one behind the wall never intersects the clipped segment.
     */
    static ServerPlayer seen(ServerPlayer player) {
        var eye = player.m_146892_();
        var end = eye.m_82549_(player.m_20154_().m_82490_(12));
        var block = player.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).m_82450_();
        ServerPlayer best = null;
        double bestDistance = eye.m_82557_(block);
        for (var other : player.m_284548_().m_6907_()) {
            if (other == player || !other.m_6084_() || other.m_5833_() || other.m_20145_()) continue;
            var hit = other.m_20191_().m_82400_(0.15).m_82371_(eye, block);
            if (hit.isPresent() && hit.get().m_82557_(eye) < bestDistance) {
                best = other;
                bestDistance = hit.get().m_82557_(eye);
            }
        }
        return best;
    }

    public static int remember(ServerPlayer player) {
        var target = seen(player);
        if (target == null) {
            tell(player, "Look at a visible player within twelve blocks.");
            return 0;
        }
        return remember(player, target);
    }

    /**
     * 144 is 12 squared, matching seen's reach. Re-remembering a face already stored skips the
     * capacity check and overwrites it. Rejections return 0, and only the full-memory case tells
     * the player why.
     */
    static int remember(ServerPlayer player, ServerPlayer target) {
        if (!ready(player) || player == target || !target.m_6084_() || target.m_5833_()
                || target.m_20145_() || player.m_9236_() != target.m_9236_()
                || player.m_20280_(target) > 144 || !player.m_142582_(target)) return 0;
        if (data(player).m_128454_("scan_at") > now(player)) return 0;
        var memories = memories(player);
        var key = target.m_20148_().toString();
        if (!memories.m_128441_(key) && memories.m_128440_() >= capacity(player)) {
            tell(player, "Memory full. Forget a face or unlock Expanded Memory.");
            return 0;
        }
        var memory = NbtUtils.m_129230_(new CompoundTag(), target.m_36316_());
        // Oversized profiles (serialized text over 32768 characters) are dropped silently and do
        // not start the cooldown.
        if (memory.toString().length() > 32768) return 0;
        memories.m_128365_(key, memory);
        // The scan cooldown starts only after a successful store, with 40 ticks passed through
        // MutationService.
        data(player).m_128356_("scan_at", now(player) + MutationService.cooldown(player, 40L));
        tell(player, "Remembered " + target.m_36316_().getName()
                + ". Open Remembered Faces to wear this identity.");
        return 1;
    }

    /**
     * Tries an exact key first, then a case-insensitive match on the stored "Name". If two
     * memories share a name, the first one in key iteration order is returned.
     */
    static String find(Player player, String face) {
        var memories = memories(player);
        if (memories.m_128441_(face)) return face;
        for (var key : memories.m_128431_()) {
            if (memories.m_128469_(key).m_128461_("Name").equalsIgnoreCase(face)) return key;
        }
        return null;
    }

    /**
     * Uses a fixed 60-tick change cooldown that is not adjusted by MutationService. Storing
     * "selected" is what keeps the disguise applied, because tick re-reads it. The direct refresh
     * here only makes the change immediate.
     */
    public static int become(ServerPlayer player, String face) {
        if (!ready(player)) return 0;
        var key = find(player, face);
        if (key == null) {
            tell(player, "You must first meet and remember that player.");
            return 0;
        }
        if (data(player).m_128454_("change_at") > now(player)) {
            tell(player, "Wait a moment before changing faces again.");
            return 0;
        }
        data(player).m_128359_("selected", key);
        data(player).m_128356_("change_at", now(player) + 60);
        refresh(player, memories(player).m_128469_(key));
        fx(player);
        return 1;
    }

    /**
     * Skips the ready check so that death and other callers can always clear the disguise. It
     * returns 1 and plays the effect only if a disguise was actually being shown.
     */
    public static int revert(ServerPlayer player) {
        data(player).m_128473_("selected");
        boolean had = ACTIVE.containsKey(player.m_20148_());
        refresh(player, null);
        if (had) fx(player);
        return had ? 1 : 0;
    }

    public static int forget(ServerPlayer player, String face) {
        if (!ready(player)) return 0;
        var key = find(player, face);
        if (key == null) return 0;
        // Clearing the selection first makes sure that tick does not go on showing a face whose
        // memory is being removed.
        if (key.equals(data(player).m_128461_("selected"))) revert(player);
        memories(player).m_128473_(key);
        tell(player, "Face forgotten.");
        return 1;
    }

    /**
     * Each clickable line runs become or forget with the UUID key, which fits
     * StringArgumentType.word and stays unique even when two names match.
     */
    public static int library(ServerPlayer player) {
        if (!ready(player)) return 0;
        var memories = memories(player);
        tell(player, "Remembered Faces " + memories.m_128440_() + "/" + capacity(player)
                + " \u2014 click a name to transform.");
        memories.m_128431_().stream()
                .sorted(Comparator.comparing(key -> memories.m_128469_(key).m_128461_("Name"))).forEach(key -> {
                    player.m_213846_(Component.m_237113_("[" + memories.m_128469_(key).m_128461_("Name") + "] ")
                            .m_130938_(style -> style.m_178520_(0xBBA3FF).m_131142_(
                                    new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                            "/shapeshift become " + key)))
                            .m_7220_(Component.m_237113_("[Forget]").m_130938_(style -> style.m_178520_(0x999999)
                                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                            "/shapeshift forget " + key)))));
                });
        player.m_213846_(Component.m_237113_("[Return to Self]")
                .m_130938_(style -> style.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/shapeshift revert"))));
        return 1;
    }

    /**
     * An empty profile counts as "self". The early return on an unchanged profile keeps the
     * per-tick refresh from re-sending names and disguise packets every tick. RiftNetwork receives
     * an empty compound to mean the disguise is removed.
     */
    static void refresh(ServerPlayer player, CompoundTag profile) {
        if (profile != null && profile.m_128456_()) profile = null;
        if (Objects.equals(ACTIVE.get(player.m_20148_()), profile)) return;
        if (profile == null) ACTIVE.remove(player.m_20148_());
        else ACTIVE.put(player.m_20148_(), profile.m_6426_());
        player.refreshDisplayName();
        player.refreshTabListName();
        RiftNetwork.disguise(player, profile == null ? new CompoundTag() : profile);
        org.slf4j.LoggerFactory.getLogger("sbs.shapeshifter").info(
                "Shapeshifter {} ({}) display identity: {}", player.m_36316_().getName(),
                player.m_20148_(), profile == null ? "self" : profile.m_128461_("Name"));
    }

    /**
     * Spawns 30 purple dust particles one block above the player's position, plus a sound, at each
     * visible change.
     */
    static void fx(ServerPlayer player) {
        player.m_284548_().m_8767_(new DustParticleOptions(
                new org.joml.Vector3f(0.65F, 0.4F, 1.0F), 1.1F), player.m_20185_(),
                player.m_20186_() + 1, player.m_20189_(), 30, 0.35, 0.65, 0.35, 0.02);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.7F, 0.8F);
    }

    /**
     * LOWEST priority makes this run after other handlers, so the disguised name is the one that
     * sticks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void name(PlayerEvent.NameFormat event) {
        var profile = appearance(event.getEntity());
        if (profile != null) event.setDisplayname(Component.m_237113_(profile.m_128461_("Name")));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tab(PlayerEvent.TabListNameFormat event) {
        var profile = appearance(event.getEntity());
        if (profile != null) event.setDisplayName(Component.m_237113_(profile.m_128461_("Name")));
    }

    /**
     * Runs on the server at the END phase. When ready fails (dampening, Deadman states), the
     * disguise is cleared but "selected" is kept, so it comes back on the first tick that ready
     * passes again.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        var selected = data(player).m_128461_("selected");
        if (!selected.isEmpty() && ready(player))
            refresh(player, memories(player).m_128469_(selected));
        else if (ACTIVE.containsKey(player.m_20148_())) refresh(player, null);
    }

    /**
     * Lets a newly arrived player see every disguise already active. Without it, they would only
     * learn of disguises changed later.
     */
    static void sendAll(ServerPlayer player) {
        for (var entry : ACTIVE.entrySet())
            RiftNetwork.disguiseTo(player, entry.getKey(), entry.getValue());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sendAll(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendAll(player);
            player.refreshDisplayName();
            player.refreshTabListName();
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player, null);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        var copy = data(event.getOriginal()).m_6426_();
        copy.m_128473_("selected");
        event.getEntity().getPersistentData().m_128365_("sbs_shapeshifter", copy);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) revert(player);
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent ignored) { ACTIVE.clear(); }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // The bare command and "faces" both open the library.
        event.getDispatcher().register(Commands.m_82127_("shapeshift")
                .executes(c -> library(c.getSource().m_81375_()))
                .then(Commands.m_82127_("remember").executes(c -> remember(c.getSource().m_81375_())))
                .then(Commands.m_82127_("faces").executes(c -> library(c.getSource().m_81375_())))
                .then(Commands.m_82127_("revert").executes(c -> revert(c.getSource().m_81375_())))
                .then(Commands.m_82127_("become").then(Commands.m_82129_("face", StringArgumentType.word())
                        .executes(c -> become(c.getSource().m_81375_(),
                                StringArgumentType.getString(c, "face")))))
                .then(Commands.m_82127_("forget").then(Commands.m_82129_("face", StringArgumentType.word())
                        .executes(c -> forget(c.getSource().m_81375_(),
                                StringArgumentType.getString(c, "face"))))));
    }
}
