/*
 * Builds a permanent per-player progress value, stored as "damage" in persistent NBT, from kinetic
 * hits by valid living attackers, and turns it into damage reduction, attribute bonuses and three
 * cast abilities. absorb, at the hurt stage, reduces the hit and records a pending Impact. earned,
 * at the damage stage, consumes that Impact only if the source object and world tick match, then
 * adds credit scaled by the config gain. advance runs at the end of each player tick: it mirrors
 * progress into the "charge" bar, refreshes modifiers and expires leftover Impacts. The static
 * PENDING map and the TAG compound are the only shared state.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumAttributes;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

/** Combat-forged Palladium power that earns power from defense and schools it through existing Palladium abilities. */
@Mod.EventBusSubscriber(modid = "sbs")
public final class PowerplexService {

    public static final ResourceLocation POWER = new ResourceLocation("sbs", "powerplex");
    /**
     * Upper bound of progress; ratio divides by it, so 5,000 stored gives 0.5 and 10,000 gives 1.
     */
    public static final int CAP = 10_000;

    static final String TAG = "sbs_powerplex";
    /**
     * Name-based UUIDs come from a fixed prefix, so each is identical on every run and modifier
     * can find and replace its own modifier instead of stacking a new one.
     */
    static final UUID STRENGTH = id("strength");
    static final UUID FLIGHT = id("flight");
    static final UUID HOVER = id("hover");
    static final UUID STABILITY = id("stability");

    /**
     * Snapshot taken at the hurt stage; source is later compared by reference, and tick is world
     * game time.
     */
    record Impact(DamageSource source, double credit, long tick) {
    }

    /**
     * Holds at most one entry per player UUID: absorb writes it, earned removes it, advance drops
     * it once its tick has passed.
     */
    static final Map<UUID, Impact> PENDING = new HashMap<>();

    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("sbs:powerplex/" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null means either Dampening blocks the power or the player lacks it; trained, bar and the
     * command all treat null as no power.
     */
    public static IPowerHolder holder(Player player) {
        if (Dampening.blocked(player, POWER)) return null;
        return PowerManager.getPowerHandler(player).map(h -> (IPowerHolder) h.getPowerHolders().get(POWER)).orElse(null);
    }

    static EnergyBar bar(Player player) {
        IPowerHolder h = holder(player);
        return h == null ? null : (EnergyBar) h.getEnergyBars().get("charge");
    }

    /**
     * False when there is no holder, the ability id is absent, or the ability is still locked.
     */
    static boolean trained(Player player, String id) {
        IPowerHolder h = holder(player);
        return h != null && h.getAbilities().get(id) != null && ((AbilityInstance) h.getAbilities().get(id)).isUnlocked();
    }

    static boolean ready(ServerPlayer player) {
        return ShowtimePower.ready(player, POWER);
    }

    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * Creates the sub-compound on first access, so later writes land inside the player's
     * persistent data.
     */
    static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(TAG)) root.m_128365_(TAG, new CompoundTag());
        return root.m_128469_(TAG);
    }

    /**
     * NaN and infinities collapse to 0, not to CAP; finite values clamp to [0, CAP], e.g. 12,000
     * becomes 10,000 and -3 becomes 0.
     */
    static double bounded(double value) {
        return Double.isFinite(value) ? Math.max(0, Math.min(CAP, value)) : 0;
    }

    static double damage(Player player) {
        return bounded(data(player).m_128459_("damage"));
    }

    static double ratio(double damage) {
        return bounded(damage) / CAP;
    }

    /**
     * Reads the bar, not NBT, so it shows the floored value that advance last copied.
     */
    public static float visualScale(Player player) {
        EnergyBar bar = bar(player);
        return bar == null ? 0 : (float) ratio(bar.get());
    }

    static int capacity(Player player) {
        return CAP;
    }

    static FlightHandler flight(Player player) {
        return ((PalladiumPlayerExtension) player).palladium$getFlightHandler();
    }

    static void tell(ServerPlayer player, String text) {
        player.m_5661_(Component.m_237113_("[Powerplex] " + text), true);
    }

    /**
     * Fails when server rules reject the power, the player already has it, or the power is not
     * registered; otherwise the power is appended to the existing list.
     */
    public static boolean awaken(ServerPlayer player) {
        if (!ServerPowerRules.natural(player, POWER)) return false;
        if (holder(player) != null || SuperpowerUtil.hasSuperpower(player, POWER)
                || PowerManager.getInstance(player.m_9236_()).getPower(POWER) == null) return false;
        ArrayList<ResourceLocation> powers = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
        powers.add(POWER);
        SuperpowerUtil.setSuperpowerIds(player, powers);
        tell(player, "Every impact leaves a charge. Survive combat to build permanent power, up to 10,000 damage. Train and bind your abilities in Palladium.");
        return true;
    }

    /**
     * One-time migration gated by progress_version 2. An existing damage value is re-clamped;
     * without one, a player flagged as initialized recovers the bar value capped at 200, and
     * everyone else starts at 0. Setting the version makes later calls return at once.
     */
    static void initialize(ServerPlayer player) {
        CompoundTag root = data(player);
        if (root.m_128451_("progress_version") >= 2) return;
        EnergyBar bar = bar(player);
        double recovered = root.m_128471_("initialized") && bar != null ? Math.min(200, bar.get()) : 0;
        root.m_128347_("damage", root.m_128441_("damage") ? damage(player) : recovered);
        root.m_128405_("progress_version", 2);
        root.m_128379_("initialized", true);
    }

    /**
     * Sources in either excluded tag are rejected first; after that, only the thirteen listed
     * damage types count as kinetic.
     */
    static boolean kinetic(DamageSource source) {
        if (source.m_269533_(DamageTypeTags.f_268738_) || source.m_269533_(DamageTypeTags.f_268745_)) return false;
        return source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_) ||
                source.m_276093_(DamageTypes.f_268511_) || source.m_276093_(DamageTypes.f_268739_) ||
                source.m_276093_(DamageTypes.f_268714_) || source.m_276093_(DamageTypes.f_268425_) ||
                source.m_276093_(DamageTypes.f_268565_) || source.m_276093_(DamageTypes.f_268448_) ||
                source.m_276093_(DamageTypes.f_268671_) || source.m_276093_(DamageTypes.f_268576_) ||
                source.m_276093_(DamageTypes.f_268659_) || source.m_276093_(DamageTypes.f_268526_) ||
                source.m_276093_(DamageTypes.f_268450_);
    }

    /**
     * Returns the fraction of the hit removed. Kinetic: .15 + .75d, plus .05d with efficiency, so
     * d = 1 gives .95, and d = .5 without efficiency gives .525. Other sources: .65d, which is
     * zero at no progress.
     */
    static float resistance(Player player, DamageSource source) {
        double d = ratio(damage(player));
        return (float) (kinetic(source) ? .15 + .75 * d + (trained(player, "efficiency") ? .05 * d : 0) : .65 * d);
    }

    /**
     * Borrowed power never earns. The attacker must be a living entity other than the player, not
     * one of the listed double or construct classes, and not tagged with an echo session. Player
     * attackers face extra checks.
     */
    static boolean earns(ServerPlayer player, DamageSource source) {
        if (!kinetic(source) || player.m_7500_() || RogueService.borrows(player, POWER) || holder(player) instanceof BorrowedPowerHolder) return false;
        if (!(source.m_7639_() instanceof LivingEntity living) || living == player || living instanceof NegativeBodyEntity || living instanceof TwiceDouble || living instanceof LokiDouble || living instanceof UltronConstruct || living.getPersistentData().m_128403_("sbs_echo_session")) return false;
        if (living instanceof Player other && (other.m_7500_() || other.m_5833_() || !player.f_8924_.m_129799_() || !other.m_7099_(player) || other.m_7307_(player))) return false;
        // These two kinetic types still get reduced by resistance but never earn.
        return !source.m_276093_(DamageTypes.f_268671_) && !source.m_276093_(DamageTypes.f_268576_);
    }

    /**
     * LOWEST priority with receiveCanceled sees the amount after other handlers. Clearing PENDING
     * first means a hit that is canceled or ignored can never be matched to an older Impact.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void absorb(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PENDING.remove(player.m_20148_());
        if (event.isCanceled() || !ready(player) || !trained(player, "absorption") ||
                event.getSource().m_269533_(DamageTypeTags.f_268738_) ||
                event.getSource().m_269533_(DamageTypeTags.f_268437_) ||
                event.getAmount() <= 0 || !Float.isFinite(event.getAmount())) return;
        // Must run before resistance reads progress, so the first hit uses the migrated value.
        initialize(player);
        float original = event.getAmount();
        // Credit is the original amount capped by the sum of two player values read before the
        // reduction; e.g. a 30 hit against 12 + 4 credits 16.
        if (earns(player, event.getSource())) PENDING.put(player.m_20148_(), new Impact(event.getSource(), Math.min(original, player.m_21223_() + player.m_6103_()), now(player)));
        // Applies whenever absorption is trained, even when earns is false.
        event.setAmount(original * (1 - resistance(player, event.getSource())));
        // impact_fx holds the next allowed tick, so the effect plays at most once every 8 ticks.
        if (kinetic(event.getSource()) && now(player) >= data(player).m_128454_("impact_fx")) {
            data(player).m_128356_("impact_fx", now(player) + 8);
            PowerplexEffect.spawn(player, 1,
                    player.m_20182_().m_82520_(0, player.m_20206_() * .55, 0), player.m_20182_(), 8);
        }
    }

    /**
     * Removing first consumes the Impact exactly once, whether or not it pays out.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void earned(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Impact impact = PENDING.remove(player.m_20148_());
        // The same DamageSource object and the same tick tie this event to the hurt event of the
        // same hit.
        if (impact == null || impact.source != event.getSource() || impact.tick != now(player) ||
                event.isCanceled() || !ready(player)) return;
        // earns is checked again here. The final amount must be positive, finite and below the
        // value from player.m_21223_().
        if (!earns(player, event.getSource()) || event.getAmount() <= 0 || !Float.isFinite(event.getAmount()) ||
                event.getAmount() >= player.m_21223_()) return;
        double old = damage(player);
        // E.g. old 950, credit 16 and gain 5 give 1,030; the result is clamped to CAP.
        double next = bounded(old + impact.credit * ServerConfig.d(ServerConfig.POWERPLEX_GAIN));
        // Nothing is written when progress is already at CAP or the gain adds nothing.
        if (next <= old) return;
        data(player).m_128347_("damage", next);
        advance(player);
        // Announces each crossed thousand: 950 to 1,030 changes 0 to 1.
        if ((int) (old / 1000) != (int) (next / 1000)) {
            tell(player, String.format(Locale.ROOT, "%,.0f / 10,000 damage absorbed", next));
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_276532_,
                    SoundSource.PLAYERS, .45f, 1.25f);
        }
    }

    /**
     * Skips the work when an identical amount is already applied. Otherwise it removes the old
     * modifier and adds one only for nonzero values, so passing 0 clears it.
     */
    static void modifier(ServerPlayer player, Attribute attribute, UUID id, double value) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.m_22111_(id);
        if (existing != null && existing.m_22218_() == value) return;
        instance.m_22120_(id);
        if (value != 0) instance.m_22118_(new AttributeModifier(id, "Powerplex earned power",
                value, AttributeModifier.Operation.ADDITION));
    }

    /**
     * Inactive passes d = 0, which removes every modifier. At d = .5 with flight trained: strength
     * 50, stability .35, flight 1.29, hover .23.
     */
    static void modifiers(ServerPlayer player, boolean active) {
        double d = active ? ratio(damage(player)) : 0;
        boolean learned = active && trained(player, "flight");
        modifier(player, Attributes.f_22281_, STRENGTH, 100 * d);
        modifier(player, Attributes.f_22278_, STABILITY, .7 * d);
        modifier(player, PalladiumAttributes.FLIGHT_SPEED.get(), FLIGHT,
                learned ? .18 + 2.22 * d : 0);
        modifier(player, PalladiumAttributes.LEVITATION_SPEED.get(), HOVER,
                learned ? .08 + .3 * d : 0);
        // Once no flight type is available but the handler still holds one, flight is reset so the
        // player stops flying.
        if (FlightHandler.getAvailableFlightType(player) == FlightHandler.FlightType.NONE &&
                flight(player).getFlightType().isNotNull()) {
            flight(player).setFlightType(FlightHandler.FlightType.NONE);
        }
    }

    /**
     * Runs every tick end, so bar and modifiers follow progress and readiness. An Impact survives
     * only its own tick, because earned runs in that same tick.
     */
    static void advance(ServerPlayer player) {
        EnergyBar bar = bar(player);
        if (bar != null) {
            initialize(player);
            bar.setOverriddenMaxValue(CAP);
            bar.setMax(CAP);
            // Bar stores whole numbers; 1,030.7 shows as 1,030.
            int whole = (int) Math.floor(damage(player));
            if (bar.get() != whole) bar.set(whole);
        }
        modifiers(player, ready(player));
        Impact impact = PENDING.get(player.m_20148_());
        if (impact != null && impact.tick < now(player)) PENDING.remove(player.m_20148_());
    }

    /**
     * Drops any pending credit and removes all earned modifiers.
     */
    public static void stop(ServerPlayer player) {
        PENDING.remove(player.m_20148_());
        modifiers(player, false);
    }

    static boolean target(ServerPlayer player, LivingEntity entity) {
        return ShowtimePower.target(player, entity);
    }

    static Vec3 center(LivingEntity entity) {
        return entity.m_20191_().m_82399_();
    }

    /**
     * Ray test against block colliders only, ignoring fluids; true when nothing blocks the
     * segment.
     */
    static boolean clear(ServerPlayer player, Vec3 from, Vec3 to) {
        return player.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Range grows from 28 blocks at no progress to 64 at CAP.
     */
    static LivingEntity aim(ServerPlayer player) {
        return ShowtimePower.aim(player, 28 + 36 * ratio(damage(player)), .18);
    }

    static boolean shock(ServerPlayer player, LivingEntity entity, float amount) {
        return entity.m_6469_(player.m_269291_().m_269104_(player, player), amount);
    }

    /**
     * 4 at no progress, 160 at CAP, 82 at half.
     */
    static float arcDamage(double damage) {
        return (float) (4 + 156 * ratio(damage));
    }

    /**
     * 6 at no progress, 300 at CAP, 153 at half.
     */
    static float dischargeDamage(double damage) {
        return (float) (6 + 294 * ratio(damage));
    }

    /**
     * Multiplier from 1 to 1.25 at CAP when both capacitors are trained.
     */
    static float conditioning(Player player) {
        double d = ratio(damage(player));
        return (float) (1 + (trained(player, "capacitor1") ? .1 * d : 0) + (trained(player, "capacitor2") ? .15 * d : 0));
    }

    /**
     * Uses interpolated body yaw to put the hand .3125 to one side (sign flips for the main arm).
     * Height is 1.18 or 1.4 depending on m_6047_, and the point is pushed .625 along the look
     * vector.
     */
    public static Vec3 hand(Player player, float partial) {
        double angle = Math.toRadians(Mth.m_14189_(partial, player.f_20884_, player.f_20883_));
        double side = player.m_5737_() == HumanoidArm.RIGHT ? -1 : 1;
        return player.m_20318_(partial).m_82520_(Math.cos(angle) * .3125 * side,
                player.m_6047_() ? 1.18 : 1.4, Math.sin(angle) * .3125 * side).m_82549_(player.m_20252_(partial).m_82490_(.625));
    }

    /**
     * Applies only while the flight visual is active and the player is under 1 block tall. The
     * side axis is look crossed with up; looking straight up or down makes it near zero, so a
     * fixed axis is used.
     */
    public static Vec3 castingHand(Player player, float partial) {
        if (!FlightVisualState.active(player) || player.m_20206_() >= 1f) return hand(player, partial);
        Vec3 look = player.m_20252_(partial);
        Vec3 lateral = look.m_82537_(new Vec3(0, 1, 0));
        if (lateral.m_82556_() < 1e-7) lateral = new Vec3(1, 0, 0);
        return player.m_20299_(partial).m_82549_(look.m_82490_(.65))
                .m_82549_(lateral.m_82541_().m_82490_(player.m_5737_() == HumanoidArm.RIGHT ? .3 : -.3))
                .m_82520_(0, -.12, 0);
    }

    static void arc(ServerPlayer player, Vec3 from, Vec3 to) {
        PowerplexEffect.spawn(player, 0, from, to, 10);
    }

    /**
     * Returns 0 on any rejection and 1 on success; the command uses this as its result. Cooldowns
     * are absolute ticks per id.
     */
    public static int cast(ServerPlayer player, String id) {
        if (!ready(player) || !trained(player, id) || !Set.of("arc", "discharge", "leap").contains(id)) return 0;
        initialize(player);
        CompoundTag root = data(player); double damage = damage(player); double d = ratio(damage);
        if (root.m_128454_("cd_" + id) > now(player)) { tell(player, "Let the current settle."); return 0; }
        // This check comes before the cooldown write, so a refused leap spends no cooldown.
        if (id.equals("leap") && (player.m_20159_() || player.m_5803_())) return 0;
        // Base 16, 60 or 240 ticks, scaled by 1 - .5d and rounded up before MutationService
        // adjusts it; e.g. arc at d = 1 gives 8.
        root.m_128356_("cd_" + id, now(player) + MutationService.cooldown(player,
                (int) Math.ceil((id.equals("arc") ? 16 : id.equals("leap") ? 60 : 240) * (1 - .5 * d))));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12521_,
                SoundSource.PLAYERS, .35f, 1.6f);
        if (id.equals("arc")) {
            // With no target, the end point comes from NovaService.aim so the beam is still drawn.
            LivingEntity first = aim(player); Vec3 end = first == null ? NovaService.aim(player, 28 + 36 * d) : center(first);
            PowerplexEffect.spawn(player, 3, castingHand(player, 1), end, 10);
            if (first != null) { shock(player, first, arcDamage(damage) * conditioning(player));
                if (trained(player, "chain")) {
                    // Makes up to two jumps, each to the nearest unseen target in line of sight
                    // within 5 + 3d. Jumps deal 60% and then 40% of the arc damage, and seen
                    // prevents striking any entity twice.
                    Set<UUID> seen = new HashSet<>(); seen.add(first.m_20148_()); LivingEntity previous = first;
                    double radius = 5 + 3 * d;
                    for (int jump = 0; jump < 2; jump++) {
                        Vec3 origin = center(previous);
                        // The box query is coarse; the squared-distance filter narrows it to a
                        // sphere.
                        LivingEntity next = player.m_284548_().m_6443_(LivingEntity.class,
                                previous.m_20191_().m_82400_(radius), l -> target(player, l) && !seen.contains(l.m_20148_())
                                        && origin.m_82557_(center(l)) <= radius * radius && clear(player, origin, center(l)))
                                .stream().min(Comparator.comparingDouble(l -> origin.m_82557_(center(l)))).orElse(null);
                        if (next == null) break;
                        arc(player, origin, center(next));
                        shock(player, next, arcDamage(damage) * conditioning(player) * (jump == 0 ? .6f : .4f));
                        seen.add(next.m_20148_()); previous = next;
                    }
                }
            }
        } else if (id.equals("discharge")) {
            // Hits up to 12 nearest targets within 5 + 5d that are in line of sight from chest
            // height; knockback is applied only when shock reports the hit landed.
            Vec3 origin = player.m_20182_().m_82520_(0, player.m_20206_() * .55, 0); double radius = 5 + 5 * d;
            for (LivingEntity entity : player.m_284548_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(radius), l -> target(player, l) && player.m_20280_(l) <= radius * radius
                            && clear(player, origin, center(l))).stream().sorted(Comparator.comparingDouble(player::m_20280_)).limit(12).toList()) {
                arc(player, origin, center(entity));
                if (shock(player, entity, dischargeDamage(damage) * conditioning(player))) {
                    Vec3 push = entity.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(.6 + .6 * d);
                    entity.m_20256_(entity.m_20184_().m_82520_(push.f_82479_, .2 + .2 * d, push.f_82481_));
                    entity.f_19864_ = true;
                }
            }
            // Eight purely visual arcs at 45-degree steps around a ring just inside the radius,
            // with a small vertical wobble.
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4; arc(player, origin, origin.m_82520_(Math.cos(a) * (radius - .5), Math.sin(a * 3) * .2, Math.sin(a) * (radius - .5)));
            }
            PowerplexEffect.spawn(player, 1, origin, origin, 12);
        } else {
            // Horizontal speed is 1.2 + 1.2d along the flattened look direction, with upward speed
            // .8 + .5d.
            Vec3 look = player.m_20154_(); Vec3 dash = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_().m_82490_(1.2 + 1.2 * d).m_82520_(0, .8 + .5 * d, 0);
            // The motion packet goes straight to the player's own connection so the client applies
            // the dash.
            player.m_20256_(dash); player.f_19864_ = true; player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
            player.f_19789_ = 0; PowerplexEffect.spawn(player, 2,
                    player.m_20182_().m_82520_(0, .1, 0), player.m_20182_().m_82520_(0, -1, 0), 12);
        }
        return 1;
    }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on server players, so advance runs once per tick.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) advance(player);
    }

    /**
     * Carries over only progress and the migration markers; cooldowns and impact_fx start fresh.
     * Players who never had the compound are skipped.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        if (!event.getOriginal().getPersistentData().m_128441_(TAG)) return;
        CompoundTag earned = new CompoundTag(); earned.m_128347_("damage", damage(event.getOriginal()));
        earned.m_128405_("progress_version", 2); earned.m_128379_("initialized", true);
        event.getEntity().getPersistentData().m_128365_(TAG, earned);
    }

    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) stop(player); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) stop(player); }
    /**
     * A dimension change drops only pending credit; modifiers stay.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) PENDING.remove(player.m_20148_());
    }

    /**
     * The root command reports progress, returning 0 with no holder, and each subcommand calls
     * cast with its own ability id.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        var command = Commands.m_82127_("powerplex").executes(ctx -> {
            ServerPlayer player = ctx.getSource().m_81375_(); if (holder(player) == null) return 0;
            tell(player, String.format(Locale.ROOT, "%,.1f / 10,000 permanent damage. Train native flight; arc, discharge and leap never spend progress.", damage(player)));
            return 1;
        });
        for (String ability : List.of("arc", "discharge", "leap")) {
            command.then(Commands.m_82127_(ability).executes(ctx -> cast(ctx.getSource().m_81375_(), ability)));
        }
        event.getDispatcher().register(command);
    }
}
