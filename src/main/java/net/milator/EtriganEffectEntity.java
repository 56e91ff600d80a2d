/*
 * Runs a short-lived marker entity that the server spawns for Etrigan transformations and
 * abilities, keeping every parameter in synchronised entity data so clients can draw it. spawn
 * fills in the kind, lifetime, owner, start time and an offset vector. age counts game ticks since
 * that start, and each server tick removes the entity once age reaches its lifetime. The shield,
 * prime and gravity kinds are also tied to the owner's pending transition and vanish early when it
 * ends. The save hooks read and write nothing.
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

public final class EtriganEffectEntity extends Entity {
    /**
     * These kind codes are stored in KIND; only SHIELD, PRIME and GRAVITY get owner-bound handling
     * in tick, and the rest simply expire.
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
    /**
     * START holds the level game time at spawn, and age subtracts it from the same level clock.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(EtriganEffectEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(EtriganEffectEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.m_135353_(EtriganEffectEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(EtriganEffectEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> X = SynchedEntityData.m_135353_(EtriganEffectEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Y = SynchedEntityData.m_135353_(EtriganEffectEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Z = SynchedEntityData.m_135353_(EtriganEffectEntity.class, EntityDataSerializers.f_135029_);

    public EtriganEffectEntity(EntityType<? extends EtriganEffectEntity> type, Level level) {
        super(type, level);
        f_19794_ = true;
        f_19811_ = true;
    }

    /**
     * These defaults apply only until spawn overwrites them: a 10-tick life and owner -1.
     */
    @Override protected void m_8097_() {
        f_19804_.m_135372_(START, 0L);
        f_19804_.m_135372_(KIND, 0);
        f_19804_.m_135372_(LIFE, 10);
        f_19804_.m_135372_(OWNER, -1);
        f_19804_.m_135372_(X, 0.0F);
        f_19804_.m_135372_(Y, 0.0F);
        f_19804_.m_135372_(Z, 0.0F);
    }

    /**
     * The partial tick lets the client interpolate: spawned at time 1000 and read at 1010 with
     * partial 0.5, this gives 10.5. The max stops the result going below zero if START is ahead of
     * the clock.
     */
    public float age(float partial) { return Math.max(0, m_9236_().m_46467_() - f_19804_.m_135370_(START) + partial); }
    public int kind() { return f_19804_.m_135370_(KIND); }
    public int life() { return f_19804_.m_135370_(LIFE); }
    public int ownerId() { return f_19804_.m_135370_(OWNER); }
    /**
     * This is the stored offset rather than an absolute point, since spawn stores vector minus
     * start.
     */
    public Vec3 vector() { return new Vec3(f_19804_.m_135370_(X), f_19804_.m_135370_(Y), f_19804_.m_135370_(Z)); }

    public static EtriganEffectEntity spawn(ServerPlayer player, int kind, Vec3 start, Vec3 vector, int life) {
        EtriganEffectEntity entity = new EtriganEffectEntity(SidewaysMod.ETRIGAN_EFFECT.get(), player.m_9236_());
        entity.m_146884_(start);
        entity.f_19804_.m_135381_(START, player.m_9236_().m_46467_());
        entity.f_19804_.m_135381_(KIND, kind);
        // Life is clamped to 1..300 ticks, so 500 becomes 300 and 0 becomes 1.
        entity.f_19804_.m_135381_(LIFE, Math.max(1, Math.min(300, life)));
        entity.f_19804_.m_135381_(OWNER, player.m_19879_());
        // For example, start (0,65,0) and target (0,64,0) store (0,-1,0), which is what begin
        // produces for its shield and prime effects.
        Vec3 offset = vector.m_82546_(start);
        entity.f_19804_.m_135381_(X, (float) offset.f_82479_);
        entity.f_19804_.m_135381_(Y, (float) offset.f_82480_);
        entity.f_19804_.m_135381_(Z, (float) offset.f_82481_);
        player.m_284548_().m_7967_(entity);
        return entity;
    }

    @Override public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        // This runs on the server only: an effect spawned at 1000 with life 40 is discarded on the
        // first tick where the game time reaches 1040.
        if (age(0) >= life()) { m_146870_(); return; }
        // These kinds die with their owner, and also as soon as complete_at is removed by
        // completion or cancelTransition, which can be before their life runs out.
        if (kind() == SHIELD || kind() == PRIME || kind() == GRAVITY) {
            if (!(m_9236_().m_6815_(ownerId()) instanceof ServerPlayer player) || !player.m_6084_()
                || !EtriganService.data(player).m_128441_("complete_at")) { m_146870_(); return; }
            // Shield and prime follow the owner one block above their feet each tick, while
            // gravity stays where it was spawned.
            if (kind() != GRAVITY) m_146884_(player.m_20182_().m_82520_(0, 1, 0));
        }
    }

    /**
     * The distance is compared squared, so 25600 allows rendering up to 160 blocks away.
     */
    @Override public boolean m_6783_(double distance) { return distance < 25600; }
    @Override public boolean m_142391_() { return false; }
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
