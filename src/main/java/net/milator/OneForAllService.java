/*
 * Runs a power that passes down a single lineage of wielders. Each server tick, advance reconciles
 * a player's granted power with the OneForAllLegacy record, sets generation-scaled attribute
 * modifiers, and refills or drains the "stockpile" energy bar. The /oneforall commands and cast
 * send ability keys to cowling, smash, air force, leap or a transfer offer. Per-player State and
 * pending Offers sit in two static maps keyed by player UUID, which are emptied on logout, death,
 * dimension change and server stop. A transfer needs the donor to call offer, then the recipient
 * to call accept before the offer expires.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;

@Mod.EventBusSubscriber(modid="sbs")
public final class OneForAllService {
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "one_for_all");
    /**
     * Name-based UUIDs come out the same on every run, so modifier() finds and replaces its
     * earlier modifier instead of adding another one.
     */
    private static final UUID DAMAGE = UUID.nameUUIDFromBytes("sbs.ofa.damage".getBytes(StandardCharsets.UTF_8));
    private static final UUID HEALTH = UUID.nameUUIDFromBytes("sbs.ofa.health".getBytes(StandardCharsets.UTF_8));
    private static final UUID SPEED = UUID.nameUUIDFromBytes("sbs.ofa.speed".getBytes(StandardCharsets.UTF_8));

    /**
     * cowling is toggled by cast and forced off when the stockpile runs out. leaping is set by a
     * leap and cleared by the fall handler. lastEnergy is the tick of the last stockpile change.
     * cooldowns maps an ability key to the tick it can be used again. aura is the effect entity
     * shown while cowling.
     */
    static final class State { boolean cowling; boolean leaping; long lastEnergy; final Map<String, Long> cooldowns = new HashMap<>(); OneForAllEffectEntity aura; }
    /**
     * Stored in OFFERS under the recipient's UUID; expires is an absolute tick from now().
     */
    private record Offer(UUID donor, long expires) {}
    /**
     * Entries are created lazily by state(); stats() and cowling() use get so that a read never
     * creates one.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Map<UUID, Offer> OFFERS = new HashMap<>();

    /**
     * The tick clock behind cooldowns, offer expiry and the 20-tick energy step; 600 ticks here
     * match the "30 seconds" shown to players.
     */
    static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }
    static State state(ServerPlayer player) { return STATES.computeIfAbsent(player.m_20148_(), unused -> new State()); }
    public static IPowerHolder holder(ServerPlayer player) { return PowerManager.getPowerHandler(player).map(handler -> handler.getPowerHolders().get(POWER)).orElse(null); }
    /**
     * Former wielders keep a legacy entry, but it is no longer current, so they fail this check.
     */
    public static boolean owns(ServerPlayer player) { var wielder = OneForAllLegacy.get(player.f_8924_).entry(player.m_20148_()); return wielder != null && wielder.current(); }
    static boolean free(ServerPlayer player) { return player.m_6084_() && !player.m_5833_() && !DeadmanService.controlled(player) && !DeadmanService.possessing(player); }
    /**
     * Needs all four: not dampened, free, the current owner or a borrower, and a live power
     * holder.
     */
    static boolean ready(ServerPlayer player) { return !Dampening.blocked(player, POWER) && free(player) && (owns(player) || RogueService.borrows(player, POWER)) && holder(player) != null; }

    static void registerFirstWielder(ServerPlayer player) {
        // Puts a player who already has the power id from their own holder (not a borrowed or
        // rogue one) but no legacy entry into the lineage, so a power granted elsewhere still
        // counts as a first wielder.
        if (!free(player) || OneForAllLegacy.get(player.f_8924_).entry(player.m_20148_()) != null || !SuperpowerUtil.getSuperpowerIds(player).contains(POWER) || holder(player) == null || holder(player) instanceof BorrowedPowerHolder || holder(player) instanceof RoguePowerHolder) return;
        OneForAllLegacy.get(player.f_8924_).awaken(player.m_20148_());
    }

    public static int generation(ServerPlayer player) {
        // A non-negative generation from RogueService wins; a negative value means none and falls
        // through to the legacy entry, and 0 means no entry.
        int stockpile = RogueService.stockpileGeneration(player); if (stockpile >= 0) return stockpile;
        var wielder = OneForAllLegacy.get(player.f_8924_).entry(player.m_20148_()); return wielder == null ? 0 : wielder.generation();
    }
    /**
     * Generation 1 (or 0) gives 1.0; generation 5 gives 1 + 0.25 * 4 = 2.0.
     */
    public static double strength(int generation) { return 1 + 0.25 * Math.max(0, generation - 1); }
    static double strength(ServerPlayer player) { return strength(generation(player)); }
    /**
     * Generation 1 gives 100 and generation 6 gives 100 + 20 * 5 = 200. The long arithmetic keeps
     * large generations from overflowing before the 100000 cap.
     */
    static int capacity(ServerPlayer player) { return (int) Math.min(100_000, 100 + 20L * Math.max(0, generation(player) - 1)); }
    static void say(ServerPlayer player, String message) { player.m_213846_(Component.m_237113_("[One For All] " + message)); }

    static void grant(ServerPlayer player) {
        var ids = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
        if (!ids.contains(POWER)) { ids.add(POWER); SuperpowerUtil.setSuperpowerIds(player, ids); }
        // Ticks the handler three times within this call, so the new id is processed before
        // callers such as awaken and accept read holder().
        PowerManager.getPowerHandler(player).ifPresent(handler -> { for (int i = 0; i < 3; ++i) handler.tick(); });
    }

    static void remove(ServerPlayer player) {
        var ids = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player)); if (ids.remove(POWER)) SuperpowerUtil.setSuperpowerIds(player, ids);
        // Ends with stop, which clears the cowling state, the aura and the attribute modifiers.
        PowerManager.getPowerHandler(player).ifPresent(handler -> handler.removePowerHolder(POWER)); stop(player);
    }

    public static boolean awaken(ServerPlayer player) {
        // Order matters: the legacy awaken call comes last among the checks and fails for anyone
        // already in the lineage, current or former.
        if (!ServerPowerRules.natural(player, POWER)) return false;
        if (!free(player) || PowerManager.getInstance(player.m_9236_()).getPower(POWER) == null) return false;
        if (!OneForAllLegacy.get(player.f_8924_).awaken(player.m_20148_())) { say(player, "One For All can choose you only once. Current and former wielders cannot start another lineage."); return false; }
        // The stockpile is filled to 100, the capacity at generation 1, and advance runs at once
        // so modifiers apply without waiting a tick.
        grant(player); var stockpile = holder(player) == null ? null : holder(player).getEnergyBars().get("stockpile"); if (stockpile != null) stockpile.set(100); advance(player);
        effect(player, 3, player.m_20182_(), player.m_20182_(), 30); say(player, "You are the first wielder. Bind Full Cowling, Smash, Air Force, Power Leap and Pass the Torch in Palladium."); return true;
    }

    /**
     * Takes only players with no lineage entry and no holder at all, which also turns away current
     * borrowers.
     */
    static boolean eligible(ServerPlayer player) { return free(player) && OneForAllLegacy.get(player.f_8924_).entry(player.m_20148_()) == null && holder(player) == null; }
    /**
     * A squared distance of 16 means four blocks; the other player must also be in the same level
     * and in line of sight.
     */
    static boolean nearby(ServerPlayer player, ServerPlayer other) { return player != other && player.m_9236_() == other.m_9236_() && player.m_20280_(other) <= 16 && player.m_142582_(other); }

    public static int offer(ServerPlayer player, ServerPlayer other) {
        // Borrowers cannot pass the power on. registerFirstWielder runs before ready so an
        // unregistered first wielder can still offer.
        if (RogueService.borrows(player, POWER)) return 0; registerFirstWielder(player);
        if (!ready(player) || !nearby(player, other) || !eligible(other)) { say(player, "Choose a visible player within four blocks who has never wielded One For All."); return 0; }
        // An unexpired offer from another donor blocks a new one; an expired one is simply
        // overwritten below.
        var existing = OFFERS.get(other.m_20148_()); if (existing != null && existing.expires > now(player) && !existing.donor.equals(player.m_20148_())) { say(player, "That player already has a pending offer."); return 0; }
        if (existing != null && existing.expires > now(player) && existing.donor.equals(player.m_20148_())) { say(player, "Offer already sent. The recipient must click Accept or type /oneforall accept."); return 0; }
        // Each donor keeps at most one outstanding offer: earlier ones are removed before this
        // one, which lasts 600 ticks.
        OFFERS.entrySet().removeIf(entry -> entry.getValue().donor.equals(player.m_20148_())); OFFERS.put(other.m_20148_(), new Offer(player.m_20148_(), now(player) + 600));
        say(player, "You offered One For All to " + other.m_36316_().getName() + ". Accepting permanently ends your ownership. You can never regain it. /oneforall cancel withdraws the offer.");
        // The clickable [ACCEPT] runs the same command as typing it. The generation shown is the
        // donor's plus one.
        other.m_213846_(Component.m_237113_("[One For All] " + player.m_36316_().getName() + " offers you their power. Become wielder #" + (generation(player) + 1) + ". Stay within four blocks. ")
                .m_7220_(Component.m_237113_("[ACCEPT]").m_130938_(style -> style.m_178520_(0x59FFAE).m_131136_(true).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/oneforall accept"))))
                .m_7220_(Component.m_237113_(" (30 seconds; or /oneforall accept)"))); return 1;
    }

    /**
     * Finds the donor among online players by the stored UUID. A missing offer or an offline donor
     * gives null, which the overload rejects.
     */
    public static int accept(ServerPlayer player) { var offer = OFFERS.get(player.m_20148_()); return accept(player, offer == null ? null : player.f_8924_.m_6846_().m_11259_(offer.donor)); }

    static int accept(ServerPlayer player, ServerPlayer donor) {
        // The offer is removed before any check, so a failed accept uses it up and the donor must
        // offer again.
        if (RogueService.borrows(player, POWER) || donor != null && RogueService.borrows(donor, POWER)) return 0; var offer = OFFERS.remove(player.m_20148_());
        // An offer is still accepted on the exact tick it expires, while offer() already treats it
        // as lapsed on that tick.
        if (offer == null || offer.expires < now(player)) { say(player, "No active inheritance offer. Ask the wielder to offer again while standing nearby."); return 0; }
        // The checks short-circuit, so the legacy transfer runs only after every other condition
        // passes and the lineage changes only when the rest holds.
        if (!ServerPowerRules.natural(player, POWER) || donor == null || !donor.m_20148_().equals(offer.donor) || !ready(donor) || !nearby(donor, player) || !eligible(player) || !OneForAllLegacy.get(player.f_8924_).transfer(donor.m_20148_(), player.m_20148_())) {
            say(player, "The inheritance can no longer be completed."); return 0;
        }
        // The donor is stripped before the recipient is granted. Capacity is read after the
        // transfer, so it reflects the new generation: generation 3 fills to 140.
        remove(donor); grant(player); var stockpile = holder(player) == null ? null : holder(player).getEnergyBars().get("stockpile");
        if (stockpile != null) { stockpile.setMax(capacity(player)); stockpile.setOverriddenMaxValue(capacity(player)); stockpile.set(capacity(player)); }
        // Drops every offer to or from either player, leaving no stale offers that name the old
        // wielder.
        advance(player); cancelOffers(donor); cancelOffers(player); effect(player, 3, player.m_20182_(), player.m_20182_(), 40); effect(donor, 4, donor.m_146892_(), player.m_146892_(), 24);
        say(donor, "The torch has passed. Your legacy lives on, but One For All cannot return to you."); say(player, "You are wielder #" + generation(player) + ". Stockpiled strength: " + Math.round(strength(player) * 100) + "%."); return 1;
    }

    /**
     * Clears both the offer this player received and any offer this player made.
     */
    static void cancelOffers(ServerPlayer player) { OFFERS.remove(player.m_20148_()); OFFERS.entrySet().removeIf(entry -> entry.getValue().donor.equals(player.m_20148_())); }
    public static int cancel(ServerPlayer player) { cancelOffers(player); say(player, "Pending inheritance cancelled."); return 1; }
    /**
     * Returns early when the same amount is already applied, so calls from every tick do not
     * remove and re-add it. An amount of 0 only removes the modifier.
     */
    static void modifier(ServerPlayer player, Attribute attribute, UUID id, double amount, AttributeModifier.Operation operation) { var instance = player.m_21051_(attribute); if (instance == null) return; var old = instance.m_22111_(id); if (old != null && old.m_22218_() == amount) return; instance.m_22120_(id); if (amount != 0) instance.m_22118_(new AttributeModifier(id, "One For All stockpile", amount, operation)); }
    /**
     * Inactive means a strength of 0, which removes all three modifiers. For example, strength 2
     * with cowling gives +24 on DAMAGE, +20 on HEALTH, and on SPEED 0.30 + 0.08 * ln(5) ≈ 0.43 at
     * generation 5. Health is then cut down to a lowered maximum.
     */
    static void stats(ServerPlayer player, boolean active) { var state = STATES.get(player.m_20148_()); double s = active ? strength(player) : 0; int cowling = active && state != null && state.cowling ? 1 : 0; modifier(player, Attributes.f_22281_, DAMAGE, s * (cowling != 0 ? 12 : 8), AttributeModifier.Operation.ADDITION); modifier(player, Attributes.f_22276_, HEALTH, s * 10, AttributeModifier.Operation.ADDITION); modifier(player, Attributes.f_22279_, SPEED, cowling != 0 ? 0.30 + 0.08 * Math.log(Math.max(1, generation(player))) : 0, AttributeModifier.Operation.MULTIPLY_TOTAL); if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_()); }
    /**
     * Removing the State also resets cooldowns, cowling and leaping.
     */
    static void stop(ServerPlayer player) { var state = STATES.remove(player.m_20148_()); if (state != null && state.aura != null) state.aura.m_146870_(); stats(player, false); }
    /**
     * Expects holder() to be non-null, which callers make sure of through ready. It charges
     * nothing when on cooldown, when there is no bar, or when there is too little energy. The
     * cooldown is stored as an absolute tick after MutationService adjusts it.
     */
    static boolean spend(ServerPlayer player, String ability, int cost, int cooldownTicks) { var state = state(player); var stockpile = holder(player).getEnergyBars().get("stockpile"); if (now(player) < state.cooldowns.getOrDefault(ability, 0L) || stockpile == null || stockpile.get() < cost) return false; stockpile.add(-cost); state.cooldowns.put(ability, now(player) + MutationService.cooldown(player, cooldownTicks)); return true; }
    /**
     * Style 3 picks a different sound and a higher pitch than the other styles.
     */
    static void effect(ServerPlayer player, int style, Vec3 origin, Vec3 target, int lifetime) { OneForAllEffectEntity.spawn(player, style, origin, target, lifetime); player.m_9236_().m_5594_(null, player.m_20183_(), style == 3 ? SoundEvents.f_11739_ : SoundEvents.f_12317_, SoundSource.PLAYERS, 0.65F, style == 3 ? 1.5F : 0.65F); }

    /**
     * Casts a 4-block ray that stops at the first block collider. For each nearby player, the box
     * grown by 0.1 is clipped against that segment, and the closest hit wins, so players behind a
     * wall are never chosen.
     */
    public static ServerPlayer transferTarget(ServerPlayer player) { Vec3 eye = player.m_146892_(); var hit = player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(player.m_20154_().m_82490_(4)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_(); ServerPlayer best = null; double bestDistance = eye.m_82557_(hit); for (ServerPlayer candidate : player.m_284548_().m_6907_()) { if (!nearby(player, candidate)) continue; var point = candidate.m_20191_().m_82400_(0.1).m_82371_(eye, hit); if (point.isPresent() && eye.m_82557_(point.get()) <= bestDistance) { best = candidate; bestDistance = eye.m_82557_(point.get()); } } return best; }
    public static int cast(ServerPlayer player, String key) {
        registerFirstWielder(player); if (!ready(player)) { say(player, "You must be the current wielder of One For All. Former wielders cannot regain it; possession and spectator mode cannot use it."); return 0; }
        if ("pass".equals(key)) { var target = transferTarget(player); if (target != null) return offer(player, target); say(player, "Aim at a player's body within four blocks, or use /oneforall offer <player>."); return 0; }
        // Turning cowling off is free and removes the aura. Turning it on costs 5 with a 10-tick
        // base cooldown.
        if ("cowling".equals(key)) { var state = state(player); if (state.cowling) { state.cowling = false; if (state.aura != null) state.aura.m_146870_(); stats(player, true); return 1; } if (!spend(player, "cowling", 5, 10)) return 0; state.cowling = true; stats(player, true); return 1; }
        // Costs are smash 20, air force 15 and leap 10; any other key costs 0 and returns 0. A
        // leap also needs the player to be on the ground. Base cooldowns are 60, 30 and 20 ticks.
        int cost = "smash".equals(key) ? 20 : "air_force".equals(key) ? 15 : "leap".equals(key) ? 10 : 0; if (cost == 0) return 0; if ("leap".equals(key) && !player.m_20096_() || !spend(player, key, cost, "smash".equals(key) ? 60 : "air_force".equals(key) ? 30 : 20)) return 0;
        // The multiplier is 1.0 at generation 1 and 1 + 0.1 * ln(10) ≈ 1.23 at generation 10.
        // Setting leaping lets the fall handler cancel the landing.
        if ("leap".equals(key)) { double multiplier = 1 + 0.10 * Math.log(Math.max(1, generation(player))); Vec3 look = player.m_20154_(); player.m_20334_(look.f_82479_ * 1.1 * multiplier, 0.85 * multiplier, look.f_82481_ * 1.1 * multiplier); player.f_19864_ = true; player.f_19789_ = 0; state(player).leaping = true; effect(player, 2, player.m_20182_(), player.m_20182_(), 16); return 1; }
        // Smash reaches 4 blocks and air force 18, both cut short at blocks. The search box is
        // grown by 2 or 0.4.
        Vec3 eye = player.m_146892_(); double distance = "smash".equals(key) ? 4 : 18; var endpoint = player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(player.m_20154_().m_82490_(distance)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_(); AABB box = new AABB(eye, endpoint).m_82400_("smash".equals(key) ? 2 : 0.4);
        for (LivingEntity entity : player.m_284548_().m_6443_(LivingEntity.class, box, candidate -> candidate != player && candidate.m_6084_() && NovaService.hostile(player, candidate))) {
            // Smash needs the target within 4 blocks, with a dot product above 0.35 between the
            // look direction and the direction to the target's eyes, and in line of sight. Air
            // force needs the ray to cross the target's box grown by 0.35.
            boolean hit = "smash".equals(key) ? entity.m_20280_(player) <= 16 && entity.m_146892_().m_82546_(eye).m_82541_().m_82526_(player.m_20154_()) > 0.35 && player.m_142582_(entity) : entity.m_20191_().m_82400_(0.35).m_82371_(eye, endpoint).isPresent();
            // Damage is 16 for smash or 10 for air force, times strength (smash at strength 1.5
            // deals 24). Knockback applies only when the damage call returns true.
            if (hit && entity.m_6469_(player.m_269291_().m_269075_(player), (float) (("smash".equals(key) ? 16 : 10) * strength(player)))) { Vec3 push = entity.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_("smash".equals(key) ? 1.3 : 0.65); entity.m_5997_(push.f_82479_, 0.3, push.f_82481_); entity.f_19864_ = true; }
        }
        player.m_21011_(InteractionHand.MAIN_HAND, true); effect(player, "smash".equals(key) ? 2 : 1, "smash".equals(key) ? player.m_20182_() : eye, endpoint, 14); return 1;
    }

    /**
     * Needs the State to exist, so it never creates one for a player who is only checked.
     */
    public static boolean cowling(ServerPlayer player) { var state = STATES.get(player.m_20148_()); return ready(player) && state != null && state.cowling; }

    public static void advance(ServerPlayer player) {
        // registerFirstWielder runs first so that ownership is settled before the checks that may
        // strip the power.
        registerFirstWielder(player); if (Dampening.blocked(player, POWER)) { stop(player); return; } if (!free(player)) { stop(player); return; }
        // A player who neither owns nor borrows loses any leftover power id or holder. With none
        // left, any lingering State is just stopped.
        if (!owns(player) && !RogueService.borrows(player, POWER)) { if (holder(player) != null || SuperpowerUtil.getSuperpowerIds(player).contains(POWER)) remove(player); else if (STATES.containsKey(player.m_20148_())) stop(player); return; }
        if (holder(player) == null) { stop(player); return; } var state = state(player); stats(player, true); var stockpile = holder(player).getEnergyBars().get("stockpile");
        // Every 20 ticks the stockpile gains 5, or loses 2 while cowling. Cowling turns off by
        // itself once the bar reaches 0.
        if (stockpile != null) { stockpile.setMax(capacity(player)); stockpile.setOverriddenMaxValue(capacity(player)); if (now(player) - state.lastEnergy >= 20) { state.lastEnergy = now(player); stockpile.add(state.cowling ? -2 : 5); } if (stockpile.get() <= 0 && state.cowling) { state.cowling = false; stats(player, true); } }
        // The aura is spawned again whenever it is missing or gone, since its lifetime is 200
        // ticks, and is discarded once cowling ends.
        if (state.cowling) { if (state.aura == null || state.aura.m_213877_()) state.aura = OneForAllEffectEntity.spawn(player, 0, player.m_20182_(), player.m_20182_(), 200); } else if (state.aura != null) { state.aura.m_146870_(); state.aura = null; }
    }

    /**
     * Runs once per tick at the END phase, and only for server-side players.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) { if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) advance(player); }
    /**
     * Cancels fall damage while cowling or after a leap. Clearing leaping means a leap absorbs
     * only one fall.
     */
    @SubscribeEvent public static void fall(LivingFallEvent event) { if (event.getEntity() instanceof ServerPlayer player && ready(player)) { var state = STATES.get(player.m_20148_()); if (state != null && (state.cowling || state.leaping)) { event.setCanceled(true); state.leaping = false; } } }
    /**
     * Cuts the damage taken by 20% for anyone who passes ready, borrowers included.
     */
    @SubscribeEvent public static void hurt(LivingHurtEvent event) { if (event.getEntity() instanceof ServerPlayer player && ready(player)) event.setAmount(event.getAmount() * 0.8F); }
    /**
     * Owners have the power re-granted on login, and advance then rebuilds stats and State.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) { if (owns(player)) grant(player); advance(player); } }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer player) { if (owns(player)) grant(player); advance(player); } }
    /**
     * Offers and State do not outlast the session, and the next login starts with fresh cooldowns.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) { cancelOffers(player); stop(player); } }
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) { cancelOffers(player); stop(player); } }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) { cancelOffers(player); stop(player); } }
    /**
     * Empties both static maps, so nothing carries into a later server start in the same process.
     */
    @SubscribeEvent public static void stopServer(ServerStoppingEvent event) { STATES.clear(); OFFERS.clear(); }

    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        // The bare command only reports status: generation and strength for owners, how to obtain
        // the power for everyone else.
        var command = Commands.m_82127_("oneforall").executes(context -> { var player = context.getSource().m_81375_(); say(player, owns(player) ? "Wielder #" + generation(player) + " | " + Math.round(strength(player) * 100) + "% stockpile. Bind abilities in Palladium. /oneforall offer <player>, accept or cancel." : "Consume a Legacy Spark or accept a nearby wielder's offer. Former wielders cannot return."); return 1; });
        // Each ability key becomes a subcommand that calls cast, the same path used by bound
        // abilities.
        for (var key : List.of("cowling", "smash", "air_force", "leap", "pass")) command.then(Commands.m_82127_(key).executes(context -> cast(context.getSource().m_81375_(), key)));
        // offer takes a single player argument. accept and cancel act on the player running the
        // command.
        event.getDispatcher().register(command.then(Commands.m_82127_("offer").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(context -> offer(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "player"))))).then(Commands.m_82127_("accept").executes(context -> accept(context.getSource().m_81375_()))).then(Commands.m_82127_("cancel").executes(context -> cancel(context.getSource().m_81375_()))));
    }
}
