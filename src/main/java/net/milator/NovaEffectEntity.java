/*
 * Server-driven visual effect entity that keeps its kind, lifetime, owner id and a direction
 * vector in synced entity data, so clients read the values it was spawned with. spawn() fills that
 * data and adds the entity to the owner's level. Each server tick then removes it once its age
 * reaches the stored life. The shield, prime and gravity kinds are also removed when their owner
 * no longer passes the Nova checks, and shield and prime follow the owner. Nothing is written to
 * or read from the tag methods.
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

public final class NovaEffectEntity extends Entity {
    /**
     * These are the kind codes stored in KIND. Only SHIELD, PRIME and GRAVITY get extra handling
     * in tick(), and the rest simply expire.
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

    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(NovaEffectEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.m_135353_(NovaEffectEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(NovaEffectEntity.class, EntityDataSerializers.f_135028_);
    /**
     * X, Y and Z hold the offset from origin to target as floats, not an absolute point.
     */
    private static final EntityDataAccessor<Float> X = SynchedEntityData.m_135353_(NovaEffectEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Y = SynchedEntityData.m_135353_(NovaEffectEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Z = SynchedEntityData.m_135353_(NovaEffectEntity.class, EntityDataSerializers.f_135029_);

    public NovaEffectEntity(EntityType<? extends NovaEffectEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(KIND, BOLT);
        this.f_19804_.m_135372_(LIFE, 10);
        this.f_19804_.m_135372_(OWNER, -1);
        this.f_19804_.m_135372_(X, 0.0F);
        this.f_19804_.m_135372_(Y, 0.0F);
        this.f_19804_.m_135372_(Z, 0.0F);
    }

    public int kind() {
        return this.f_19804_.m_135370_(KIND);
    }

    public int life() {
        return this.f_19804_.m_135370_(LIFE);
    }

    public int ownerId() {
        return this.f_19804_.m_135370_(OWNER);
    }

    public Vec3 vector() {
        return new Vec3(this.f_19804_.m_135370_(X).floatValue(), this.f_19804_.m_135370_(Y).floatValue(), this.f_19804_.m_135370_(Z).floatValue());
    }

    public static NovaEffectEntity spawn(ServerPlayer owner, int kind, Vec3 origin, Vec3 target, int life) {
        NovaEffectEntity effect = new NovaEffectEntity(SidewaysMod.NOVA_EFFECT.get(), owner.m_9236_());
        effect.m_146884_(origin);
        effect.f_19804_.m_135381_(KIND, kind);
        // Life is clamped to 1..300 before it is stored: 0 becomes 1, 500 becomes 300, and 40
        // stays 40.
        effect.f_19804_.m_135381_(LIFE, Math.max(1, Math.min(300, life)));
        effect.f_19804_.m_135381_(OWNER, owner.m_19879_());
        // Example: origin (10,64,10) and target (13,64,6) store (3,0,-4).
        Vec3 direction = target.m_82546_(origin);
        effect.f_19804_.m_135381_(X, (float) direction.f_82479_);
        effect.f_19804_.m_135381_(Y, (float) direction.f_82480_);
        effect.f_19804_.m_135381_(Z, (float) direction.f_82481_);
        owner.m_284548_().m_7967_(effect);
        return effect;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The logic below runs only when f_46443_ is false, so aging and owner checks are decided
        // on that side alone.
        if (this.m_9236_().f_46443_) {
            return;
        }
        // f_19797_ is compared with the synced life, so a life of 10 removes the entity on the
        // tick where that counter first reaches 10.
        if (this.f_19797_ >= life()) {
            this.m_146870_();
            return;
        }
        if (kind() == SHIELD || kind() == PRIME || kind() == GRAVITY) {
            // Any failed condition removes the effect at once. The id must resolve to a
            // ServerPlayer that passes m_6084_(), has a non-null NovaService.holder and is
            // NovaService.equipped.
            if (!(this.m_9236_().m_6815_(ownerId()) instanceof ServerPlayer owner) || !owner.m_6084_() || NovaService.holder(owner) == null || !NovaService.equipped(owner)) {
                this.m_146870_();
                return;
            }
            // GRAVITY keeps its spawn position, while SHIELD and PRIME are moved each tick to one
            // block above the owner's m_20182_() point.
            if (kind() != GRAVITY) {
                this.m_146884_(owner.m_20182_().m_82520_(0.0, 1.0, 0.0));
            }
        }
    }

    @Override
    public boolean m_6783_(double distance) {
        return distance < 25600.0;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawn packet lets clients create this modded entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
