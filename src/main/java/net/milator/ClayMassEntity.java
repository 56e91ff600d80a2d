/*
 * A server-driven clay blob owned by one player: it falls under gravity until it hits a block and
 * settles, and it can be recalled toward the owner, and on reaching the owner it adds its stored
 * value to the owner's "mass" meter. Owner, recall and settled flags are synced entity data;
 * value, life and trap are server-only fields that are never saved, and a mass loaded from disk is
 * made to expire. A settled trap mass slows eligible entities it can see every 20 ticks, and any
 * positive damage destroys it with a burst effect.
 */
package net.milator;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class ClayMassEntity extends Entity {

    /**
     * Empty until configure sets it; ownerId turns empty into null.
     */
    static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(ClayMassEntity.class, EntityDataSerializers.f_135041_);
    static final EntityDataAccessor<Boolean> RECALL = SynchedEntityData.m_135353_(ClayMassEntity.class, EntityDataSerializers.f_135035_);
    static final EntityDataAccessor<Boolean> SETTLED = SynchedEntityData.m_135353_(ClayMassEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Amount given to the owner's mass meter on absorb.
     */
    int value = 0;
    /**
     * Ticks left before the mass discards itself.
     */
    int life = 600;
    boolean trap;

    public ClayMassEntity(EntityType<? extends ClayMassEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(OWNER, Optional.empty());
        this.f_19804_.m_135372_(RECALL, false);
        this.f_19804_.m_135372_(SETTLED, false);
    }

    public UUID ownerId() {
        return this.f_19804_.m_135370_(OWNER).orElse(null);
    }

    public ServerPlayer owner() {
        // Null on the client, with no owner, or when the owner is not found as a ServerPlayer in
        // this level.
        return this.ownerId() != null && !this.m_9236_().f_46443_ && this.m_9236_().m_46003_(this.ownerId()) instanceof ServerPlayer player ? player : null;
    }

    void configure(ServerPlayer player, int value, boolean trap) {
        // Only the owner is synced; value and trap stay on the server.
        this.f_19804_.m_135381_(OWNER, Optional.of(player.m_20148_()));
        this.value = value;
        this.trap = trap;
    }

    public boolean settled() {
        return this.f_19804_.m_135370_(SETTLED);
    }

    public boolean recalling() {
        return this.f_19804_.m_135370_(RECALL);
    }

    public void recall() {
        this.f_19804_.m_135381_(RECALL, true);
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Removed masses and non-positive damage are ignored; the return is true on the client
        // too, while only the server discards it and sends the burst.
        if (this.m_213877_() || amount <= 0F) return false;
        if (!this.m_9236_().f_46443_) {
            var owner = this.owner();
            if (owner != null) {
                ClayfaceNetwork.effect(owner, -1, "burst", this.m_20182_(), this.m_20182_(), 18);
            }
            this.m_146870_();
        }
        return true;
    }

    void absorb(ServerPlayer player) {
        // Only the ready owner can absorb, and the removed check stops a second absorb from adding
        // the value twice.
        if (this.m_213877_() || !player.m_20148_().equals(this.ownerId()) || !ClayfaceService.ready(player)) return;
        var value = this.value;
        this.value = 0;
        this.m_146870_();
        ClayfaceService.meter(player, "mass").add(value);
        ClayfaceNetwork.effect(player, player.m_19879_(), "absorb", this.m_20182_(), player.m_20182_(), 18);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) return;
        var owner = this.owner();
        // Short-circuit order means life only counts down while every earlier check passes; with
        // the owner nearby and ready, a fresh mass lasts 600 ticks.
        if (owner == null || !ClayfaceService.ready(owner) || owner.m_9236_() != this.m_9236_()
                || this.m_20280_(owner) > 96D * 96D || --this.life <= 0) {
            this.m_146870_();
            return;
        }
        // Absorbs a recalling or settled mass older than 10 ticks once the squared distance is
        // under 1.4, about 1.18 blocks; a falling mass that is not recalled is never absorbed.
        if ((this.recalling() || this.settled()) && this.f_19797_ > 10 && this.m_20280_(owner) < 1.4D) {
            this.absorb(owner);
            return;
        }
        if (this.recalling()) {
            // Losing sight of the owner or hitting a block ends the recall, and the mass falls
            // back to the settled or falling logic on the next tick.
            if (!owner.m_142582_(this)) {
                this.f_19804_.m_135381_(RECALL, false);
                return;
            }
            var target = owner.m_20182_().m_82520_(0D, 0.65D, 0D);
            // Moves toward a point 0.65 above the owner's feet by min(0.6, distance): 3 blocks
            // away it moves 0.6, 0.4 away it lands exactly.
            var step = target.m_82546_(this.m_20182_()).m_82541_().m_82490_(Math.min(0.6D, target.m_82554_(this.m_20182_())));
            if (this.m_9236_().m_45547_(new ClipContext(this.m_20182_(), this.m_20182_().m_82549_(step),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) {
                this.f_19804_.m_135381_(RECALL, false);
                return;
            }
            this.m_20256_(step);
            this.m_146884_(this.m_20182_().m_82549_(step));
            return;
        }
        if (!this.settled()) {
            // Gravity then drag: from rest the first tick gives -0.045 × 0.97 = -0.04365.
            var velocity = this.m_20184_().m_82520_(0D, -0.045D, 0D).m_82490_(0.97D);
            var hit = this.m_9236_().m_45547_(new ClipContext(this.m_20182_(), this.m_20182_().m_82549_(velocity),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                // Lifted 0.04 above the hit point so it rests on the surface; once settled, the
                // physics code is skipped for good.
                this.m_146884_(hit.m_82450_().m_82520_(0D, 0.04D, 0D));
                this.f_19804_.m_135381_(SETTLED, true);
                this.m_20256_(Vec3.f_82478_);
            } else {
                this.m_20256_(velocity);
                this.m_146884_(this.m_20182_().m_82549_(velocity));
            }
            return;
        }
        // Slowness lasts 30 ticks but is reapplied every 20, so a target that stays in the 1.35 ×
        // 0.5 × 1.35 inflated box is slowed without a gap.
        if (this.trap && this.f_19797_ % 20 == 0) {
            for (var target : this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82377_(1.35D, 0.5D, 1.35D),
                    entity -> ClayfaceService.eligible(owner, entity) && this.hasLineOfSight(entity))) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 3));
            }
        }
    }

    private boolean hasLineOfSight(Entity target) {
        // Ray runs from 0.2 above this mass to 0.2 above the target's feet; only block colliders
        // block it, and fluids are ignored.
        return this.m_9236_().m_45547_(new ClipContext(this.m_20182_().m_82520_(0D, 0.2D, 0D), target.m_20182_().m_82520_(0D, 0.2D, 0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    // a mass loaded from disk expires on its next tick
    @Override
    protected void m_7378_(CompoundTag tag) {
        this.life = 1;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Spawn packet built by NetworkHooks so clients create the entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
