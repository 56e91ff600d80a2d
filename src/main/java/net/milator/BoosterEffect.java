/*
 * A short-lived entity that carries a booster visual to clients. spawn writes its kind, lifetime,
 * owner entity id and a start-to-target offset into synced data before adding it to the level. The
 * server tick keeps a shield attached to its owner and removes any effect once its lifetime runs
 * out. The getters read the synced values.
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

public final class BoosterEffect extends Entity {
    public static final int BOLT = 0;
    public static final int SHIELD = 1;
    public static final int REWIND = 2;
    /**
     * Synced fields are the kind, the lifetime in ticks, the owner entity id (-1 for none) and the
     * offset vector split into three floats.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(BoosterEffect.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.m_135353_(BoosterEffect.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(BoosterEffect.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> X = SynchedEntityData.m_135353_(BoosterEffect.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Y = SynchedEntityData.m_135353_(BoosterEffect.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Z = SynchedEntityData.m_135353_(BoosterEffect.class, EntityDataSerializers.f_135029_);

    public BoosterEffect(EntityType<? extends BoosterEffect> type, Level level) {
        super(type, level);
        f_19794_ = true;
        f_19811_ = true;
    }

    @Override
    protected void m_8097_() {
        // Defaults that spawn later overwrites: a bolt lasting 10 ticks, with no owner.
        f_19804_.m_135372_(KIND, BOLT);
        f_19804_.m_135372_(LIFE, 10);
        f_19804_.m_135372_(OWNER, -1);
        f_19804_.m_135372_(X, 0F);
        f_19804_.m_135372_(Y, 0F);
        f_19804_.m_135372_(Z, 0F);
    }

    public int kind() {
        return f_19804_.m_135370_(KIND);
    }

    public int life() {
        return f_19804_.m_135370_(LIFE);
    }

    public int ownerId() {
        return f_19804_.m_135370_(OWNER);
    }

    public Vec3 vector() {
        return new Vec3(f_19804_.m_135370_(X), f_19804_.m_135370_(Y), f_19804_.m_135370_(Z));
    }

    public static BoosterEffect spawn(ServerPlayer owner, int kind, Vec3 from, Vec3 to, int life) {
        BoosterEffect effect = new BoosterEffect(SidewaysMod.BOOSTER_EFFECT.get(), owner.m_9236_());
        effect.m_146884_(from);
        effect.f_19804_.m_135381_(KIND, kind);
        // Lifetime is clamped to between 1 and 300 ticks, so 0 becomes 1 and 500 becomes 300.
        effect.f_19804_.m_135381_(LIFE, Math.max(1, Math.min(300, life)));
        effect.f_19804_.m_135381_(OWNER, owner.m_19879_());
        // Stores the offset from start to target rather than the target itself, narrowed to
        // floats.
        Vec3 delta = to.m_82546_(from);
        effect.f_19804_.m_135381_(X, (float) delta.f_82479_);
        effect.f_19804_.m_135381_(Y, (float) delta.f_82480_);
        effect.f_19804_.m_135381_(Z, (float) delta.f_82481_);
        owner.m_284548_().m_7967_(effect);
        return effect;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Lifetime and removal are decided on the server only.
        if (m_9236_().f_46443_) return;
        if (kind() == SHIELD) {
            // A shield ends as soon as its owner is missing or is not a server player, the booster
            // is no longer ready, or the owner's clock has reached shield_until.
            if (!(m_9236_().m_6815_(ownerId()) instanceof ServerPlayer owner)
                    || !BoosterService.ready(owner) || BoosterService.now(owner) >= BoosterService.data(owner).m_128454_("shield_until")) {
                m_146870_();
                return;
            }
            // Otherwise the shield is moved onto the owner every tick.
            m_146884_(owner.m_20182_());
        }
        // The entity's tick counter is compared with the lifetime, so a life of 10 removes the
        // effect on its tenth tick. Shields are capped by this check as well.
        if (f_19797_ >= life()) m_146870_();
    }

    @Override
    public boolean m_6783_(double distance) {
        // Rendered only within 64 blocks; the argument is a squared distance, and 64 squared is
        // 4096.
        return distance < 4096.0;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    /**
     * Nothing is read from or written to save data, so kind, owner and vector are not kept across
     * a save.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses the Forge spawning packet, the usual route for a mod-registered entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
