/*
 * A short-lived marker entity that carries a kind code, a lifetime, an owner entity id and an
 * offset vector in synced entity data so clients can draw it. `spawn` places it at the source
 * point, stores target minus source as the vector, clamps the lifetime and adds it to the player's
 * level. On the server, each tick removes it once its age reaches the lifetime. SHIELD and GRAVITY
 * markers are also removed as soon as their owner stops being a live server player carrying the
 * staff. A SHIELD marker is moved to one block above its owner every tick.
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

public final class CosmicStaffEffect extends Entity {
    /**
     * Kind codes stored in KIND; the tick logic gives SHIELD and GRAVITY extra rules.
     */
    public static final int BOLT = 0, BEAM = 1, PULSE = 2, SHIELD = 3, GRAVITY = 4, IMPACT = 5, TRAIL = 6, PRIME = 7, SCAN = 8;
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(CosmicStaffEffect.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.m_135353_(CosmicStaffEffect.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(CosmicStaffEffect.class, EntityDataSerializers.f_135028_);
    /**
     * X, Y and Z hold the offset from the spawn position to the target, not an absolute point.
     */
    private static final EntityDataAccessor<Float> X = SynchedEntityData.m_135353_(CosmicStaffEffect.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Y = SynchedEntityData.m_135353_(CosmicStaffEffect.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Z = SynchedEntityData.m_135353_(CosmicStaffEffect.class, EntityDataSerializers.f_135029_);

    public CosmicStaffEffect(EntityType<? extends CosmicStaffEffect> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(KIND, 0);
        // Default lifetime of 10 ticks until `spawn` overwrites it.
        f_19804_.m_135372_(LIFE, 10);
        // An id of -1 matches no entity, so a SHIELD or GRAVITY marker left with this default is
        // removed on its first server tick.
        f_19804_.m_135372_(OWNER, -1);
        f_19804_.m_135372_(X, 0.0F);
        f_19804_.m_135372_(Y, 0.0F);
        f_19804_.m_135372_(Z, 0.0F);
    }

    public int kind() { return f_19804_.m_135370_(KIND); }
    public int life() { return f_19804_.m_135370_(LIFE); }
    public int ownerId() { return f_19804_.m_135370_(OWNER); }
    /**
     * Rebuilt from float components on every call, so it carries float precision only.
     */
    public Vec3 vector() { return new Vec3(f_19804_.m_135370_(X), f_19804_.m_135370_(Y), f_19804_.m_135370_(Z)); }

    public static CosmicStaffEffect spawn(ServerPlayer player, int kind, Vec3 source, Vec3 target, int life) {
        CosmicStaffEffect effect = new CosmicStaffEffect(SidewaysMod.COSMIC_EFFECT.get(), player.m_9236_());
        effect.m_146884_(source);
        effect.f_19804_.m_135381_(KIND, kind);
        // Lifetime is clamped to 1..300 ticks: 0 becomes 1, 500 becomes 300, and 12 stays 12.
        effect.f_19804_.m_135381_(LIFE, Math.max(1, Math.min(300, life)));
        effect.f_19804_.m_135381_(OWNER, player.m_19879_());
        // Target minus source: a source of (0,64,0) and a target of (3,65,4) give (3,1,4).
        Vec3 vector = target.m_82546_(source);
        effect.f_19804_.m_135381_(X, (float) vector.f_82479_);
        effect.f_19804_.m_135381_(Y, (float) vector.f_82480_);
        effect.f_19804_.m_135381_(Z, (float) vector.f_82481_);
        player.m_284548_().m_7967_(effect);
        return effect;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Removal and owner checks run only on the server side; clients just mirror the synced
        // values.
        if (!m_9236_().f_46443_) {
            // Age counts up from 0, so a lifetime of 12 removes the marker on the tick its age
            // reaches 12.
            if (f_19797_ >= life()) {
                m_146870_();
                return;
            }
            if (kind() == SHIELD || kind() == GRAVITY) {
                // The owner is looked up again by id every tick; if that id no longer resolves to
                // a live server player who carries the staff, the marker goes away.
                if (!(m_9236_().m_6815_(ownerId()) instanceof ServerPlayer player) || !player.m_6084_() || !CosmicStaffService.carried(player)) {
                    m_146870_();
                    return;
                }
                // The shield follows its owner
                if (kind() == SHIELD) {
                    m_146884_(player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D));
                }
            }
        }
    }

    @Override
    public boolean m_6783_(double distance) {
        // Compares against the squared distance, so 4096 means a 64-block range.
        return distance < 64.0D * 64.0D;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    /**
     * Both tag methods are empty, so kind, life, owner and vector live only in synced data and are
     * not written to the entity tag.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawn packet so the client builds this entity type with its synced data.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
