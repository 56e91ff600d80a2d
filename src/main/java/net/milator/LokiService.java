/*
 * Runs the server side of a trickster power for players. A command or ability call enters cast,
 * which checks readiness, training, energy and a per-action cooldown before running one of twelve
 * actions. Timers and flags for each player live in a "sbs_loki" compound in the player's
 * persistent data. Borrowed appearances, active players and lured mobs are held in static
 * collections keyed by UUID. The per-tick advance refills energy, applies attribute bonuses and
 * expires timed effects, and each visible change is pushed out through sync. Event handlers reveal
 * the player on attack, turn an armed escape into a decoy swap when hurt, and clean up on login,
 * logout, dimension change, death and server stop.
 */
package net.milator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class LokiService {
    /**
     * Power id used to look up the Palladium holder, to check dampening, and to add the power to a
     * player's superpower list in awaken.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "loki");
    /**
     * Whitelist for cast and the list of /loki subcommands. Each entry is also the ability path
     * passed to trained and the suffix of the "cd_" cooldown key in spend.
     */
    public static final Set<String> ACTIONS = Set.of("dagger", "double", "swap", "vanish",
            "disguise", "reveal", "oops", "kneel", "fling", "blink", "escape", "parade");
    /**
     * Copied profile tag per disguised caster. snapshot sends it as "face". It is removed by
     * reveal or when mask_until passes, and it lives only in memory until server stop clears it.
     */
    static final Map<UUID, CompoundTag> FACES = new HashMap<>();
    /**
     * Players whose last advance found them ready. cleanup syncs only when it removes an id here,
     * so a player who stays not ready is not resynced on every tick.
     */
    static final Set<UUID> ACTIVE = new HashSet<>();
    // Mobs lured onto a double, keyed by mob, with the target they had before
    static final Map<UUID, Attention> ATTENTION = new HashMap<>();
    /**
     * mob is the lured monster, prior is the target it had before any double, and decoy is the
     * double currently holding its attention.
     */
    record Attention(Mob mob, LivingEntity prior, LokiDouble decoy) {}
    /**
     * Fixed name-based ids give each modifier the same UUID on every call, so stats can remove the
     * old modifier by id before adding a new one and the bonus never stacks.
     */
    static final UUID ARMOUR = UUID.nameUUIDFromBytes("sbs.loki.armour".getBytes());
    static final UUID STRENGTH = UUID.nameUUIDFromBytes("sbs.loki.strength".getBytes());

    /**
     * Creates an empty sbs_loki compound on first access, so every later read and write finds the
     * key present.
     */
    public static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("sbs_loki")) root.m_128365_("sbs_loki", new CompoundTag());
        return root.m_128469_("sbs_loki");
    }

    /**
     * Every cooldown and expiry stored in the data tag is compared against this one server-level
     * clock, so all timers share the same tick base.
     */
    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * Returns null when dampening blocks the power or the player has no holder for it, and that
     * null makes ready, trained and meter all fail.
     */
    public static IPowerHolder holder(Player player) {
        if (Dampening.blocked(player, POWER)) return null;
        return PowerManager.getPowerHandler(player).map(h -> h.getPowerHolders().get(POWER)).orElse(null);
    }

    /**
     * True only when an ability exists under exactly this path and is unlocked. An unknown path
     * yields false, not an error.
     */
    static boolean trained(Player player, String path) {
        IPowerHolder holder = holder(player);
        return holder != null && holder.getAbilities().get(path) != null
                && holder.getAbilities().get(path).isUnlocked();
    }

    /**
     * The "mischief" bar pays for every action through spend. It is null when holder is null.
     */
    static EnergyBar meter(Player player) {
        IPowerHolder holder = holder(player);
        return holder == null ? null : holder.getEnergyBars().get("mischief");
    }

    /**
     * Gate for cast, for the fields snapshot reports and for advance. If any one check fails
     * during a tick, advance tears the power state down through cleanup.
     */
    static boolean ready(ServerPlayer player) {
        return player.m_6084_() && !player.m_213877_() && !player.m_5833_() && holder(player) != null
                && !DeadmanGhost.active(player) && !DeadmanService.controlled(player)
                && !DeadmanService.possessing(player) && !ManchesterService.locked(player)
                && !CyborgService.autopilot(player) && !CompressService.captured(player)
                && !StatueService.active(player);
    }

    /**
     * Grants the power only when it is natural for the player, not already held, not blocked by a
     * worn inhibitor and registered with the power manager. Setting "attuned" stops tick from
     * retrying every tick.
     */
    public static boolean awaken(ServerPlayer player) {
        if (!ServerPowerRules.natural(player, POWER)) return false;
        if (SuperpowerUtil.hasSuperpower(player, POWER) || InhibitorService.wearing(player)
                || PowerManager.getInstance(player.m_9236_()).getPower(POWER) == null) return false;
        List<ResourceLocation> powers = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
        powers.add(POWER);
        SuperpowerUtil.setSuperpowerIds(player, powers);
        data(player).m_128379_("attuned", true);
        tell(player, "Glorious purpose acquired. Bind your tricks in Palladium. The horns are optional; the attitude is not.");
        return true;
    }

    static void tell(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_("[Loki] " + message), true);
    }

    /**
     * Shared filter for dagger-style targets, lured monsters and mastery retaliation. Doubles, the
     * caster, dead or removed entities, armour stands, villagers, allies in either direction,
     * owned pets and controlled entities are all rejected. Any other living entity that is neither
     * a player nor a Mob is also rejected.
     */
    static boolean eligible(ServerPlayer caster, LivingEntity target) {
        if (target == null || target == caster || target instanceof LokiDouble || !target.m_6084_()
                || target.m_213877_() || target.m_5833_() || target.m_20147_() || target instanceof ArmorStand
                || target instanceof AbstractVillager || caster.m_7307_(target) || target.m_7307_(caster)
                || target instanceof OwnableEntity owned && owned.m_21805_() != null
                || DeadmanService.controlled(target)) return false;
        // A player target needs the server-level flag read here and the caster able to hurt them,
        // and they must not be in creative-style mode, a ghost, captured or a statue.
        if (target instanceof ServerPlayer other)
            return !other.m_7500_() && caster.f_8924_.m_129799_() && caster.m_7099_(other)
                    && !DeadmanGhost.active(other) && !CompressService.captured(other) && !StatueService.active(other);
        return target instanceof Mob;
    }

    /**
     * Ray picks along the aimed segment, keeping the candidate whose inflated box the ray enters
     * closest to the eye. Returns null when nothing eligible is crossed.
     */
    static LivingEntity target(ServerPlayer player, int range) {
        Vec3 eye = player.m_146892_();
        Vec3 end = NovaService.aim(player, range);
        LivingEntity chosen = null;
        // The bound starts just past the squared segment length so any hit on the segment
        // qualifies. If aim returns a point a full 16 blocks out, the bound is 256.01.
        double nearest = eye.m_82557_(end) + 0.01;
        for (LivingEntity candidate : player.m_284548_().m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(0.40), entity -> eligible(player, entity))) {
            var hit = candidate.m_20191_().m_82400_(0.20).m_82371_(eye, end);
            if (hit.isPresent() && hit.get().m_82557_(eye) < nearest) {
                nearest = hit.get().m_82557_(eye);
                chosen = candidate;
            }
        }
        return chosen;
    }

    /**
     * All three checks run before anything changes, so a failure costs nothing. On success the
     * amount is deducted and the next allowed tick is stored under "cd_"+path, after
     * MutationService adjusts the cooldown. For example, dagger at tick 1000 costs 8 energy and
     * stores 1000 plus the adjusted 14.
     */
    static boolean spend(ServerPlayer player, String path, int amount, int cooldown) {
        EnergyBar bar = meter(player);
        if (bar == null || bar.get() < amount || now(player) < data(player).m_128454_("cd_" + path)) return false;
        bar.add(-amount);
        data(player).m_128356_("cd_" + path, now(player) + MutationService.cooldown(player, cooldown));
        return true;
    }

    static void sound(ServerPlayer player, SoundEvent event, float pitch) {
        player.m_9236_().m_5594_(null, player.m_20183_(), event, SoundSource.PLAYERS, 0.55f, pitch);
    }

    static void fx(ServerPlayer player, String event, Vec3 origin, Vec3 target, int duration) {
        LokiNetwork.effect(player, event, origin, target, duration);
    }

    /**
     * Counts only the caster's own doubles that are not removed and lie within 64 blocks of the
     * player box. Farther doubles escape the limit check and are not dissolved by cleanup or
     * parade.
     */
    static List<LokiDouble> doubles(ServerPlayer player) {
        return player.m_284548_().m_6443_(LokiDouble.class,
                player.m_20191_().m_82400_(64), double_ -> player.m_20148_().equals(double_.ownerId()) && !double_.m_213877_());
    }

    /**
     * Moves the player's bounding box to position and requires it to pass the world, border and
     * collision checks below. The block 0.08 under position must be loaded, present a sturdy
     * upward face and not be one of four excluded blocks.
     */
    static boolean safe(ServerPlayer player, Vec3 position) {
        AABB box = player.m_20191_().m_82383_(position.m_82546_(player.m_20182_()));
        BlockPos below = BlockPos.m_274446_(position.m_82520_(0, -0.08, 0));
        BlockState state = player.m_9236_().m_8055_(below);
        return player.m_9236_().m_46805_(below) && player.m_9236_().m_6857_().m_61935_(box)
                && player.m_9236_().m_45756_(player, box)
                && !player.m_9236_().m_46855_(box)
                && state.m_60783_(player.m_9236_(), below, Direction.UP)
                && !state.m_60713_(Blocks.f_50450_) && !state.m_60713_(Blocks.f_50683_)
                && !state.m_60713_(Blocks.f_50684_) && !state.m_60713_(Blocks.f_50128_);
    }

    /**
     * Block raycast from the eye along the look vector for range blocks, ignoring fluids. Only a
     * hit on a block's top face counts, lifted 0.02 so the spot sits just above the surface, and
     * it must still pass safe.
     */
    static Vec3 ground(ServerPlayer player, int range) {
        var result = player.m_9236_().m_45547_(new ClipContext(player.m_146892_(),
                player.m_146892_().m_82549_(player.m_20154_().m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (result.m_6662_() != HitResult.Type.BLOCK || result.m_82434_() != Direction.UP) return null;
        Vec3 spot = result.m_82450_().m_82520_(0, 0.02, 0);
        return safe(player, spot) ? spot : null;
    }

    /**
     * Spawns a double with the caster's yaw, then redirects monsters within 12 blocks of it that
     * are eligible, can see it and currently target the caster or nothing.
     */
    static LokiDouble create(ServerPlayer player, Vec3 position, int duration) {
        LokiDouble double_ = SidewaysMod.LOKI_DOUBLE.get().m_20615_(player.m_9236_());
        double_.configure(player, duration);
        double_.m_146884_(position);
        double_.m_146922_(player.m_146908_());
        double_.m_5616_(player.m_146908_());
        double_.f_20883_ = player.m_146908_();
        player.m_284548_().m_7967_(double_);
        for (Monster mob : player.m_284548_().m_6443_(Monster.class,
                double_.m_20191_().m_82400_(12), mob -> eligible(player, mob)
                        && mob.m_142582_(double_) && (mob.m_5448_() == player || mob.m_5448_() == null))) {
            // The first recorded prior target is kept while the decoy moves to this double, so a mob
            // lured by a second double still returns to its original target rather than to the first double.
            Attention existing = ATTENTION.get(mob.m_20148_());
            ATTENTION.put(mob.m_20148_(), new Attention(mob, existing != null ? existing.prior() : mob.m_5448_(), double_));
            mob.m_6710_(double_);
        }
        fx(player, "appear", position, position, 18);
        return double_;
    }

    /**
     * Mastery raises the number of live doubles from 2 to 4. The double action and hurt check it,
     * but parade does not.
     */
    static int limit(ServerPlayer player) { return trained(player, "mastery") ? 4 : 2; }

    /**
     * Returns 1 when an action takes effect and 0 otherwise, and the command uses that as its
     * result. reveal and the positional actions come first, and only the targeted actions reach
     * the shared target pick.
     */
    public static int cast(ServerPlayer player, String path) {
        if (!ready(player) || !ACTIONS.contains(path) || !trained(player, path)) return 0;
        long now = now(player);
        CompoundTag data = data(player);
        if (path.equals("reveal")) {
            // Read before reveal clears the state, so the result is 1 only if there was a disguise
            // or vanish to end.
            boolean changed = FACES.containsKey(player.m_20148_()) || data.m_128441_("vanish_until");
            reveal(player); sync(player); return changed ? 1 : 0;
        }
        if (path.equals("double")) {
            // The limit is checked before ground and spend, so a refused double costs no energy or
            // cooldown.
            if (doubles(player).size() >= limit(player)) {
                tell(player, "Even your ego has a duplicate limit. Swap with one or let it expire.");
                return 0;
            }
            Vec3 spot = ground(player, 18);
            if (spot == null) {
                // Fallback when no ground is in reach: 2 blocks ahead on the horizontal plane. A
                // look vector of (0, -0.8, 0.6) flattens to (0, 0, 0.6), normalizes to (0, 0, 1)
                // and scales to an offset of (0, 0, 2).
                spot = player.m_20182_().m_82549_(player.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(2));
                if (!safe(player, spot)) return 0;
            }
            if (!spend(player, path, 18, 80)) return 0;
            // Lifetime in ticks: 300 with mastery, 200 without.
            create(player, spot, trained(player, "mastery") ? 300 : 200);
            sound(player, SoundEvents.f_144243_, 1.1f);
            return 1;
        }
        if (path.equals("swap")) {
            Vec3 eye = player.m_146892_();
            Vec3 end = NovaService.aim(player, 24);
            LokiDouble chosen = null;
            for (LokiDouble double_ : doubles(player))
                if (double_.m_20280_(player) <= 576 && double_.m_20191_().m_82400_(0.4).m_82371_(eye, end).isPresent()) {
                    chosen = double_; break;
                }
            // Each body ends up at the other's spot, so both positions must pass safe. spend runs
            // last so a refused swap costs nothing.
            if (chosen == null || !safe(player, chosen.m_20182_()) || !safe(player, player.m_20182_())
                    || !spend(player, path, 12, 80)) return 0;
            Vec3 mine = player.m_20182_(), theirs = chosen.m_20182_();
            chosen.m_146884_(mine);
            player.m_8999_(player.m_284548_(), theirs.f_82479_, theirs.f_82480_, theirs.f_82481_, player.m_146908_(), player.m_146909_());
            player.f_19789_ = 0;
            fx(player, "swap", mine, theirs, 22);
            tell(player, "You were looking for the other me.");
            return 1;
        }
        if (path.equals("vanish")) {
            if (!spend(player, path, 20, 260)) return 0;
            vanish(player, 100);
            sound(player, SoundEvents.f_12052_, 0.8f);
            return 1;
        }
        if (path.equals("disguise")) {
            ServerPlayer copied = null;
            Vec3 end = NovaService.aim(player, 20);
            // Picks the first player in the level's list order within 20 blocks (400 squared)
            // whose box the aim ray crosses, not the nearest.
            for (ServerPlayer other : player.m_284548_().m_6907_())
                if (other != player && other.m_6084_() && !other.m_5833_() && other.m_20280_(player) <= 400
                        && other.m_20191_().m_82400_(0.2).m_82371_(player.m_146892_(), end).isPresent())
                { copied = other; break; }
            if (copied == null) {
                tell(player, "Aim at a visible player to borrow their appearance. Their powers and inventory stay theirs.");
                return 0;
            }
            if (!spend(player, path, 25, 160)) return 0;
            // Only the copied profile tag is stored, and it is held in FACES for 1200 ticks.
            // Nothing else from the other player is read.
            FACES.put(player.m_20148_(), NbtUtils.m_129230_(new CompoundTag(), copied.m_36316_()));
            data.m_128356_("mask_until", now + 1200);
            fx(player, "appear", player.m_20182_(), player.m_20182_(), 20);
            sync(player);
            tell(player, "Borrowed the face. Kept the superior personality.");
            return 1;
        }
        if (path.equals("blink")) {
            Vec3 spot = ground(player, 24);
            if (spot == null || !spend(player, path, 20, 100)) return 0;
            Vec3 origin = player.m_20182_();
            player.m_8999_(player.m_284548_(), spot.f_82479_, spot.f_82480_, spot.f_82481_, player.m_146908_(), player.m_146909_());
            player.f_19789_ = 0;
            fx(player, "swap", origin, spot, 20);
            return 1;
        }
        if (path.equals("escape")) {
            // Calling escape while it is armed disarms it with no cost and returns 1. The energy
            // spent to arm it is not returned.
            if (data.m_128471_("escape")) {
                data.m_128379_("escape", false); sync(player); return 1;
            }
            if (!spend(player, path, 30, 600)) return 0;
            data.m_128379_("escape", true);
            // The armed window lasts 400 ticks, and hurt also rejects hits once escape_until has
            // passed.
            data.m_128356_("escape_until", now + 400);
            tell(player, "Death scene rehearsed. The next ordinary hit leaves a double instead.");
            sync(player);
            return 1;
        }
        if (path.equals("parade")) {
            Vec3[] spots = new Vec3[3];
            // Three spots 2.5 blocks out, 120 degrees apart, starting at the caster's yaw. With
            // yaw 0, n=1 gives angle 2.094 rad and an offset of about (-1.25, 0, 2.17). One spot
            // failing safe aborts before any cost.
            for (int n = 0; n < 3; n++) {
                double angle = Math.toRadians(player.m_146908_()) + n * Math.PI * 2 / 3;
                spots[n] = player.m_20182_().m_82520_(Math.cos(angle) * 2.5, 0, Math.sin(angle) * 2.5);
                if (!safe(player, spots[n])) return 0;
            }
            if (!spend(player, path, 55, 600)) return 0;
            // Every own double in range is dissolved first, so the three new ones replace them.
            for (LokiDouble double_ : doubles(player)) double_.dissolve();
            for (Vec3 spot : spots) create(player, spot, 200);
            vanish(player, 60);
            sound(player, SoundEvents.f_12054_, 1.2f);
            tell(player, "A standing ovation. For me, naturally.");
            return 1;
        }
        // Dagger reaches 28 blocks and the other targeted actions reach 16. With no target, cast
        // returns 0 before spending anything.
        LivingEntity target = target(player, path.equals("dagger") ? 28 : 16);
        if (target == null) return 0;
        if (path.equals("dagger")) {
            if (!spend(player, path, 8, 14)) return 0;
            // Stabbing ends any vanish or disguise before damage is dealt.
            reveal(player);
            // away is the horizontal unit vector from caster to target. With the 0.65 threshold,
            // the target's flattened look must lie within about 49 degrees of it to take 14 damage
            // instead of 9.
            Vec3 away = target.m_20182_().m_82546_(player.m_20182_()).m_82542_(1, 0, 1).m_82541_();
            // Target facing away from the caster takes the stronger stab
            boolean behind = target.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82526_(away) > 0.65;
            target.m_6469_(player.m_269291_().m_269075_(player), behind ? 14f : 9f);
            fx(player, "dagger", player.m_146892_().m_82520_(0, -0.2, 0), target.m_146892_(), 12);
            sound(player, SoundEvents.f_12520_, 1.4f);
            sync(player);
            return 1;
        }
        if (path.equals("oops")) {
            // Fails without cost when the stack read from the target is empty. Player targets go
            // through their own drop call, while other targets shed one item split off the stack.
            if (target.m_21205_().m_41619_() || !spend(player, path, 16, 180)) return 0;
            target.m_5810_();
            if (target instanceof ServerPlayer playerTarget) {
                playerTarget.m_182294_(false);
                playerTarget.f_36095_.m_38946_();
            } else {
                ItemEntity dropped = target.m_19983_(target.m_21205_().m_41620_(1));
                // The split-off item gets an upward velocity of 0.28 if a drop entity was made.
                if (dropped != null) dropped.m_20334_(0, 0.28, 0);
            }
            fx(player, "oops", player.m_146892_(), target.m_146892_(), 25);
            tell(player, "Terribly sorry. Butterfingers.");
            return 1;
        }
        if (path.equals("kneel")) {
            if (!spend(player, path, 22, 200)) return 0;
            // Both effects last 60 ticks, with amplifiers 3 and 1, that is levels 4 and 2.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 3));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 1));
            fx(player, "kneel", player.m_146892_(), target.m_20182_(), 60);
            sound(player, SoundEvents.f_12049_, 0.7f);
            return 1;
        }
        if (path.equals("fling")) {
            if (!spend(player, path, 20, 120)) return 0;
            target.m_6469_(player.m_269291_().m_269104_(player, player), 6f);
            // Horizontal shove of 0.85 away from the caster, added to the current motion along
            // with a 0.35 lift. A target at offset (3, 0, 4) gets (0.51, 0.35, 0.68) added.
            Vec3 push = target.m_20182_().m_82546_(player.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(0.85);
            target.m_20256_(target.m_20184_().m_82549_(push).m_82520_(0, 0.35, 0));
            target.f_19864_ = true;
            fx(player, "fling", player.m_146892_(), target.m_146892_(), 20);
            return 1;
        }
        return 0;
    }

    /**
     * The prior invisibility is recorded only when no vanish is running, so extending a vanish
     * never records the forced state as the original. It counts only invisibility that does not
     * come from the effect checked here. Monsters within 16 blocks that target the player lose
     * their target.
     */
    static void vanish(ServerPlayer player, int duration) {
        CompoundTag data = data(player);
        if (!data.m_128441_("vanish_until"))
            data.m_128379_("old_invisible", player.m_20145_() && !player.m_21023_(MobEffects.f_19609_));
        data.m_128356_("vanish_until", now(player) + duration);
        player.m_6842_(true);
        for (Monster mob : player.m_284548_().m_6443_(Monster.class,
                player.m_20191_().m_82400_(16), mob -> mob.m_5448_() == player)) mob.m_6710_(null);
        fx(player, "vanish", player.m_20182_(), player.m_20182_(), 20);
        sync(player);
    }

    /**
     * Does nothing when no vanish is recorded. Otherwise it restores the recorded invisibility,
     * keeping it if the effect is present, and drops both keys.
     */
    static void endVanish(ServerPlayer player) {
        CompoundTag data = data(player);
        if (!data.m_128441_("vanish_until")) return;
        player.m_6842_(data.m_128471_("old_invisible") || player.m_21023_(MobEffects.f_19609_));
        data.m_128473_("vanish_until");
        data.m_128473_("old_invisible");
    }

    /**
     * Ends vanish and disguise without syncing, so callers that need clients updated call sync
     * themselves.
     */
    static void reveal(ServerPlayer player) {
        endVanish(player);
        FACES.remove(player.m_20148_());
        data(player).m_128473_("mask_until");
    }

    /**
     * Iterates over a copy because entries are removed during the loop. Only mobs still aimed at
     * this double are retargeted: to the prior target if it is alive and visible, otherwise to
     * nothing. Entries for this double are dropped either way.
     */
    static void restoreAttention(LokiDouble double_) {
        for (Attention attention : List.copyOf(ATTENTION.values())) if (attention.decoy == double_) {
            if (attention.mob.m_5448_() == double_) attention.mob.m_6710_(
                    attention.prior != null && attention.prior.m_6084_()
                            && !attention.prior.m_20145_() ? attention.prior : null);
            ATTENTION.remove(attention.mob.m_20148_());
        }
    }

    /**
     * Called when a double is popped. The owner may be null, in which case only attention is
     * restored and the double removed. With mastery, an eligible living attacker within 3 blocks
     * (9 squared) takes 5 damage.
     */
    static void pop(LokiDouble double_, DamageSource source) {
        ServerPlayer player = double_.owner();
        restoreAttention(double_);
        if (player != null) {
            fx(player, "pop", double_.m_20182_(), double_.m_20182_(), 20);
            if (trained(player, "mastery") && source.m_7639_() instanceof LivingEntity attacker
                    && eligible(player, attacker) && attacker.m_20280_(double_) < 9)
                attacker.m_6469_(player.m_269291_().m_269104_(player, player), 5f);
        }
        double_.m_146870_();
    }

    /**
     * Removes both modifiers by id, then re-adds them when active: 6 to the first attribute and 4
     * to the second, both as flat additions.
     */
    static void stats(ServerPlayer player, boolean active) {
        for (UUID id : List.of(ARMOUR, STRENGTH)) {
            AttributeInstance attribute = player.m_21051_(id == ARMOUR
                    ? Attributes.f_22284_ : Attributes.f_22281_);
            attribute.m_22120_(id);
            if (active) attribute.m_22118_(new AttributeModifier(id, "Asgardian",
                    id == ARMOUR ? 6 : 4, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * When the player is not ready, every field is false or absent. vanish is true only while its
     * expiry is still ahead, and face is a copy of the stored profile.
     */
    public static CompoundTag snapshot(ServerPlayer player) {
        CompoundTag data = data(player), tag = new CompoundTag();
        tag.m_128379_("vanish", ready(player) && data.m_128454_("vanish_until") > now(player));
        tag.m_128379_("escape", ready(player) && data.m_128471_("escape"));
        if (ready(player) && FACES.containsKey(player.m_20148_())) tag.m_128365_("face", FACES.get(player.m_20148_()).m_6426_());
        return tag;
    }

    static void sync(ServerPlayer player) { LokiNetwork.state(player, snapshot(player)); }

    /**
     * Clears disguise, vanish, escape, nearby doubles and attribute bonuses. It is safe to call
     * every tick because the sync only fires once, when the player leaves ACTIVE.
     */
    static void cleanup(ServerPlayer player) {
        reveal(player);
        data(player).m_128473_("escape_until");
        data(player).m_128473_("escape");
        for (LokiDouble double_ : doubles(player)) double_.dissolve();
        stats(player, false);
        if (ACTIVE.remove(player.m_20148_())) sync(player);
    }

    /**
     * Each ready tick marks the player active and, on the first such tick, sets energy to 120. It
     * then handles regeneration and the expiry of vanish, disguise and escape, syncing only if one
     * of them ended.
     */
    public static void advance(ServerPlayer player) {
        if (!ready(player)) { cleanup(player); return; }
        ACTIVE.add(player.m_20148_());
        CompoundTag data = data(player);
        long now = now(player);
        if (!data.m_128471_("initialized")) {
            meter(player).set(120);
            data.m_128379_("initialized", true);
        }
        // Runs once every 20 game ticks. At 4 per step, gaining 120 energy takes 600 ticks, and
        // with reservoir at 6 per step it takes 400. The modifiers are reapplied at the same rate.
        if (now % 20 == 0) {
            meter(player).add(trained(player, "reservoir") ? 6 : 4);
            stats(player, true);
        }
        // Invisibility is forced again on every tick while the vanish timer runs, not only when
        // vanish starts.
        if (data.m_128454_("vanish_until") > now) player.m_6842_(true);
        boolean changed = false;
        if (data.m_128441_("vanish_until") && data.m_128454_("vanish_until") <= now) {
            endVanish(player); changed = true;
        }
        if (data.m_128441_("mask_until") && data.m_128454_("mask_until") <= now) {
            FACES.remove(player.m_20148_()); data.m_128473_("mask_until"); changed = true;
        }
        // escape_until is only checked while escape is armed. The stale timestamp stays until
        // cleanup or the next arming overwrites it.
        if (data.m_128471_("escape") && data.m_128454_("escape_until") <= now) {
            data.m_128473_("escape"); changed = true;
        }
        if (changed) sync(player);
    }

    /**
     * Acts only in the END phase on server players. Wearing the helmet while not attuned and not
     * retired tries awaken, and advance then runs every tick either way.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            if (player.m_6844_(EquipmentSlot.HEAD).m_150930_(SidewaysMod.LOKI_HELMET.get())
                    && !data(player).m_128471_("attuned") && !InhibitorService.retired(player, POWER))
                awaken(player);
            advance(player);
        }
    }

    /**
     * Runs at high priority and skips cancelled events. It needs escape armed and unexpired,
     * neither of the two excluded damage tags, and the current spot passing safe.
     */
    @SubscribeEvent(priority = EventPriority.HIGH) public static void hurt(LivingAttackEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player) || !ready(player)
                || !data(player).m_128471_("escape") || data(player).m_128454_("escape_until") <= now(player)
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)
                || event.getSource().m_269533_(DamageTypeTags.f_268549_) || !safe(player, player.m_20182_()))
            return;
        Vec3 destination = null;
        // Tries eight directions 45 degrees apart at radius 4, starting toward +z. Step 2 gives
        // angle pi/2 and an offset of (4, 0, 0). With no spot found, escape stays armed and the
        // attack goes through.
        for (int step = 0; step < 8; step++) {
            double angle = step * Math.PI / 4.0;
            Vec3 spot = player.m_20182_().m_82520_(Math.sin(angle) * 4, 0, Math.cos(angle) * 4);
            if (safe(player, spot)) { destination = spot; break; }
        }
        if (destination == null) return;
        data(player).m_128473_("escape");
        // doubles is re-queried on each pass and at most one double is dissolved, and only when
        // the count is at the limit. This leaves room for the decoy.
        for (LokiDouble double_ : doubles(player)) if (doubles(player).size() >= limit(player)) { double_.dissolve(); break; }
        // The decoy lasts 120 ticks at the spot being left, and it is spawned before the teleport
        // so it takes the player's place.
        create(player, player.m_20182_(), 120);
        player.m_8999_(player.m_284548_(), destination.f_82479_, destination.f_82480_, destination.f_82481_,
                player.m_146908_(), player.m_146909_());
        vanish(player, 60);
        event.setCanceled(true);
        tell(player, "Oh, do keep up. I was acting.");
        sync(player);
    }

    /**
     * Any melee swing by a ready player ends vanish and disguise.
     */
    @SubscribeEvent public static void outgoing(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && ready(player)) { reveal(player); sync(player); }
    }

    /**
     * cleanup syncs only for ids in ACTIVE, so the unconditional sync here makes sure the fresh
     * client gets the cleared state.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) { reveal(player); cleanup(player); sync(player); }
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
    }
    @SubscribeEvent public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
    }
    /**
     * The respawned player inherits a copy of the data with every timed key removed. Cooldowns,
     * energy init and attunement carry over, but vanish, disguise and escape do not.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        CompoundTag data = data(event.getOriginal()).m_6426_();
        for (String key : List.of("vanish_until", "mask_until", "escape", "escape_until", "old_invisible"))
            data.m_128473_(key);
        event.getEntity().getPersistentData().m_128365_("sbs_loki", data);
    }
    /**
     * When one player starts tracking another, only the watcher receives the tracked player's
     * current snapshot.
     */
    @SubscribeEvent public static void track(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof ServerPlayer target)
            LokiNetwork.to(player, target, snapshot(target));
    }
    /**
     * Cleans up each online player before clearing all three static collections, so no entries
     * outlive the server.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) cleanup(player);
        FACES.clear(); ACTIVE.clear(); ATTENTION.clear();
    }

    /**
     * /loki alone prints help. Each action becomes a subcommand that runs cast for the executing
     * player and returns its 0 or 1.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        var root = Commands.m_82127_("loki").executes(c -> {
            tell(c.getSource().m_81375_(),
                    "Bind your tricks in Palladium. Aim at your own duplicate to swap. Reveal returns your appearance. No one likes a show-off. Except me.");
            return 1;
        });
        for (String action : ACTIONS) root.then(Commands.m_82127_(action)
                .executes(c -> cast(c.getSource().m_81375_(), action)));
        event.getDispatcher().register(root);
    }
}
