/*
 * Implements Nova abilities behind a helmet and a Palladium power, driven by the /nova command and
 * Forge event hooks. A cast passes validation, then pay, which charges the "nova_force" energy bar
 * and stores an absolute cooldown tick. Only then does the ability's effect run, using the aiming,
 * targeting and hostility helpers. Timed state (shield window, pending supernova) lives as
 * game-time ticks in a per-player compound from data. The per-tick handler refills energy, fires a
 * due supernova and clears state when the power is lost. Rift gates in GATES are released on loss,
 * logout and server stop.
 */
package net.milator;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class NovaService {
    /**
     * Valid ability names for /nova cast; cast rejects anything else and the command suggests
     * exactly these.
     */
    public static final String[] ACTIONS = {"blast", "pulse", "shield", "scan", "lance", "rocket", "supernova"};

    /**
     * Chunk ticket keyed by a rift UUID with a 40-tick timeout; closeGate removes it with the same
     * level and key.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_("skipz_nova_gate", UUID::compareTo, 40);

    /**
     * Checks the head slot only, so the helmet counts nowhere else.
     */
    public static boolean equipped(LivingEntity living) {
        return living.m_6844_(EquipmentSlot.HEAD).m_150930_(SidewaysMod.NOVA_HELMET.get());
    }

    /**
     * Returns null when Dampening blocks the power or no holder exists, so every caller must
     * handle null.
     */
    public static IPowerHolder holder(LivingEntity living) {
        if (Dampening.blocked(living, SidewaysMod.NOVA_POWER)) {
            return null;
        }

        return PowerManager.getPowerHandler(living)
            .map(handler -> handler.getPowerHolders())
            .map(holders -> holders.get(SidewaysMod.NOVA_POWER))
            .orElse(null);
    }

    /**
     * An ability counts only while the helmet is worn and the holder has that id unlocked; a
     * missing id gives false, never an exception.
     */
    public static boolean unlocked(LivingEntity living, String id) {
        IPowerHolder power = holder(living);
        return equipped(living) && power != null && power.getAbilities().containsKey(id) && power.getAbilities().get(id).isUnlocked();
    }

    /**
     * Creates the "skipz_nova" compound on first use, so callers always get a writable tag inside
     * DeadmanService's state root.
     */
    static CompoundTag data(ServerPlayer player) {
        CompoundTag root = DeadmanService.stateRoot(player);
        if (!root.m_128441_("skipz_nova")) {
            root.m_128365_("skipz_nova", new CompoundTag());
        }

        return root.m_128469_("skipz_nova");
    }

    public static EnergyBar meter(LivingEntity living) {
        IPowerHolder power = holder(living);
        return power == null ? null : power.getEnergyBars().get("nova_force");
    }

    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    static void tell(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_(message), true);
    }

    /**
     * Checks run in order so nothing is charged when the player fails the state checks, is on
     * cooldown, or lacks energy. Cooldown is stored as an absolute tick: with 8 seconds, 8*20 =
     * 160 ticks go through MutationService.cooldown and are added to the current game time.
     */
    static boolean pay(ServerPlayer player, String action, int cost, int seconds) {
        if (!player.m_6084_() || player.m_5833_() || !unlocked(player, action)) {
            return false;
        }

        CompoundTag state = data(player);
        if (state.m_128454_("cd_" + action) > now(player)) {
            tell(player, "Nova ability is recharging.");
            return false;
        }

        EnergyBar meter = meter(player);
        if (meter == null || meter.get() < cost) {
            tell(player, "Insufficient Nova Force.");
            return false;
        }

        meter.add(-cost);
        state.m_128356_("cd_" + action, now(player) + MutationService.cooldown(player, seconds * 20L));
        return true;
    }

    /**
     * Excludes the DeadmanService host, armor stands, the player's own tamed animals, the player,
     * allies and entities failing the state checks. Another player counts only when both the
     * server-level and the player-level harm checks pass.
     */
    static boolean hostile(ServerPlayer player, LivingEntity target) {
        return DeadmanService.host(player) != target
            && !(target instanceof ArmorStand)
            && !(target instanceof TamableAnimal animal && animal.m_21830_(player))
            && target != player
            && target.m_6084_()
            && !target.m_5833_()
            && !player.m_7307_(target)
            && (!(target instanceof Player other)
            || player.f_8924_.m_129799_() && player.m_7099_(other));
    }

    /**
     * Clips from the eye along the look vector against block colliders, ignoring fluids, and
     * returns the hit point, or the far end when nothing is hit.
     */
    static Vec3 aim(ServerPlayer player, double range) {
        return player.m_9236_().m_45547_(new ClipContext(
            player.m_146892_(),
            player.m_146892_().m_82549_(player.m_20154_().m_82490_(range)),
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player
        )).m_82450_();
    }

    static void fx(ServerPlayer player, int type, Vec3 start, Vec3 end, int ticks) {
        NovaEffectEntity.spawn(player, type, start, end, ticks);
    }

    static void sound(ServerPlayer player, SoundEvent sound, float pitch) {
        player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, 0.75F, pitch);
    }

    /**
     * Gives 16 for "pulse" and 12 for every other action; the flag does not change the result.
     */
    static float attackDamage(String action, boolean empowered) {
        return action.equals("pulse") ? 16F : 12F;
    }

    /**
     * Picks the hostile entity whose box, grown by 0.25, the ray enters first. Distances are
     * squared and start at the full ray length, so only hits before end count. The search box
     * spans the ray grown by 1 on every side.
     */
    static LivingEntity target(ServerPlayer player, Vec3 end) {
        Vec3 start = player.m_146892_();
        LivingEntity best = null;
        double distance = start.m_82557_(end);

        for (LivingEntity candidate : player.m_284548_().m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(1.0), entity -> hostile(player, entity))) {
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(0.25).m_82371_(start, end);
            if (hit.isPresent() && start.m_82557_(hit.get()) < distance) {
                best = candidate;
                distance = start.m_82557_(hit.get());
            }
        }

        return best;
    }

    /**
     * Returns 1 on success and 0 on any refusal, and this value is also the command result. "scan"
     * matches no cost or cooldown case, so it takes the defaults of 5 energy and 6 seconds.
     */
    public static int cast(ServerPlayer player, String action) {
        if (!Arrays.asList(ACTIONS).contains(action)
            || DeadmanGhost.active(player)
            || !equipped(player)
            || holder(player) == null
            || !player.m_6084_()
            || player.m_5833_()) {
            return 0;
        }

        int cost = switch (action) {
            case "blast" -> 8;
            case "pulse" -> 28;
            case "shield" -> 24;
            case "lance" -> 30;
            case "rocket" -> 18;
            case "supernova" -> 65;
            default -> 5;
        };

        int seconds = switch (action) {
            case "blast" -> 1;
            case "pulse" -> 8;
            case "shield" -> 12;
            case "lance" -> 6;
            case "rocket" -> 5;
            case "supernova" -> 35;
            default -> 6;
        };

        // The dash end is found before paying, so a blocked dash (moving less than one block,
        // squared distance under 1) costs nothing and starts no cooldown.
        Vec3 rocketEnd = action.equals("rocket") ? dashDestination(player, 10D) : null;
        if (action.equals("rocket") && rocketEnd.m_82557_(player.m_20182_()) < 1D) {
            return 0;
        }

        if (!pay(player, action, cost, seconds)) {
            return 0;
        }

        player.m_21011_(InteractionHand.MAIN_HAND, true);

        switch (action) {
            case "blast" -> {
                // If a target is found the beam end snaps to its eye position, otherwise the beam
                // stops at the block hit; knockback applies only when the damage lands.
                Vec3 end = aim(player, 40D);
                LivingEntity target = target(player, end);
                if (target != null) {
                    end = target.m_146892_();
                    if (target.m_6469_(player.m_269291_().m_269075_(player), 12F)) {
                        target.m_147240_(0.5D, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
                    }
                }

                fx(player, 0, hand(player), end, 10);
                fx(player, 5, end, end, 12);
                sound(player, SoundEvents.f_11705_, 0.7F);
            }
            case "pulse" -> {
                // The box grown by 7 is cut down by squared distance 49 to a 7-block sphere, and
                // line of sight is required, so targets behind walls are spared.
                for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(7D), entity -> hostile(player, entity) && player.m_20280_(entity) <= 49D && player.m_142582_(entity))) {
                    if (target.m_6469_(player.m_269291_().m_269075_(player), attackDamage(action, false))) {
                        target.m_147240_(1.2D, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
                    }
                }

                fx(player, 2, player.m_20182_().m_82520_(0D, 1D, 0D), player.m_20182_(), 20);
                sound(player, SoundEvents.f_11913_, 0.65F);
            }
            case "shield" -> {
                // Opens a 100-tick window that hurt reads to reduce damage taken.
                data(player).m_128356_("shield_until", now(player) + 100L);
                fx(player, 3, player.m_20182_().m_82520_(0D, 1D, 0D), player.m_20182_(), 100);
                sound(player, SoundEvents.f_11736_, 1.2F);
            }
            case "scan" -> {
                // Lists every living entity within 24 blocks (576 = 24 squared), hostile or not,
                // apart from armor stands, own pets, the player and those failing the state
                // checks.
                List<LivingEntity> signals = player.m_284548_().m_6443_(
                    LivingEntity.class,
                    player.m_20191_().m_82400_(24D),
                    entity -> !(entity instanceof ArmorStand)
                        && !(entity instanceof TamableAnimal animal && animal.m_21830_(player))
                        && entity != player
                        && entity.m_6084_()
                        && !entity.m_5833_()
                        && player.m_20280_(entity) <= 576D
                );
                // Nearest first, so the limit of 8 below reports the closest lifeforms while the
                // count line reports the full total.
                signals.sort(Comparator.comparingDouble(player::m_20280_));
                player.m_213846_(Component.m_237113_("Worldmind: nearby lifeforms: " + signals.size()));

                for (LivingEntity signal : signals.stream().limit(8).toList()) {
                    player.m_213846_(Component.m_237113_(signal.m_7755_().getString() + " - " + Math.round(player.m_20270_(signal)) + "m, " + Math.round(signal.m_21223_()) + " health"));
                }

                // Only hostile entities in sight get the 100-tick effect; the rest are only
                // reported.
                for (LivingEntity target : signals) {
                    if (hostile(player, target) && player.m_142582_(target)) {
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0));
                    }
                }

                fx(player, 8, player.m_20182_().m_82520_(0D, 1D, 0D), player.m_20182_(), 30);
            }
            case "lance" -> {
                Vec3 end = aim(player, 48D);
                // Pierces: every hostile entity in sight within 0.6 of the 48-block ray is hit,
                // not just the nearest.
                for (LivingEntity target : rayTargets(player, end, 0.6D)) {
                    if (target.m_6469_(player.m_269291_().m_269075_(player), 22F)) {
                        target.m_147240_(0.8D, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
                    }

                    fx(player, 5, target.m_146892_(), target.m_20182_(), 12);
                }

                fx(player, 1, hand(player), end, 16);
                sound(player, SoundEvents.f_11739_, 0.8F);
            }
            case "rocket" -> {
                Vec3 start = player.m_20182_();
                // The sweep runs from the eye to the dash end raised by eye height, so it follows
                // the body's path at head level.
                for (LivingEntity target : rayTargets(player, rocketEnd.m_82520_(0D, player.m_20192_(), 0D), 0.9D)) {
                    if (target.m_6469_(player.m_269291_().m_269075_(player), 16F)) {
                        target.m_147240_(1.1D, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
                    }
                }

                // Moves the player to the dash end, keeping yaw and pitch.
                player.m_8999_(player.m_284548_(), rocketEnd.f_82479_, rocketEnd.f_82480_, rocketEnd.f_82481_, player.m_146908_(), player.m_146909_());
                // Zeroes the accumulated fall distance so the jump does not add to later fall
                // damage.
                player.f_19789_ = 0F;

                fx(player, 6, start.m_82520_(0D, 1D, 0D), player.m_20182_().m_82520_(0D, 1D, 0D), 14);
                fx(player, 5, player.m_20182_().m_82520_(0D, 1D, 0D), player.m_20182_(), 16);
                sound(player, SoundEvents.f_11932_, 0.65F);
            }
            case "supernova" -> {
                // Schedules detonation 20 ticks ahead and records the dimension; tick performs it
                // only if the player is still in that dimension and still has supernova unlocked.
                data(player).m_128356_("detonate_at", now(player) + 20L);
                data(player).m_128359_("charge_dimension", player.m_9236_().m_46472_().m_135782_().toString());
                fx(player, 7, player.m_20182_().m_82520_(0D, 1D, 0D), player.m_20182_(), 20);
                sound(player, SoundEvents.f_12376_, 0.65F);
            }
            default -> {
            }
        }

        return 1;
    }

    /**
     * Walks the look direction in 0.25-block steps (40 steps for range 10) and returns the last
     * point that was loaded and passed safe. A failing first step returns the current position,
     * which cast treats as a blocked dash.
     */
    static Vec3 dashDestination(ServerPlayer player, double range) {
        Vec3 destination = player.m_20182_();
        for (double distance = 0.25D; distance <= range; distance += 0.25D) {
            Vec3 point = player.m_20182_().m_82549_(player.m_20154_().m_82490_(distance));
            if (!player.m_284548_().m_46805_(BlockPos.m_274446_(point)) || !safe(player, player.m_284548_(), point)) {
                return destination;
            }

            destination = point;
        }

        return destination;
    }

    /**
     * Right vector is look crossed with up; the origin is moved 0.32 toward the main arm, 0.35
     * below the eye and 0.45 forward.
     */
    static Vec3 hand(ServerPlayer player) {
        Vec3 right = player.m_20154_().m_82537_(new Vec3(0D, 1D, 0D)).m_82541_();
        Vec3 offset = right.m_82490_(player.m_5737_() == HumanoidArm.RIGHT ? 0.32D : -0.32D);
        return player.m_146892_().m_82520_(0D, -0.35D, 0D).m_82549_(offset).m_82549_(player.m_20154_().m_82490_(0.45D));
    }

    /**
     * Returns every hostile, visible entity whose box grown by radius meets the segment, unsorted.
     * The search box is grown by radius plus 1 so those boxes are fully covered.
     */
    static List<LivingEntity> rayTargets(ServerPlayer player, Vec3 end, double radius) {
        Vec3 start = player.m_146892_();
        return player.m_284548_().m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(radius + 1.0), entity ->
            hostile(player, entity)
                && player.m_142582_(entity)
                && entity.m_20191_().m_82400_(radius).m_82371_(start, end).isPresent()
        );
    }

    /**
     * Moves the player's current box to destination and requires it to be inside the world border
     * and the level's height limits, free of collisions and free of liquid.
     */
    static boolean safe(ServerPlayer player, ServerLevel level, Vec3 destination) {
        AABB box = player.m_20191_().m_82383_(destination.m_82546_(player.m_20182_()));
        return level.m_6857_().m_61935_(box)
            && destination.f_82480_ >= level.m_141937_()
            && destination.f_82480_ + player.m_20206_() < level.m_151558_()
            && level.m_45756_(player, box)
            && !level.m_46855_(box);
    }

    /**
     * Reports false for every rift.
     */
    public static boolean gateLive(RiftEntity rift) {
        return false;
    }

    /**
     * Rift entities grouped by the UUID their chunk ticket uses; callers pass player UUIDs.
     */
    private static final Map<UUID, List<RiftEntity>> GATES = new HashMap<>();

    /**
     * Removing the entry first makes a repeat call a no-op. Each gate's ticket is released only
     * when it sits in a server level, but every gate is discarded.
     */
    static void closeGate(UUID riftId) {
        List<RiftEntity> gates = GATES.remove(riftId);
        if (gates == null) {
            return;
        }

        for (RiftEntity gate : gates) {
            if (gate.m_9236_() instanceof ServerLevel level) {
                level.m_7726_().m_8438_(TICKET, new ChunkPos(gate.m_20183_()), 2, riftId);
            }

            gate.m_146870_();
        }
    }

    static void recharge(ServerPlayer player) {
        EnergyBar meter = meter(player);
        if (meter == null) {
            return;
        }

        // Both the overridden max and the max are set, and the current value is clamped, so losing
        // "reserve" cuts a 220 bar to 140 right away.
        int max = unlocked(player, "reserve") ? 220 : 140;
        meter.setOverriddenMaxValue(max);
        meter.setMax(max);
        meter.set(Math.min(meter.get(), max));

        // Adds one point on `interval` evenly spread ticks of every 20.
        int interval = unlocked(player, "stamina") ? 9 : 6;
        // With interval 6 this passes on ticks 0, 4, 7, 10, 14 and 17 of each 20, giving 6 points
        // per second.
        if (now(player) % 20L * interval % 20L < interval) {
            meter.add(1);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, and only for server-side players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // Clamps health down to the maximum every tick.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }

        // On losing the power, gates close and timed keys are cleared, so a pending supernova
        // never fires after the helmet comes off.
        if (!equipped(player) || !player.m_6084_() || DeadmanGhost.active(player) || holder(player) == null) {
            closeGate(player.m_20148_());
            if (player.getPersistentData().m_128441_("skipz_nova")) {
                data(player).m_128473_("shield_until");
                data(player).m_128473_("prime_until");
                data(player).m_128473_("gravity_until");
                data(player).m_128473_("detonate_at");
            }
            return;
        }

        long now = now(player);
        // These two keys are removed on every tick, so they never persist between ticks.
        data(player).m_128473_("prime_until");
        data(player).m_128473_("gravity_until");
        recharge(player);

        // A zero value means nothing is pending; the key is removed before the damage runs so it
        // fires once.
        if (data(player).m_128454_("detonate_at") > 0L && now >= data(player).m_128454_("detonate_at")) {
            data(player).m_128473_("detonate_at");
            if (data(player).m_128461_("charge_dimension").equals(player.m_9236_().m_46472_().m_135782_().toString()) && unlocked(player, "supernova")) {
                // Same sphere test as pulse with radius 9 (81 squared) and 30 damage; knockback
                // applies even when damage is refused.
                for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(9D), entity -> hostile(player, entity) && player.m_20280_(entity) <= 81D && player.m_142582_(entity))) {
                    target.m_6469_(player.m_269291_().m_269075_(player), 30F);
                    target.m_147240_(1.8D, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
                }

                fx(player, 10, player.m_20182_().m_82520_(0D, 1D, 0D), player.m_20182_(), 24);
                sound(player, SoundEvents.f_11913_, 0.6F);
            }
        }

        // Sends a status update every 10 ticks.
        if (now % 10L == 0L) {
            RiftNetwork.novaStatus(player);
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // Sources carrying the checked damage tag pass through unchanged.
        if (!(event.getEntity() instanceof ServerPlayer player) || !equipped(player) || event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }

        // The shield and durability cuts never stack: 10 damage becomes 3 under shield, or 8 with
        // durability alone.
        if (unlocked(player, "shield") && data(player).m_128454_("shield_until") > now(player)) {
            event.setAmount(event.getAmount() * 0.30F);
        } else if (unlocked(player, "durability")) {
            event.setAmount(event.getAmount() * 0.80F);
        }
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        // Applies to any living entity with flight unlocked, which also needs the helmet, and
        // cancels the whole fall event.
        if (unlocked(event.getEntity(), "flight")) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Closes the gate keyed by the player's UUID before clearing the pending detonation and
        // shield.
        closeGate(event.getEntity().m_20148_());
        if (event.getEntity() instanceof ServerPlayer player) {
            data(player).m_128473_("detonate_at");
            data(player).m_128473_("shield_until");
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Iterates a copy of the keys because closeGate removes entries from GATES during the
        // loop.
        for (UUID riftId : List.copyOf(GATES.keySet())) {
            closeGate(riftId);
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Bare /nova prints usage and returns 1; /nova cast takes one word argument suggested from
        // ACTIONS and returns cast's 0 or 1 as the command result.
        event.getDispatcher().register(Commands.m_82127_("nova").executes(context -> {
            context.getSource().m_288197_(() -> Component.m_237113_("Equip the Nova Corps Helmet; train in Palladium. /nova cast <ability>. Flight uses Palladium's flight controls."), false);
            return 1;
        }).then(Commands.m_82127_("cast").then(Commands.m_82129_("ability", StringArgumentType.word()).suggests((context, builder) -> SharedSuggestionProvider.m_82967_(ACTIONS, builder)).executes(context -> cast(context.getSource().m_81375_(), StringArgumentType.getString(context, "ability"))))));
    }
}
