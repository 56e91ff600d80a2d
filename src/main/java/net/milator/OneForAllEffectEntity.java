/*
 * Short-lived effect entity that holds a kind code, lifetime, owner id, start counter and target
 * offset in synced data fields, read back through the small accessor methods. spawn is the only
 * shown path that fills these fields: it places the entity at the start point, records the level
 * counter, clamps the lifetime, stores the offset and adds the entity to the player's level. Each
 * tick (skipped when f_46443_ is set), the entity ends once age reaches life, and a BOLT also
 * moves to its owner.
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

public final class OneForAllEffectEntity extends Entity {
    /**
     * Kind codes stored in KIND; within this class only BOLT changes behaviour, in the tick
     * method.
     */
    public static final int BOLT = 0, BEAM = 1, PULSE = 2, SHIELD = 3, GRAVITY = 4, IMPACT = 5, TRAIL = 6, PRIME = 7, SCAN = 8;

    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(OneForAllEffectEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(OneForAllEffectEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.m_135353_(OneForAllEffectEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(OneForAllEffectEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> X = SynchedEntityData.m_135353_(OneForAllEffectEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Y = SynchedEntityData.m_135353_(OneForAllEffectEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Z = SynchedEntityData.m_135353_(OneForAllEffectEntity.class, EntityDataSerializers.f_135029_);

    public OneForAllEffectEntity(EntityType<? extends OneForAllEffectEntity> type, Level level) { super(type, level); f_19794_ = true; f_19811_ = true; }

    /**
     * These defaults hold until spawn overwrites them, so an entity created any other way gets
     * life 10, owner -1 and a zero start counter and vector.
     */
    @Override protected void m_8097_() { f_19804_.m_135372_(START, 0L); f_19804_.m_135372_(KIND, 0); f_19804_.m_135372_(LIFE, 10); f_19804_.m_135372_(OWNER, -1); f_19804_.m_135372_(X, 0F); f_19804_.m_135372_(Y, 0F); f_19804_.m_135372_(Z, 0F); }

    /**
     * Age is the level's current counter minus the START recorded at spawn plus the partial
     * fraction, never below zero; for example START 100, counter 105 and partial 0.5 give 5.5.
     */
    public float age(float partial) { return Math.max(0F, m_9236_().m_46467_() - f_19804_.m_135370_(START) + partial); }
    public int kind() { return f_19804_.m_135370_(KIND); }
    public int life() { return f_19804_.m_135370_(LIFE); }
    public int ownerId() { return f_19804_.m_135370_(OWNER); }
    public Vec3 vector() { return new Vec3(f_19804_.m_135370_(X), f_19804_.m_135370_(Y), f_19804_.m_135370_(Z)); }

    public static OneForAllEffectEntity spawn(ServerPlayer player, int kind, Vec3 start, Vec3 vector, int life) {
        OneForAllEffectEntity effect = new OneForAllEffectEntity(SidewaysMod.ONE_FOR_ALL_EFFECT.get(), player.m_9236_());
        // Lifetime is clamped to 1..300, so a requested 0 becomes 1 and 500 becomes 300.
        effect.m_146884_(start); effect.f_19804_.m_135381_(START, player.m_9236_().m_46467_()); effect.f_19804_.m_135381_(KIND, kind); effect.f_19804_.m_135381_(LIFE, Math.max(1, Math.min(300, life))); effect.f_19804_.m_135381_(OWNER, player.m_19879_());
        // The vector is stored as an offset from start, not an absolute point: start (10, 64, 10)
        // and vector (13, 64, 14) store (3, 0, 4), narrowed to floats.
        Vec3 relative = vector.m_82546_(start); effect.f_19804_.m_135381_(X, (float) relative.f_82479_); effect.f_19804_.m_135381_(Y, (float) relative.f_82480_); effect.f_19804_.m_135381_(Z, (float) relative.f_82481_);
        player.m_284548_().m_7967_(effect);
        return effect;
    }

    @Override public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        // Because life is at least 1, removal here needs the counter to have moved at least one
        // step past START.
        if (age(0F) >= life()) { m_146870_(); return; }
        if (kind() != BOLT) return;
        // A bolt follows its owner and ends once the owner is gone or no longer cowling.
        if (!(m_9236_().m_6815_(ownerId()) instanceof ServerPlayer player) || !OneForAllService.cowling(player)) m_146870_();
        else m_146884_(player.m_20182_());
    }

    /**
     * Accepts any distance value below 25,600, that is 256 times 100.
     */
    @Override public boolean m_6783_(double distance) { return distance < 256D * 100D; }
    @Override public boolean m_142391_() { return false; }
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
