/*
 * Runs a stationary boss fight on the server, driven tick by tick from the tick override: health
 * sets the phase, the phase picks and times a cycle of four telegraphed attacks, and each attack
 * is wound up with particles and then resolved against nearby participants. The synced PHASE,
 * ATTACK and CLOCK values are shared with clients, while marks, age, idle and cycle hold
 * server-side attack state. The damage handler records contributing players, and death rewards
 * them once and clears owned vexes. Only rewarded, cycle and contributors are saved; loading
 * always drops any attack in progress.
 */
package net.milator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class TrigonEntity extends Monster {

    static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.m_135353_(TrigonEntity.class, EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Integer> ATTACK = SynchedEntityData.m_135353_(TrigonEntity.class, EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Integer> CLOCK = SynchedEntityData.m_135353_(TrigonEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Players are added to and removed from this bar by the two seen-by-player hooks below, and
     * all are removed on death or removal.
     */
    final ServerBossEvent bar = new ServerBossEvent(Component.m_237113_("TRIGON / The Gate Must Hold"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * Positions captured when an attack begins, so a player who moves during the windup dodges the
     * resolved hit.
     */
    final List<Vec3> marks = new ArrayList<>();
    /**
     * UUIDs of players whose hits got past the participation and range checks; consulted when
     * handing out rewards.
     */
    final Set<UUID> contributors = new HashSet<>();
    /**
     * Ticks since the current attack began, or since the last one ended while idle; only advances
     * while participants are present.
     */
    int age;
    /**
     * Consecutive ticks with no participant in range; past 1200 the boss and its vexes are
     * removed.
     */
    int idle;
    /**
     * Ever-increasing counter that, taken modulo the attack count, rotates through the attack
     * types.
     */
    int cycle;
    boolean rewarded;

    public TrigonEntity(EntityType<? extends TrigonEntity> type, Level level) {
        super(type, level);
        m_21530_();
        // With the velocity reset each tick, this keeps the boss fixed in place.
        m_20242_(true);
        this.f_21364_ = 150;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 600.0D).m_22268_(Attributes.f_22284_, 8.0D).m_22268_(Attributes.f_22278_, 1.0D).m_22268_(Attributes.f_22279_, 0.0D).m_22268_(Attributes.f_22277_, 48.0D);
    }

    /**
     * Empty, so the entity runs no goals; all behaviour comes from the tick override.
     */
    protected void m_8099_() {
    }

    protected void m_8097_() {
        super.m_8097_();
        // Phase starts at 1 and ATTACK 0 means no attack is in progress.
        this.f_19804_.m_135372_(PHASE, 1);
        this.f_19804_.m_135372_(ATTACK, 0);
        this.f_19804_.m_135372_(CLOCK, 0);
    }

    public int phase() {
        return this.f_19804_.m_135370_(PHASE);
    }

    public int attack() {
        return this.f_19804_.m_135370_(ATTACK);
    }

    public int clock() {
        return this.f_19804_.m_135370_(CLOCK);
    }

    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        this.bar.m_6543_(player);
    }

    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bar.m_6539_(player);
    }

    /**
     * A player counts for targeting, damage credit and rewards only when alive, not creative or
     * spectator, and not in any of the listed mod states.
     */
    static boolean participant(ServerPlayer player) {
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_()
                && !DeadmanGhost.active(player)
                && !NegativeManService.projecting(player)
                && !CompressService.captured(player)
                && !StatueService.active(player);
    }

    /**
     * The persistent UUID tag lets ownership be recognised even when the direct owner reference is
     * not set on the vex.
     */
    boolean owned(Vex vex) {
        return vex.m_19749_() == this
                || vex.getPersistentData().m_128403_("sbs_trigon_owner") && vex.getPersistentData().m_128342_("sbs_trigon_owner").equals(m_20148_());
    }

    /**
     * Participants whose squared distance is under 1444, i.e. within 38 blocks.
     */
    List<ServerPlayer> players() {
        return ((ServerLevel) this.m_9236_())
                .m_8795_(player -> participant(player) && player.m_20280_(this) < 1444.0D);
    }

    /**
     * Red marks resolving attacks; the violet colour marks telegraphs during the windup.
     */
    static DustParticleOptions dust(boolean red) {
        return new DustParticleOptions(new Vector3f(red ? 1.0F : 0.58F, red ? 0.15F : 0.3F, red ? 0.06F : 0.95F), 1.3F);
    }

    void particle(Vec3 pos, boolean red) {
        ((ServerLevel) this.m_9236_()).m_8767_(dust(red), pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * 40 points spaced PI/20 apart cover one full circle, lifted 0.08 so they sit just above the
     * ground.
     */
    void ring(Vec3 center, double radius, boolean red) {
        for (int i = 0; i < 40; i++) {
            double angle = i * Math.PI / 20.0D;
            particle(center.m_82520_(Math.sin(angle) * radius, 0.08D, Math.cos(angle) * radius), red);
        }
    }

    void line(Vec3 from, Vec3 to, boolean red) {
        // About three particles per block, capped at 100; a 10-block line gives 31 steps and 32
        // particles.
        int steps = Math.min(100, (int) (from.m_82554_(to) * 3.0D) + 1);
        for (int i = 0; i <= steps; i++) {
            particle(from.m_165921_(to, i / (double) steps), red);
        }
    }

    /**
     * Type 1 marks up to the first four players and type 3 up to six; type 2 marks the boss itself
     * and type 4 marks nothing.
     */
    public void begin(int type, List<ServerPlayer> players) {
        this.marks.clear();
        this.f_19804_.m_135381_(ATTACK, type);
        this.age = 0;
        if (type == 1) {
            for (ServerPlayer player : players.stream().limit(4).toList()) {
                this.marks.add(player.m_20182_());
            }
        }
        if (type == 3) {
            for (ServerPlayer player : players.stream().limit(6).toList()) {
                this.marks.add(player.m_20182_());
            }
        }
        if (type == 2) {
            this.marks.add(this.m_20182_());
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11867_, SoundSource.HOSTILE, 1.0F, 0.55F);
    }

    void hit(ServerPlayer player, float damage) {
        // Knockback applies only when the damage actually landed: the player is pushed 0.45 away
        // from the boss plus 0.25 upward, and flagged so the new velocity is sent.
        if (player.m_6469_(this.m_269291_().m_269333_(this), damage)) {
            player.m_20256_(player.m_20182_().m_82546_(this.m_20182_()).m_82541_().m_82490_(0.45D).m_82520_(0.0D, 0.25D, 0.0D));
            player.f_19864_ = true;
        }
    }

    /**
     * Called once per attack, on the tick age reaches the windup; it reads the marks captured by
     * begin.
     */
    public void resolve(List<ServerPlayer> players) {
        int attack = attack();
        if (attack == 1) {
            for (Vec3 mark : this.marks) {
                // Each beam runs from 4 blocks above the boss to 1 block above the mark.
                Vec3 top = this.m_20182_().m_82520_(0.0D, 4.0D, 0.0D);
                line(top, mark.m_82520_(0.0D, 1.0D, 0.0D), true);
                Vec3 beam = mark.m_82520_(0.0D, 1.0D, 0.0D).m_82546_(top);
                for (ServerPlayer player : players) {
                    Vec3 center = player.m_20191_().m_82399_();
                    // Projects the player's box centre onto the beam, clamps the fraction to 0..1
                    // for the nearest point on the segment, and hits when the squared distance is
                    // under 1.4 and the boss can see the player.
                    if (center.m_82557_(top.m_82549_(beam.m_82490_(Math.max(0.0D, Math.min(1.0D, center.m_82546_(top).m_82526_(beam) / beam.m_82556_()))))) < 1.4D && this.m_142582_(player)) {
                        hit(player, phase() == 3 ? 12.0F : 9.0F);
                    }
                }
            }
        } else if (attack == 2) {
            ring(this.m_20182_(), 12.0D, true);
            for (ServerPlayer player : players) {
                // A shockwave within 12 blocks (144 squared); standing 1.5 or more above the
                // boss's feet avoids it.
                if (player.m_20280_(this) < 144.0D && player.m_20186_() < this.m_20186_() + 1.5D && this.m_142582_(player)) {
                    hit(player, 13.0F);
                }
            }
        } else if (attack == 3) {
            for (Vec3 mark : this.marks) {
                // Draws a seven-block-high column of small rings at each mark.
                for (int i = 0; i < 7; i++) {
                    ring(mark.m_82520_(0.0D, i, 0.0D), 0.5D, true);
                }
                for (ServerPlayer player : players) {
                    // 6.25 is 2.5 squared, the same radius as the telegraph ring.
                    if (player.m_20182_().m_82557_(mark) < 6.25D && this.m_142582_(player)) {
                        hit(player, 11.0F);
                    }
                }
            }
        } else if (attack == 4) {
            ServerLevel level = (ServerLevel) this.m_9236_();
            // Vexes already owned within 40 blocks count toward a cap of four; in phase 2 with
            // three alive, min(2, 1) spawns one.
            int size = level.m_6443_(Vex.class, this.m_20191_().m_82400_(40.0D), candidate -> owned(candidate)).size();
            for (int i = 0; i < Math.min(this.phase(), Math.max(0, 4 - size)); i++) {
                Vex vex = (Vex) EntityType.f_20491_.m_20615_(level);
                // Offsets along x run -2, 0, 2 for up to three spawns.
                vex.m_146884_(this.m_20182_().m_82520_(i * 2 - 2, 2.0D, 3.0D));
                vex.m_33994_(this);
                vex.getPersistentData().m_128362_("sbs_trigon_owner", this.m_20148_());
                vex.m_33987_(300);
                if (!players.isEmpty()) {
                    // Targets are dealt out round-robin across the participant list.
                    vex.m_6710_(players.get(i % players.size()));
                }
                level.m_7967_(vex);
            }
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12558_, SoundSource.HOSTILE, 1.0F, 0.55F);
    }

    public void m_8119_() {
        super.m_8119_();
        // Velocity is cleared on both sides before the server-only logic below.
        this.m_20256_(Vec3.f_82478_);
        if (this.m_9236_().f_46443_) {
            return;
        }
        this.bar.m_142711_(this.m_21223_() / this.m_21233_());
        // With the 600 max health from attributes, 401 to 600 is phase 1, 201 to 400 phase 2 and
        // 200 or less phase 3.
        int nextPhase = this.m_21223_() <= 200.0F ? 3 : this.m_21223_() <= 400.0F ? 2 : 1;
        if (nextPhase != this.phase()) {
            this.f_19804_.m_135381_(PHASE, nextPhase);
            // Only phases 2 and 3 get a new title; the fight never returns to phase 1.
            this.bar.m_6456_(Component.m_237113_("TRIGON / " + (nextPhase == 2 ? "The Four Eyes Open" : "You Are Not Your Father")));
            // An unresolved windup that is already past the shorter phase 3 windup resolves on the
            // next counted tick.
            if (nextPhase == 3 && this.attack() != 0 && this.age < 44) {
                this.age = Math.min(this.age, 31);
            }
            this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 1.0F, 0.55F);
        }
        List<ServerPlayer> players = players();
        if (players.isEmpty()) {
            // The idle counter only grows on ticks with nobody in range and resets on any tick
            // with a participant.
            if (++this.idle > 1200) {
                for (Vex vex : ((ServerLevel) this.m_9236_()).m_6443_(Vex.class, this.m_20191_().m_82400_(48.0D), candidate -> owned(candidate))) {
                    vex.m_146870_();
                }
                this.m_146870_();
            }
            return;
        }
        this.idle = 0;
        // Faces the first participant in the list.
        this.m_21391_(players.get(0), 90.0F, 60.0F);
        this.age++;
        // Mirrors age to clients so they can follow windup timing.
        this.f_19804_.m_135381_(CLOCK, this.age);
        if (this.attack() == 0) {
            // Idle gaps shrink with phase: 60 ticks in phase 1, 50 in phase 2, 40 in phase 3.
            if (this.age >= 70 - this.phase() * 10) {
                // Phase 1 rotates through types 1 to 3; later phases add type 4, the vex summon,
                // so cycle 5 in phase 2 gives 5 % 4 + 1 = 2.
                this.begin(this.cycle++ % (this.phase() == 1 ? 3 : 4) + 1, players);
            }
            return;
        }
        int windup = this.phase() == 3 ? 32 : 44;
        // Telegraph particles are redrawn every fourth tick until the windup ends.
        if (this.age < windup && this.age % 4 == 0) {
            if (this.attack() == 1) {
                for (Vec3 mark : this.marks) {
                    line(this.m_20182_().m_82520_(0.0D, 4.0D, 0.0D), mark.m_82520_(0.0D, 1.0D, 0.0D), false);
                    ring(mark, 0.8D, false);
                }
            }
            if (this.attack() == 2) {
                ring(this.m_20182_(), 12.0D, false);
            }
            if (this.attack() == 3) {
                for (Vec3 mark : this.marks) {
                    ring(mark, 2.5D, false);
                }
            }
            if (this.attack() == 4) {
                ring(this.m_20182_(), 4.0D, false);
            }
        }
        // Equality makes resolve run exactly once per attack.
        if (this.age == windup) {
            resolve(players);
        }
        // A 30-tick recovery follows before the boss returns to idle and starts counting toward
        // the next attack.
        if (this.age >= windup + 30) {
            this.f_19804_.m_135381_(ATTACK, 0);
            this.age = 0;
            this.marks.clear();
        }
    }

    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_6673_(source)) {
            return false;
        }
        if (source.m_7639_() instanceof ServerPlayer player) {
            // Hits from non-participants or from beyond 48 blocks (2304 squared) are refused
            // outright and earn no credit.
            if (!participant(player) || player.m_20280_(this) > 2304.0D) {
                return false;
            }
            this.contributors.add(player.m_20148_());
        }
        // Damage caused by vexes is ignored, so summons cannot hurt the boss.
        if (source.m_7639_() instanceof Vex) {
            return false;
        }
        // Damage is reduced while an attack is still winding up
        boolean vulnerable = this.attack() == 0 || this.age >= (this.phase() == 3 ? 32 : 44);
        // For example, 20 damage during a windup lands as 13.
        return super.m_6469_(source, amount * (vulnerable ? 1.0F : 0.65F));
    }

    public void m_6667_(DamageSource source) {
        // The rewarded flag is saved, so rewards are given only once even across a reload.
        if (!this.m_9236_().f_46443_ && !this.rewarded) {
            this.rewarded = true;
            for (ServerPlayer player : ((ServerLevel) this.m_9236_())
                    .m_8795_(candidate -> participant(candidate) && candidate.m_20280_(this) < 2304.0D
                            && (this.contributors.contains(candidate.m_20148_()) || RavenService.holder(candidate) != null))) {
                RavenService.data(player).m_128379_("trigon_defeated", true);
                player.m_150109_().m_150079_(new ItemStack(SidewaysMod.TRIGON_SIGIL.get()));
                player.m_5661_(Component.m_237113_("Trigon is banished. White Raven answers to you now."), false);
            }
            for (Vex vex : ((ServerLevel) this.m_9236_()).m_6443_(Vex.class, this.m_20191_().m_82400_(48.0D), candidate -> owned(candidate))) {
                vex.m_146870_();
            }
            this.bar.m_7706_();
        }
        super.m_6667_(source);
    }

    /**
     * Clears the bar on any removal, including the idle despawn, so no player keeps a stale bar.
     */
    public void m_142687_(Entity.RemovalReason reason) {
        if (!this.m_9236_().f_46443_) {
            this.bar.m_7706_();
        }
        super.m_142687_(reason);
    }

    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("rewarded", this.rewarded);
        tag.m_128405_("cycle", this.cycle);
        ListTag contributorTags = new ListTag();
        for (UUID uuid : this.contributors) {
            contributorTags.add(StringTag.m_129297_(uuid.toString()));
        }
        tag.m_128365_("contributors", contributorTags);
    }

    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.rewarded = tag.m_128471_("rewarded");
        this.cycle = tag.m_128451_("cycle");
        this.contributors.clear();
        // Type 8 selects string entries; any that do not parse as a UUID are skipped.
        for (Tag entry : tag.m_128437_("contributors", 8)) {
            try {
                this.contributors.add(UUID.fromString(entry.m_7916_()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Marks are not saved, so any windup in progress is dropped and the idle timer restarts.
        this.f_19804_.m_135381_(ATTACK, 0);
        this.age = 0;
    }

    /**
     * Always false, so distance from players never despawns the boss.
     */
    public boolean m_6785_(double distance) {
        return false;
    }
}
