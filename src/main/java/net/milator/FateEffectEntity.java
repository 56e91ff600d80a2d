/*
 * A short-lived entity that carries a visual effect from a server player to clients. spawn places
 * it at an origin and writes five things into synced data: the kind, a clamped lifetime, the
 * owner's entity id and the offset to a target. It then adds the entity to the player's level, and
 * clients read those values through the accessor methods. On the server, each tick removes the
 * entity once its age reaches its lifetime. The shield, prime and gravity kinds are also removed
 * early when their owner can't be found or fails the FateService checks.
 */
package net.milator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class FateEffectEntity extends Entity
{
    /**
     * Kind ids stored in the KIND slot; within this class only SHIELD, PRIME and GRAVITY change
     * how the entity ticks.
     */
    public static final int BOLT = 0;
    public static final int BEAM = 1;
    public static final int PULSE = 2;
    public static final int SHIELD = 3;
    public static final int GRAVITY = 4;
    public static final int IMPACT = 5;
    public static final int TRAIL = 6;
    public static final int PRIME = 7;
    public static final int SCAN = 8;
    public static final int CHARGE = 9;
    public static final int NOVA = 10;

    /**
     * Synced slots, so values set on the server reach clients; the three float slots together hold
     * one offset vector, not a position.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(FateEffectEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.m_135353_(FateEffectEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(FateEffectEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> X = SynchedEntityData.m_135353_(FateEffectEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Y = SynchedEntityData.m_135353_(FateEffectEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Z = SynchedEntityData.m_135353_(FateEffectEntity.class, EntityDataSerializers.f_135029_);

    public FateEffectEntity(EntityType<? extends FateEffectEntity> type, Level level)
    {
        super(type, level);
        // Set in the constructor so the flags apply to every instance, including copies created on
        // clients from the entity type.
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    /**
     * Registers every slot with its default: kind 0 (BOLT), a life of 10 ticks and owner -1, so no
     * owner is set until spawn writes one.
     */
    @Override protected void m_8097_()
    {
        this.f_19804_.m_135372_(KIND, 0);
        this.f_19804_.m_135372_(LIFE, 10);
        this.f_19804_.m_135372_(OWNER, -1);
        this.f_19804_.m_135372_(X, 0F);
        this.f_19804_.m_135372_(Y, 0F);
        this.f_19804_.m_135372_(Z, 0F);
    }

    public int kind() { return this.f_19804_.m_135370_(KIND); }
    public int life() { return this.f_19804_.m_135370_(LIFE); }
    public int ownerId() { return this.f_19804_.m_135370_(OWNER); }
    /**
     * Rebuilt from three floats, so it has float precision rather than the double precision of the
     * vectors given to spawn.
     */
    public Vec3 vector() { return new Vec3(this.f_19804_.m_135370_(X), this.f_19804_.m_135370_(Y), this.f_19804_.m_135370_(Z)); }

    public static FateEffectEntity spawn(final ServerPlayer player, final int kind, final Vec3 origin, final Vec3 target, final int life)
    {
        final FateEffectEntity entity = new FateEffectEntity(SidewaysMod.FATE_EFFECT.get(), player.m_9236_());
        entity.m_146884_(origin);
        entity.f_19804_.m_135381_(KIND, kind);
        // Lifetime is clamped to 1..300 ticks: 500 becomes 300, and 0 or -5 becomes 1.
        entity.f_19804_.m_135381_(LIFE, Math.max(1, Math.min(300, life)));
        entity.f_19804_.m_135381_(OWNER, player.m_19879_());
        // The target is stored as an offset from origin: origin (0, 64, 0) and target (3, 66, 4)
        // give (3, 2, 4).
        final Vec3 delta = target.m_82546_(origin);
        entity.f_19804_.m_135381_(X, (float) delta.f_82479_);
        entity.f_19804_.m_135381_(Y, (float) delta.f_82480_);
        entity.f_19804_.m_135381_(Z, (float) delta.f_82481_);
        player.m_284548_().m_7967_(entity);
        return entity;
    }

    @Override public void m_8119_()
    {
        super.m_8119_();
        // Lifetime and owner checks run only on the server; clients never remove the entity
        // themselves.
        if (this.m_9236_().f_46443_) return;
        // Age counts up from 0, so a life of 10 removes the entity on the tick its age reaches 10.
        if (this.f_19797_ >= life()) { this.m_146870_(); return; }
        if (kind() == SHIELD || kind() == PRIME || kind() == GRAVITY)
        {
            // The owner is looked up by entity id on every tick; a missing id or one that belongs
            // to a non-player gives null, which removes the effect.
            Object anyPlayer = this.m_9236_().m_6815_(ownerId());
            final ServerPlayer player = anyPlayer instanceof ServerPlayer sp ? sp : null;
            if (player == null || !player.m_6084_() || FateService.holder(player) == null || !FateService.equipped(player))
            {
                this.m_146870_();
                return;
            }
            // Shield and prime effects follow their owner; gravity stays where it was placed
            if (kind() != GRAVITY) { this.m_146884_(player.m_20182_().m_82520_(0, 1.0D, 0)); }
        }
    }

    @Override public boolean m_6783_(final double distance) { return distance < 25600D; }
    /**
     * Saving is declined and both save hooks leave the tag untouched, so the synced values are
     * never written to save data.
     */
    @Override public boolean m_142391_() { return false; }
    @Override protected void m_7378_(final CompoundTag tag) { }
    @Override protected void m_7380_(final CompoundTag tag) { }
    /**
     * Uses Forge's spawning packet so clients can create this modded entity type.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
