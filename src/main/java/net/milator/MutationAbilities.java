/*
 * Runs the active power of an awakened mutant form on the server. The /mutation command either
 * reports status or calls cast. cast reads the form from the gene seed, charges the cooldown and
 * stores a Use keyed by player UUID. The per-tick handler then advances timed effects until they
 * expire or fail a check. Carapace damage reduction and arrow reflection read the same uses map
 * from event handlers. Entries are dropped on logout, dimension change, death and server stop, and
 * advance drops an entry the first tick ready fails.
 */
package net.milator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-authoritative powers for active mutant forms. */
@Mod.EventBusSubscriber(modid = "sbs")
public final class MutationAbilities {
    /**
     * Display names indexed by form number 0 to 5. The form from MutationGenome indexes both this
     * array and COOLDOWNS, so the two must keep the same length and order.
     */
    public static final String[] NAMES = {
        "Living Carapace", "Bristle Bloom", "Predator's Cry", "Tendon Grapple", "Riptide",
        "Second Skin"
    };
    /**
     * Base recovery per form, in the ticks used by abilityReady (status divides by 20 for
     * seconds). cast scales each value by MUTATION_ABILITY_COOLDOWNS and passes it through
     * MutationService.cooldown. Example: Bristle Bloom with a factor of 0.5 gives
     * Math.round(160.0) = 160.
     */
    static final int[] COOLDOWNS = {640, 320, 440, 240, 360, 700};
    /**
     * Persistent-data flag on a reflected arrow, so reflect skips that arrow on later impacts and
     * it cannot be bounced again.
     */
    static final String REFLECTED = "sbs_mutant_reflected";

    /**
     * One running cast: form, start and end tick, anchor position, optional creature target, and,
     * for a surface grapple, the hooked block. The hit set is used only by the Riptide dash.
     */
    static final class Use {
        final int form;
        final long start;
        final long end;
        final Vec3 anchor;
        final UUID target;
        final Set<UUID> hit = new HashSet<>();
        /**
         * Set only for a grapple to a surface. advance re-checks this block every tick and ends
         * the grapple when the check fails.
         */
        BlockPos block;

        Use(int form, long start, int duration, Vec3 anchor, UUID target) {
            this.form = form;
            this.start = start;
            // end is inclusive, because advance removes the Use only once now > end. A span of 7
            // therefore keeps the Use through tick start+7.
            this.end = start + duration;
            this.anchor = anchor;
            this.target = target;
        }
    }

    /**
     * At most one Use per player UUID, so a new cast replaces any earlier entry. The map is in
     * memory only and is not saved with MutationHistory.
     */
    static final Map<UUID, Use> uses = new HashMap<>();

    /**
     * Shared gate for cast, advance, shell and reflect. It requires the entity checks to pass, an
     * active mutation in the player's own body, none of the listed control services holding the
     * player, and the config switch on.
     */
    static boolean ready(ServerPlayer p) {
        return p.m_6084_() && !p.m_5833_() && !p.m_5803_() && !p.m_20159_()
               && MutationService.active(p) && MutationService.ownBody(p)
               && !StarroService.controlled(p) && !ManchesterService.locked(p)
               && !CyborgService.autopilot(p) && !StatueService.active(p)
               && ServerConfig.on(ServerConfig.MUTATION_ABILITIES);
    }

    /**
     * Adds a PvP switch on top of ShowtimePower.target: other server players are valid only while
     * POWER_PVP is on.
     */
    static boolean target(ServerPlayer p, LivingEntity e) {
        return ShowtimePower.target(p, e)
               && (!(e instanceof ServerPlayer) || ServerConfig.on(ServerConfig.POWER_PVP));
    }

    static boolean clear(ServerPlayer p, Vec3 end) {
        return ShowtimePower.clear(p, p.m_146892_(), end);
    }

    /**
     * The box query is narrowed to a sphere by comparing squared distance with r*r. Each candidate
     * also needs a clear line from the eye to its box center. Results are sorted nearest first and
     * capped at 16.
     */
    static List<LivingEntity> nearby(ServerPlayer p, double r) {
        return p.m_284548_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(r),
            e -> target(p, e) && p.m_20280_(e) <= r * r
                 && clear(p, e.m_20191_().m_82399_()))
                .stream()
                .sorted(Comparator.comparingDouble(p::m_20280_))
                .limit(16L)
                .toList();
    }

    /**
     * After setting velocity, both sync flags are raised. A ServerPlayer is also sent a motion
     * packet, so the change reaches that player's own client.
     */
    static void motion(LivingEntity e, Vec3 v) {
        e.m_20256_(v);
        e.f_19864_ = true;
        e.f_19812_ = true;
        if (e instanceof ServerPlayer sp) {
            sp.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(sp));
        }
    }

    /**
     * Uses the pvp amount against players and the normal amount against everything else. Returns
     * false without dealing damage when the target check fails; otherwise it returns the damage
     * call's result, which callers use to decide whether to apply knockback.
     */
    static boolean hit(ServerPlayer p, LivingEntity e, float normal, float pvp) {
        return target(p, e) && e.m_6469_(p.m_269291_().m_269075_(
            p), e instanceof ServerPlayer ? pvp : normal);
    }

    static void sound(ServerPlayer p, SoundEvent e, float pitch) {
        p.m_284548_().m_5594_(null, p.m_20183_(), e, SoundSource.PLAYERS, 0.7F, pitch);
    }

    /**
     * Sends an effect of the given kind between points a and b, lasting ticks ticks. The effect is
     * tinted by the color derived from the caster's gene seed.
     */
    static void fx(ServerPlayer p, int kind, Vec3 a, Vec3 b, int ticks) {
        MutationNetwork.effect(p, new MutationNetwork.Fx(p.m_19879_(), kind, a, b, ticks,
            MutationGenome.from(MutationService.gene(p).seed).color()));
    }

    /**
     * Returns 0 only when there is no latent gene. A dormant gene still returns 1.
     */
    public static int status(ServerPlayer p) {
        MutationHistory.Gene g = MutationService.gene(p);
        if (g == null || !g.latent) {
            p.m_5661_(Component.m_237113_("No mutant gene has awakened."), false);
            return 0;
        }
        if (!g.awakened) {
            p.m_5661_(Component.m_237113_(
                "Your mutant gene is dormant. Survive a severe injury to awaken it."), false);
            return 1;
        }
        int form = MutationGenome.from(g.seed).form();
        // Remaining recovery is clamped at zero and shown as whole seconds rounded up: 21 ticks
        // left gives (21+19)/20 = 2s.
        long left = Math.max(0L, g.abilityReady - MutationService.now(p));
        p.m_5661_(Component.m_237113_(MutationGenome.from(g.seed).name() + ": "
            + NAMES[form] + " | " + (left == 0L ? "ready" : ((left + 19L) / 20L)
            + "s recovery") + " | /mutation cast or ")
            .m_7220_(Component.m_237117_("key.sbs.mutation")), false);
        return 1;
    }

    /**
     * Returns 1 after a cast or a grapple release. Returns 0 when ready fails, when the ability is
     * recovering, or when a grapple has no valid aim.
     */
    public static int cast(ServerPlayer p) {
        if (!ready(p)) return 0;
        Use active = uses.get(p.m_20148_());
        // Casting again while grappling releases the grapple.
        if (active != null && active.form == 3) {
            // A release leaves abilityReady untouched, so it costs no extra recovery.
            uses.remove(p.m_20148_());
            return 1;
        }
        MutationHistory.Gene g = MutationService.gene(p);
        long now = MutationService.now(p);
        // Refusals use the action-bar flag (true) and show the same rounded-up seconds as status.
        if (g.abilityReady > now) {
            p.m_5661_(Component.m_237113_(NAMES[MutationGenome.from(g.seed).form()]
                + " recovering: " + ((g.abilityReady - now + 19L) / 20L) + "s"), true);
            return 0;
        }
        int form = MutationGenome.from(g.seed).form();
        Vec3 anchor = p.m_20182_();
        UUID target = null;
        // Lifetime of the Use in ticks: Carapace 160, Bristle Bloom 7 (it bursts at start+6),
        // grapple 60, and Riptide 14 only when p.m_20069_() holds. Forms with a span of 1 act
        // immediately in the switch below, and advance drops their entry shortly after.
        int span = switch (form) {
            case 0 -> 160;
            case 1 -> 7;
            case 3 -> 60;
            case 4 -> p.m_20069_() ? 14 : 1;
            default -> 1;
        };
        if (form == 3) {
            // The grapple prefers a creature in aim within 18 blocks that is a valid target and
            // not ScarletService.massive. Failing that, it ray-traces 24 blocks for a block
            // collider, and it refuses the cast when nothing is hit.
            LivingEntity aimed = ShowtimePower.aim(p, 18.0, 0.6);
            if (aimed != null && target(p, aimed) && !ScarletService.massive(aimed)) {
                target = aimed.m_20148_();
                anchor = aimed.m_20191_().m_82399_();
            } else {
                BlockHitResult surface = p.m_9236_().m_45547_(new ClipContext(p.m_146892_(),
                    p.m_146892_().m_82549_(p.m_20154_().m_82490_(24.0)),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p));
                if (surface.m_6662_() != HitResult.Type.BLOCK) {
                    p.m_5661_(Component.m_237113_(
                        "Aim at a creature or a solid surface within 24 blocks."), true);
                    return 0;
                }
                anchor = surface.m_82450_();
            }
        }
        // The cooldown is charged before the effect runs. The saved data is marked dirty so the
        // new abilityReady gets written.
        g.abilityReady = now + MutationService.cooldown(p, Math.round(
            COOLDOWNS[form] * ServerConfig.d(ServerConfig.MUTATION_ABILITY_COOLDOWNS)));
        MutationHistory.get(p.f_8924_).m_77762_();
        Use u = new Use(form, now, span, anchor, target);
        if (form == 3 && target == null) {
            // The hit point lies on the block face. Stepping 0.05 further along the look vector
            // puts the position inside the struck block rather than the space in front of it.
            u.block = BlockPos.m_274446_(anchor.m_82549_(p.m_20154_().m_82490_(0.05)));
        }
        uses.put(p.m_20148_(), u);
        switch (form) {
            case 0 -> {
                fx(p, 0, p.m_20182_(), p.m_20182_(), 160);
                sound(p, SoundEvents.f_11680_, 0.7F);
            }
            case 1 -> {
                fx(p, 1, p.m_20182_().m_82520_(0, 1, 0), p.m_20182_(), 12);
                sound(p, SoundEvents.f_144123_, 0.65F);
            }
            case 2 -> {
                Vec3 eye = p.m_146892_();
                fx(p, 2, eye, eye.m_82549_(p.m_20154_().m_82490_(14.0)), 16);
                sound(p, SoundEvents.f_215771_, 1.6F);
                // Only victims inside a cone are struck: the normalized direction must have a dot
                // product of at least 0.62 with the look vector, roughly 52 degrees off axis. The
                // 0.01 length guard avoids normalizing a near-zero vector.
                for (LivingEntity victim : nearby(p, 14.0)) {
                    Vec3 direction = victim.m_20191_().m_82399_().m_82546_(eye);
                    if (direction.m_82556_() > 0.01 && direction.m_82541_().m_82526_(p.m_20154_())
                        >= 0.62 && hit(p, victim, 26.0F, 10.0F)) {
                        motion(victim, direction.m_82541_().m_82490_(1.05).m_82520_(0, 0.18, 0));
                        victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
                        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                    }
                }
            }
            case 3 -> sound(p, SoundEvents.f_12387_, 0.65F);
            case 4 -> {
                sound(p, SoundEvents.f_12517_, 1.2F);
                p.m_20095_();
                if (!p.m_20069_()) {
                    Vec3 eye = p.m_146892_();
                    Vec3 end = eye.m_82549_(p.m_20154_().m_82490_(18.0));
                    Vec3 tip = p.m_9236_().m_45547_(new ClipContext(eye, end,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, p)).m_82450_();
                    fx(p, 4, eye, tip, 18);
                    // The dot product gives each victim's distance along the look ray, which must
                    // lie between the eye and the traced tip. The distance from that ray point
                    // must be within 1.6. hits++ is evaluated last, so only victims inside the
                    // beam count toward the limit of three.
                    int hits = 0;
                    for (LivingEntity victim : nearby(p, 18.0)) {
                        Vec3 mid = victim.m_20191_().m_82399_();
                        double travel = mid.m_82546_(eye).m_82526_(p.m_20154_());
                        if (travel >= 0 && travel <= eye.m_82554_(tip)
                            && mid.m_82557_(eye.m_82549_(p.m_20154_().m_82490_(travel))) <= 1.6
                            && hits++ < 3) {
                            if (hit(p, victim, 24.0F, 8.0F)) {
                                motion(victim, p.m_20154_().m_82490_(1.1).m_82520_(0, 0.2, 0));
                            }
                            victim.m_20095_();
                        }
                    }
                }
            }
            case 5 -> {
                // Second Skin acts only on the caster: it removes the four listed effects and
                // applies one effect for 120 ticks at amplifier 1.
                p.m_5634_(8.0F);
                p.m_20095_();
                for (MobEffect harmful : List.of(MobEffects.f_19614_, MobEffects.f_19615_,
                    MobEffects.f_19597_, MobEffects.f_19613_)) {
                    p.m_21195_(harmful);
                }
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 120, 1));
                fx(p, 5, p.m_20182_(), p.m_20182_(), 26);
                sound(p, SoundEvents.f_12389_, 0.65F);
            }
        }
        return 1;
    }

    /**
     * Runs once per player tick. The ready/expiry check comes first, so every branch below works
     * on a live Use. Each branch that finishes the effect removes the entry itself.
     */
    static void advance(ServerPlayer p) {
        Use u = uses.get(p.m_20148_());
        if (u == null) return;
        long now = MutationService.now(p);
        if (!ready(p) || now > u.end) {
            uses.remove(p.m_20148_());
            return;
        }
        // Bloom fires once, on the first tick at least 6 after start, then removes its entry. A
        // span of 7 leaves one spare tick for that.
        if (u.form == 1 && now >= u.start + 6L) {
            for (LivingEntity victim : nearby(p, 8.0)) {
                if (hit(p, victim, 22.0F, 8.0F)) {
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 1));
                }
            }
            fx(p, 6, p.m_20182_().m_82520_(0, 1, 0), p.m_20182_(), 16);
            sound(p, SoundEvents.f_12520_, 0.65F);
            uses.remove(p.m_20148_());
        }
        if (u.form == 3) {
            // Looks up the grappled creature by UUID in the caster's level. The result is null
            // when the entity is gone or not living, and that ends a creature grapple just below.
            LivingEntity victim = u.target == null ? null : p.m_284548_().m_8791_(u.target)
                                                                           instanceof LivingEntity
                                                                               living ? living :
                                                                                        null;
            Vec3 goal = victim == null ? u.anchor : victim.m_20191_().m_82399_();
            // For a surface grapple, line of sight is checked to a point 0.04 back toward the eye
            // from the anchor. This keeps the hooked block itself from counting as an obstruction.
            Vec3 destination = victim == null
                                   ? goal.m_82546_(goal.m_82546_(p.m_146892_()).m_82541_()
                                                   .m_82490_(0.04)) : goal;
            // Ends the grapple when a creature target is lost, invalid or dead, when the goal is
            // more than 26 blocks away, when sight is blocked, or when the hooked block fails its
            // checks.
            if ((u.target != null && (victim == null || !target(p, victim) || !victim.m_6084_()))
                || p.m_20238_(goal) > 26.0 * 26.0 || !clear(p, destination) ||
                (u.block != null && (!p.m_9236_().m_46805_(u.block) || p.m_9236_().m_8055_(
                    u.block).m_60812_(p.m_9236_(),
                    u.block).m_83281_()))) {
                uses.remove(p.m_20148_());
                return;
            }
            // The sign of delta decides who is pulled: a surface grapple moves the caster toward
            // the anchor, while a creature grapple moves the victim toward the caster. Within 1.9
            // blocks the grapple ends, striking a creature once.
            Vec3 delta = victim == null ? goal.m_82546_(p.m_20191_().m_82399_())
                                        : p.m_20191_().m_82399_().m_82546_(goal);
            if (delta.m_82553_() < 1.9) {
                if (victim != null) hit(p, victim, 24.0F, 8.0F);
                uses.remove(p.m_20148_());
                return;
            }
            // Tendon visual on every third tick. It starts 0.35 to the side chosen by the genome's
            // left flag, at height 1.15.
            if (now % 3L == 0L) {
                boolean left = MutationGenome.from(MutationService.gene(p).seed).left();
                double side = left ? 0.35 : -0.35;
                double yaw = Math.toRadians(p.f_20883_);
                fx(p, 3, p.m_20182_().m_82520_(Math.cos(yaw) * side, 1.15, Math.sin(yaw) * side),
                    goal, 6);
            }
            // Pulling starts 4 ticks after the cast. A mover with f_19862_ set after tick 10 ends
            // the pull; an earlier flag is ignored so the pull can get going.
            if (now >= u.start + 4L) {
                LivingEntity mover = victim == null ? p : victim;
                if (mover.f_19862_ && now > u.start + 10L) {
                    uses.remove(p.m_20148_());
                    return;
                }
                motion(mover, delta.m_82541_().m_82490_(victim == null ? 1.1 : 0.8));
                mover.f_19789_ = 0.0F;
            }
        }
        // A span above 1 means Riptide was cast while p.m_20069_() held. The dash stops once that
        // no longer holds or f_19862_ is set. u.hit lets each creature take dash damage once per
        // cast, even if it stays within 2.5 blocks for several ticks.
        if (u.form == 4 && (u.end - u.start) > 1L) {
            if (!p.m_20069_() || p.f_19862_) {
                uses.remove(p.m_20148_());
                return;
            }
            motion(p, p.m_20154_().m_82490_(1.3));
            p.f_19789_ = 0.0F;
            if (now % 3L == 0L) {
                fx(p, 7, p.m_20182_(), p.m_20182_().m_82546_(p.m_20154_().m_82490_(2.0)), 8);
            }
            for (LivingEntity victim : nearby(p, 2.5)) {
                if (u.hit.add(victim.m_20148_()) && hit(p, victim, 26.0F, 9.0F)) {
                    motion(victim, p.m_20154_().m_82490_(1.2).m_82520_(0, 0.2, 0));
                }
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Handles only the END phase on server players, so each player is advanced once per tick.
        if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p) advance(p);
    }

    /**
     * LOWEST priority runs this after other handlers, so the cut applies to their final amount.
     * While Carapace lasts, damage matching either of the two tags, or whose m_7640_() is a living
     * entity, drops to 35% unless the excluded tag matches. Example: 10 becomes 3.5.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void shell(LivingHurtEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !ready(p)) return;
        Use u = uses.get(p.m_20148_());
        if (u != null && u.form == 0 && u.end >= MutationService.now(p)
            && !e.getSource().m_269533_(DamageTypeTags.f_268738_)
            && (e.getSource().m_269533_(DamageTypeTags.f_268524_) || e.getSource()
            .m_269533_(DamageTypeTags.f_268415_) || e.getSource().m_7640_() instanceof LivingEntity)) {
            e.setAmount(e.getAmount() * 0.35F);
        }
    }

    @SubscribeEvent
    public static void reflect(ProjectileImpactEvent e) {
        // Only arrows that hit a server player whose ready check passes are considered.
        if (!(e.getRayTraceResult() instanceof EntityHitResult hit)
            || !(hit.m_82443_() instanceof ServerPlayer p) || !ready(p)
            || !(e.getProjectile() instanceof AbstractArrow arrow)) {
            return;
        }
        Use active = uses.get(p.m_20148_());
        if (active == null || active.form != 0 || active.end < MutationService.now(p)
            || !(arrow.m_19749_() instanceof LivingEntity owner) || !target(p,
            owner) || arrow.getPersistentData().m_128471_(REFLECTED)) {
            return;
        }
        // Cancelling the impact stops the hit from landing. The arrow is then flagged, its
        // velocity reversed, handed to the caster with m_5602_, and its pickup disallowed.
        e.setCanceled(true);
        arrow.getPersistentData().m_128379_(REFLECTED, true);
        Vec3 back = arrow.m_20184_().m_82490_(-1.0);
        arrow.m_5602_(p);
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        arrow.m_20256_(back);
        // Moving the arrow 0.3 along its new heading takes it out of the caster's box. The step is
        // skipped at near-zero speed, where normalizing would be meaningless.
        if (back.m_82556_() > 0.001) {
            arrow.m_146884_(arrow.m_20182_().m_82549_(back.m_82541_().m_82490_(0.3)));
        }
        arrow.f_19812_ = true;
        arrow.f_19864_ = true;
        fx(p, 8, hit.m_82450_(), hit.m_82450_(), 8);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // Plain /mutation reports status, and /mutation cast casts. Both pass the source's
        // m_81375_() player to the methods above.
        e.getDispatcher().register(Commands.m_82127_("mutation")
                                       .executes(c -> status(c.getSource().m_81375_()))
                                       .then(Commands.m_82127_("cast").executes(
                                           c -> cast(c.getSource().m_81375_()))));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Removing the entry keeps a grapple or dash from resuming when the player logs back in.
        uses.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // The anchors and targets were resolved in the old level, so the Use is dropped instead of
        // carried over.
        uses.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        // Fires for any living entity; only player UUIDs have entries, so removal is a no-op for
        // others.
        uses.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent e) {
        // The map is static, so it is emptied when the server stops rather than carried into a
        // later server in the same process.
        uses.clear();
    }

}
