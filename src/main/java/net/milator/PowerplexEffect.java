/*
 * A temporary effect entity created on the server by spawn. spawn places it at the start point and
 * stores its kind, clamped lifetime, owner entity id and the offset to the end point in synced
 * data for clients to read back through the accessors. Each server tick compares the entity's age
 * with its lifetime and removes it once the lifetime is reached. No tag data is read or written.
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

/**
 * A short-lived, server-spawned visual entity. Its kind, lifetime, owner id and offset vector are
 * synced to clients; it is not saved.
 */
public final class PowerplexEffect extends Entity {
    /**
     * Kind values written to KIND; spawn does not check the kind passed in.
     */
    public static final int ARC = 0, IMPACT = 1, LEAP = 2, HAND_ARC = 3;
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.m_135353_(PowerplexEffect.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.m_135353_(PowerplexEffect.class, EntityDataSerializers.f_135028_);
    /**
     * Holds the owner's int entity id, not a UUID.
     */
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.m_135353_(PowerplexEffect.class, EntityDataSerializers.f_135028_);
    /**
     * X, Y and Z together hold the end point relative to the spawn position, as floats.
     */
    private static final EntityDataAccessor<Float> X =
            SynchedEntityData.m_135353_(PowerplexEffect.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Y =
            SynchedEntityData.m_135353_(PowerplexEffect.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Z =
            SynchedEntityData.m_135353_(PowerplexEffect.class, EntityDataSerializers.f_135029_);

    public PowerplexEffect(EntityType<? extends PowerplexEffect> type, Level level) {
        super(type, level);
        f_19794_ = true;
        f_19811_ = true;
    }

    @Override protected void m_8097_() {
        f_19804_.m_135372_(KIND, ARC);
        f_19804_.m_135372_(LIFE, 10);
        // -1 stays until spawn writes the real owner id.
        f_19804_.m_135372_(OWNER, -1);
        f_19804_.m_135372_(X, 0f);
        f_19804_.m_135372_(Y, 0f);
        f_19804_.m_135372_(Z, 0f);
    }

    public int kind() { return f_19804_.m_135370_(KIND); }
    public int life() { return f_19804_.m_135370_(LIFE); }
    public int ownerId() { return f_19804_.m_135370_(OWNER); }
    public Vec3 vector() {
        // Returns floats widened back to doubles, so the offset is only float-precise.
        return new Vec3(f_19804_.m_135370_(X), f_19804_.m_135370_(Y), f_19804_.m_135370_(Z));
    }

    public static PowerplexEffect spawn(ServerPlayer owner, int kind, Vec3 from, Vec3 to, int life) {
        PowerplexEffect entity = new PowerplexEffect(SidewaysMod.POWERPLEX_EFFECT.get(), owner.m_9236_());
        entity.m_146884_(from);
        entity.f_19804_.m_135381_(KIND, kind);
        // Lifetime is clamped to 1..300 ticks: 0 becomes 1, and 500 becomes 300.
        entity.f_19804_.m_135381_(LIFE, Math.max(1, Math.min(300, life)));
        entity.f_19804_.m_135381_(OWNER, owner.m_19879_());
        // The end point is stored as an offset: from (0, 64, 0) to (3, 64, 4) gives (3, 0, 4).
        Vec3 delta = to.m_82546_(from);
        entity.f_19804_.m_135381_(X, (float) delta.f_82479_);
        entity.f_19804_.m_135381_(Y, (float) delta.f_82480_);
        entity.f_19804_.m_135381_(Z, (float) delta.f_82481_);
        owner.m_284548_().m_7967_(entity);
        return entity;
    }

    @Override public void m_8119_() {
        super.m_8119_();
        // Removal happens only where f_46443_ is false. With a lifetime of 10, the entity is
        // discarded on the tick its age counter reaches 10.
        if (!m_9236_().f_46443_ && f_19797_ >= life()) m_146870_();
    }
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }
    /**
     * Compares against 64 squared (4096).
     */
    @Override public boolean m_6783_(double distance) { return distance < 64 * 64; }
    @Override public boolean m_142391_() { return false; }
    @Override public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's entity spawning packet for the spawn message.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
