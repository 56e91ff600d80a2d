/*
 * Runs a dial item that, once a four-digit code is entered, gives a player one of six timed forms,
 * each with stat changes, three castable abilities and passive effects. Lease state lives in the
 * world-level HeroDialHistory, keyed by each dial item's UUID. Per-player state (form, expiry,
 * cooldowns, guard timers, sorrow, contacts) lives in the compound returned by data. open resets
 * code entry, digit advances it and then calls begin or end, and begin picks a form, records the
 * lease and applies attributes. Each server tick advance ends forms whose lease is no longer
 * valid, reapplies attributes and runs form passives, while event handlers scale damage, shorten
 * falls and end forms on death, login or logout.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;

/** The Hero Dial: six borrowed identities with real stat and movement changes. */
@Mod.EventBusSubscriber(modid = "sbs")
public final class HeroDialService {
    /**
     * Identifier passed to Dampening.blocked and ShowtimePower.trained to decide whether this
     * power may act at all.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs:hero_dial");
    /**
     * Key for the per-player compound; its presence in persistent data is what advance and the
     * death, login, logout and dimension handlers check before doing any work.
     */
    public static final String TAG = "sbs_hero_dial";
    /**
     * The four lists are indexed by form number 0 to 5, so each must keep six entries in the same
     * order for begin and the command to print a matching name and abilities.
     */
    public static final List<String> NAMES = List.of("Boy Chimney", "Iron Snail", "Captain Lachrymose",
            "Skeet", "Human Starfish", "Control-Alt-Delete");
    public static final List<String> SIGNATURES = List.of("Choking Cloud", "Chemical Salvo", "Old Wounds",
            "Clay-Pigeon Burst", "Four-Armed Grapple", "Interrupt");
    public static final List<String> UTILITIES = List.of("Smoke-Sight", "Entrench", "Misery into Might",
            "Scatter / Reassemble", "Suction Grip", "Reboot");
    public static final List<String> MOVEMENTS = List.of("Ride the Smoke", "Tread Charge", "Weight of Grief",
            "Ricochet", "Anchoring Reach", "Restore Position");
    /**
     * Recent position and health snapshots per player, filled only in form 5 and cleared by end
     * and on dimension change; kept in memory only, never saved.
     */
    static final Map<UUID, ArrayDeque<Moment>> memories = new HashMap<>();
    /**
     * One snapshot of position, health and game tick, used by form 5's rewind abilities.
     */
    record Moment(Vec3 at, float health, long tick) {}

    /**
     * Every per-form key used below (form, until, cd_*, guard_until, sorrow, contacts and others)
     * is read and written in this compound.
     */
    public static CompoundTag data(ServerPlayer player) {
        return ShowtimePower.data(player, TAG);
    }

    /**
     * Single clock for every stored expiry, recharge and cooldown value, so all comparisons in
     * this class use the same tick count.
     */
    public static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * Assigns a random UUID to the stack's tag the first time it is read, then returns that same
     * value on every later call; this UUID ties an item to its lease.
     */
    public static UUID token(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128403_("dial")) tag.m_128362_("dial", UUID.randomUUID());
        return tag.m_128342_("dial");
    }

    /**
     * The dial UUID that begin copied into the player's compound, or null when no form has been
     * started.
     */
    static UUID token(ServerPlayer player) {
        CompoundTag tag = data(player);
        return tag.m_128403_("dial") ? tag.m_128342_("dial") : null;
    }

    /**
     * Reads the leases map directly, so it returns null when the player has no dial recorded or
     * that dial has no lease entry.
     */
    static HeroDialHistory.Lease lease(ServerPlayer player) {
        UUID dial = token(player);
        return dial == null ? null : HeroDialHistory.get(player.f_8924_).leases.get(dial);
    }

    /**
     * The form counts only if the lease still names this player as owner, has not expired and
     * holds a form in 0 to 5; failing any check makes advance end the form.
     */
    static boolean valid(ServerPlayer player) {
        if (!player.getPersistentData().m_128441_(TAG)) return false;
        HeroDialHistory.Lease lease = lease(player);
        return lease != null && player.m_20148_().equals(lease.owner)
                && lease.until > now(player) && lease.form >= 0 && lease.form < 6;
    }

    /**
     * Returns -1 whenever valid fails, which callers treat as "no form".
     */
    public static int form(ServerPlayer player) {
        HeroDialHistory.Lease lease = valid(player) ? lease(player) : null;
        return lease == null ? -1 : lease.form;
    }

    /**
     * Server players are judged by their lease; any other entity is only reported as transformed
     * when its level's f_46443_ flag is set and its TAG compound carries an "active" flag.
     */
    public static boolean transformed(LivingEntity entity) {
        if (entity == null || !entity.m_6084_() || entity.m_5833_() || Dampening.blocked(entity, POWER))
            return false;
        if (entity instanceof ServerPlayer player) return valid(player);
        return entity.m_9236_().f_46443_ && entity.getPersistentData().m_128469_(TAG).m_128471_("active");
    }

    /**
     * Fails while any of the listed powers holds the player, so no dial action can run while the
     * player is possessed, captured, projected or otherwise controlled.
     */
    static boolean free(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && !Dampening.blocked(player, POWER)
                && !DeadmanGhost.active(player) && !DeadmanService.possessing(player)
                && !DeadmanService.controlled(player) && !StarroService.controlled(player)
                && !NegativeManService.projecting(player) && !CompressService.captured(player)
                && !ManchesterService.locked(player) && !CyborgService.autopilot(player)
                && !StatueService.active(player);
    }

    /**
     * A controlled player keeps a valid lease but is not ready, so attributes strips the bonuses
     * and advance skips the passives until control ends.
     */
    static boolean ready(ServerPlayer player) {
        return valid(player) && free(player);
    }

    static void sound(ServerPlayer player, SoundEvent sound, float pitch) {
        player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, 0.65F, pitch);
    }

    /**
     * The form is clamped to 0 so effects can still be sent when form returns -1.
     */
    static void fx(ServerPlayer player, int kind, Vec3 from, Vec3 to) {
        HeroDialNetwork.fx(player, Math.max(0, form(player)), kind, from, to);
    }

    // Dial interaction
    public static void open(ServerPlayer player, InteractionHand hand) {
        if (!player.m_21120_(hand).m_150930_(HeroDialContent.ITEM.get()) || !free(player)) return;
        UUID dial = HeroDialService.token(player.m_21120_(hand));
        HeroDialService.data(player).m_128405_("entered", 0);
        HeroDialService.data(player).m_128356_("digit_at", HeroDialService.now(player) - 8L);
        HeroDialService.data(player).m_128362_("input_dial", dial);
        HeroDialNetwork.open(player, hand, dial, true);
    }

    /**
     * Returns 1 when a digit is accepted and 0 when it is ignored or wrong; digit -1 clears
     * progress.
     */
    public static int digit(ServerPlayer player, InteractionHand hand, UUID dial, int digit) {
        ItemStack stack = player.m_21120_(hand);
        // The held stack must still carry the UUID the screen was opened with, so swapping items
        // mid-entry voids the input.
        if (!stack.m_150930_(HeroDialContent.ITEM.get()) || !stack.m_41782_()
                || !stack.m_41783_().m_128403_("dial") || !stack.m_41783_().m_128342_("dial").equals(dial)
                || !HeroDialService.free(player)) return 0;
        CompoundTag tag = HeroDialService.data(player);
        // Digits only count after open has recorded this same dial as the one being entered.
        if (!tag.m_128403_("input_dial") || !tag.m_128342_("input_dial").equals(dial)) return 0;
        if (digit == -1) {
            tag.m_128405_("entered", 0);
            return 0;
        }
        long tick = HeroDialService.now(player);
        // Digits arriving under 6 ticks apart are dropped without touching progress.
        if (tick - tag.m_128454_("digit_at") < 6L) return 0;
        int entered = tag.m_128451_("entered");
        // A pause longer than 100 ticks, or a stored count outside 0 to 3, restarts entry at the
        // first digit.
        if (tick - tag.m_128454_("digit_at") > 100L || entered < 0 || entered > 3) entered = 0;
        HeroDialHistory.Lease lease = HeroDialHistory.get(player.f_8924_).lease(dial);
        // extend is true only when the held dial is the one powering the player's active form, so
        // completing the code ends that form instead of starting one.
        boolean extend = HeroDialService.valid(player) && dial.equals(HeroDialService.token(player));
        // Starting a new form is refused while another form is active or this dial's lease is
        // still running or recharging; progress resets and the screen refreshes.
        if (!extend && (HeroDialService.valid(player) || lease.until > tick || lease.ready > tick)) {
            tag.m_128405_("entered", 0);
            HeroDialNetwork.open(player, hand, dial);
            return 0;
        }
        // The active dial's owner enters the reversed code to end the form early.
        int[] code = extend ? new int[] {6, 7, 3, 4} : new int[] {4, 3, 7, 6};
        // The timestamp moves before the match check, so a wrong digit also opens a new spacing
        // window.
        tag.m_128356_("digit_at", tick);
        if (code[entered] != digit) {
            tag.m_128405_("entered", 0);
            player.m_6330_(SoundEvents.f_12209_.m_203334_(), SoundSource.PLAYERS, 0.4F, 0.6F);
            HeroDialNetwork.open(player, hand, dial);
            return 0;
        }
        entered++;
        tag.m_128405_("entered", entered);
        // Pitch rises with progress: 0.88 after the first correct digit, 1.27 after the fourth.
        player.m_6330_(SoundEvents.f_12490_.m_203334_(), SoundSource.PLAYERS, 0.5F, 0.75F + entered * 0.13F);
        if (entered == 4) {
            // Progress is cleared before begin or end runs, so the next entry always starts at the
            // first digit.
            tag.m_128405_("entered", 0);
            if (extend) HeroDialService.end(player, true);
            else HeroDialService.begin(player, dial);
        }
        HeroDialNetwork.open(player, hand, dial);
        return 1;
    }

    /**
     * Picks uniformly among forms whose bit is clear in seen and then sets that bit; once all six
     * bits are set (63) the mask restarts with only the last form, so the next pick can't repeat
     * it. Example: seen 0b000101 leaves forms 1, 3, 4 and 5; seen 63 with last form 3 becomes 8,
     * leaving 0, 1, 2, 4 and 5.
     */
    static int choose(HeroDialHistory.Lease lease, RandomSource random) {
        int seen = lease.seen == 63 ? 1 << Math.max(0, lease.form) : lease.seen;
        List<Integer> fresh = new ArrayList<>();
        for (int i = 0; i < 6; i++)
            if ((seen & 1 << i) == 0) fresh.add(i);
        int result = fresh.get(random.m_188503_(fresh.size()));
        lease.seen = seen | 1 << result;
        return result;
    }

    static boolean begin(ServerPlayer player, UUID dial) {
        HeroDialHistory history = HeroDialHistory.get(player.f_8924_);
        HeroDialHistory.Lease lease = history.lease(dial);
        long tick = now(player);
        // Same refusal rules as digit, checked again here because begin writes the lease.
        if (valid(player) || !free(player) || lease.until > tick || lease.ready > tick) return false;

        lease.form = choose(lease, player.m_217043_());
        lease.owner = player.m_20148_();
        // Expiry is DIAL_SECONDS converted to ticks; 60 seconds gives tick + 1200.
        lease.until = tick + ServerConfig.i(ServerConfig.DIAL_SECONDS) * 20L;
        history.m_77762_();
        // The lease fields are mirrored into the player's compound, and sorrow and all three slot
        // cooldowns start fresh for the new form.
        CompoundTag tag = data(player);
        tag.m_128362_("dial", dial);
        tag.m_128405_("form", lease.form);
        tag.m_128356_("until", lease.until);
        tag.m_128405_("sorrow", 0);
        for (String cooldown : List.of("signature", "utility", "movement"))
            tag.m_128473_("cd_" + cooldown);
        tag.m_128356_("arrived", tick);
        // Attributes are applied before the sync, so the client receives the new form together
        // with its stats.
        attributes(player);
        HeroDialNetwork.sync(player);
        fx(player, 0, player.m_20182_(), player.m_20182_().m_82520_(0, 2, 0));
        sound(player, SoundEvents.f_11887_, 0.7F);
        ShowtimePower.tell(player, NAMES.get(lease.form) + " \u2014 " + SIGNATURES.get(lease.form)
                + " / " + UTILITIES.get(lease.form) + " / " + MOVEMENTS.get(lease.form));
        return true;
    }

    /**
     * The lease is released only if this player still owns it. Recharge is pushed to at least
     * DIAL_RECHARGE seconds from now, and an existing later recharge is kept. payCost only decides
     * whether the closing effect and sound play; death, login and logout pass false.
     */
    public static void end(ServerPlayer player, boolean payCost) {
        int old = form(player);
        HeroDialHistory.Lease lease = lease(player);
        if (lease != null && player.m_20148_().equals(lease.owner)) {
            lease.owner = null;
            lease.until = 0L;
            lease.ready = Math.max(lease.ready, now(player) + 20L * ServerConfig.i(ServerConfig.DIAL_RECHARGE));
            HeroDialHistory.get(player.f_8924_).m_77762_();
        }
        CompoundTag tag = data(player);
        // Slot cooldowns are not cleared here; begin clears them when the next form starts.
        for (String key : List.of("dial", "form", "until", "guard_until", "charge_until", "sight_until",
                "contacts", "input_dial", "entered", "sorrow")) {
            tag.m_128473_(key);
        }
        memories.remove(player.m_20148_());
        // Called after the lease is released, so valid fails, form is -1 and every modifier drops
        // to zero.
        attributes(player);
        HeroDialNetwork.sync(player);
        if (payCost) {
            HeroDialNetwork.fx(player, Math.max(0, old), 0, player.m_20182_(), player.m_20182_().m_82520_(0, 2, 0));
            sound(player, SoundEvents.f_11738_, 1.3F);
        }
    }

    // Continuous effects
    static void attribute(ServerPlayer player, String id, double amount) {
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(id));
        AttributeInstance instance = attribute == null ? null : player.m_21051_(attribute);
        if (instance == null) return;
        UUID uuid = UUID.nameUUIDFromBytes((TAG + id).getBytes(StandardCharsets.UTF_8));
        AttributeModifier modifier = instance.m_22111_(uuid);
        if (modifier != null && modifier.m_22218_() == amount) return;
        if (modifier != null) instance.m_22120_(uuid);
        if (amount != 0.0) instance.m_22118_(new AttributeModifier(uuid, "Heroverse form", amount,
                AttributeModifier.Operation.ADDITION));
    }

    /**
     * Recomputes every modifier from the current form, and form -1 zeroes them all. Health keeps
     * its fraction of max when max changes: 10 of 20 health becomes 16 of 32 when form 0 adds 12.
     */
    static void attributes(ServerPlayer player) {
        int form = ready(player) ? form(player) : -1;
        float oldMax = player.m_21233_();
        // The floor of 1 prevents division by zero.
        float ratio = player.m_21223_() / Math.max(1F, oldMax);
        CompoundTag tag = data(player);
        boolean guard = tag.m_128454_("guard_until") > now(player);
        // Form 1 is the heavy form (+20 max health, 18 armor or 26 while guarded, toughness,
        // knockback resistance, slower speed). Form 2's damage bonus grows 0.12 per sorrow point,
        // so 80 sorrow gives 6 + 9.6 = 15.6. Forms 0 and 3 alone get flight and levitation speed.
        attribute(player, "minecraft:generic.max_health", form < 0 ? 0 : form == 1 ? 20 : 12);
        attribute(player, "minecraft:generic.armor", form == 1 ? guard ? 26 : 18 : form == 0 ? 8 : form >= 0 ? 6 : 0);
        attribute(player, "minecraft:generic.armor_toughness", form == 1 ? 6 : 0);
        attribute(player, "minecraft:generic.attack_damage", form == 2
                ? 6 + tag.m_128451_("sorrow") * 0.12 : form == 4 ? 8 : form >= 0 ? 4 : 0);
        attribute(player, "minecraft:generic.knockback_resistance", form == 1 ? 0.8 : form == 4 ? 0.45 : 0);
        attribute(player, "minecraft:generic.movement_speed", form == 1 ? -0.015 : form >= 0 ? 0.02 : 0);
        attribute(player, "palladium:flight_speed", form == 0 ? 0.85 : form == 3 ? 1.2 : 0);
        attribute(player, "palladium:levitation_speed", form == 0 || form == 3 ? 0.18 : 0);
        if (oldMax != player.m_21233_()) player.m_21153_(Math.min(player.m_21233_(), ratio * player.m_21233_()));
        // When no flight source remains, an active flight type is reset to NONE, so leaving form 0
        // or 3 drops the player out of flight.
        if (FlightHandler.getAvailableFlightType(player) == FlightHandler.FlightType.NONE) {
            FlightHandler flight = ((PalladiumPlayerExtension) player).palladium$getFlightHandler();
            if (flight.getFlightType().isNotNull()) flight.setFlightType(FlightHandler.FlightType.NONE);
        }
    }

    // Actions
    static boolean enemy(ServerPlayer player, LivingEntity entity) {
        // Other players are valid targets only when the POWER_PVP setting is on.
        return ShowtimePower.target(player, entity)
                && (!(entity instanceof ServerPlayer) || ServerConfig.on(ServerConfig.POWER_PVP));
    }

    /**
     * Visible enemies within radius, capped at 12 in the order nearby returns them.
     */
    static List<LivingEntity> near(ServerPlayer player, double radius) {
        return ShowtimePower.nearby(player, radius).stream()
                .filter(entity -> enemy(player, entity) && player.m_142582_(entity))
                .limit(12).toList();
    }

    /**
     * Damage is attributed to the caster, and players take 45%, so a 26-point Chemical Salvo deals
     * 11.7 to a player.
     */
    static void hit(ServerPlayer player, LivingEntity target, float amount) {
        target.m_6469_(player.m_269291_().m_269104_(player, player),
                target instanceof ServerPlayer ? amount * 0.45F : amount);
    }

    /**
     * Block-collider ray from the eyes along the look direction, ignoring fluids; the hit location
     * is used as the aimed point.
     */
    static Vec3 aim(ServerPlayer player, double distance) {
        return player.m_9236_().m_45547_(new ClipContext(player.m_146892_(),
                player.m_146892_().m_82549_(player.m_20154_().m_82490_(distance)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
    }

    /**
     * Every dash and climb goes through here, setting velocity and both flags together.
     */
    static void move(ServerPlayer player, Vec3 velocity) {
        player.m_20256_(velocity);
        player.f_19864_ = true;
        player.f_19812_ = true;
    }

    /**
     * A destination needs finite coordinates, must pass the level's and the world border's block
     * checks, and the player's box shifted there must have no collision.
     */
    static boolean safe(ServerPlayer player, Vec3 at) {
        return Double.isFinite(at.m_82556_()) && player.m_284548_().m_46805_(BlockPos.m_274446_(at))
                && player.m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(at))
                && player.m_9236_().m_45756_(player, player.m_20191_().m_82383_(at.m_82546_(player.m_20182_())));
    }

    static boolean teleport(ServerPlayer player, Vec3 at) {
        if (!safe(player, at)) return false;
        Vec3 old = player.m_20182_();
        // Moves the player through the network connection, keeping the current rotation, and
        // clears f_19789_ after the move.
        player.f_8906_.m_9774_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());
        player.f_19789_ = 0.0F;
        fx(player, 2, old, at);
        return true;
    }

    /**
     * Returns the oldest snapshot aged 50 to 100 ticks, since the deque runs oldest first, or null
     * if none exists, as in the first 50 ticks after memories were cleared.
     */
    static Moment moment(ServerPlayer player) {
        ArrayDeque<Moment> history = memories.get(player.m_20148_());
        if (history == null) return null;
        return history.stream().filter(moment -> now(player) - moment.tick >= 50
                && now(player) - moment.tick <= 100).findFirst().orElse(null);
    }

    /**
     * Returns 1 on success and 0 when the slot is unknown, the player is not ready or untrained,
     * the slot is cooling down, or the ability finds no target; failures never start a cooldown.
     */
    public static int cast(ServerPlayer player, String slot) {
        if (!List.of("signature", "utility", "movement").contains(slot) || !ready(player)
                || !ShowtimePower.trained(player, POWER, slot)) return 0;
        CompoundTag tag = data(player);
        long tick = now(player);
        if (tag.m_128454_("cd_" + slot) > tick) return 0;
        int form = form(player);
        // Any locked entity that enemy rejects is dropped, so abilities that need a target fail
        // instead of hitting an ally.
        LivingEntity locked = ShowtimePower.aim(player, 24, 0.5);
        if (locked != null && !enemy(player, locked)) locked = null;
        Vec3 start = player.m_20182_();
        // Fallback cooldown in ticks; the form 2 signature keeps this value of 100.
        int cooldown = 100;
        if (slot.equals("signature")) switch (form) {
            case 0 -> {
                Vec3 mark = aim(player, 14);
                // Only enemies within 16 blocks of the player whose squared distance to the aimed
                // point is under 25 (within 5 blocks) are hit.
                for (LivingEntity target : near(player, 16))
                    if (target.m_20238_(mark) < 25) {
                        hit(player, target, 10);
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0));
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
                    }
                player.m_284548_().m_8767_(ParticleTypes.f_123755_, mark.f_82479_, mark.f_82480_ - .5,
                        mark.f_82481_, 28, 1.1, .7, 1.1, 0.015);
                fx(player, 1, player.m_146892_(), mark);
                cooldown = 100;
            }
            case 1 -> {
                if (locked == null) return 0;
                hit(player, locked, 26);
                locked.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 1));
                fx(player, 1, player.m_146892_().m_82520_(0, -.5, 0), locked.m_20191_().m_82399_());
                cooldown = 60;
            }
            case 2 -> {
                // 324 is 18 squared, so Old Wounds reaches 18 blocks, less than the 24-block lock.
                if (locked == null || player.m_20280_(locked) > 324) return 0;
                locked.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1));
                locked.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
                hit(player, locked, 10);
                // Each hit adds 20 sorrow, capped at 80, so four casts reach the maximum.
                tag.m_128405_("sorrow", Math.min(80, tag.m_128451_("sorrow") + 20));
                fx(player, 1, player.m_146892_(), locked.m_146892_());
            }
            case 3 -> {
                for (LivingEntity target : near(player, 7)) {
                    hit(player, target, 24);
                    // The direction runs from target to player, and the call applies knockback
                    // along it.
                    target.m_147240_(1, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
                }
                fx(player, 3, start.m_82520_(0, 1, 0), start.m_82520_(0, 1, 0));
                cooldown = 160;
            }
            case 4 -> {
                var grabbed = near(player, 5);
                if (grabbed.isEmpty()) return 0;
                // At most four of the nearby enemies are grabbed.
                for (LivingEntity target : grabbed.stream().limit(4).toList()) {
                    hit(player, target, 20);
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 3));
                    fx(player, 1, player.m_20191_().m_82399_(), target.m_20191_().m_82399_());
                }
                cooldown = 80;
            }
            default -> {
                if (locked == null) return 0;
                hit(player, locked, 14);
                locked.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 4));
                locked.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 1));
                fx(player, 1, player.m_146892_(), locked.m_146892_());
                cooldown = 100;
            }
        }
        else if (slot.equals("utility")) switch (form) {
            case 0 -> {
                // sight_until turns on the contacts scan in advance and their export in snapshot.
                tag.m_128356_("sight_until", tick + 200);
                cooldown = 300;
                fx(player, 4, start.m_82520_(0, 1, 0), start);
            }
            case 1 -> {
                // guard_until raises form 1's armor to 26 through attributes and lowers incoming
                // damage in incoming.
                tag.m_128356_("guard_until", tick + 120);
                cooldown = 400;
                fx(player, 4, start.m_82520_(0, 1, 0), start);
            }
            case 2 -> {
                // Spends 20 sorrow for 6 healing and a short guard; with less than 20 sorrow the
                // cast fails.
                if (tag.m_128451_("sorrow") < 20) return 0;
                tag.m_128405_("sorrow", tag.m_128451_("sorrow") - 20);
                player.m_5634_(6);
                tag.m_128356_("guard_until", tick + 80);
                cooldown = 240;
                fx(player, 4, start.m_82520_(0, 1, 0), start);
            }
            case 3 -> {
                tag.m_128356_("guard_until", tick + 40);
                player.m_5634_(4);
                cooldown = 360;
                fx(player, 3, start.m_82520_(0, 1, 0), start);
            }
            case 4 -> {
                tag.m_128356_("guard_until", tick + 120);
                cooldown = 300;
                fx(player, 4, start.m_82520_(0, 1, 0), start);
            }
            default -> {
                Moment past = moment(player);
                if (past == null || !safe(player, past.at)) return 0;
                if (!teleport(player, past.at)) return 0;
                // Health becomes the larger of current and past, with the gain capped at 8 and at
                // max health: at 4 health with 18 remembered it becomes 12, and at 15 with 10
                // remembered it stays 15.
                player.m_21153_(Math.min(player.m_21233_(), Math.max(player.m_21223_(),
                        Math.min(past.health, player.m_21223_() + 8))));
                player.m_20095_();
                tag.m_128356_("guard_until", tick + 10);
                cooldown = 600;
                fx(player, 4, start, player.m_20182_());
            }
        }
        else switch (form) {
            case 0 -> {
                // Lands 0.8 block back along the look from the aimed point and 1.1 lower.
                if (!teleport(player, aim(player, 12).m_82546_(player.m_20154_().m_82490_(.8)).m_82520_(0, -1.1, 0)))
                    return 0;
                cooldown = 140;
            }
            case 1 -> {
                move(player, Vec3.m_82498_(0, player.m_146908_()).m_82490_(1.35).m_82520_(0, .25, 0));
                // The 12-tick charge window drives contact hits in advance every fourth tick, so
                // one charge gets about three hits.
                tag.m_128356_("charge_until", tick + 12);
                cooldown = 160;
                fx(player, 2, start, player.m_20182_().m_82549_(player.m_20154_().m_82490_(5)));
            }
            case 2 -> {
                for (LivingEntity target : near(player, 5)) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
                    fx(player, 1, start.m_82520_(0, 1, 0), target.m_146892_());
                }
                move(player, Vec3.m_82498_(0, player.m_146908_()).m_82490_(.75).m_82520_(0, .65, 0));
                cooldown = 160;
            }
            case 3 -> {
                move(player, player.m_20154_().m_82490_(1.6));
                tag.m_128356_("guard_until", tick + 20);
                cooldown = 80;
                fx(player, 2, start, start.m_82549_(player.m_20154_().m_82490_(8)));
            }
            case 4 -> {
                Vec3 landing = aim(player, 18);
                // Squared distance under 4 means the landing point is less than 2 blocks away,
                // which is too short for a leap.
                if (start.m_82557_(landing) < 4) return 0;
                // Velocity points from the eyes toward the landing point, normalised, scaled by
                // 1.25 and given a small lift.
                move(player, landing.m_82546_(player.m_146892_()).m_82541_().m_82490_(1.25).m_82520_(0, .25, 0));
                player.f_19789_ = 0.0F;
                cooldown = 100;
                fx(player, 2, player.m_146892_(), landing);
            }
            default -> {
                Moment past = moment(player);
                // Unlike the utility rewind, this one restores position only, not health.
                if (past == null || !teleport(player, past.at)) return 0;
                cooldown = 200;
            }
        }
        ShowtimePower.cooldown(player, tag, slot, cooldown);
        // gesture_until is exported by snapshot so clients can play a cast gesture for 12 ticks.
        tag.m_128356_("gesture_until", tick + 12);
        // Reapplied at once so changes such as guard armor show without waiting for the next tick.
        attributes(player);
        HeroDialNetwork.sync(player);
        sound(player, form == 0 ? SoundEvents.f_11937_ : form == 1 ? SoundEvents.f_12057_
                : form == 3 ? SoundEvents.f_11928_ : SoundEvents.f_276532_, form == 2 ? 0.7F : 1.1F);
        return 1;
    }

    /**
     * Builds the tag sent to clients. Seconds round up, so 21 ticks left shows 2. When held is a
     * dial, returning tells whether it powers the current form, and cooldown counts down to the
     * later of its recharge and expiry.
     */
    public static CompoundTag snapshot(ServerPlayer player, UUID held) {
        CompoundTag out = new CompoundTag();
        int form = form(player);
        CompoundTag data = data(player);
        out.m_128379_("active", ready(player));
        out.m_128405_("form", form);
        out.m_128405_("seconds", valid(player) ? (int) ((lease(player).until - now(player) + 19) / 20) : 0);
        out.m_128405_("sorrow", data.m_128451_("sorrow"));
        out.m_128379_("guard", data.m_128454_("guard_until") > now(player));
        out.m_128379_("gesture", data.m_128454_("gesture_until") > now(player));
        out.m_128405_("entered", data.m_128451_("entered"));
        out.m_128385_("contacts", data.m_128454_("sight_until") > now(player)
                ? data.m_128465_("contacts") : new int[0]);
        if (held != null) {
            HeroDialHistory.Lease lease = HeroDialHistory.get(player.f_8924_).lease(held);
            out.m_128379_("returning", valid(player) && held.equals(token(player)));
            out.m_128405_("cooldown", (int) Math.max(0,
                    (Math.max(lease.ready, lease.until) - now(player) + 19) / 20));
        }
        return out;
    }

    // Recurring work
    public static void advance(ServerPlayer player) {
        if (!player.getPersistentData().m_128441_(TAG)) return;
        CompoundTag data = data(player);
        // A recorded dial whose lease no longer validates (expired or owned by someone else) is
        // ended with the closing effect, and nothing else runs that tick.
        if (data.m_128403_("dial") && !valid(player)) {
            end(player, true);
            return;
        }
        if (!valid(player)) return;
        attributes(player);
        if (ready(player)) {
            int form = form(player);
            // Form 4 climbs: while f_19862_ is set and m_6144_ is false, vertical speed becomes
            // 0.2 and horizontal speed is kept.
            if (form == 4 && player.f_19862_ && !player.m_6144_()) {
                move(player, new Vec3(player.m_20184_().f_82479_, .2, player.m_20184_().f_82481_));
                player.f_19789_ = 0.0F;
            }
            if ((form == 0 || form == 3) && ((PalladiumPlayerExtension) player)
                    .palladium$getFlightHandler().getFlightType().isNotNull()) player.f_19789_ = 0.0F;
            // During a form 1 charge, enemies within 2.3 blocks take 12 damage and knockback every
            // fourth tick.
            if (form == 1 && data.m_128454_("charge_until") > now(player) && player.f_19797_ % 4 == 0)
                for (LivingEntity target : near(player, 2.3)) {
                    hit(player, target, 12);
                    target.m_147240_(.7, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
                }
            // A snapshot every 10 ticks with 12 kept covers about 120 ticks, enough for moment's
            // 50 to 100 tick window.
            if (form == 5 && player.f_19797_ % 10 == 0) {
                ArrayDeque<Moment> moments = memories.computeIfAbsent(player.m_20148_(), ignored -> new ArrayDeque<>());
                moments.addLast(new Moment(player.m_20182_(), player.m_21223_(), now(player)));
                while (moments.size() > 12) moments.removeFirst();
            }
            // Once a second while sight lasts, stores the entity ids of visible enemies within 24
            // blocks.
            if (data.m_128454_("sight_until") > now(player) && player.f_19797_ % 20 == 0)
                data.m_128385_("contacts", near(player, 24).stream().mapToInt(Entity::m_19879_).toArray());
            // Sorrow decays 2 every 100 ticks, so a full 80 drains in 4000 ticks.
            if (form == 2 && player.f_19797_ % 100 == 0) data.m_128405_("sorrow",
                    Math.max(0, data.m_128451_("sorrow") - 2));
        }
        // Regular sync every 10 ticks keeps client timers and contacts close without sending every
        // tick.
        if (player.f_19797_ % 10 == 0) HeroDialNetwork.sync(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the end phase, for server players only.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) advance(player);
    }

    @SubscribeEvent
    public static void incoming(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !ready(player)) return;
        // Sources in this damage tag pass through unchanged.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        int form = form(player);
        boolean guard = data(player).m_128454_("guard_until") > now(player);
        // Form 1 takes 75%, or 25% while guarded; other forms take 55% while guarded, otherwise
        // full. A 20-point hit on a guarded form 1 player becomes 5.
        event.setAmount(event.getAmount() * (form == 1 ? (guard ? .25F : .75F) : (guard ? .55F : 1F)));
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && ready(player)
                && (form(player) == 0 || form(player) == 3 || form(player) == 4))
            event.setDistance(Math.max(0, event.getDistance() - 12));
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Death ends the form without the closing effect, but end still starts the dial's
        // recharge.
        if (event.getEntity() instanceof ServerPlayer player && player.getPersistentData().m_128441_(TAG))
            end(player, false);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.getPersistentData().m_128441_(TAG))
            end(player, false);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // State left in persistent data from an earlier session is cleared on join, and the lease
        // is released only if this player still owns it.
        if (event.getEntity() instanceof ServerPlayer player && player.getPersistentData().m_128441_(TAG))
            end(player, false);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.getPersistentData().m_128441_(TAG)) {
            // Snapshots and contacts refer to the previous dimension, so both are dropped to keep
            // rewinds and sight from using them there.
            memories.remove(player.m_20148_());
            data(player).m_128473_("contacts");
            HeroDialNetwork.sync(player);
        }
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        // A player who starts seeing a transformed player is sent that player's form state.
        if (event.getEntity() instanceof ServerPlayer watcher && event.getTarget() instanceof ServerPlayer trackedPlayer
                && valid(trackedPlayer)) HeroDialNetwork.to(watcher, trackedPlayer);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // /herodial repeats the active form's abilities, each slot subcommand calls cast, and
        // discovery requires permission level 2.
        var root = Commands.m_82127_("herodial").executes(context -> {
            ServerPlayer player = context.getSource().m_81375_();
            if (valid(player)) ShowtimePower.tell(player, NAMES.get(form(player)) + ": "
                    + SIGNATURES.get(form(player)) + " / " + UTILITIES.get(form(player)) + " / "
                    + MOVEMENTS.get(form(player)));
            return 1;
        });
        for (String slot : List.of("signature", "utility", "movement"))
            root.then(Commands.m_82127_(slot).executes(context ->
                    cast(context.getSource().m_81375_(), slot)));
        root.then(Commands.m_82127_("discovery").requires(source -> source.m_6761_(2)).executes(context -> {
            HeroDialHistory history = HeroDialHistory.get(context.getSource().m_81377_());
            context.getSource().m_288197_(() -> Component.m_237113_(history.discovered
                    ? "The world's Hero Dial has been discovered: " + history.foundAt
                    : "The Hero Dial is still undiscovered."), false);
            return 1;
        }));
        event.getDispatcher().register(root);
    }
}
