/*
 * Lets a player with the sbs:deadman Palladium power take over a nearby mob or player. While in
 * control, the host body follows the player, the player's own superpowers are swapped for borrowed
 * copies of the host's, and a "possession" energy bar drains until the session ends. Server state
 * lives in SESSIONS (possessor UUID to Session) and HOSTS (host UUID to possessor UUID); enter
 * fills both and release empties both, while client-side checks read CLIENT snapshots instead. A
 * recovery tag on the player and a host-state tag on the host let the login and level-join
 * handlers undo a session that ended without release. Forge event handlers tick each session,
 * redirect damage and deaths, and end sessions on logout, dimension change, travel and server
 * stop; the /deadman commands are the entry points.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.network.UpdatePowersMessage;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.energybar.EnergyBar;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs")
public final class DeadmanService {
    /**
     * Key of the possession power itself: holder looks it up by this id, and enter and release
     * skip it when stashing, lending and removing powers, so the spirit holder and its meter stay
     * on the player throughout.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "deadman");
    /**
     * Live sessions keyed by possessor UUID, held only in memory; the stop handler releases every
     * entry, and the recovery tag covers sessions lost without release.
     */
    static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Reverse index from host UUID to possessor UUID, kept in step with SESSIONS; it is how
     * controlled, the tick skip and the command block recognise a driven body.
     */
    static final Map<UUID, UUID> HOSTS = new HashMap<>();
    /**
     * Client-side view keyed by player UUID; the keys read from it here (host, host_uuid, width,
     * height, eye) match those snapshot writes.
     */
    public static final Map<UUID, CompoundTag> CLIENT = new HashMap<>();
    public static final Set<UUID> CLIENT_DORMANT = new HashSet<>();
    /**
     * Re-entry flag for hit, set only while a redirected hurt call runs on the host.
     */
    static boolean damageForward;
    /**
     * Order matters: applyStats copies the host's value for indexes 0 to 5, with fallbacks 20, 2
     * and 0.1 tied to indexes 0, 1 and 2, and gives flight bonuses only at indexes 6 and 7.
     */
    static final String[] ATTRS = {
            "minecraft:generic.max_health", "minecraft:generic.attack_damage", "minecraft:generic.movement_speed",
            "minecraft:generic.armor", "minecraft:generic.armor_toughness", "minecraft:generic.knockback_resistance",
            "palladium:flight_speed", "palladium:levitation_speed"
    };

    /**
     * Name-based UUID, so the same attribute id always yields the same modifier UUID, even across
     * restarts; clearStats and applyStats rely on this to remove modifiers added earlier.
     */
    static UUID modifier(String id) {
        return UUID.nameUUIDFromBytes(("sbs.deadman." + id).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates the "sbs_deadman" compound on first use, so callers can write release_at, drain_at,
     * recovery, restore_health, restore_tick and initialized into the player's persistent data
     * without null checks.
     */
    public static CompoundTag data(Player player) {
        var data = player.getPersistentData();
        if (!data.m_128441_("sbs_deadman")) data.m_128365_("sbs_deadman", new CompoundTag());
        return data.m_128469_("sbs_deadman");
    }

    /**
     * Returns null when Dampening blocks the power or the entity has no such holder; every active,
     * trained and meter check goes through here, so dampening makes tick release a running
     * session.
     */
    public static IPowerHolder holder(LivingEntity entity) {
        if (Dampening.blocked(entity, POWER)) return null;
        return PowerManager.getPowerHandler(entity).map(h -> h.getPowerHolders().get(POWER)).orElse(null);
    }

    public static boolean active(LivingEntity entity) {
        return holder(entity) != null;
    }

    /**
     * False when the power is absent; otherwise the ability id must exist in the holder and be
     * unlocked.
     */
    public static boolean trained(Player player, String id) {
        var holder = holder(player);
        return holder != null && holder.getAbilities().containsKey(id) && holder.getAbilities().get(id).isUnlocked();
    }

    /**
     * Gives the same answer as active; enter, fall, tick and snapshot's dormant flag call it under
     * this name.
     */
    public static boolean manifested(Player player) {
        return active(player);
    }

    /**
     * The level's client flag picks the map: client code sees only CLIENT snapshots, server code
     * sees SESSIONS.
     */
    public static boolean possessing(Player player) {
        return player.m_9236_().f_46443_ ? CLIENT.containsKey(player.m_20148_()) : SESSIONS.containsKey(player.m_20148_());
    }

    /**
     * On the client every snapshot is scanned for a matching host_uuid, so the cost grows with
     * CLIENT's size; the server does a single HOSTS lookup.
     */
    public static boolean controlled(Entity entity) {
        return entity.m_9236_().f_46443_
                ? CLIENT.values().stream().anyMatch(state -> state.m_128403_("host_uuid")
                && state.m_128342_("host_uuid").equals(entity.m_20148_()))
                : HOSTS.containsKey(entity.m_20148_());
    }

    /**
     * On the client the host is found by its network id from the snapshot, and the UUID check
     * rejects an entity that now carries that id but is not the recorded host.
     */
    public static LivingEntity equipmentHost(Player player) {
        if (!player.m_9236_().f_46443_) return host(player);
        var state = CLIENT.get(player.m_20148_());
        if (state == null) return null;
        return player.m_9236_().m_6815_(state.m_128451_("host")) instanceof LivingEntity host
                && host.m_20148_().equals(state.m_128342_("host_uuid")) ? host : null;
    }

    public static LivingEntity host(Player player) {
        var session = SESSIONS.get(player.m_20148_());
        return session == null ? null : session.host;
    }

    /**
     * A player host's own persistent data holds state while possessed; with a mob host or none,
     * the possessor's data is used.
     */
    public static CompoundTag stateRoot(Player player) {
        var host = host(player);
        return host instanceof ServerPlayer ? host.getPersistentData() : player.getPersistentData();
    }

    /**
     * Null whenever the power is inactive; enter refuses and tick releases when this is null.
     */
    public static EnergyBar meter(Player player) {
        var holder = holder(player);
        return holder == null ? null : holder.getEnergyBars().get("possession");
    }

    /**
     * Clock for release_at and drain_at, counted in game ticks, where 20 ticks is one second.
     */
    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    static void tell(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_("[Deadman] " + message), true);
    }

    /**
     * The highest unlocked tier wins: reservoir3 alone gives 500 even if reservoir1 is locked, and
     * no tier gives 100.
     */
    static int capacity(Player player) {
        return trained(player, "reservoir3") ? 500 : trained(player, "reservoir2") ? 350
                : trained(player, "reservoir1") ? 200 : 100;
    }

    /**
     * Captures at entry everything release must put back: the possessor's health, hotbar slot,
     * position, superpower ids and serialised powers, plus the host's flags. Originals keeps the
     * live holder objects taken off the player; borrowed keeps the wrappers lent from the host.
     */
    static final class Session {
        final ServerPlayer owner;
        final LivingEntity host;
        final float health;
        final int selected;
        final Vec3 entry;
        final List<ResourceLocation> ids;
        final CompoundTag powerData;
        final Map<ResourceLocation, IPowerHolder> originals = new HashMap<>();
        final Map<ResourceLocation, BorrowedPowerHolder> borrowed = new HashMap<>();
        final boolean invisible, noGravity, noPhysics, noAi;
        final CompoundTag traits;

        Session(ServerPlayer owner, LivingEntity host) {
            this.owner = owner;
            this.host = host;
            health = owner.m_21223_();
            selected = owner.m_150109_().f_35977_;
            entry = owner.m_20182_();
            ids = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(owner));
            // Serialised state of every possessor power; release rebuilds the handler from this,
            // and enter hands each borrowed holder its matching sub-tag.
            powerData = ((PowerHandler) PowerManager.getPowerHandler(owner).orElseThrow()).toNBT().m_6426_();
            invisible = host.m_20145_();
            noGravity = host.m_20068_();
            noPhysics = host.f_19794_;
            // Non-mob hosts record noAi as false, and their traits are an empty tag, so the
            // flight, water and climb checks read false for player hosts.
            noAi = host instanceof Mob mob && mob.m_21525_();
            traits = host instanceof Mob mob ? BeastBoyService.genome(mob) : new CompoundTag();
        }
    }

    /**
     * Casts from the eyes 16 blocks, or 32 with reach, stopping at the first block. Each visible
     * living mob or player near that segment has its box grown by 0.15 and clipped against it, and
     * the nearest hit wins. Example: a wall at 10 blocks gives distance 100 squared; a mob hit at
     * 6 (36) replaces it, then one at 4 (16) wins.
     */
    public static LivingEntity seen(ServerPlayer player) {
        var eye = player.m_146892_();
        var end = eye.m_82549_(player.m_20154_().m_82490_(trained(player, "reach") ? 32 : 16));
        var hit = player.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).m_82450_();
        LivingEntity best = null;
        // Squared distances are compared throughout, so no square roots are needed.
        double distance = eye.m_82557_(hit);
        for (var candidate : player.m_284548_().m_6443_(
                LivingEntity.class, new AABB(eye, hit).m_82400_(1), entity -> entity != player && entity.m_6084_()
                        && !entity.m_20145_() && (entity instanceof Mob || entity instanceof ServerPlayer))) {
            var box = candidate.m_20191_().m_82400_(0.15);
            var impact = box.m_82371_(eye, hit);
            if (impact.isPresent() && eye.m_82557_(impact.get()) < distance) {
                best = candidate;
                distance = eye.m_82557_(impact.get());
            }
        }
        return best;
    }

    /**
     * Returns 0 with a hint when nothing is in sight; otherwise returns whatever enter returns.
     */
    public static int possess(ServerPlayer player) {
        var target = seen(player);
        if (target == null) {
            tell(player, "Look directly at a living host within range.");
            return 0;
        }
        return enter(player, target);
    }

    static int enter(ServerPlayer player, LivingEntity target) {
        if (RogueService.borrows(player, POWER)) return 0;
        // The lambda re-runs enter itself when the deferred step fires; returning 1 here means the
        // request was accepted, not that possession has started.
        if (DeadmanTransitions.defer(player, () -> enter(player, target), false)) return 1;
        var meter = meter(player);
        // Every failure here returns 0 silently. The player needs at least 20 energy and an
        // expired release cooldown, neither side may be in a session or under Starro control, both
        // must share a level, and mount checks apply to both sides.
        if (!active(player) || !manifested(player) || !player.m_6084_() || player.m_5833_()
                || possessing(player) || controlled(player) || controlled(target)
                || StarroService.controlled(player) || StarroService.controlled(target)
                || target == player || !target.m_6084_() || target.m_9236_() != player.m_9236_()
                || target.m_20159_() || player.m_20159_() || target.m_20160_()
                || meter == null || meter.get() < 20 || now(player) < data(player).m_128454_("release_at")) return 0;
        // A player host also needs the human_host ability, server PvP enabled, and permission for
        // the possessor to harm that player; creative, spectator or possessing players are
        // refused.
        if (target instanceof ServerPlayer hostPlayer && (!trained(player, "human_host")
                || !player.f_8924_.m_129799_() || !player.m_7099_(hostPlayer)
                || hostPlayer.m_7500_() || hostPlayer.m_5833_() || possessing(hostPlayer))) {
            tell(player, "Human hosts require Human Possession and enabled PvP; creative and spectator players are protected.");
            return 0;
        }
        // Because && binds tighter than ||, this refuses bodies that are neither mobs nor players,
        // wider than 8, or taller than 12.
        if (!(target instanceof Mob) && !(target instanceof ServerPlayer) || target.m_20205_() > 8 || target.m_20206_() > 12) {
            tell(player, "This body cannot safely be possessed.");
            return 0;
        }
        // A Beast Boy form must revert successfully or possession aborts, whereas an animal
        // channel form is reverted without checking the result.
        if (!BeastBoyService.form(player).m_128456_() && BeastBoyService.revert(player, false) == 0) return 0;
        if (!AnimalChannelService.form(player).m_128456_()) AnimalChannelService.revert(player, true);
        player.m_6915_();
        if (target instanceof ServerPlayer hostPlayer) {
            hostPlayer.m_6915_();
            DeadmanFlight.restore(hostPlayer);
        }
        // Built before any change to the player, so the snapshot holds pre-possession health,
        // slot, position and powers.
        var session = new Session(player, target);
        SESSIONS.put(player.m_20148_(), session);
        DeadmanFlight.restore(player);
        player.f_19794_ = false;
        player.m_20242_(false);
        // Written right after SESSIONS; from here until release both maps must agree.
        HOSTS.put(target.m_20148_(), player.m_20148_());
        // Restored on login if the session never ended cleanly.
        var recovery = new CompoundTag();
        var ids = new ListTag();
        for (var id : session.ids) ids.add(StringTag.m_129297_(id.toString()));
        recovery.m_128365_("ids", ids);
        recovery.m_128365_("powers", session.powerData.m_6426_());
        recovery.m_128350_("health", session.health);
        recovery.m_128405_("selected", session.selected);
        data(player).m_128365_("recovery", recovery);
        // Host flags go into the host's own persistent data, so restoreHost can undo them from the
        // join handler even after a restart.
        var hostState = new CompoundTag();
        hostState.m_128379_("invisible", session.invisible);
        hostState.m_128379_("gravity", session.noGravity);
        hostState.m_128379_("physics", session.noPhysics);
        hostState.m_128379_("ai", session.noAi);
        target.getPersistentData().m_128365_("sbs_deadman_host", hostState);
        var handler = (PowerHandler) PowerManager.getPowerHandler(player).orElseThrow();
        // Iterates a copy because removePowerHolder changes the live map; the stashed holder
        // objects are put back unchanged on release.
        for (var entry : new HashMap<>(handler.getPowerHolders()).entrySet()) {
            if (entry.getKey().equals(POWER)) continue;
            session.originals.put(entry.getKey(), entry.getValue());
            handler.removePowerHolder(entry.getKey());
        }
        var guest = new HashMap<>(PowerManager.getPowerHandler(target)
                .map(source -> new HashMap<>(source.getPowerHolders())).orElseGet(HashMap::new));
        // Clears keyPressed on the host's abilities so a key held by the host is not treated as
        // pressed by the possessor.
        for (var holder : guest.values()) for (var ability : holder.getAbilities().values()) ability.keyPressed = false;
        // The host's powers are lent to the possessor for the duration of the session.
        var finalIds = new ArrayList<ResourceLocation>();
        finalIds.add(POWER);
        // finalIds starts with the spirit power, then adds each host power except the spirit and
        // One For All ones; those two are never lent.
        for (var entry : guest.entrySet()) {
            if (entry.getKey().equals(POWER) || entry.getKey().equals(OneForAllService.POWER)) continue;
            finalIds.add(entry.getKey());
            // Each wrapper gets the session, the host's holder and the possessor's saved sub-tag
            // for that power, then copies the host holder's state and ticks once so it is current
            // before syncing.
            var holder = new BorrowedPowerHolder(session, entry.getValue(),
                    session.powerData.m_128469_(entry.getKey().toString()));
            handler.setPowerHolder(entry.getValue().getPower(), holder);
            holder.fromNBT(entry.getValue().toNBT(false).m_6426_());
            session.borrowed.put(entry.getKey(), holder);
            holder.tick();
        }
        SuperpowerUtil.setSuperpowerIds(player, finalIds);
        // The host is hidden, weightless and non-colliding; a mob also has its AI, path and target
        // stopped so it cannot act on its own.
        target.m_6842_(true);
        target.m_20242_(true);
        target.f_19794_ = true;
        if (target instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_21573_().m_26573_();
            mob.m_6710_(null);
        }
        player.m_6021_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        player.m_146922_(target.m_146908_());
        player.m_146926_(target.m_146909_());
        // Takes a player host's selected slot, or 0 for a mob, and sends it so the client's hotbar
        // matches.
        player.m_150109_().f_35977_ = target instanceof Player other ? other.m_150109_().f_35977_ : 0;
        player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(player.m_150109_().f_35977_));
        // Recomputing size fires EntityEvent.Size, which size answers from SESSIONS, so the
        // session must already be stored at this point.
        player.m_6210_();
        // Stats come first so max health already reflects the host; a zombie with 20 max health at
        // 12 health leaves the player at 12.
        applyStats(player, session);
        player.m_21153_(Math.min(player.m_21233_(), target.m_21223_()));
        // Entry costs 10 energy, although 20 is required to start.
        meter.add(-10);
        // The first tick drain comes one second later.
        data(player).m_128356_("drain_at", now(player) + 20);
        syncPowers(player);
        sync(player);
        RiftNetwork.deadmanHotbar(player);
        fx(player);
        if (target instanceof ServerPlayer hostPlayer) {
            hostPlayer.m_9213_(player);
            hostPlayer.m_213846_(Component.m_237113_("Deadman has possessed you. Your body and inventory are under their control until they leave or exhaust their energy."));
        }
        tell(player, "Possessing " + target.m_7755_().getString() + ". Bind Release Host and Host Inventory.");
        return 1;
    }

    /**
     * Sends the full power id list plus the ids the player now holds to them and every tracking
     * player, resyncs each ability's state, and then sends the custom payload.
     */
    static void syncPowers(ServerPlayer player) {
        var visible = new ArrayList<>(((PowerHandler) PowerManager.getPowerHandler(player).orElseThrow())
                .getPowerHolders().keySet());
        new UpdatePowersMessage(player, new ArrayList<>(PowerManager.getInstance(player.m_9236_()).getIds()),
                visible).sendToTrackingAndSelf(player);
        for (var holder : ((PowerHandler) PowerManager.getPowerHandler(player).orElseThrow()).getPowerHolders().values()) {
            for (var ability : holder.getAbilities().values()) ability.syncState(player);
        }
        RiftNetwork.deadmanPowers(player);
    }

    /**
     * Removes the old modifier before adding so repeated calls never stack. With a null session
     * every amount stays 0, so the call only strips modifiers.
     */
    static void applyStats(ServerPlayer player, Session session) {
        for (int index = 0; index < ATTRS.length; index++) {
            var attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(ATTRS[index]));
            var instance = attribute == null ? null : player.m_21051_(attribute);
            if (instance == null) continue;
            instance.m_22120_(modifier(ATTRS[index]));
            double amount = 0;
            // The first six attributes copy the host's values; missing ones fall back to player defaults.
            if (session != null && index < 6) {
                var host = session.host.m_21051_(attribute);
                // The difference between host and player values is read through the same call on
                // both. Example: host 40 max health, player 20, gives +20; a host without attack
                // damage uses 2 minus the player's value.
                amount = (host == null ? index == 0 ? 20 : index == 1 ? 2 : index == 2 ? 0.1 : 0
                        : host.m_22115_()) - instance.m_22115_();
            } else if (index == 6) amount = session == null ? 0 : session.traits.m_128471_("flight") ? 0.65 : 0;
            else if (index == 7) amount = session == null ? 0 : session.traits.m_128471_("flight") ? 0.18 : 0;
            if (amount != 0) instance.m_22118_(new AttributeModifier(
                    modifier(ATTRS[index]), "Deadman spirit/body", amount, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Needs only the deterministic modifier UUIDs, so it works without a session.
     */
    static void clearStats(ServerPlayer player) {
        for (var id : ATTRS) {
            var attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(id));
            if (attribute != null && player.m_21051_(attribute) != null) {
                player.m_21051_(attribute).m_22120_(modifier(id));
            }
        }
    }

    /**
     * The session is removed first, so nested calls such as death's or logout's see none and
     * return 0. The host gets the player's position, rotation and motion and its flags back.
     * Powers are then rebuilt from the saved NBT, with the current spirit state laid over it, and
     * the stashed original holders are reinstalled.
     */
    public static int release(ServerPlayer player) {
        if (DeadmanTransitions.defer(player, () -> release(player), true)) return 1;
        var session = SESSIONS.remove(player.m_20148_());
        if (session == null) return 0;
        HOSTS.remove(session.host.m_20148_());
        player.m_6915_();
        var host = session.host;
        // The host is moved only when it shares the possessor's level; otherwise it keeps its own
        // position.
        if (host.m_9236_() == player.m_9236_()) host.m_146884_(player.m_20182_());
        host.m_146922_(player.m_146908_());
        host.m_146926_(player.m_146909_());
        host.m_20256_(player.m_20184_());
        restoreHost(host);
        if (host instanceof ServerPlayer hostPlayer) {
            // Passes the host player itself, reversing the call in enter that passed the
            // possessor, then sends a teleport so its client agrees on position.
            hostPlayer.m_9213_(hostPlayer);
            hostPlayer.f_8906_.m_9774_(host.m_20185_(), host.m_20186_(), host.m_20189_(), host.m_146908_(), host.m_146909_());
            hostPlayer.m_213846_(Component.m_237113_("Deadman has left your body."));
        }
        var handler = (PowerHandler) PowerManager.getPowerHandler(player).orElseThrow();
        // Iterates a copy while removing every non-spirit holder, including the borrowed wrappers,
        // before they return resources to the host.
        for (var id : new HashMap<>(handler.getPowerHolders()).entrySet()) {
            if (!id.getKey().equals(POWER)) handler.removePowerHolder(id.getKey());
        }
        for (var borrowed : session.borrowed.values()) borrowed.returnResources();
        var powers = session.powerData.m_6426_();
        var spirit = holder(player);
        // Replacing the saved spirit entry with its current NBT keeps energy spent and progress
        // made during the session.
        if (spirit != null) powers.m_128365_(POWER.toString(), spirit.toNBT(true));
        handler.fromNBT(powers);
        SuperpowerUtil.setSuperpowerIds(player, session.ids);
        for (var original : session.originals.values()) handler.setPowerHolder(original.getPower(), original);
        clearStats(player);
        if (active(player)) applyStats(player, null);
        DeadmanFlight.refresh(player);
        player.m_6210_();
        // Runs after the size refresh so collision tests use the player's own box.
        safeExit(player, session);
        player.m_21153_(Math.min(player.m_21233_(), session.health));
        player.f_19789_ = 0;
        player.m_150109_().f_35977_ = session.selected;
        player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(session.selected));
        // Health is reapplied two ticks later by tick, once the tick count reaches restore_tick.
        data(player).m_128350_("restore_health", session.health);
        data(player).m_128405_("restore_tick", player.f_19797_ + 2);
        // Clearing recovery marks a clean end, so recover on the next login does nothing.
        data(player).m_128473_("recovery");
        // 100 ticks is the five-second rest named in the message.
        data(player).m_128356_("release_at", now(player) + 100);
        syncPowers(player);
        sync(player);
        fx(player);
        tell(player, "Released host. Possession rests for five seconds.");
        return 1;
    }

    // Moves the player to a nearby free spot, falling back to where possession began.
    static void safeExit(ServerPlayer player, Session session) {
        // No move is needed if the current box is free. The search goes by height 0 to 4, then
        // square rings of radius 0 to 3, and takes the first offset whose block position passes
        // m_46805_ and whose shifted box is collision-free. Example: height 0, radius 1 tests 9
        // offsets.
        if (player.m_9236_().m_45756_(player, player.m_20191_())) return;
        var origin = player.m_20182_();
        for (int dy = 0; dy <= 4; dy++) for (int radius = 0; radius <= 3; radius++)
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                var candidate = origin.m_82520_(dx, dy, dz);
                if (player.m_9236_().m_46805_(BlockPos.m_274446_(candidate))
                        && player.m_9236_().m_45756_(player, player.m_20191_().m_82383_(candidate.m_82546_(origin)))) {
                    player.m_6021_(candidate.f_82479_, candidate.f_82480_, candidate.f_82481_);
                    return;
                }
            }
        // The entry point is tried only in the host's level, and the player stays put if it is
        // blocked too.
        if (player.m_9236_() == session.host.m_9236_() && player.m_9236_().m_46805_(BlockPos.m_274446_(session.entry))
                && player.m_9236_().m_45756_(player, player.m_20191_().m_82383_(session.entry.m_82546_(origin)))) {
            player.m_6021_(session.entry.f_82479_, session.entry.f_82480_, session.entry.f_82481_);
        }
    }

    /**
     * Does nothing without the tag, and removes it after applying the saved flags so it runs once.
     */
    static void restoreHost(LivingEntity host) {
        var state = host.getPersistentData();
        if (!state.m_128441_("sbs_deadman_host")) return;
        var data = state.m_128469_("sbs_deadman_host");
        host.m_6842_(data.m_128471_("invisible"));
        host.m_20242_(data.m_128471_("gravity"));
        host.f_19794_ = data.m_128471_("physics");
        if (host instanceof Mob mob) mob.m_21557_(data.m_128471_("ai"));
        state.m_128473_("sbs_deadman_host");
    }

    /**
     * Runs only when a recovery tag survived, meaning release never ran. Type 8 reads the ids as
     * strings, unparsable ids are skipped, and health is at least 1.
     */
    static void recover(ServerPlayer player) {
        if (possessing(player) || !data(player).m_128441_("recovery")) return;
        var recovery = data(player).m_128469_("recovery");
        var ids = new ArrayList<ResourceLocation>();
        for (var tag : recovery.m_128437_("ids", 8)) {
            var id = ResourceLocation.m_135820_(tag.m_7916_());
            if (id != null) ids.add(id);
        }
        SuperpowerUtil.setSuperpowerIds(player, ids);
        PowerManager.getPowerHandler(player)
                .ifPresent(handler -> handler.fromNBT(recovery.m_128469_("powers").m_6426_()));
        player.m_150109_().f_35977_ = recovery.m_128451_("selected");
        clearStats(player);
        player.m_6210_();
        player.m_21153_(Math.min(player.m_21233_(), Math.max(1, recovery.m_128457_("health"))));
        data(player).m_128473_("recovery");
    }

    /**
     * Always returns 0; it only explains the command to players who hold the power.
     */
    public static int manifest(ServerPlayer player) {
        if (!active(player)) return 0;
        tell(player, "Spirit form is permanent outside possession. Use Release Host to leave a body.");
        return 0;
    }

    /**
     * Opens a menu bound to the live host entity, titled with the host's name.
     */
    public static int inventory(ServerPlayer player) {
        var session = SESSIONS.get(player.m_20148_());
        if (session == null) return 0;
        player.m_5893_(new SimpleMenuProvider((id, inventory, menuPlayer) ->
                        new PossessionMenu(id, inventory, session.host),
                Component.m_237113_(session.host.m_7755_().getString() + " — Host Inventory")));
        return 1;
    }

    /**
     * Passes the host traits captured at entry along with the player's deadman data.
     */
    public static int instinct(ServerPlayer player) {
        var session = SESSIONS.get(player.m_20148_());
        return session == null ? 0 : BeastBoyService.instinct(player, session.traits, data(player));
    }

    /**
     * Flight baseline and dormant flag are always sent; host id, UUID, width, height and eye
     * height appear only during a session, which is what size and equipmentHost read on the
     * client.
     */
    public static CompoundTag snapshot(ServerPlayer player) {
        var session = SESSIONS.get(player.m_20148_());
        var state = new CompoundTag();
        state.m_128365_("flight_baseline", DeadmanFlight.baseline(player));
        state.m_128379_("dormant", !manifested(player));
        if (session != null) {
            state.m_128405_("host", session.host.m_19879_());
            state.m_128362_("host_uuid", session.host.m_20148_());
            state.m_128350_("width", session.host.m_20205_());
            state.m_128350_("height", session.host.m_20206_());
            state.m_128350_("eye", session.host.m_20192_());
        }
        return state;
    }

    public static void sync(ServerPlayer player) {
        RiftNetwork.deadman(player, snapshot(player));
    }

    static void fx(ServerPlayer player) {
        player.m_284548_().m_8767_(new DustParticleOptions(
                new Vector3f(0.85F, 0.95F, 1.0F), 1.2F), player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                24, 0.3, 0.6, 0.3, 0.03);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 0.6F, 0.7F);
    }

    /**
     * Server END phase only. It applies any pending health restore, skips bodies being driven,
     * then runs the session, or the stat refresh outside one, and finally keeps the meter's cap
     * and regeneration.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (data(player).m_128441_("restore_health") && player.f_19797_ >= data(player).m_128451_("restore_tick")) {
            player.m_21153_(Math.min(player.m_21233_(), data(player).m_128457_("restore_health")));
            data(player).m_128473_("restore_health");
        }
        // A possessed player's body is driven by its controller.
        if (HOSTS.get(player.m_20148_()) != null) return;
        var session = SESSIONS.get(player.m_20148_());
        if (session != null) {
            // Any lost precondition ends the session: power gone, either body dead or removed,
            // different levels, spectator mode, or riding.
            if (!active(player) || !player.m_6084_() || !session.host.m_6084_() || session.host.m_213877_()
                    || player.m_9236_() != session.host.m_9236_() || player.m_5833_() || player.m_20159_()) {
                release(player);
                return;
            }
            // The host follows the player every tick; zero motion and fall distance keep it from
            // drifting or storing fall damage.
            session.host.m_146884_(player.m_20182_());
            session.host.m_146922_(player.m_146908_());
            session.host.m_146926_(player.m_146909_());
            session.host.f_20885_ = player.f_20885_;
            session.host.f_20883_ = player.f_20883_;
            session.host.m_20256_(Vec3.f_82478_);
            session.host.f_19789_ = 0;
            // Player hosts get a teleport packet every 10 ticks so their client view follows the
            // body.
            if (session.host instanceof ServerPlayer hostPlayer && player.f_19797_ % 10 == 0) {
                hostPlayer.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        player.m_146908_(), player.m_146909_());
            }
            if (player.f_19797_ % 5 == 0) RiftNetwork.deadmanHotbar(player);
            // The player's health mirrors the host's each tick, so damage redirected by hit shows
            // here.
            player.m_21153_(Math.min(player.m_21233_(), session.host.m_21223_()));
            // The water trait keeps air full; the climb trait gives 0.2 upward speed against a
            // wall unless sneaking.
            if (session.traits.m_128471_("water")) player.m_20301_(player.m_6062_());
            if (session.traits.m_128471_("climb") && player.f_19862_ && !player.m_6144_()) {
                var motion = player.m_20184_();
                player.m_20334_(motion.f_82479_, 0.2, motion.f_82481_);
                player.f_19864_ = true;
            }
            // Every 20 ticks the meter drains 2, or 1 with efficiency, doubled for a player host.
            // Example: 4 per second on a player host empties 500 in 125 seconds.
            if (now(player) >= data(player).m_128454_("drain_at")) {
                var meter = meter(player);
                if (meter == null) {
                    release(player);
                    return;
                }
                meter.add(-(trained(player, "efficiency") ? 1 : 2)
                        * (session.host instanceof Player ? 2 : 1));
                data(player).m_128356_("drain_at", now(player) + 20);
                if (meter.get() <= 0) {
                    release(player);
                    return;
                }
            }
        } else if (!active(player)) {
            clearStats(player);
            return;
        } else if (player.f_19797_ % 20 == 0) {
            if (manifested(player)) applyStats(player, null);
            else clearStats(player);
        }
        // Cap is reset each tick so new reservoir tiers apply at once; initialized fills the bar
        // only once per player data.
        var meter = meter(player);
        if (meter == null) return;
        var maximum = capacity(player);
        meter.setOverriddenMaxValue(maximum);
        meter.setMax(maximum);
        if (!data(player).m_128471_("initialized")) {
            meter.set(maximum);
            data(player).m_128379_("initialized", true);
        }
        // Outside a session the meter regains 4 per second, so a 100 cap refills from empty in 25
        // seconds.
        if (session == null && player.f_19797_ % 20 == 0) {
            meter.add(4);
        }
    }

    @SubscribeEvent
    public static void size(EntityEvent.Size event) {
        // The client takes width, height and eye from its snapshot; the server uses the host's
        // size for its current pose.
        if (!(event.getEntity() instanceof Player player)) return;
        var session = SESSIONS.get(player.m_20148_());
        var client = CLIENT.get(player.m_20148_());
        if (player.m_9236_().f_46443_ && client != null) {
            event.setNewSize(EntityDimensions.m_20395_(client.m_128457_("width"), client.m_128457_("height")), false);
            event.setNewEyeHeight(client.m_128457_("eye"));
        } else if (session != null) {
            event.setNewSize(session.host.m_6972_(session.host.m_20089_()), false);
            event.setNewEyeHeight(session.host.m_20192_());
        }
    }

    // Damage aimed at the possessor lands on the host body instead.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hit(LivingAttackEvent event) {
        // The flag stops the redirected hurt call from being redirected again while it runs;
        // finally clears it even if the call throws.
        if (damageForward || !(event.getEntity() instanceof ServerPlayer player)) return;
        var session = SESSIONS.get(player.m_20148_());
        if (session == null) return;
        damageForward = true;
        try {
            session.host.m_6469_(event.getSource(), event.getAmount());
        } finally {
            damageForward = false;
        }
        // The original attack is cancelled, so the possessor takes nothing directly.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        // A dying host releases its controller; a dying possessor is released and the death is
        // cancelled.
        var controller = HOSTS.get(event.getEntity().m_20148_());
        if (controller != null) {
            var session = SESSIONS.get(controller);
            if (session != null) release(session.owner);
        }
        if (event.getEntity() instanceof ServerPlayer player && possessing(player)) {
            release(player);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        // A spirit outside a session never takes fall damage; inside one, only a flight-trait host
        // protects.
        if (!(event.getEntity() instanceof Player player) || !active(player) || !manifested(player)) return;
        var session = SESSIONS.get(player.m_20148_());
        if (session == null || session.traits.m_128471_("flight")) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Restores saved flags on any server-side living entity that is not currently a host,
        // catching hosts saved mid-session.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity entity
                && !controlled(entity)) restoreHost(entity);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Recovery runs before flight restore and sync, so the snapshot sent reflects the restored
        // state.
        if (event.getEntity() instanceof ServerPlayer player) {
            recover(player);
            DeadmanFlight.recover(player);
            DeadmanFlight.refresh(player);
            player.m_9213_(player);
            sync(player);
        }
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        // A player who starts tracking another receives that player's snapshot directly.
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer target) {
            RiftNetwork.deadmanTo(viewer, target, snapshot(target));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A host logging out first releases its controller; release on the player returns 0 when
        // it holds no session.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        DeadmanTransitions.cancel(player);
        var owner = HOSTS.get(player.m_20148_());
        if (owner != null && SESSIONS.containsKey(owner)) release(SESSIONS.get(owner).owner);
        release(player);
        DeadmanFlight.restore(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Same cleanup as logout, without the flight restore.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        DeadmanTransitions.cancel(player);
        var owner = HOSTS.get(player.m_20148_());
        if (owner != null && SESSIONS.containsKey(owner)) release(SESSIONS.get(owner).owner);
        release(player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        event.getEntity().getPersistentData().m_128365_("sbs_deadman", data(event.getOriginal()).m_6426_());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Releases over a copy because release removes from SESSIONS while iterating.
        for (var session : List.copyOf(SESSIONS.values())) release(session.owner);
        for (var player : event.getServer().m_6846_().m_11314_()) DeadmanFlight.restore(player);
        SESSIONS.clear();
        HOSTS.clear();
    }

    @SubscribeEvent
    public static void travel(EntityTravelToDimensionEvent event) {
        // A driven body cannot change dimension; a possessor that travels is released instead.
        if (controlled(event.getEntity())) event.setCanceled(true);
        else if (event.getEntity() instanceof ServerPlayer player && possessing(player)) release(player);
    }

    @SubscribeEvent
    public static void hostCommand(CommandEvent event) {
        // The source's player is null for non-player senders; a possessed player's commands are
        // cancelled.
        var player = event.getParseResults().getContext().getSource().m_230896_();
        if (player != null && controlled(player)) {
            event.setCanceled(true);
            tell(player, "Your body is currently possessed.");
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Every subcommand runs as the sending player.
        event.getDispatcher().register(Commands.m_82127_("deadman")
                .executes(context -> {
                    tell(context.getSource().m_81375_(), "Bind Possess, Release Host, Host Inventory and Host Instinct in Palladium.");
                    return 1;
                })
                .then(Commands.m_82127_("manifest").executes(context -> manifest(context.getSource().m_81375_())))
                .then(Commands.m_82127_("possess").executes(context -> possess(context.getSource().m_81375_())))
                .then(Commands.m_82127_("release").executes(context -> release(context.getSource().m_81375_())))
                .then(Commands.m_82127_("inventory").executes(context -> inventory(context.getSource().m_81375_())))
                .then(Commands.m_82127_("instinct").executes(context -> instinct(context.getSource().m_81375_()))));
    }
}
