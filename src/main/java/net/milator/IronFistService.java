/*
 * Implements a chi-based martial-arts power on the server, keyed to a Palladium power holder and
 * to a per-player compound tag under "sbs_iron_fist" that holds toggles, combo state and absolute
 * deadlines measured against now. The /ironfist subcommands call cast, which checks readiness,
 * training and an empty main hand, lets pay spend chi and stamp a cooldown, and then runs the
 * technique. Once fists are on, the low-priority punch handler boosts the player's own direct
 * hits, counts a three-hit combo and spends a charged dragon strike. Each server tick, advance
 * resizes and refills the chi bar and drops the stance when it can no longer hold, while logout
 * and clone clear transient state.
 */
package net.milator;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class IronFistService {
    /**
     * Used to look up the power holder, to grant the superpower in awaken, and as the key
     * Dampening checks.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "iron_fist");

    /**
     * Each entry is a subcommand name, the ability key passed to trained, and the suffix of its
     * "cd_" cooldown key in data.
     */
    static final Set<String> ACTIONS = Set.of("fists", "step", "palm", "mend", "dragon");

    /**
     * True only while the palm loop is dealing damage, so punch ignores those hurt events instead
     * of adding fist damage to them.
     */
    private static boolean palming;

    /**
     * On the server side, when the checked game rule is on, adds one dragon heart to an Ender
     * Dragon's drops unless the list already holds one, so a second handler or pass cannot
     * duplicate it.
     */
    @SubscribeEvent
    public static void dragonDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof EnderDragon dragon && !dragon.m_9236_().f_46443_ && dragon.m_9236_().m_46469_().m_46207_(GameRules.f_46135_)) {
            if (!event.getDrops().stream().anyMatch(drop -> drop.m_32055_().m_150930_(SidewaysMod.DRAGON_HEART.get()))) {
                ItemEntity heart = new ItemEntity(dragon.m_9236_(), dragon.m_20185_(), dragon.m_20186_(), dragon.m_20189_(), new ItemStack(SidewaysMod.DRAGON_HEART.get()));
                heart.m_32060_();
                event.getDrops().add(heart);
            }
        }
    }
    /**
     * Returns null when Dampening blocks the power, when the player has no power handler, or when
     * the handler has no holder for POWER; the other helpers treat null as the power being off.
     */
    public static IPowerHolder holder(Player player) {
        if (Dampening.blocked(player, POWER)) return null;
        return PowerManager.getPowerHandler(player).map(handler -> handler.getPowerHolders().get(POWER)).orElse(null);
    }

    /**
     * The "chi" bar of the holder, or null when there is no holder or no such bar.
     */
    static EnergyBar bar(Player player) {
        IPowerHolder holder = holder(player);
        return holder == null ? null : holder.getEnergyBars().get("chi");
    }

    /**
     * An ability counts only when the holder has it and it is unlocked; no holder means false.
     */
    static boolean trained(Player player, String ability) {
        IPowerHolder holder = holder(player);
        return holder != null && holder.getAbilities().containsKey(ability) && holder.getAbilities().get(ability).isUnlocked();
    }

    /**
     * Creates the sub-tag on first use, so callers always get a tag that lives inside the player's
     * persistent data and whose writes are kept.
     */
    static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("sbs_iron_fist")) root.m_128365_("sbs_iron_fist", new CompoundTag());
        return root.m_128469_("sbs_iron_fist");
    }

    /**
     * Every "_until", "_after", "cd_" and "rest" value in data is an absolute value on this clock,
     * so checks compare a stored number with now instead of counting down.
     */
    static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }

    /**
     * Shared gate for cast, punch, incoming, fall and advance: it needs a holder, and it fails
     * while any of the listed statue, compress or deadman states holds the player.
     */
    static boolean ready(ServerPlayer player) {
        return holder(player) != null && player.m_6084_() && !player.m_5833_()
            && !StatueService.active(player) && !CompressService.captured(player)
            && !DeadmanGhost.active(player) && !DeadmanService.controlled(player) && !DeadmanService.possessing(player);
    }

    /**
     * Defers to TwiceService.validTarget, then also excludes any Player whose m_7500_ check is
     * true.
     */
    static boolean target(ServerPlayer player, LivingEntity entity) {
        return TwiceService.validTarget(player, entity) && !(entity instanceof Player victim && victim.m_7500_());
    }

    /**
     * Line-of-sight test: true only when a block-collider ray from one point to the other misses,
     * with fluids ignored.
     */
    static boolean clear(ServerPlayer player, Vec3 from, Vec3 to) {
        return player.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    static void tell(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_("[Iron Fist] " + message), true);
    }

    /**
     * Returns false without changes when ServerPowerRules forbids the power, when the player
     * already has it or a holder for it, or when the power is not registered. Otherwise it appends
     * POWER to a new list built from the current ids and sets "initialize", so the next advance
     * fills the chi bar to capacity.
     */
    public static boolean awaken(ServerPlayer player) {
        if (!ServerPowerRules.natural(player, POWER)) return false;
        if (SuperpowerUtil.hasSuperpower(player, POWER) || holder(player) != null || PowerManager.getInstance(player.m_9236_()).getPower(POWER) == null) return false;
        List<ResourceLocation> powers = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
        powers.add(POWER);
        SuperpowerUtil.setSuperpowerIds(player, powers);
        data(player).m_128379_("initialize", true);
        tell(player, "The heart of Shou-Lao burns within you. Bind Iron Fist in Palladium, then fight empty-handed. Sneak while still to recover chi.");
        return true;
    }

    /**
     * 100 base, 140 with reservoir1 and 180 with reservoir2; reservoir2 is checked first, so it
     * wins when both are unlocked.
     */
    static int capacity(Player player) {
        return trained(player, "reservoir2") ? 180 : trained(player, "reservoir1") ? 140 : 100;
    }

    /**
     * Chi price per technique; fists and unknown names cost 0, so turning fists on only needs its
     * cooldown to be over.
     */
    static int cost(String action) {
        return switch (action) {
            case "fists" -> 0;
            case "step" -> 12;
            case "palm" -> 20;
            case "mend" -> 30;
            case "dragon" -> 45;
            default -> 0;
        };
    }

    /**
     * Base cooldown on the now clock; fists and unknown names fall back to 6. pay passes it
     * through MutationService.cooldown before storing it.
     */
    static int cooldown(String action) {
        return switch (action) {
            case "step" -> 50;
            case "palm" -> 80;
            case "mend" -> 280;
            case "dragon" -> 360;
            default -> 6;
        };
    }

    /**
     * Checks the cooldown before the chi, so a recovering technique never spends chi. On success
     * it subtracts the cost, stores the cooldown deadline and moves "rest" 40 ahead, which pauses
     * regeneration in advance. Example: step at now 1000 with 50 chi leaves 38 chi, cd_step = 1000
     * + MutationService.cooldown(player, 50) and rest = 1040.
     */
    static boolean pay(ServerPlayer player, String action) {
        CompoundTag data = data(player);
        EnergyBar energy = bar(player);
        if (data.m_128454_("cd_" + action) > now(player)) {
            tell(player, "Technique recovering.");
            return false;
        }
        if (energy == null || energy.get() < cost(action)) {
            tell(player, "Not enough chi. Pause or meditate while sneaking.");
            return false;
        }
        energy.add(-cost(action));
        data.m_128356_("cd_" + action, now(player) + MutationService.cooldown(player, cooldown(action)));
        data.m_128356_("rest", now(player) + 40L);
        return true;
    }

    /**
     * Shared by every technique: emits the sound in the PLAYERS category with the given volume and
     * pitch.
     */
    static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Sends a "state" packet whose mode is 0 with fists off, 2 while dragon_until lies ahead, and
     * 1 otherwise; advance repeats it every 10 ticks while fists are on.
     */
    static void sync(ServerPlayer player) {
        CompoundTag data = data(player);
        IronFistNetwork.send(player, "state", player.m_20182_(), data.m_128471_("fists") ? (data.m_128454_("dragon_until") > now(player) ? 2 : 1) : 0, 30);
    }

    /**
     * Clears the fists flag, the dragon window and the combo count, but syncs only if fists were
     * on, so the per-tick calls from advance while not ready send nothing.
     */
    static void stop(ServerPlayer player) {
        CompoundTag data = data(player);
        boolean active = data.m_128471_("fists");
        data.m_128379_("fists", false);
        data.m_128473_("dragon_until");
        data.m_128473_("combo");
        if (active) sync(player);
    }

    /**
     * Returns 1 on success or toggle-off and 0 on refusal, and the value serves as the command
     * result. Turning fists off is handled before the empty-hand check and before pay, so it
     * always works and costs nothing.
     */
    public static int cast(ServerPlayer player, String action) {
        if (!ACTIONS.contains(action) || !ready(player) || !trained(player, action)) return 0;
        CompoundTag data = data(player);
        if (action.equals("fists") && data.m_128471_("fists")) {
            stop(player);
            return 1;
        }
        if (!player.m_21205_().m_41619_()) {
            tell(player, "Keep your main hand empty to channel chi.");
            return 0;
        }
        // A step is refused outright under either of the two player checks, before any chi is
        // paid.
        if (action.equals("step") && (player.m_20159_() || player.m_5803_())) return 0;
        // A dragon cannot be recast while its window is open, so the charge is never paid for
        // twice.
        if (action.equals("dragon") && data.m_128454_("dragon_until") > now(player)) return 0;

        // The patient defaults to the caster; only a sneaking mend switches to an aimed Player or
        // TamableAnimal within 4, and otherwise it falls back to the caster.
        LivingEntity patient = player;
        if (action.equals("mend") && player.m_6144_()) {
            LivingEntity aimed = aim(player, 4.0, false);
            if (aimed instanceof Player || aimed instanceof TamableAnimal) patient = aimed;
        }
        // Refuses before pay when the patient is at full health and has neither checked effect, so
        // no chi is wasted.
        if (action.equals("mend") && patient.m_21223_() >= patient.m_21233_() && !patient.m_21023_(MobEffects.f_19614_) && !patient.m_21023_(MobEffects.f_19615_)) {
            tell(player, "No wounds or toxins to mend.");
            return 0;
        }
        // Runs after every refusal check, so a refused cast never costs chi or starts a cooldown.
        if (!pay(player, action)) return 0;

        switch (action) {
            case "fists" -> {
                data.m_128379_("fists", true);
                sync(player);
                sound(player, SoundEvents.f_11736_, 0.45F, 1.6F);
            }
            case "step" -> {
                Vec3 start = player.m_20182_();
                // Cuts the vertical part of the look vector to 0.35 and renormalizes, so the dash
                // stays mostly level and each unit of distance still covers one block.
                Vec3 direction = player.m_20154_().m_82542_(1.0, 0.35, 1.0).m_82541_();
                // Samples every 0.2 along the path; goal keeps the last free sample, so if the
                // first sample at 0.2 is blocked the player stays at start.
                double distance = trained(player, "flow") ? 4.5 : 3.0;
                Vec3 goal = start;
                // Advance in small steps until the path leaves loaded chunks, the world border or free space
                for (double checked = 0.2; checked <= distance; checked += 0.2) {
                    Vec3 point = start.m_82549_(direction.m_82490_(checked));
                    // Stops at the first sample whose block is unloaded, or whose shifted bounding
                    // box leaves the world border or collides, so the dash never skips past a wall
                    // into free space behind it.
                    if (!player.m_284548_().m_46805_(BlockPos.m_274446_(point))
                        || !player.m_9236_().m_6857_().m_61935_(player.m_20191_().m_82383_(point.m_82546_(start)))
                        || !player.m_9236_().m_45756_(player, player.m_20191_().m_82383_(point.m_82546_(start)))) break;
                    goal = point;
                }
                player.f_8906_.m_9774_(goal.f_82479_, goal.f_82480_, goal.f_82481_, player.m_146908_(), player.m_146909_());
                player.f_19789_ = 0.0F;
                // For the next 20, fall cuts fall damage to a quarter.
                data.m_128356_("step_until", now(player) + 20L);
                IronFistNetwork.send(player, "step", start, 1, 12);
                sound(player, SoundEvents.f_12317_, 0.7F, 1.3F);
            }
            case "palm" -> {
                Vec3 eye = player.m_146892_();
                // Reset in finally below, so an exception during damage cannot leave punch
                // switched off.
                palming = true;
                try {
                // Victims lie within 5 (squared distance 25), in a cone where the dot product of
                // the eye-to-eye direction and the look vector exceeds 0.55 (about 57 degrees),
                // with a clear line from the caster's eye. Players take 8 and others take 12.
                for (LivingEntity victim : player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(5.0),
                        candidate -> target(player, candidate) && player.m_20280_(candidate) <= 25.0
                            && candidate.m_146892_().m_82546_(eye).m_82541_().m_82526_(player.m_20154_()) > 0.55
                            && clear(player, eye, candidate.m_146892_()))) {
                    victim.m_6469_(player.m_269291_().m_269075_(player), victim instanceof Player ? 8.0F : 12.0F);
                    push(player, victim, 1.0);
                }
                } finally {
                    palming = false;
                }
                player.m_21011_(InteractionHand.MAIN_HAND, true);
                IronFistNetwork.send(player, "palm", eye.m_82549_(player.m_20154_().m_82490_(2.0)), 1, 16);
                sound(player, SoundEvents.f_12314_, 0.9F, 0.7F);
            }
            case "mend" -> {
                // Heals 12 with restoration or 8 without, then removes the same two effects
                // checked before paying.
                patient.m_5634_(trained(player, "restoration") ? 12.0F : 8.0F);
                patient.m_21195_(MobEffects.f_19614_);
                patient.m_21195_(MobEffects.f_19615_);
                IronFistNetwork.send(player, "heal", patient.m_20182_().m_82520_(0.0, 1.0, 0.0), 1, 32);
                sound(player, SoundEvents.f_144243_, 0.9F, 0.8F);
            }
            case "dragon" -> {
                // Forces fists on. Boosted hits count as dragon strikes only from 12 to 172 after
                // casting, a window of 160.
                data.m_128379_("fists", true);
                data.m_128356_("dragon_ready", now(player) + 12L);
                data.m_128356_("dragon_until", now(player) + 172L);
                sync(player);
                IronFistNetwork.send(player, "charge", player.m_20182_().m_82520_(0.0, 1.0, 0.0), 1, 14);
                tell(player, "Shou-Lao awakens. Land an empty-hand strike!");
                sound(player, SoundEvents.f_12376_, 0.6F, 1.3F);
            }
            default -> {}
        }
        return 1;
    }

    /**
     * Finds the nearest living entity that the eye-to-far segment crosses, using each candidate's
     * box grown by 0.15 and the squared distance to the entry point. Because nearest starts at
     * range squared, points beyond range never win. Candidates must also be reachable in a clear
     * line, and hostileOnly adds the target filter.
     */
    static LivingEntity aim(ServerPlayer player, double range, boolean hostileOnly) {
        Vec3 eye = player.m_146892_();
        Vec3 far = eye.m_82549_(player.m_20154_().m_82490_(range));
        LivingEntity best = null;
        double nearest = range * range;
        for (LivingEntity candidate : player.m_284548_().m_6443_(LivingEntity.class, new AABB(eye, far).m_82400_(0.25),
                living -> living != player && living.m_6084_() && !living.m_5833_() && (!hostileOnly || target(player, living)))) {
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(0.15).m_82371_(eye, far);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < nearest && clear(player, eye, hit.get())) {
                best = candidate;
                nearest = eye.m_82557_(hit.get());
            }
        }
        return best;
    }

    /**
     * Shoves the victim along the level direction from the player to it, scaled by power, with a
     * fixed upward 0.22.
     */
    static void push(ServerPlayer player, LivingEntity victim, double power) {
        Vec3 shove = victim.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(power);
        victim.m_5997_(shove.f_82479_, 0.22, shove.f_82481_);
        victim.f_19864_ = true;
    }

    /**
     * Adds to the event amount rather than replacing it. It acts only on hits this player lands
     * directly, with one damage type and an empty main hand, while fists are on, within 5 and with
     * a clear line of sight.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void punch(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || palming || event.getSource().m_7640_() != player
            || !event.getSource().m_276093_(DamageTypes.f_268464_) || !ready(player) || !player.m_21205_().m_41619_()
            || !data(player).m_128471_("fists") || !target(player, event.getEntity()) || player.m_20280_(event.getEntity()) > 25.0) return;
        CompoundTag data = data(player);
        // Boosted hits are spaced at least 9 apart; hits in between keep their normal damage and
        // cost no chi.
        if (data.m_128454_("hit_after") > now(player) || !clear(player, player.m_146892_(), event.getEntity().m_146892_())) return;
        // A dragon strike needs the charge-up to have finished and the window to still be open.
        boolean dragon = data.m_128454_("dragon_until") > now(player) && now(player) >= data.m_128454_("dragon_ready");
        EnergyBar energy = bar(player);
        // A normal boosted hit costs 8 chi; a dragon hit costs none.
        if (!dragon && (energy == null || energy.get() < 8)) {
            tell(player, "Chi exhausted.");
            return;
        }
        if (!dragon) energy.add(-8);
        data.m_128356_("hit_after", now(player) + 9L);
        data.m_128356_("rest", now(player) + 40L);

        // Within 35 of the last boosted hit the counter cycles 1, 2, 3, 1; after that it restarts
        // at 1. Example: a stored 3 followed by a hit inside the window gives 3 % 3 + 1 = 1.
        int combo = data.m_128454_("combo_until") > now(player) ? data.m_128451_("combo") % 3 + 1 : 1;
        data.m_128405_("combo", combo);
        data.m_128356_("combo_until", now(player) + 35L);
        // The flow bonus applies only to non-dragon hits: a dragon strike adds 36 with immortal or
        // 26 without, and a third combo hit with flow adds 12 + 2 = 14. Against a Player that
        // becomes 8.4 after the 0.6 factor.
        float amount = dragon ? (trained(player, "immortal") ? 36 : 26) : (combo == 3 ? 12 : 6) + (trained(player, "flow") ? 2 : 0);
        if (event.getEntity() instanceof Player) amount *= 0.6F;
        event.setAmount(event.getAmount() + amount);
        if (combo == 3 || dragon) push(player, event.getEntity(), dragon ? 1.6 : 0.7);

        Vec3 center = event.getEntity().m_20182_().m_82520_(0.0, event.getEntity().m_20206_() * 0.55, 0.0);
        IronFistNetwork.send(player, dragon ? "dragon_hit" : "hit", center, combo, dragon ? 24 : 12);
        sound(player, dragon ? SoundEvents.f_11913_ : SoundEvents.f_12313_, dragon ? 0.7F : 0.6F, dragon ? 1.4F : 1.0F + combo * 0.12F);
        // A dragon strike uses up the window and splashes others within 3 of the hit centre
        // (squared 9) that have a clear line from it: 6 to players and 12 to others, with a
        // smaller push.
        if (dragon) {
            data.m_128473_("dragon_until");
            sync(player);
            for (LivingEntity other : player.m_284548_().m_6443_(LivingEntity.class, event.getEntity().m_20191_().m_82400_(3.0),
                    living -> living != event.getEntity() && target(player, living) && center.m_82557_(living.m_20182_()) <= 9.0
                        && clear(player, center, living.m_146892_())))
            {
                other.m_6469_(player.m_269291_().m_269104_(player, player), other instanceof Player ? 6.0F : 12.0F);
                push(player, other, 0.8);
            }
        }
    }

    /**
     * With flow unlocked, cuts incoming damage by 20%, except for sources in the two checked tags
     * or whose m_7639_ entity is null.
     */
    @SubscribeEvent
    public static void incoming(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !ready(player) || !trained(player, "flow")) return;
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_) || event.getSource().m_269533_(DamageTypeTags.f_268745_) || event.getSource().m_7639_() == null) return;
        event.setAmount(event.getAmount() * 0.8F);
    }

    /**
     * Cuts fall damage to a quarter only while the step window set by cast is still open.
     */
    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !ready(player) || data(player).m_128454_("step_until") <= now(player)) return;
        event.setDamageMultiplier(0.25F);
    }

    /**
     * Sets both the overridden max and the max to capacity on every call, so a newly unlocked
     * reservoir applies at once. The bar is filled on the first run or after awaken sets
     * "initialize". Regeneration happens when f_19797_ is a multiple of 20 and rest has passed: 8
     * when the three stillness checks all hold, else 3.
     */
    static void advance(ServerPlayer player) {
        CompoundTag data = data(player);
        if (!ready(player)) {
            stop(player);
            return;
        }

        EnergyBar energy = bar(player);
        if (energy == null) return;
        int capacity = capacity(player);
        energy.setOverriddenMaxValue(capacity);
        energy.setMax(capacity);

        if (!data.m_128471_("initialized") || data.m_128471_("initialize")) {
            energy.set(capacity);
            data.m_128379_("initialized", true);
            data.m_128473_("initialize");
        }

        if (player.f_19797_ % 20 == 0 && now(player) >= data.m_128454_("rest")) {
            energy.add(player.m_6144_() && player.m_20096_() && player.m_20184_().m_165925_() < 0.002 ? 8 : 3);
        }
        // Fists drop when the main hand holds an item, or when chi is 0 outside a dragon window;
        // an open window keeps them on at zero chi.
        if (data.m_128471_("fists") && (!player.m_21205_().m_41619_()
            || (energy.get() == 0 && data.m_128454_("dragon_until") <= now(player))))
        {
            stop(player);
        }
        if (data.m_128471_("fists") && player.f_19797_ % 10 == 0) sync(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on a server player runs advance, so it runs once per player tick.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) advance(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears the stance and dragon window at logout, so they are not saved as active.
        if (event.getEntity() instanceof ServerPlayer player) stop(player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // The new player inherits cooldowns, rest and initialized state, but the stance, dragon
        // window and combo count are cleared first.
        CompoundTag copy = data(event.getOriginal()).m_6426_();
        copy.m_128379_("fists", false);
        copy.m_128473_("dragon_until");
        copy.m_128473_("combo");
        event.getEntity().getPersistentData().m_128365_("sbs_iron_fist", copy);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Registers one literal under /ironfist for each name in ACTIONS, and each one runs cast
        // for the command source's player with that name.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("ironfist");
        for (String action : ACTIONS) {
            root.then(Commands.m_82127_(action).executes(context -> cast(context.getSource().m_81375_(), action)));
        }
        event.getDispatcher().register(root);
    }
}
