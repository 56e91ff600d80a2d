/*
 * Runs a server-side spell system for the "sbs:raven" power, keeping each player's state in a
 * nested tag stored under "sbs_raven" in their persistent data. The /raven subcommands call cast,
 * which checks readiness and training. Most spells go through spend, which charges focus, sets a
 * cooldown deadline and adds strain. The per-tick handler drives meditation and passive
 * regeneration. The hurt, clone, tracking and login handlers maintain the same tag, and every
 * visible change is pushed to clients through sync, which sends the snapshot built from that tag.
 */
package net.milator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.energybar.EnergyBar;

/**
 * The static methods marked with SubscribeEvent are registered on the Forge event bus for the mod
 * id "sbs", so the class is never instantiated.
 */
@Mod.EventBusSubscriber(modid = "sbs")
public final class RavenService {

    /**
     * The key used to look up the power holder, to test dampening and borrowing, and to grant the
     * power in awaken.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "raven");
    /**
     * Acts as the whitelist that cast checks and as the source of the /raven subcommands. Each
     * name is also the ability key tested in trained and the suffix of its "cd_" cooldown entry.
     */
    public static final List<String> ACTIONS = List.of(
            "soul", "grasp", "ward", "blink", "empathy", "calm", "meditate", "nova", "realm", "cloak", "white");

    /**
     * Creates the nested tag the first time it is needed, so callers can always read from and
     * write into the tag returned here without a null check.
     */
    public static CompoundTag data(Player player) {
        var data = player.getPersistentData();
        if (!data.m_128441_("sbs_raven")) {
            data.m_128365_("sbs_raven", new CompoundTag());
        }
        return data.m_128469_("sbs_raven");
    }

    /**
     * Returns null both when the power is dampened and when the player has no handler or no holder
     * for it, and every caller treats null as "the power is absent".
     */
    public static IPowerHolder holder(Player player) {
        if (Dampening.blocked(player, POWER)) {
            return null;
        }
        return PowerManager.getPowerHandler(player).map(handler ->
                (IPowerHolder) handler.getPowerHolders().get(POWER)).orElse(null);
    }

    /**
     * The action name doubles as the ability key, so a spell only counts as trained when the
     * holder has an ability of that exact name and it is unlocked.
     */
    static boolean trained(Player player, String key) {
        var holder = holder(player);
        return holder != null && holder.getAbilities().containsKey(key)
                && holder.getAbilities().get(key).isUnlocked();
    }

    /**
     * Returns the "focus" bar, or null without a holder; cast and advance dereference it only
     * after ready has confirmed a holder exists.
     */
    static EnergyBar meter(Player player) {
        var holder = holder(player);
        return holder == null ? null : holder.getEnergyBars().get("focus");
    }

    /**
     * All deadlines in the tag (cooldowns, ward, meditate, white_until, exhausted) are absolute
     * values of this tick count and are compared against it.
     */
    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * False when the holder is missing, the player is dead, or any of the listed states from other
     * services applies, including a non-empty shapeshift form tag or a Clayface form above 1. cast
     * then refuses and advance clears the timed states.
     */
    static boolean ready(ServerPlayer player) {
        return holder(player) != null && player.m_6084_() && !player.m_5833_()
                && !DeadmanGhost.active(player) && !DeadmanService.possessing(player)
                && !DeadmanService.controlled(player) && !ManchesterService.locked(player)
                && !CompressService.captured(player) && !StatueService.active(player)
                && !CyborgService.autopilot(player) && !NegativeManService.projecting(player)
                && BeastBoyService.form(player).m_128456_() && AnimalChannelService.form(player).m_128456_()
                && ClayfaceService.form(player) <= 1;
    }

    /**
     * Every message gets the "[Raven]" prefix so it is clearly attributed to this power.
     */
    static void tell(ServerPlayer player, String text) {
        player.m_5661_(Component.m_237113_("[Raven] " + text), true);
    }

    /**
     * Returns true only when the power is actually added. That requires the natural rule to pass,
     * the player to lack the power and not wear an inhibitor, and the power to be registered. The
     * existing list is copied and appended to, so other powers are kept.
     */
    public static boolean awaken(ServerPlayer player) {
        if (!ServerPowerRules.natural(player, POWER)) {
            return false;
        }
        if (!SuperpowerUtil.hasSuperpower(player, POWER) && !InhibitorService.wearing(player)
                && PowerManager.getInstance(player.m_9236_()).getPower(POWER) != null) {
            var powers = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
            powers.add(POWER);
            SuperpowerUtil.setSuperpowerIds(player, powers);
            tell(player, "The darkness is yours to command. Bind Soul-Self and Meditation; /raven explains the path.");
            return true;
        }
        return false;
    }

    /**
     * Passes -1 as the entity id, so these effects are drawn between the two points rather than
     * attached to an entity.
     */
    static void fx(ServerPlayer player, String type, Vec3 from, Vec3 to, int life) {
        RavenNetwork.effect(player, -1, type, from, to, life);
    }

    /**
     * Played at the player's block position at fixed volume 0.65, with only the pitch varying per
     * spell.
     */
    static void sound(ServerPlayer player, SoundEvent event, float pitch) {
        player.m_9236_().m_5594_(null, player.m_20183_(), event, SoundSource.PLAYERS, 0.65F, pitch);
    }

    /**
     * The checks run before any change, so a refusal leaves focus, cooldowns and strain untouched.
     * On success the spell continues even if strain overflowed. Casting also ends any meditation
     * in progress. Example: strain 95 plus nova's 25 is capped at 100, which resets it to 75 and
     * sets exhaustion for 100 ticks, blocking every spend until then.
     */
    static boolean spend(ServerPlayer player, String key, int focus, int cooldown, int strain) {
        var meter = meter(player);
        var data = data(player);
        if (meter == null || meter.get() < focus || now(player) < data.m_128454_("cd_" + key)
                || now(player) < data.m_128454_("exhausted")) {
            tell(player, "Not enough focus, still recovering, or spell cooling down.");
            return false;
        }
        meter.add(-focus);
        // The base cooldown is scaled by MutationService before it is stored as an absolute
        // deadline.
        data.m_128356_("cd_" + key, now(player) + MutationService.cooldown(player, cooldown));
        if (data.m_128441_("meditate")) {
            data.m_128473_("meditate");
            sync(player);
        }
        int before = data.m_128451_("strain");
        data.m_128405_("strain", Math.min(100, before + strain));
        // The warning fires only on the cast that crosses 60, not on every cast above it.
        if (before < 60 && data.m_128451_("strain") >= 60) {
            tell(player, "Strain " + data.m_128451_("strain") + " / 100. His voice is getting closer. Make time to meditate.");
        }
        if (data.m_128451_("strain") >= 100) {
            data.m_128405_("strain", 75);
            data.m_128356_("exhausted", now(player) + 100);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
            tell(player, "His voice is too loud. Breathe. Meditate.");
        }
        return true;
    }

    /**
     * Negative-body entities are excluded here, and everything else is delegated to the Clayface
     * rule.
     */
    static boolean eligible(ServerPlayer player, LivingEntity entity) {
        return !(entity instanceof NegativeBodyEntity) && ClayfaceService.eligible(player, entity);
    }

    /**
     * Counts the caster, entities the caster is allied with, and tamed animals owned by the
     * caster.
     */
    static boolean friend(ServerPlayer player, LivingEntity entity) {
        return entity == player || player.m_7307_(entity)
                || (entity instanceof TamableAnimal tame && tame.m_21830_(player));
    }

    /**
     * Casts a block ray up to range blocks and searches a box around that segment inflated by 0.4.
     * The union of two entity queries is collected in a LinkedHashSet so duplicates are tested
     * once. The candidate whose box, grown by 0.2, the segment enters nearest wins. Distances are
     * squared, and entities behind the first wall are never hit. Returns null when nothing
     * qualifies.
     */
    static LivingEntity target(ServerPlayer player, int range, boolean ally) {
        Vec3 eye = player.m_146892_();
        Vec3 wallHit = player.m_9236_().m_45547_(new ClipContext(eye,
                eye.m_82549_(player.m_20154_().m_82490_(range)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).m_82450_();
        LivingEntity best = null;
        // The starting bound is the squared distance to the wall plus 0.01, so a hit exactly at
        // the wall still counts.
        double bestDistance = eye.m_82557_(wallHit) + 0.01;
        var sweep = new AABB(eye, wallHit).m_82400_(0.4);
        var candidates = new LinkedHashSet<>(player.m_284548_().m_45976_(LivingEntity.class, sweep));
        candidates.addAll(player.m_284548_().m_8795_(other -> other.m_20191_().m_82381_(sweep)));
        for (var entity : candidates) {
            if (entity == player || !entity.m_6084_()
                    || (ally ? !friend(player, entity) : !eligible(player, entity))) {
                continue;
            }
            var hit = entity.m_20191_().m_82400_(0.2).m_82371_(eye, wallHit);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < bestDistance) {
                best = entity;
                bestDistance = eye.m_82557_(hit.get());
            }
        }
        return best;
    }

    /**
     * White Raven multiplies outgoing damage by 1.4 while active, so soul's 14 becomes 19.6 and
     * nova's 22 becomes 30.8.
     */
    static float damage(ServerPlayer player, float value) {
        return value * (now(player) < data(player).m_128454_("white_until") ? 1.4F : 1.0F);
    }

    /**
     * Returns 1 on success and 0 on refusal, which is also the command result. Both realm checks
     * come before ready, so a player inside the realm can always travel back without training or
     * cost, while a borrowed copy of the power can never use realm.
     */
    public static int cast(ServerPlayer player, String action) {
        if (action.equals("realm") && RogueService.borrows(player, POWER)) {
            return 0;
        }
        if (action.equals("realm") && player.m_9236_().m_46472_().equals(RavenRealm.KEY)) {
            return RavenRealm.travel(player);
        }
        if (!ready(player) || !ACTIONS.contains(action) || !trained(player, action)) {
            return 0;
        }
        var data = data(player);
        // Cloak only flips a display flag, which snapshot turns into the "visible" bit. It costs
        // nothing and has no cooldown.
        if (action.equals("cloak")) {
            data.m_128379_("hide_cloak", !data.m_128471_("hide_cloak"));
            sync(player);
            return 1;
        }
        if (action.equals("meditate")) {
            // Meditation needs the player standing on the ground and not riding. The saved
            // position is the anchor that advance checks for movement.
            if (player.m_20159_() || !player.m_20096_()) return 0;
            // 100 ticks is the five seconds the message promises at 20 ticks per second.
            data.m_128356_("meditate", now(player) + 100);
            data.m_128347_("mx", player.m_20185_());
            data.m_128347_("my", player.m_20186_());
            data.m_128347_("mz", player.m_20189_());
            sync(player);
            fx(player, action, player.m_20182_(), player.m_20182_(), 100);
            tell(player, "Azarath. Metrion. Zinthos. Stay still for five seconds.");
            sound(player, SoundEvents.f_276532_, 0.55F);
            return 1;
        }
        if (action.equals("realm")) {
            // The copy and the focus value are taken before spend so that a failed trip can undo
            // both the cost and the cooldown.
            var before = data.m_6426_();
            int energy = meter(player).get();
            if (!spend(player, action, 25, 200, 10)) return 0;
            int result = RavenRealm.travel(player);
            // A failed trip restores the state and focus from before the spend.
            if (result == 0) {
                player.getPersistentData().m_128365_("sbs_raven", before);
                meter(player).set(energy);
            }
            return result;
        }
        if (action.equals("white")) {
            // Gated by the trigon_defeated flag in this tag, which nothing in this class sets.
            if (!data.m_128471_("trigon_defeated")) {
                tell(player, "Confront Trigon before embracing the light.");
                return 0;
            }
            if (!spend(player, action, 50, 1200, 0)) return 0;
            // Strain is zeroed after spend, so the cast itself adds none. The 300-tick window is
            // what damage, snapshot and the login reset read.
            data.m_128405_("strain", 0);
            data.m_128356_("white_until", now(player) + 300);
            fx(player, action, player.m_20182_(), player.m_20182_(), 60);
            sync(player);
            sound(player, SoundEvents.f_11736_, 1.35F);
            return 1;
        }
        if (action.equals("soul")) {
            if (!spend(player, action, 12, 24, 7)) return 0;
            var soul = SidewaysMod.RAVEN_SOUL.get().m_20615_(player.m_9236_());
            // Damage is computed at launch, so a projectile fired during White Raven keeps the
            // boosted value after the window ends.
            soul.launch(player, damage(player, 14.0F));
            player.m_284548_().m_7967_(soul);
            sound(player, SoundEvents.f_12230_, 0.65F);
            return 1;
        }
        if (action.equals("grasp")) {
            // The target is found before spend, so a miss costs no focus and starts no cooldown.
            var target = target(player, 22, false);
            if (target == null || !spend(player, action, 22, 100, 12)) return 0;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 3));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 30, 0));
            target.m_6469_(player.m_269291_().m_269104_(player, player), damage(player, 6.0F));
            RavenNetwork.effect(player, target.m_19879_(), action, target.m_20182_(),
                    target.m_20182_().m_82520_(0, target.m_20206_(), 0), 80);
            sound(player, SoundEvents.f_11862_, 0.8F);
            return 1;
        }
        if (action.equals("ward")) {
            if (!spend(player, action, 25, 240, 8)) return 0;
            // Only the deadline is stored, and the 0.35 damage reduction is applied in hurt while
            // it lasts.
            data.m_128356_("ward", now(player) + 120);
            fx(player, action, player.m_20182_().m_82520_(0, 1, 0), player.m_20182_(), 120);
            sync(player);
            sound(player, SoundEvents.f_11739_, 0.65F);
            return 1;
        }
        if (action.equals("blink")) {
            Vec3 eye = player.m_146892_();
            // This ray also stops at fluids, unlike the targeting ray, so the player cannot blink
            // through water.
            Vec3 wallHit = player.m_9236_().m_45547_(new ClipContext(eye,
                    eye.m_82549_(player.m_20154_().m_82490_(16)), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, player)).m_82450_();
            // The destination steps back 0.8 along the look direction and drops by the eye height,
            // which turns the eye-level hit point into a feet position just short of the surface.
            Vec3 destination = wallHit.m_82546_(player.m_20154_().m_82490_(0.8))
                    .m_82520_(0, -player.m_20192_(), 0);
            var box = player.m_20191_().m_82383_(destination.m_82546_(player.m_20182_()));
            // Refuses jumps shorter than one block, unloaded or out-of-border positions, heights
            // too close to the build limits, and boxes that fail either collision test. spend
            // comes last so any rejection is free.
            if (destination.m_82557_(player.m_20182_()) < 1 || !player.m_9236_().m_46805_(BlockPos.m_274446_(destination))
                    || !player.m_9236_().m_6857_().m_61935_(box) || destination.f_82480_ < player.m_9236_().m_141937_() + 1
                    || destination.f_82480_ > player.m_9236_().m_151558_() - 2
                    || !player.m_9236_().m_45756_(player, box) || player.m_9236_().m_46855_(box)
                    || !spend(player, action, 18, 80, 8)) {
                return 0;
            }
            var from = player.m_20182_();
            player.m_8999_(player.m_284548_(), destination.f_82479_, destination.f_82480_, destination.f_82481_,
                    player.m_146908_(), player.m_146909_());
            player.f_19789_ = 0;
            fx(player, action, from, destination, 28);
            sound(player, SoundEvents.f_11852_, 0.6F);
            return 1;
        }
        if (action.equals("empathy")) {
            // With no ally in sight the spell falls back to healing the caster.
            var target = target(player, 12, true);
            if (target == null) {
                target = player;
            }
            // Because && binds tighter than ||, spend is reached only when there is something to
            // mend. A target at full health with none of the checked conditions is refused without
            // cost.
            if (target.m_21223_() >= target.m_21233_() && !target.m_21023_(MobEffects.f_19614_)
                    && !target.m_21023_(MobEffects.f_19615_) && !target.m_6060_()
                    || !spend(player, action, 25, 200, 0)) {
                return 0;
            }
            target.m_5634_(8);
            target.m_21195_(MobEffects.f_19614_);
            target.m_21195_(MobEffects.f_19615_);
            target.m_20095_();
            // Empathy relieves 18 strain, floored at zero. Healing someone else briefly costs the
            // caster an effect, whereas self-healing does not.
            data.m_128405_("strain", Math.max(0, data.m_128451_("strain") - 18));
            if (target != player) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0));
                tell(player, "Their pain passes through you.");
            }
            RavenNetwork.effect(player, target.m_19879_(), action, player.m_146892_(),
                    target.m_20191_().m_82399_(), 40);
            sound(player, SoundEvents.f_144243_, 1.2F);
            return 1;
        }
        if (action.equals("calm")) {
            if (!spend(player, action, 20, 240, 0)) return 0;
            // Only mobs within 9 blocks that are in line of sight, eligible, and not Trigon are
            // affected. Each loses its target and gains two effects for 100 ticks.
            for (var foe : player.m_284548_().m_6443_(Mob.class,
                    player.m_20191_().m_82400_(9), foe -> eligible(player, foe)
                            && !(foe instanceof TrigonEntity) && player.m_142582_(foe))) {
                foe.m_6710_(null);
                foe.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2));
                foe.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1));
            }
            data.m_128405_("strain", Math.max(0, data.m_128451_("strain") - 15));
            fx(player, action, player.m_20182_(), player.m_20182_(), 40);
            return 1;
        }
        if (action.equals("nova")) {
            if (!spend(player, action, 45, 320, 25)) return 0;
            // The inflated box is refined by a squared distance of 64 or less, giving an 8-block
            // sphere.
            for (var foe : player.m_284548_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(8), foe -> eligible(player, foe)
                            && player.m_20280_(foe) <= 64 && player.m_142582_(foe))) {
                foe.m_6469_(player.m_269291_().m_269104_(player, player), damage(player, 22.0F));
                // Knockback points away from the caster at strength 0.8, with a 0.25 upward lift
                // added.
                foe.m_20256_(foe.m_20182_().m_82546_(player.m_20182_()).m_82541_()
                        .m_82490_(0.8).m_82520_(0, 0.25, 0));
                foe.f_19864_ = true;
            }
            fx(player, action, player.m_20182_().m_82520_(0, 1, 0), player.m_20182_(), 45);
            sound(player, SoundEvents.f_12377_.m_203334_(), 0.55F);
            return 1;
        }
        return 0;
    }

    /**
     * Called every server tick. When the player is not ready, the timed states are cleared and
     * "visible" is re-synced only when it actually changes, to avoid sending a packet every tick.
     */
    static void advance(ServerPlayer player) {
        var data = data(player);
        if (!ready(player)) {
            data.m_128473_("ward");
            data.m_128473_("white_until");
            data.m_128473_("meditate");
            if (data.m_128471_("visible")) {
                data.m_128379_("visible", false);
                sync(player);
            }
            return;
        }
        data.m_128379_("visible", true);
        // The initialized flag lives in the same tag and is copied on clone, so focus is filled to
        // 100 only once per power lifetime rather than on each respawn.
        if (!data.m_128471_("initialized")) {
            meter(player).set(100);
            data.m_128379_("initialized", true);
        }
        if (data.m_128454_("meditate") > 0) {
            var anchor = new Vec3(data.m_128459_("mx"), data.m_128459_("my"), data.m_128459_("mz"));
            // A squared drift above 0.15 (about 0.39 blocks) or leaving the ground breaks the
            // mantra. Completion grants 45 focus, removes 45 strain and ends exhaustion early.
            if (player.m_20182_().m_82557_(anchor) > 0.15 || !player.m_20096_()) {
                data.m_128473_("meditate");
                sync(player);
                tell(player, "The mantra breaks.");
            } else if (now(player) >= data.m_128454_("meditate")) {
                meter(player).add(45);
                data.m_128405_("strain", Math.max(0, data.m_128451_("strain") - 45));
                data.m_128473_("exhausted");
                data.m_128473_("meditate");
                sync(player);
                sound(player, SoundEvents.f_11736_, 0.8F);
                tell(player, "You are yourself again.");
            } else {
                // Reapplied each tick for 6 ticks, so the effect lasts only while meditation
                // continues.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 6, 3, false, false));
            }
        }
        // Once a second this adds 4 focus, removes 1 strain and syncs, so strain display lags by
        // up to 20 ticks.
        if (player.f_19797_ % 20 == 0) {
            meter(player).add(4);
            data.m_128405_("strain", Math.max(0, data.m_128451_("strain") - 1));
            sync(player);
        }
    }

    /**
     * Every flag is ANDed with ready, so clients see all states off while the power is suppressed.
     * Strain is still sent as it is.
     */
    static CompoundTag snapshot(ServerPlayer player) {
        var tag = new CompoundTag();
        tag.m_128379_("active", ready(player));
        tag.m_128379_("meditating", ready(player) && now(player) < data(player).m_128454_("meditate"));
        tag.m_128379_("visible", ready(player) && !data(player).m_128471_("hide_cloak"));
        tag.m_128379_("ward", ready(player) && now(player) < data(player).m_128454_("ward"));
        tag.m_128379_("white", ready(player) && now(player) < data(player).m_128454_("white_until"));
        tag.m_128405_("strain", data(player).m_128451_("strain"));
        return tag;
    }

    static void sync(ServerPlayer player) {
        RavenNetwork.state(player, snapshot(player));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only on the server side at the end of the tick, after vanilla movement, so the
        // meditation anchor is compared against final positions.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            advance(player);
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // Only the holder is required here, not ready, so damage interrupts meditation even while
        // the power is otherwise suppressed.
        if (!(event.getEntity() instanceof ServerPlayer player) || holder(player) == null) {
            return;
        }
        if (data(player).m_128441_("meditate")) {
            data(player).m_128473_("meditate");
            sync(player);
        }
        // Damage whose source is in the checked tag bypasses the ward. Everything else is cut to
        // 35%, so a 10-point hit becomes 3.5.
        if (ready(player) && now(player) < data(player).m_128454_("ward")
                && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            event.setAmount(event.getAmount() * 0.35F);
            fx(player, "ward_hit", player.m_20182_().m_82520_(0, 1, 0), player.m_20182_(), 16);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // The new player receives a copy of the old tag with the timed keys removed. Strain,
        // cooldowns, the cloak choice, the initialized flag and trigon_defeated all survive death.
        var copy = event.getOriginal().getPersistentData().m_128469_("sbs_raven").m_6426_();
        for (var key : List.of("ward", "white_until", "meditate", "exhausted")) {
            copy.m_128473_(key);
        }
        event.getEntity().getPersistentData().m_128365_("sbs_raven", copy);
        // The separate return tag is carried over only when it holds data, leaving the new
        // player's entry absent otherwise.
        var memory = event.getOriginal().getPersistentData().m_128469_("sbs_raven_return");
        if (!memory.m_128456_()) {
            event.getEntity().getPersistentData().m_128365_("sbs_raven_return", memory.m_6426_());
        }
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        // When one player starts seeing another, the watcher is sent the tracked player's current
        // snapshot so visuals appear without waiting for the next sync.
        if (event.getEntity() instanceof ServerPlayer watcher
                && event.getTarget() instanceof ServerPlayer tracked) {
            RavenNetwork.to(watcher, tracked, snapshot(tracked));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Timed states are dropped on login so that no ward, boost or meditation carries over
            // from a previous session. The state is then synced fresh.
            data(player).m_128473_("ward");
            data(player).m_128473_("white_until");
            data(player).m_128473_("meditate");
            sync(player);
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // The bare /raven command only prints the help text and casts nothing.
        var root = Commands.m_82127_("raven").executes(ctx -> {
            tell(ctx.getSource().m_81375_(),
                    "Bind spells in Palladium. Meditate motionless on ground for 5s. "
                            + "/raven realm enters or returns; right-click the realm's crying obsidian to leave or lodestone to challenge Trigon. "
                            + "White Raven is earned through victory.");
            return 1;
        });
        for (String action : ACTIONS) {
            // Each subcommand's lambda captures its own action string from the loop, so every
            // subcommand casts the spell of the same name.
            root.then(Commands.m_82127_(action).executes(ctx -> cast(
                    ctx.getSource().m_81375_(), action)));
        }
        event.getDispatcher().register(root);
    }
}
