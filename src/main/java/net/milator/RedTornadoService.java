/*
 * Runs a server-side power for players: chat commands trigger abilities, and a per-tick update
 * drives a boot/standby cycle plus passive effects, with event handlers adjusting falls, damage
 * and potion effects. Commands go through cast, which checks activation, training and a
 * per-ability cooldown before applying an effect. Timed states such as shield, repair and the boot
 * deadline are stored as end ticks in a per-player tag, and advance reads that tag on each player
 * tick. The static VORTICES map keeps at most one steerable vortex per player UUID, and the
 * player's entry is dropped on logout, death, dimension change and standby. Booting takes two
 * steps: boot records a deadline, and advance grants the power once that tick passes.
 */
package net.milator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;

@Mod.EventBusSubscriber(modid = "sbs")
public final class RedTornadoService {
    /**
     * Key used to look the power up in the holder map, in the superpower ID list and in the power
     * registry.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "red_tornado");
    /**
     * The cyclone cast stores an entry here, and advance reads it each tick to steer the vortex; a
     * second cyclone press, standby, inactivity, a level mismatch, logout, death and dimension
     * change all remove it.
     */
    private static final Map<UUID, RedTornadoEffectEntity> VORTICES = new HashMap<>();

    /**
     * Returns null when Dampening blocks the power or when the player has no handler or no holder
     * for POWER, so callers must null-check; trained relies on that.
     */
    public static IPowerHolder holder(LivingEntity entity) {
        if (Dampening.blocked(entity, POWER)) {
            return null;
        }
        return PowerManager.getPowerHandler(entity).map(handler -> handler.getPowerHolders().get(POWER))
                .orElse(null);
    }

    /**
     * Creates the sub-tag on the first call, so callers can read and write keys without existence
     * checks; every flag, deadline and cooldown below lives in this one tag.
     */
    public static CompoundTag data(Player player) {
        var persistent = DeadmanService.stateRoot(player);
        if (!persistent.m_128441_("wrenly_red_tornado")) {
            persistent.m_128365_("wrenly_red_tornado", new CompoundTag());
        }
        return persistent.m_128469_("wrenly_red_tornado");
    }

    /**
     * Active means the power is listed in the player's superpower IDs and not dampened; holder, by
     * contrast, also needs a handler that holds POWER.
     */
    public static boolean active(Player player) {
        return !Dampening.blocked(player, POWER)
                && SuperpowerUtil.getSuperpowerIds(player).contains(POWER);
    }

    /**
     * An ability counts only if the holder lists it and it is unlocked, so a dampened or missing
     * power makes every ability untrained.
     */
    static boolean trained(Player player, String ability) {
        IPowerHolder holder = holder(player);
        return holder != null && holder.getAbilities().containsKey(ability)
                && holder.getAbilities().get(ability).isUnlocked();
    }

    /**
     * Every deadline in the data tag is compared against this one counter read from the server
     * rather than from the player's own level, so stored values stay comparable after a dimension
     * change.
     */
    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    static void tell(ServerPlayer player, String text) {
        player.m_5661_(Component.m_237113_("[R.T. SYSTEM] " + text), true);
    }

    /**
     * All six conditions must hold: attuned, not yet active, no boot already pending, alive, not a
     * spectator, and the power registered. On success boot_at is set 40 ticks ahead and the effect
     * lasts the same 40 ticks; advance finishes the boot once that tick passes.
     */
    public static boolean boot(ServerPlayer player) {
        if (data(player).m_128471_("attuned") && !active(player) && !data(player).m_128441_("boot_at")
                && player.m_6084_() && !player.m_5833_()
                && PowerManager.getInstance(player.m_9236_()).getPower(POWER) != null) {
            data(player).m_128356_("boot_at", now(player) + 40L);
            RedTornadoEffectEntity.spawn(player, 7, player.m_20182_()
                    .m_82520_(0, 1, 0), player.m_20182_(), 40);
            tell(player, "CHASSIS ASSEMBLY // WIND CORE ONLINE");
            sound(player, SoundEvents.f_11736_, 0.55F);
            return true;
        }
        return false;
    }

    /**
     * Drops the player's vortex and the three timed keys; cooldowns, attuned and clamp_health
     * survive.
     */
    static void removeTransient(ServerPlayer player) {
        RedTornadoEffectEntity vortex = VORTICES.remove(player.m_20148_());
        if (vortex != null) vortex.m_146870_();
        data(player).m_128473_("shield_until");
        data(player).m_128473_("repair_until");
        data(player).m_128473_("boot_at");
    }

    /**
     * Returns 0 if the player is already inactive. Otherwise it writes back a copy of the ID list
     * without POWER, clears transient state and sets clamp_health so that advance can trim health
     * once the holder is gone.
     */
    static int standby(ServerPlayer player) {
        if (!active(player)) return 0;
        var ids = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
        ids.remove(POWER);
        SuperpowerUtil.setSuperpowerIds(player, ids);
        removeTransient(player);
        data(player).m_128379_("clamp_health", true);
        tell(player, "STANDBY // /redtornado boot to reassemble");
        return 1;
    }

    /**
     * Cooldowns are stored under cd_<ability> as the tick at which the ability is ready, and a
     * missing entry reads as zero, so it counts as ready. The cooldown is charged here before the
     * effect runs, so a cast that finds no targets still spends it.
     */
    static boolean pay(ServerPlayer player, String ability, int base) {
        if (!active(player) || !player.m_6084_() || player.m_5833_() || !trained(player, ability)) {
            return false;
        }
        long ready = data(player).m_128454_("cd_" + ability);
        if (ready > now(player)) return false;
        data(player).m_128356_("cd_" + ability, now(player) + MutationService.cooldown(player, base));
        return true;
    }

    static void sound(ServerPlayer player, SoundEvent event, float pitch) {
        player.m_9236_().m_5594_(null, player.m_20183_(), event, SoundSource.PLAYERS, 0.7F, pitch);
    }

    /**
     * Armor stands are excluded even when NovaService.hostile accepts them.
     */
    static boolean enemy(ServerPlayer player, LivingEntity target) {
        return NovaService.hostile(player, target) && !(target instanceof ArmorStand);
    }

    /**
     * Replaces the velocity rather than adding to it; the flag marks the motion as changed so that
     * the new value reaches clients.
     */
    static void push(LivingEntity target, Vec3 velocity) {
        target.m_20256_(velocity);
        target.f_19864_ = true;
    }

    /**
     * Casts a ray from origin to the target's eye position that checks block colliders and ignores
     * fluids; a MISS result means nothing blocks the line.
     */
    static boolean sight(ServerPlayer player, Vec3 origin, LivingEntity target) {
        return player.m_9236_().m_45547_(new ClipContext(origin, target.m_146892_(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_()
                == HitResult.Type.MISS;
    }

    /**
     * Searches a cube of half-width radius for enemies, then keeps those whose position lies
     * inside the sphere and in sight; for radius 12 the test is squared distance ≤ 144. It stops
     * at 24 hits, so the order of the level query decides which targets are kept.
     */
    static List<LivingEntity> targets(ServerPlayer player, Vec3 origin, double radius) {
        var result = new ArrayList<LivingEntity>();
        var candidates = player.m_284548_().m_6443_(LivingEntity.class,
                new AABB(origin, origin).m_82400_(radius), target -> enemy(player, target));
        for (LivingEntity target : candidates) {
            if (target.m_20182_().m_82557_(origin) <= radius * radius
                    && sight(player, origin, target)) {
                result.add(target);
                if (result.size() == 24) break;
            }
        }
        return result;
    }

    /**
     * Returns 1 when something happened and 0 otherwise, and the command passes that on as its
     * result. The gate checks run before the cyclone release, so an inactive player cannot release
     * a vortex.
     */
    public static int cast(ServerPlayer player, String ability) {
        if (!active(player) || !player.m_6084_() || player.m_5833_() || !trained(player, ability)) {
            return 0;
        }
        if (ability.equals("cyclone")) {
            // a second cyclone press releases the running vortex
            var active = VORTICES.get(player.m_20148_());
            // Release skips pay, so it costs no cooldown, but the vortex must still exist in the
            // level.
            if (active != null && !active.m_213877_()) {
                release(player, active);
                return 1;
            }
        }
        // Refused before pay, so a player at full health does not spend the repair cooldown.
        if (ability.equals("repair") && player.m_21223_() >= player.m_21233_()) return 0;
        // Base cooldown for each ability, handed to MutationService.cooldown through pay; unknown
        // names map to -1 and return 0.
        int base = switch (ability) {
            case "gust" -> 30;
            case "dash" -> 50;
            case "cyclone" -> 400;
            case "shield" -> 400;
            case "repair" -> 800;
            case "scan" -> 200;
            case "tempest" -> 1000;
            default -> -1;
        };
        if (base < 0 || !pay(player, ability, base)) return 0;
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        // The pressure upgrade scales gust and tempest damage by 1.25; for example, gust's 7
        // becomes 8.75.
        float scale = trained(player, "pressure") ? 1.25F : 1.0F;
        switch (ability) {
            case "gust" -> {
                for (LivingEntity target : targets(player, eye, 12)) {
                    Vec3 side = target.m_20191_().m_82399_().m_82546_(eye).m_82541_();
                    // Keeps targets whose direction from the eye lies inside the look cone: a dot
                    // product of at least 0.88 between unit vectors is about 28 degrees off-axis.
                    if (side.m_82526_(look) < 0.88) continue;
                    // Knockback applies only when the hurt call reports success, so targets that
                    // take no damage are not shoved.
                    if (target.m_6469_(player.m_269291_().m_269075_(player), 7 * scale)) {
                        push(target, look.m_82490_(1.1).m_82520_(0, 0.18, 0));
                    }
                }
                RedTornadoEffectEntity.spawn(player, 1, eye,
                        NovaService.aim(player, 12), 12);
                sound(player, SoundEvents.f_11886_, 1.7F);
            }
            case "dash" -> {
                // Keeps a quarter of the current motion and adds the look direction scaled by 1.2,
                // or by 1.7 with mach; from a standstill the resulting speed is 1.2.
                Vec3 shove = player.m_20184_().m_82490_(0.25)
                        .m_82549_(look.m_82490_(trained(player, "mach") ? 1.7 : 1.2));
                player.m_20256_(shove);
                player.f_19864_ = true;
                player.f_19789_ = 0;
                RedTornadoEffectEntity.spawn(player, 5,
                        player.m_20182_(), player.m_20182_(), 16);
                sound(player, SoundEvents.f_12517_, 1.25F);
            }
            case "cyclone" -> {
                // The vortex is placed 0.8 units back along the look direction from the aim point
                // and lives 80 ticks, or 120 with cyclone_mastery.
                Vec3 landing = NovaService.aim(player, 16).m_82546_(look.m_82490_(0.8));
                var vortex = RedTornadoEffectEntity.spawn(player, 4,
                        landing, landing, trained(player, "cyclone_mastery") ? 120 : 80);
                // Overwrites any earlier entry; the release branch above ensures a live vortex is
                // released first.
                VORTICES.put(player.m_20148_(), vortex);
                tell(player, "CYCLONE LOCKED // Sneak to steer; press again to release");
                sound(player, SoundEvents.f_12519_, 0.6F);
            }
            case "shield" -> {
                // The shield lasts 80 ticks; during that time advance deflects projectiles on
                // every fourth tick and hurt halves damage.
                data(player).m_128356_("shield_until", now(player) + 80L);
                RedTornadoEffectEntity.spawn(player, 3,
                        player.m_20182_().m_82520_(0, 1, 0), player.m_20182_(), 80);
                sound(player, SoundEvents.f_11739_, 1.4F);
            }
            case "repair" -> {
                // Opens a 100-tick window in which advance heals on every tenth tick, so an
                // uninterrupted repair heals up to 10 points, or 15 with reinforced; any hurt
                // event clears the key.
                data(player).m_128356_("repair_until", now(player) + 100L);
                RedTornadoEffectEntity.spawn(player, 8,
                        player.m_20182_().m_82520_(0, 1, 0), player.m_20182_(), 100);
                tell(player, "SELF-REPAIR // Incoming damage interrupts repairs");
                sound(player, SoundEvents.f_11671_, 1.8F);
            }
            case "scan" -> {
                int tagged = 0;
                for (LivingEntity target : targets(player, eye, 24)) {
                    // Each contact gets the effect for 100 ticks at amplifier 0, and the reported
                    // count is capped at 24 by targets.
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0));
                    tagged++;
                }
                tell(player, "TACTICAL SCAN // " + tagged + " contacts in line of sight");
                RedTornadoEffectEntity.spawn(player, 2,
                        player.m_20182_(), player.m_20182_(), 20);
                sound(player, SoundEvents.f_12170_.m_203334_(), 1.6F);
            }
            case "tempest" -> {
                for (LivingEntity target : targets(player, eye, 10)) {
                    // Hits every target within 10 for 16, or 20 with pressure, then pushes each
                    // one radially away from the player with 0.65 of upward lift.
                    if (target.m_6469_(player.m_269291_().m_269075_(player), 16 * scale)) {
                        push(target, target.m_20182_().m_82546_(player.m_20182_()).m_82541_()
                                .m_82490_(1.5).m_82520_(0, 0.65, 0));
                    }
                }
                RedTornadoEffectEntity.spawn(player, 6,
                        player.m_20182_(), player.m_20182_(), 40);
                sound(player, SoundEvents.f_12521_, 0.65F);
            }
            default -> {
            }
        }
        return 1;
    }

    /**
     * The burst is centred 2 above the vortex with radius 6 and deals 10 damage, or 12.5 with
     * pressure; afterwards the vortex is removed and its map entry dropped.
     */
    static void release(ServerPlayer player, RedTornadoEffectEntity vortex) {
        for (LivingEntity target : targets(player, vortex.m_20182_().m_82520_(0, 2, 0), 6)) {
            if (target.m_6469_(player.m_269291_().m_269075_(player),
                    trained(player, "pressure") ? 12.5F : 10F)) {
                push(target, target.m_20182_().m_82546_(vortex.m_20182_()).m_82541_()
                        .m_82490_(1.4).m_82520_(0, 0.6, 0));
            }
        }
        RedTornadoEffectEntity.spawn(player, 2, vortex.m_20182_(),
                vortex.m_20182_(), 20);
        vortex.m_146870_();
        VORTICES.remove(player.m_20148_());
        sound(player, SoundEvents.f_12518_, 0.8F);
    }

    /**
     * The order of steps matters. Clamping and boot completion come first because they apply even
     * while the power is off; inactive players then lose any vortex and return early, and only
     * active players get the passive and timed effects.
     */
    public static void advance(ServerPlayer player) {
        long time = now(player);
        var state = data(player);
        if (state.m_128471_("clamp_health") && holder(player) == null) {
            // Standby set this flag, so health is cut down to the current maximum once the holder
            // is gone, and the flag is then cleared so this runs only once.
            player.m_21153_(Math.min(player.m_21223_(), player.m_21233_()));
            state.m_128473_("clamp_health");
        }
        // The boot key is removed even if the player has died meanwhile, so a failed boot must be
        // started again with the command.
        if (state.m_128441_("boot_at") && time >= state.m_128454_("boot_at")) {
            state.m_128473_("boot_at");
            if (player.m_6084_() && !player.m_5833_() && state.m_128471_("attuned")) {
                var ids = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
                // Prevents POWER from being added to the ID list twice.
                if (!ids.contains(POWER)) {
                    ids.add(POWER);
                    SuperpowerUtil.setSuperpowerIds(player, ids);
                }
                tell(player, "RED TORNADO ONLINE // Double-jump for flight. Train in Palladium.");
            }
        }
        if (!active(player) || !player.m_6084_() || player.m_5833_()) {
            var vortex = VORTICES.remove(player.m_20148_());
            if (vortex != null) vortex.m_146870_();
            return;
        }
        // Air is refilled to its maximum every tick; the two effects removed here are also refused
        // in advance by immune.
        player.m_20301_(player.m_6062_());
        player.m_21195_(MobEffects.f_19614_);
        player.m_21195_(MobEffects.f_19612_);
        // Once every 20 ticks, adds one food point with no saturation.
        if (time % 20 == 0) player.m_36324_().m_38707_(1, 0);
        if (state.m_128454_("repair_until") > time && time % 10 == 0) {
            player.m_5634_(trained(player, "reinforced") ? 1.5F : 1.0F);
        }
        if (state.m_128454_("shield_until") > time && time % 4 == 0) deflect(player);
        var vortex = VORTICES.get(player.m_20148_());
        if (vortex != null) {
            // A vortex that has been removed or sits in another level is forgotten, and nothing
            // more is done this tick.
            if (vortex.m_213877_() || vortex.m_9236_() != player.m_9236_()) {
                VORTICES.remove(player.m_20148_());
                return;
            }
            if (time % 4 == 0) {
                // while sneaking, the vortex creeps toward the aim point in small steps
                if (player.m_6144_()) {
                    // desired is the offset from the vortex to the spot a fresh cyclone cast would
                    // pick now.
                    Vec3 desired = NovaService.aim(player, 16)
                            .m_82546_(player.m_20154_().m_82490_(0.8))
                            .m_82546_(vortex.m_20182_());
                    // Scales the offset by min(0.25, 0.6/length), so each step covers at most 0.6
                    // units and at most a quarter of the gap: a 10-unit gap moves 0.6 and a 2-unit
                    // gap moves 0.5. The 0.01 floor avoids dividing by zero.
                    Vec3 next = vortex.m_20182_().m_82549_(desired.m_82490_(Math.min(0.25,
                            0.6 / Math.max(0.01, desired.m_82553_()))));
                    // Moves only if the level accepts that block position and a block ray from the
                    // current spot to next is clear, so the vortex cannot pass through walls.
                    if (player.m_284548_().m_46805_(BlockPos.m_274446_(next))
                            && player.m_9236_().m_45547_(new ClipContext(vortex.m_20182_(), next,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_()
                            == HitResult.Type.MISS) {
                        vortex.m_146884_(next);
                    }
                }
                for (LivingEntity target : targets(player, vortex.m_20182_().m_82520_(0, 2, 0), 6)) {
                    Vec3 toward = vortex.m_20182_().m_82546_(target.m_20182_());
                    // Uses the horizontal part only; the length check skips targets directly above
                    // or below the centre, where normalising would fail.
                    Vec3 arm = new Vec3(toward.f_82479_, 0, toward.f_82481_);
                    if (arm.m_82556_() > 0.01) {
                        Vec3 side = arm.m_82541_();
                        // Keeps 30% of the target's current motion, adds 0.16 toward the centre
                        // and 0.24 sideways along the arm turned a quarter turn, plus 0.11 upward,
                        // which swirls targets around the vortex.
                        push(target, target.m_20184_().m_82490_(0.3).m_82549_(side.m_82490_(0.16))
                                .m_82520_(-side.f_82481_ * 0.24, 0.11, side.f_82479_ * 0.24));
                    }
                    // Deals damage once every 20 ticks, 2 or 2.5 with pressure; 20 is a multiple
                    // of 4, so this check inside the every-fourth-tick branch still fires.
                    if (time % 20 == 0) {
                        target.m_6469_(player.m_269291_().m_269075_(player),
                                trained(player, "pressure") ? 2.5F : 2.0F);
                    }
                }
            }
        }
    }

    /**
     * Reverses incoming projectiles within 4 units of the player. It skips the player's own
     * projectiles, those whose living owner is not an enemy, those already moving away (velocity
     * dot away ≥ 0) and those behind blocks. Each turned projectile keeps a speed of at least 0.7,
     * and at most 24 are turned per pass.
     */
    static void deflect(ServerPlayer player) {
        int count = 0;
        for (Projectile projectile : player.m_284548_().m_45976_(Projectile.class,
                player.m_20191_().m_82400_(4))) {
            if (projectile.m_19749_() == player
                    || projectile.m_20182_().m_82557_(player.m_20182_()) > 16) {
                continue;
            }
            if (projectile.m_19749_() instanceof LivingEntity owner && !enemy(player, owner)) {
                continue;
            }
            Vec3 away = projectile.m_20182_().m_82546_(player.m_146892_());
            if (away.m_82556_() < 0.01 || projectile.m_20184_().m_82526_(away) >= 0
                    || player.m_9236_().m_45547_(new ClipContext(player.m_146892_(),
                    projectile.m_20182_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    player)).m_6662_() != HitResult.Type.MISS) {
                continue;
            }
            projectile.m_20256_(away.m_82541_().m_82490_(
                    Math.max(0.7, projectile.m_20184_().m_82553_())));
            projectile.f_19864_ = true;
            if (++count == 24) break;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase and only for server players, so advance runs once per player
        // tick on the server.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            advance(player);
        }
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && active(player)) {
            // Active players take no fall damage at all.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // Any hurt event ends the repair window. Damage whose source is outside the checked tag is
        // scaled, so 10 becomes 5 under the shield and 9 otherwise.
        if (event.getEntity() instanceof ServerPlayer player && active(player)) {
            data(player).m_128473_("repair_until");
            if (!event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
                event.setAmount(event.getAmount()
                        * (data(player).m_128454_("shield_until") > now(player) ? 0.5F : 0.9F));
            }
        }
    }

    @SubscribeEvent
    public static void immune(MobEffectEvent.Applicable event) {
        // DENY blocks the two effects that advance also strips each tick.
        if (event.getEntity() instanceof ServerPlayer player && active(player)
                && (event.getEffectInstance().m_19544_() == MobEffects.f_19614_
                || event.getEffectInstance().m_19544_() == MobEffects.f_19612_)) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Logout, death and dimension change each clear transient state, so a vortex does not outlive
     * or follow its owner.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) removeTransient(player);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) removeTransient(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) removeTransient(player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Copies the old player's tag and drops the timed keys, keeping cooldowns, attuned and
        // clamp_health, then writes the copy into the new entity's persistent data.
        var state = data(event.getOriginal()).m_6426_();
        state.m_128473_("boot_at");
        state.m_128473_("shield_until");
        state.m_128473_("repair_until");
        event.getEntity().getPersistentData().m_128365_("wrenly_red_tornado", state);
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // The map is static, so it is emptied here to release the vortex entities of a stopping
        // server.
        VORTICES.clear();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // The bare command prints help, while boot and standby return their outcome as the command
        // result.
        var root = Commands.m_82127_("redtornado").executes(context -> {
            context.getSource().m_288197_(() -> Component.m_237113_("Red Tornado: bind wind systems in Palladium. /redtornado standby or boot switches chassis."), false);
            return 1;
        }).then(Commands.m_82127_("boot").executes(context -> boot(context.getSource().m_81375_()) ? 1 : 0))
                .then(Commands.m_82127_("standby").executes(context -> standby(context.getSource().m_81375_())));
        // Adds one subcommand per ability, each calling cast with that name; the names must match
        // the switch cases in cast.
        for (String ability : List.of("gust", "dash", "cyclone", "shield", "repair", "scan", "tempest")) {
            root.then(Commands.m_82127_(ability).executes(context ->
                    cast(context.getSource().m_81375_(), ability)));
        }
        event.getDispatcher().register(root);
    }
}
