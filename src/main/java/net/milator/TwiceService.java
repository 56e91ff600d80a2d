package net.milator;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

import org.joml.Vector3f;

/**
 * Server-wide state lives in static fields, so it persists across server restarts within one JVM
 * and is reset in stop().
 */
@Mod.EventBusSubscriber(modid = "sbs")
public final class TwiceService {
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "twice");

    /**
     * Registers an integer game rule under the "sbs:" prefix in the mob category, with the given
     * default.
     */
    static GameRules.Key<GameRules.IntegerValue> rule(String name, int baseline) {
        return GameRules.m_46189_("sbs:" + name, GameRules.Category.MOBS,
                GameRules.IntegerValue.m_46312_(baseline));
    }

    public static final GameRules.Key<GameRules.IntegerValue> ARMY_LIMIT = rule("twiceArmyLimit", 48);
    public static final GameRules.Key<GameRules.IntegerValue> WORLD_LIMIT = rule("twiceWorldLimit", 192);
    public static final GameRules.Key<GameRules.IntegerValue> SPAWN_RATE = rule("twiceSpawnsPerTick", 4);
    public static final GameRules.Key<GameRules.IntegerValue> PATH_RATE = rule("twicePathsPerTick", 8);

    /**
     * One squad per owner UUID. The linked map keeps insertion order, which the tick rotation in
     * server() relies on.
     */
    static final Map<UUID, Squad> SQUADS = new LinkedHashMap<>();
    /**
     * Per-tick budget counters shared by every squad on a server. They are keyed on both the tick
     * number and the server instance, so a new server never inherits a stale count.
     */
    static int budgetTick = -1;
    static MinecraftServer budgetServer;
    static int spawns;
    static int paths;
    static int scans;
    static int rotation;

    /**
     * Runtime bookkeeping for one owner's doubles. It is held only in memory and never saved.
     */
    static final class Squad {
        final ServerPlayer owner;
        final List<TwiceDouble> units = new ArrayList<>();
        /**
         * Target assignment from the latest scan, keyed by double UUID. It is rebuilt from scratch
         * on every scan.
         */
        final Map<UUID, LivingEntity> orders = new HashMap<>();
        /**
         * Parade doubles still waiting to arrive. Any non-zero value blocks new summons and counts
         * toward the world limit.
         */
        int pending;
        int serial;
        /**
         * Index into units where an interrupted recall resumes on the next tick.
         */
        int recallCursor;
        /**
         * Server tick of the last readiness check, so authorized is evaluated at most once per
         * tick.
         */
        int checkedTick = -1;
        boolean recalling;
        boolean authorized;
        /**
         * World time after which any undelivered parade arrivals are dropped.
         */
        long queueUntil;
        long nextScan;

        Squad(ServerPlayer owner) {
            this.owner = owner;
        }
    }

    /**
     * The effective value is the smallest of the server config, the hard ceiling passed as
     * absolute, and the game rule, floored at 0. For example, config 10, absolute 8 and rule 4
     * give 4. A negative rule gives 0.
     */
    static int setting(ServerPlayer player, GameRules.Key<GameRules.IntegerValue> key, int absolute) {
        int configured = key == ARMY_LIMIT ? ServerConfig.i(ServerConfig.TWICE_ARMY)
                : key == WORLD_LIMIT ? ServerConfig.i(ServerConfig.TWICE_WORLD)
                : key == SPAWN_RATE ? ServerConfig.i(ServerConfig.TWICE_SPAWNS) : ServerConfig.i(ServerConfig.TWICE_PATHS);
        return Math.max(0, Math.min(configured, Math.min(absolute, player.f_8924_.m_129900_().m_46215_(key))));
    }

    /**
     * Counters are zeroed only when the tick number or the server changes, so every caller within
     * one tick shares the same counts.
     */
    static void resetBudget(MinecraftServer server) {
        if (server != budgetServer || budgetTick != server.m_129921_()) {
            budgetServer = server;
            budgetTick = server.m_129921_();
            spawns = paths = scans = 0;
        }
    }

    /**
     * Each call consumes one unit of the shared per-tick spawn allowance. Recall teleports draw
     * from the same allowance.
     */
    static boolean spawnBudget(ServerPlayer player) {
        resetBudget(player.f_8924_);
        if (spawns >= setting(player, SPAWN_RATE, 8)) {
            return false;
        }
        spawns++;
        return true;
    }

    static boolean pathBudget(ServerPlayer player) {
        resetBudget(player.f_8924_);
        if (paths >= setting(player, PATH_RATE, 24)) {
            return false;
        }
        paths++;
        return true;
    }

    /**
     * Returns null while the power is dampened, as if the player did not have it.
     */
    public static IPowerHolder holder(Player player) {
        return Dampening.blocked(player, POWER) ? null : PowerManager.getPowerHandler(player)
                .<IPowerHolder>map(handler -> handler.getPowerHolders().get(POWER)).orElse(null);
    }

    static boolean ready(ServerPlayer player) {
        return ShowtimePower.ready(player, POWER);
    }

    static boolean trained(Player player, String id) {
        IPowerHolder holder = holder(player);
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get(id);
        return ability != null && ability.isUnlocked();
    }

    static CompoundTag data(Player player) {
        return ShowtimePower.data((ServerPlayer) player, "sbs_twice");
    }

    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    static Squad squad(ServerPlayer player) {
        return SQUADS.computeIfAbsent(player.m_20148_(), id -> new Squad(player));
    }

    /**
     * Caches ready() per server tick, because advance() asks this once for every double.
     */
    static boolean authorized(Squad squad) {
        int serverTick = squad.owner.f_8924_.m_129921_();
        if (squad.checkedTick != serverTick) {
            squad.checkedTick = serverTick;
            squad.authorized = ready(squad.owner);
        }
        return squad.authorized;
    }

    static List<TwiceDouble> doubles(ServerPlayer player) {
        Squad squad = squad(player);
        squad.units.removeIf(Entity::m_213877_);
        return squad.units;
    }

    static EnergyBar bar(ServerPlayer player) {
        IPowerHolder holder = holder(player);
        return holder == null ? null : holder.getEnergyBars().get("double_energy");
    }

    /**
     * Regular summons cap at 4, or 8 with "reserve", and never above the army limit.
     */
    static int regularCap(ServerPlayer player) {
        return Math.min(trained(player, "reserve") ? 8 : 4, setting(player, ARMY_LIMIT, 48));
    }

    static int armyCap(ServerPlayer player) {
        return Math.min(trained(player, "legion") ? 48 : 24, setting(player, ARMY_LIMIT, 48));
    }

    /**
     * Counts live doubles plus queued arrivals across every squad on this server. Despawned units
     * are pruned as a side effect.
     */
    static int occupied(MinecraftServer server) {
        int count = 0;
        for (Squad squad : SQUADS.values()) {
            if (squad.owner.f_8924_ == server) {
                squad.units.removeIf(Entity::m_213877_);
                count += squad.units.size() + squad.pending;
            }
        }
        return count;
    }

    /**
     * Re-applies the energy maximum on every call, so unlocking "reserve" raises it immediately.
     * The first call fills the bar, except for a RoguePowerHolder.
     */
    static void setup(ServerPlayer player) {
        EnergyBar bar = bar(player);
        if (bar == null) {
            return;
        }
        int max = trained(player, "reserve") ? 200 : 120;
        bar.setMax(max);
        bar.setOverriddenMaxValue(max);
        // The flag lives in persisted player data, so a relog or respawn does not refill the bar.
        if (!data(player).m_128471_("army_initialized")) {
            if (!(holder(player) instanceof RoguePowerHolder)) {
                bar.set(max);
            }
            data(player).m_128379_("army_initialized", true);
            data(player).m_128379_("initialized", true);
        }
    }

    public static boolean awaken(ServerPlayer player) {
        if (!ServerPowerRules.natural(player, POWER) || SuperpowerUtil.hasSuperpower(player, POWER)
                || holder(player) != null || PowerManager.getInstance(player.m_9236_()).getPower(POWER) == null) {
            return false;
        }
        List<ResourceLocation> powers = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
        powers.add(POWER);
        SuperpowerUtil.setSuperpowerIds(player, powers);
        tell(player, "Twice awakened. Bind Double, Direct Doubles and Regroup in Palladium.");
        return true;
    }

    static void tell(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_("[Twice] " + message), true);
    }

    /**
     * A double counts as a valid target only if it is not melting, belongs to someone else, and
     * that owner is a valid target too.
     */
    static boolean validTarget(ServerPlayer owner, LivingEntity entity) {
        if (owner == null || !ShowtimePower.target(owner, entity) || StarroService.controlled(entity)) {
            return false;
        }
        if (!(entity instanceof TwiceDouble double_)) {
            return true;
        }
        return double_.melt() == 0 && double_.owner() != null
                && !Objects.equals(owner.m_20148_(), double_.ownerId())
                && ShowtimePower.target(owner, double_.owner());
    }

    /**
     * Checks a player-sized box, 0.62 wide and 1.85 tall, at position. It must sit inside the
     * world's height bounds and border, its chunks must be loaded, the block under the feet must
     * have a solid top face, and the box must be free of collisions, liquid and other living
     * entities. It must also not overlap the owner.
     */
    static boolean safe(ServerPlayer owner, Vec3 position, Entity ignored) {
        ServerLevel level = (ServerLevel) owner.m_284548_();
        AABB box = new AABB(position.f_82479_ - 0.31D, position.f_82480_,
                position.f_82481_ - 0.31D, position.f_82479_ + 0.31D,
                position.f_82480_ + 1.85D,
                position.f_82481_ + 0.31D);
        BlockPos feet = BlockPos.m_274446_(position);
        BlockPos below = feet.m_7495_();
        // The loaded-area check starts one block below the box so the supporting block is covered
        // as well.
        return box.f_82289_ > level.m_141937_() && box.f_82292_ < level.m_151558_()
                && level.m_6857_().m_61935_(box)
                && level.m_46832_(BlockPos.m_274561_(box.f_82288_, box.f_82289_ - 1.0D,
                        box.f_82290_), BlockPos.m_274561_(box.f_82291_, box.f_82292_,
                        box.f_82293_))
                && level.m_8055_(below).m_60783_(level, below, Direction.UP)
                && level.m_45772_(box) && !level.m_46855_(box)
                && level.m_6443_(LivingEntity.class, box,
                        other -> other != ignored && other != owner && other.m_6084_())
                        .isEmpty()
                && !owner.m_20191_().m_82381_(box);
    }

    static Vec3 spawnPosition(ServerPlayer owner, int slot) {
        return spawnPosition(owner, slot, null);
    }

    /**
     * Probes up to 24 cells of a 13x13 grid centred on the owner, stepping the cell index by 37
     * per slot and 17 per attempt modulo 169. For example, slot 1 on attempt 0 gives cell 37,
     * which is x=5, z=-4. Each cell is tried at the same height, then one block up, then one block
     * down. Returns null if every probe fails.
     */
    static Vec3 spawnPosition(ServerPlayer owner, int slot, Entity ignored) {
        for (int attempt = 0; attempt < 24; attempt++) {
            int cell = Math.floorMod(slot * 37 + attempt * 17, 169);
            int x = cell % 13 - 6;
            int z = cell / 13 - 6;
            // Skips the 3x3 cells around the owner, so doubles never appear inside or right next
            // to the player.
            if (Math.abs(x) < 2 && Math.abs(z) < 2) {
                continue;
            }
            BlockPos column = owner.m_20183_().m_7918_(x, 0, z);
            for (int y : new int[]{0, 1, -1}) {
                Vec3 candidate = Vec3.m_82539_(column.m_7918_(0, y, 0));
                if (safe(owner, candidate, ignored)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    static void splash(Entity entity) {
        if (entity.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(new DustParticleOptions(
                    new Vector3f(0.56F, 0.61F, 0.64F), 0.85F),
                    entity.m_20185_(), entity.m_20186_() + 0.2D, entity.m_20189_(),
                    7, 0.28D, 0.13D, 0.28D, 0.02D);
        }
    }

    static LivingEntity aimTarget(ServerPlayer player) {
        return ShowtimePower.aim(player, 32.0D, 0.25D);
    }

    /**
     * Consumes spawn budget before anything else, so a failed placement still uses up one of this
     * tick's arrivals.
     */
    static boolean create(Squad squad, boolean instant) {
        ServerPlayer owner = squad.owner;
        if (!spawnBudget(owner)) {
            return false;
        }
        // The lowest formation slot not held by a live, non-melting double is reused. This keeps
        // slots compact and slot 0 filled whenever possible.
        BitSet used = new BitSet(48);
        for (TwiceDouble existing : squad.units) {
            if (!existing.m_213877_() && existing.melt() == 0) {
                used.set(existing.formation);
            }
        }
        int slot = used.nextClearBit(0);
        Vec3 position = spawnPosition(owner, slot);
        if (position == null) {
            return false;
        }
        TwiceDouble double_ = SidewaysMod.TWICE_DOUBLE.get().m_20615_(owner.m_9236_());
        if (double_ == null) {
            return false;
        }
        // Slot 0 gets more health than the others. "stability" doubles both values.
        float health = trained(owner, "stability") ? (slot == 0 ? 24.0F : 18.0F)
                : (slot == 0 ? 12.0F : 10.0F);
        // The lifetime passed to configure is shorter for parade doubles: 900 or 1500 with
        // "endurance", against 1200 or 2400 for regular ones.
        double_.configure(owner, slot, instant ? (trained(owner, "endurance") ? 1500 : 900)
                : (trained(owner, "endurance") ? 2400 : 1200), health);
        double_.m_146884_(position);
        double_.m_146922_(owner.m_146908_());
        // The double is tracked only once the level has accepted it.
        if (!((ServerLevel) owner.m_284548_()).m_7967_(double_)) {
            return false;
        }
        squad.units.add(double_);
        splash(double_);
        return true;
    }

    static int summon(ServerPlayer player, boolean instant) {
        String ability = instant ? "parade" : "double";
        if (!ready(player) || !trained(player, ability)) {
            return 0;
        }
        setup(player);
        Squad squad = squad(player);
        int cap = instant ? armyCap(player) : regularCap(player);
        int cost = instant ? 80 : 14;
        // Free capacity is the cap minus live doubles and queued arrivals, further limited by the
        // remaining world-wide room.
        int desired = cap - doubles(player).size() - squad.pending;
        int structural = setting(player, WORLD_LIMIT, 384) - occupied(player.f_8924_);
        desired = Math.min(desired, structural);
        // Any queued parade blocks all summons until it drains or is dropped.
        if (desired <= 0 || squad.pending > 0) {
            tell(player, "Clone capacity reached. Direct your crowd or dismiss it.");
            return 0;
        }
        CompoundTag data = data(player);
        if (data.m_128454_("cd_" + ability) > now(player)
                || bar(player).get() < cost) {
            return 0;
        }
        // Energy and cooldown are charged only after the first double actually spawns.
        if (!create(squad, instant)) {
            tell(player, "Find open, supported ground for your doubles. The server also limits arrivals per tick.");
            return 0;
        }
        bar(player).add(-cost);
        ShowtimePower.cooldown(player, data, ability, instant ? 900 : 20);
        if (instant) {
            // A parade spawns one double immediately and queues the rest. process() delivers the
            // queue at up to 2 per tick for 100 ticks, then drops whatever is left.
            squad.pending = desired - 1;
            squad.queueUntil = now(player) + 100L;
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12392_,
                SoundSource.PLAYERS, 0.65F, 0.7F);
        tell(player, instant ? "Sad Man's Parade! " + desired
                + " doubles, arriving in waves." : "Double ready. I've got your back!");
        return 1;
    }

    /**
     * A null target starts a 200-tick rally, which suppresses automatic monster scanning. A real
     * target sets a 200-tick focus and cancels any rally. Either way the next scan runs
     * immediately.
     */
    static void focus(ServerPlayer player, LivingEntity target) {
        CompoundTag data = data(player);
        if (target == null) {
            data.m_128473_("focus");
            data.m_128356_("rally_until", now(player) + 200L);
        } else {
            data.m_128362_("focus", target.m_20148_());
            data.m_128356_("focus_until", now(player) + 200L);
            data.m_128473_("rally_until");
        }
        squad(player).nextScan = 0L;
    }

    /**
     * At most 4 scans run per server tick, and each squad rescans at most every 10 ticks.
     */
    static void scan(Squad squad) {
        ServerPlayer owner = squad.owner;
        resetBudget(owner.f_8924_);
        if (scans >= 4 || now(owner) < squad.nextScan) {
            return;
        }
        scans++;
        squad.nextScan = now(owner) + 10L;
        squad.orders.clear();
        List<LivingEntity> targets = new ArrayList<>();
        CompoundTag data = data(owner);
        // The focus target is kept only while it is alive in this level, still valid, within 40
        // blocks (1600 squared) and visible to the owner. When kept, it is always targets[0].
        if (data.m_128403_("focus") && data.m_128454_("focus_until") > now(owner)
                && ((ServerLevel) owner.m_284548_()).m_8791_(data.m_128342_("focus")) instanceof LivingEntity focus
                && validTarget(owner, focus) && owner.m_20280_(focus) <= 1600.0D
                && owner.m_142582_(focus)) {
            targets.add(focus);
        }
        boolean focused = !targets.isEmpty();
        if (data.m_128454_("rally_until") <= now(owner)) {
            // Monsters within 32 blocks (1024 squared) are collected. Only the first 48 found are
            // sorted, so the 12 kept are the nearest among those 48, not necessarily the nearest
            // overall.
            owner.m_284548_().m_6443_(Monster.class,
                    owner.m_20191_().m_82400_(24.0D),
                    monster -> validTarget(owner, monster)
                            && owner.m_20280_(monster) < 1024.0D)
                            .stream()
                            .limit(48)
                            .sorted(Comparator.comparingDouble(owner::m_20280_))
                            .limit(12)
                            .filter(owner::m_142582_)
                            .forEach(monster -> {
                                if (!targets.contains(monster) && targets.size() < 12) {
                                    targets.add(monster);
                                }
                            });
        }
        Map<UUID, Integer> load = new HashMap<>();
        // Doubles are assigned closest-first: closest to the primary target, or to the owner when
        // there are no targets.
        List<TwiceDouble> double_list = squad.units.stream()
                .filter(unit -> !unit.m_213877_() && unit.melt() == 0)
                .sorted(Comparator.comparingDouble(unit -> targets.isEmpty()
                        ? unit.m_20280_(owner) : unit.m_20280_(targets.get(0)))).toList();
        for (TwiceDouble double_ : double_list) {
            LivingEntity best = null;
            double score = Double.MAX_VALUE;
            for (LivingEntity target : targets) {
                // Each target takes at most 4 doubles. Every double already assigned adds 24 to
                // its squared-distance score, which spreads the crowd across targets.
                int count = load.getOrDefault(target.m_20148_(), 0);
                if (count >= 4) {
                    continue;
                }
                double value = double_.m_20280_(target) + count * 24.0D;
                // The focus target gets an 80 discount, so it wins ties against nearby monsters.
                if (target == targets.get(0) && focused) {
                    value -= 80.0D;
                }
                if (value < score) {
                    score = value;
                    best = target;
                }
            }
            if (best != null) {
                load.merge(best.m_20148_(), 1, Integer::sum);
                squad.orders.put(double_.m_20148_(), best);
            }
            // Changing target clears cached steering, so move() replans on this tick instead of
            // waiting out its interval.
            if (best != double_.m_5448_()) {
                double_.steering = null;
                double_.nextMove = 0;
            }
            double_.m_6710_(best);
        }
    }

    /**
     * Slots are spaced by the golden angle, 2.399963 rad, and rotated with the owner's yaw. The
     * radius grows with the square root of the slot. For example, slot 4 gives 2 + 2*0.65 = 3.3
     * blocks.
     */
    static Vec3 formation(ServerPlayer player, int slot) {
        double angle = slot * 2.399963D + Math.toRadians(player.m_146908_());
        double radius = 2.0D + Math.sqrt(slot % 48) * 0.65D;
        return player.m_20182_().m_82520_(Math.cos(angle) * radius, 0.0D,
                Math.sin(angle) * radius);
    }

    /**
     * Replanning is throttled. Between plans, a double keeps heading to its cached steering point.
     */
    static void move(TwiceDouble double_, ServerPlayer owner, Vec3 goal) {
        if (double_.f_19797_ < double_.nextMove) {
            if (double_.steering != null) {
                double_.m_21566_().m_6849_(double_.steering.f_82479_, double_.steering.f_82480_,
                        double_.steering.f_82481_, 1.2D);
            }
            return;
        }
        // The 8 to 11 tick interval is staggered by formation % 4, so the crowd does not replan
        // all at once.
        double_.nextMove = double_.f_19797_ + 8 + double_.formation % 4;
        Level level = owner.m_9236_();
        // Goals in unloaded chunks are ignored, so movement never forces chunk loading.
        if (!level.m_46805_(BlockPos.m_274446_(goal))) {
            return;
        }
        var from = double_.m_20182_().m_82520_(0.0D, 0.6D, 0.0D);
        var to = goal.m_82520_(0.0D, 0.6D, 0.0D);
        // With a clear line and no horizontal collision, the double walks straight at the goal and
        // stops its path navigation. Otherwise it falls back to full pathfinding.
        if (level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, double_)).m_6662_() == HitResult.Type.MISS && !double_.f_19862_) {
            double_.steering = goal;
            double_.m_21573_().m_26573_();
            double_.m_21566_().m_6849_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1.2D);
        } else {
            double_.steering = null;
            double_.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1.15D);
        }
    }

    /**
     * The checks run in order. A missing or cross-dimension owner, or an expired lifetime,
     * dissolves the double. A double its squad no longer tracks is discarded outright. A lost
     * authorization dissolves it.
     */
    static void advance(TwiceDouble double_) {
        ServerPlayer owner = double_.owner();
        if (owner == null || owner.m_9236_() != double_.m_9236_() || now(owner) >= double_.expires) {
            double_.dissolve();
            return;
        }
        Squad squad = SQUADS.get(owner.m_20148_());
        if (squad == null || !squad.units.contains(double_)) {
            double_.m_146870_();
            return;
        }
        if (!authorized(squad)) {
            double_.dissolve();
            return;
        }
        // A double under another controller's effect is left idle and not steered.
        if (StarroService.controlled(double_) || DeadmanService.controlled(double_)) {
            double_.m_6710_(null);
            double_.m_21573_().m_26573_();
            return;
        }
        LivingEntity target = double_.m_5448_();
        // Targets more than 40 blocks from the owner are dropped.
        if (!validTarget(owner, target) || target != null && owner.m_20280_(target) > 1600.0D) {
            double_.m_6710_(null);
            target = null;
        }
        // A double more than 48 blocks from the owner (2304 squared) stops and flags the squad for
        // a recall teleport.
        if (double_.m_20280_(owner) > 2304.0D) {
            squad.recalling = true;
            double_.m_21573_().m_26573_();
            return;
        }
        if (target != null) {
            move(double_, owner, target.m_20182_());
            // Attacks need reach within about 2.24 blocks (5 squared) and line of sight. The
            // per-double attack timer applies as well.
            if (double_.f_19797_ >= double_.nextAttack
                    && double_.m_20280_(target) <= 5.0D
                    && double_.m_142582_(target)) {
                double_.m_7327_(target);
            }
            return;
        }
        Vec3 posture = formation(owner, double_.formation);
        // Within about 1.18 blocks of its formation point (1.4 squared), the double halts in place
        // instead of pathing.
        if (double_.m_20238_(posture) > 1.4D) {
            move(double_, owner, posture);
        } else {
            double_.steering = null;
            double_.m_21573_().m_26573_();
            double_.m_21566_().m_6849_(double_.m_20185_(), double_.m_20186_(),
                    double_.m_20189_(), 1.0D);
        }
    }

    static int regroup(ServerPlayer player) {
        // Regroup has no energy cost, only a 40-tick cooldown. It also starts a rally through
        // focus(null).
        if (!ready(player) || data(player).m_128454_("cd_recall") > now(player)) {
            return 0;
        }
        focus(player, null);
        Squad squad = squad(player);
        squad.recalling = true;
        squad.recallCursor = 0;
        for (TwiceDouble double_ : doubles(player)) {
            if (double_.melt() == 0) {
                double_.steering = null;
                double_.nextMove = 0;
                double_.m_6710_(null);
                double_.m_21573_().m_26573_();
            }
        }
        data(player).m_128356_("cd_recall", now(player) + 40L);
        tell(player, "Back together! The crowd reforms around you.");
        return 1;
    }

    /**
     * Picks the nearest live, non-melting double whose slightly enlarged box the look ray hits
     * within 32 blocks, with a clear line to its centre.
     */
    static TwiceDouble aimedDouble(ServerPlayer player) {
        Vec3 origin = player.m_146892_();
        Vec3 end = origin.m_82549_(player.m_20154_().m_82490_(32.0D));
        return doubles(player).stream()
                .filter(double_ -> double_.melt() == 0 && double_.m_6084_()
                        && double_.m_20191_().m_82400_(0.2D).m_82371_(origin, end).isPresent()
                        && ShowtimePower.clear(player, origin,
                                double_.m_20191_().m_82399_()))
                .min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    static int swap(ServerPlayer player) {
        if (!trained(player, "swap") || data(player).m_128454_("cd_swap") > now(player)
                || player.m_20159_() || bar(player).get() < 20) {
            return 0;
        }
        TwiceDouble double_ = aimedDouble(player);
        if (double_ == null || double_.m_20159_() || double_.m_20160_()
                || StarroService.controlled(double_) || DeadmanService.controlled(double_)) {
            return 0;
        }
        Vec3 owner = player.m_20182_();
        Vec3 clone = double_.m_20182_();
        // Both destinations are checked before anything moves: the player must fit at the double's
        // position, and the double's box must fit at the player's.
        if (!safe(player, clone, double_)) {
            return 0;
        }
        AABB moved = double_.m_20191_().m_82383_(owner.m_82546_(clone));
        if (!player.m_9236_().m_45772_(moved) || player.m_9236_().m_46855_(moved)) {
            return 0;
        }
        double_.steering = null;
        double_.nextMove = 0;
        double_.m_21573_().m_26573_();
        double_.m_6710_(null);
        double_.m_6021_(owner.f_82479_, owner.f_82480_, owner.f_82481_);
        double_.m_20256_(Vec3.f_82478_);
        double_.pulse();
        player.f_8906_.m_9774_(clone.f_82479_, clone.f_82480_, clone.f_82481_,
                player.m_146908_(), player.m_146909_());
        player.m_20256_(Vec3.f_82478_);
        // Fall distance is reset, so swapping out of a fall does no damage.
        player.f_19789_ = 0.0F;
        bar(player).add(-20);
        ShowtimePower.cooldown(player, data(player), "swap", 120);
        splash(double_);
        // Up to 8 nearby monsters that were targeting the player switch to the swapped double.
        player.m_284548_().m_6443_(Monster.class,
                double_.m_20191_().m_82400_(8.0D), monster -> monster.m_5448_() == player)
                .stream()
                .limit(8)
                .forEach(monster -> monster.m_6710_(double_));
        return 1;
    }

    public static int cast(ServerPlayer player, String ability) {
        // Dismiss works even when the power is not ready, so a player can always clear their
        // crowd.
        if (ability.equals("dismiss")) {
            clear(player, true);
            return 1;
        }
        if (!ready(player)) {
            return 0;
        }
        setup(player);
        return switch (ability) {
            case "double" -> summon(player, false);
            case "parade" -> summon(player, true);
            case "recall" -> regroup(player);
            case "direct" -> {
                if (!trained(player, "direct")) {
                    yield 0;
                }
                // Sneaking, or aiming at nothing, turns Direct into a regroup.
                LivingEntity target = player.m_6144_() ? null : aimTarget(player);
                if (target == null) {
                    yield regroup(player);
                }
                focus(player, target);
                Squad squad = squad(player);
                squad.nextScan = 0;
                scan(squad);
                tell(player, "Doubles, focus on " + target.m_7755_().getString() + "!");
                yield 1;
            }
            case "swap" -> swap(player);
            default -> 0;
        };
    }

    /**
     * With willNotBeUsed true, doubles dissolve but the squad entry stays. With false, they are
     * discarded and the squad is removed. The loop iterates a copy, so units may change while it
     * runs.
     */
    static void clear(ServerPlayer player, boolean willNotBeUsed) {
        Squad squad = SQUADS.get(player.m_20148_());
        if (squad == null) {
            return;
        }
        squad.pending = 0;
        squad.recalling = false;
        squad.orders.clear();
        for (TwiceDouble double_ : List.copyOf(squad.units)) {
            if (!double_.m_213877_()) {
                if (willNotBeUsed) {
                    double_.dissolve();
                } else {
                    double_.m_146870_();
                }
            }
        }
        if (!willNotBeUsed) {
            SQUADS.remove(player.m_20148_());
        }
    }

    static void process(Squad squad) {
        ServerPlayer owner = squad.owner;
        // Losing readiness tears down the whole squad on the next server tick.
        if (!authorized(squad)) {
            clear(owner, false);
            return;
        }
        for (TwiceDouble double_ : List.copyOf(squad.units)) {
            if (double_.m_213877_()) {
                continue;
            }
            // Melting doubles are discarded once their melt time ends. Active ones dissolve when
            // their lifetime ends.
            if (double_.melt() > 0) {
                if (now(owner) >= double_.meltUntil) {
                    double_.m_146870_();
                }
            } else if (double_.melt() == 0 && now(owner) >= double_.expires) {
                double_.dissolve();
            }
        }
        doubles(owner);
        // The queue is dropped once its window closes or the army cap is reached.
        if (squad.pending > 0 && (now(owner) >= squad.queueUntil
                || squad.units.size() >= armyCap(owner))) {
            squad.pending = 0;
        }
        for (int arrivals = 0; arrivals < 2 && squad.pending > 0
                && occupied(owner.f_8924_) <= setting(owner, WORLD_LIMIT, 384)
                && create(squad, true); arrivals++) {
            squad.pending--;
        }
        if (squad.recalling) {
            int moved = 0;
            // Recall teleports at most 2 doubles per tick and resumes from recallCursor on later
            // ticks. Doubles within 3 blocks (9 squared) are skipped.
            while (squad.recallCursor < squad.units.size() && moved++ < 2) {
                TwiceDouble double_ = squad.units.get(squad.recallCursor);
                if (double_.m_213877_() || double_.melt() != 0
                        || double_.m_20280_(owner) < 9.0D) {
                    squad.recallCursor++;
                    continue;
                }
                // Stops without advancing the cursor, so the same double is retried next tick.
                if (!spawnBudget(owner)) {
                    break;
                }
                Vec3 reposition = spawnPosition(owner, double_.formation, double_);
                if (reposition == null) {
                    squad.recallCursor++;
                    continue;
                }
                double_.steering = null;
                double_.nextMove = 0;
                double_.m_21573_().m_26573_();
                double_.m_6710_(null);
                double_.m_6021_(reposition.f_82479_, reposition.f_82480_, reposition.f_82481_);
                double_.m_20256_(Vec3.f_82478_);
                double_.pulse();
                squad.recallCursor++;
            }
            if (squad.recallCursor >= squad.units.size()) {
                squad.recalling = false;
                squad.recallCursor = 0;
            }
        }
        scan(squad);
    }

    @SubscribeEvent
    public static void server(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        List<Squad> squads = new ArrayList<>(SQUADS.values());
        if (squads.isEmpty()) {
            return;
        }
        // The starting squad rotates every tick, so the shared budgets do not always favour the
        // same owner.
        int start = Math.floorMod(rotation++, squads.size());
        for (int i = 0; i < squads.size(); i++) {
            process(squads.get((start + i) % squads.size()));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (!ready(player)) {
            if (SQUADS.containsKey(player.m_20148_())) {
                clear(player, false);
            }
            return;
        }
        setup(player);
        // Energy regenerates every 20 world ticks: 6, or 10 with "reserve".
        if (now(player) % 20 == 0) {
            bar(player).add(trained(player, "reserve") ? 10 : 6);
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // Damage dealt by doubles is ignored, so their own hits never redirect focus.
        if (event.isCanceled() || event.getAmount() <= 0.0F || event.getSource().m_7640_() instanceof TwiceDouble) {
            return;
        }
        // An attacker that hurts the owner becomes the focus. So does any valid entity the owner
        // hurts.
        if (event.getEntity() instanceof ServerPlayer player && ready(player)
                && event.getSource().m_7639_() instanceof LivingEntity attacker
                && validTarget(player, attacker)) {
            focus(player, attacker);
        }
        if (event.getSource().m_7639_() instanceof ServerPlayer player && ready(player)
                && validTarget(player, event.getEntity())) {
            focus(player, event.getEntity());
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player, false);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player, false);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player, false);
        }
    }

    /**
     * Copies the persisted Twice data to the respawned player, keeping initialization flags and
     * cooldowns.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().m_128441_("sbs_twice")) {
            event.getEntity().getPersistentData().m_128365_("sbs_twice",
                    event.getOriginal().getPersistentData().m_128469_("sbs_twice").m_6426_());
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Iterates a copy because clear(..., false) removes entries from SQUADS.
        for (Squad squad : List.copyOf(SQUADS.values())) {
            clear(squad.owner, false);
        }
        SQUADS.clear();
        budgetServer = null;
        budgetTick = -1;
        rotation = 0;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("twice")
                .executes(context -> {
                    tell(context.getSource().m_81375_(), "Double, Direct, Regroup, Face in the Crowd and Sad Man's Parade. /twice status shows your crowd and server limits.");
                    return 1;
                });
        for (String ability : List.of("double", "direct", "dismiss", "parade", "recall", "swap")) {
            root.then(Commands.m_82127_(ability).executes(context ->
                    cast(context.getSource().m_81375_(), ability)));
        }
        root.then(Commands.m_82127_("status").executes(context -> {
            ServerPlayer player = context.getSource().m_81375_();
            Squad squad = squad(player);
            tell(player, doubles(player).size() + " doubles + " + squad.pending
                    + " arriving. Army cap " + armyCap(player) + "; server "
                    + occupied(player.f_8924_) + "/" + setting(player, WORLD_LIMIT, 384)
                    + ". Spawn budget " + setting(player, SPAWN_RATE, 8)
                    + "/tick; paths " + setting(player, PATH_RATE, 24) + "/tick.");
            return 1;
        }));
        event.getDispatcher().register(root);
    }

}
