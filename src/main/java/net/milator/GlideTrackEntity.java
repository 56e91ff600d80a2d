/*
 * One segment of a glide track: it runs from the entity's position along a synced VECTOR to end(),
 * and its hitbox is rebuilt to cover that span. Temporary segments come from configure and are
 * tied to an owner and an END tick drawn from GlideService.lifetime. Permanent segments come from
 * anchor and are validated each tick by GlideRails instead. On the server every tick adds the
 * segment to GlideService.LIVE and shatters it when its mode's condition fails. Removal releases
 * its GlideGlowBlock and drops it from LIVE. Only permanent segments write custom NBT, so only
 * they survive a reload.
 */
package net.milator;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

public final class GlideTrackEntity extends LivingEntity implements OwnableEntity {
    /**
     * OWNER and CAST hold UUIDs as Optional and stay empty until configure or load sets them.
     * VECTOR is the offset to the segment end, INDEX is the segment's position within its cast,
     * END is the tick compared against m_46467_, and PERMANENT selects anchored mode.
     */
    static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(GlideTrackEntity.class, EntityDataSerializers.f_135041_);
    static final EntityDataAccessor<Optional<UUID>> CAST = SynchedEntityData.m_135353_(GlideTrackEntity.class, EntityDataSerializers.f_135041_);
    static final EntityDataAccessor<Vector3f> VECTOR = SynchedEntityData.m_135353_(GlideTrackEntity.class, EntityDataSerializers.f_268676_);
    static final EntityDataAccessor<Integer> INDEX = SynchedEntityData.m_135353_(GlideTrackEntity.class, EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Long> END = SynchedEntityData.m_135353_(GlideTrackEntity.class, EntityDataSerializers.f_244073_);
    static final EntityDataAccessor<Boolean> PERMANENT = SynchedEntityData.m_135353_(GlideTrackEntity.class, EntityDataSerializers.f_135035_);

    public GlideTrackEntity(EntityType<? extends GlideTrackEntity> type, Level level) { super(type, level); m_20242_(true); }

    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(CAST, Optional.empty());
        // VECTOR starts as a unit x vector, so bounds() has a non-zero span even before configure
        // runs.
        f_19804_.m_135372_(VECTOR, new Vector3f(1, 0, 0));
        f_19804_.m_135372_(INDEX, 0);
        f_19804_.m_135372_(END, 0L);
        f_19804_.m_135372_(PERMANENT, false);
    }
    @Override public UUID m_21805_() { return ownerId(); }

    @Override public void m_7023_(Vec3 travelVector) {}
    public UUID ownerId() { return f_19804_.m_135370_(OWNER).orElse(null); }
    public UUID castId() { return f_19804_.m_135370_(CAST).orElse(null); }
    public int index() { return f_19804_.m_135370_(INDEX); }
    public long expires() { return f_19804_.m_135370_(END); }
    public boolean permanent() { return f_19804_.m_135370_(PERMANENT); }

    /**
     * END is pinned to Long.MAX_VALUE, and OWNER and VECTOR are left as they are. Callers that
     * need them must set them separately, as the load path does.
     */
    public void anchor(UUID cast, int index) {
        f_19804_.m_135381_(CAST, Optional.of(cast));
        f_19804_.m_135381_(INDEX, index);
        f_19804_.m_135381_(PERMANENT, true);
        f_19804_.m_135381_(END, Long.MAX_VALUE);
    }

    public Vec3 vector() { var v = f_19804_.m_135370_(VECTOR); return new Vec3(v.x, v.y, v.z); }
    public Vec3 end() { return m_20182_().m_82549_(vector()); }
    /**
     * The light position is the segment midpoint raised by 0.15. From (0, 64, 0) with vector (1,
     * 0, 0), the BlockPos is built from (0.5, 64.15, 0).
     */
    public BlockPos lightPos() { return BlockPos.m_274446_(m_20182_().m_82549_(vector().m_82490_(0.5)).m_82520_(0, 0.15, 0)); }
    /**
     * Returns null when no owner is stored or when the UUID does not resolve to a ServerPlayer in
     * this level.
     */
    public ServerPlayer owner() { return ownerId() != null && m_9236_().m_46003_(ownerId()) instanceof ServerPlayer p ? p : null; }

    public void configure(ServerPlayer owner, UUID cast, int index, Vec3 start, Vec3 target) {
        m_146884_(start);
        f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_()));
        f_19804_.m_135381_(CAST, Optional.of(cast));
        f_19804_.m_135381_(INDEX, index);
        // VECTOR stores target minus start, so end() lands on target. bounds() runs right after
        // because the hitbox depends on both position and vector.
        f_19804_.m_135381_(VECTOR, target.m_82546_(start).m_252839_());
        // The lifetime is read once here. Later changes to GlideService.lifetime do not move an
        // existing segment's END.
        f_19804_.m_135381_(END, m_9236_().m_46467_() + GlideService.lifetime(owner));
        bounds();
    }

    // The hitbox spans the whole segment from the start position to its end point.
    void bounds() {
        m_20011_(new AABB(m_20182_(), end()).m_82377_(0.5, 0.055, 0.5));
    }

    @Override public void m_7350_(EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        // When VECTOR changes through synced data, the hitbox is rebuilt so it follows the new end
        // point.
        if (accessor == VECTOR) bounds();
    }

    @Override public void m_8119_() {
        // The m_20256_ and m_20242_ calls run both before and after the superclass tick, so
        // anything that tick changes is reset before bounds() and the server checks.
        m_20256_(Vec3.f_82478_);
        m_20242_(true);
        super.m_8119_();
        m_20256_(Vec3.f_82478_);
        m_20242_(true);
        bounds();
        if (m_9236_().f_46443_) return;
        // The result of LIVE.add marks the segment as fresh. A fresh permanent segment acquires
        // its glow at once; after that, acquisition repeats on ticks where f_19797_ % 20 == 1.
        var fresh = GlideService.LIVE.add(this);
        if (permanent()) {
            if (!GlideRails.valid(this)) { shatter(); return; }
            if (fresh || f_19797_ % 20 == 1) GlideGlowBlock.acquire(this);
        } else if (expires() <= m_9236_().m_46467_() || owner() == null || !GlideService.ready(owner())) shatter();
    }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        // Zero or negative damage is ignored, as is damage to an entity already flagged by
        // m_213877_. Hits from a ServerPlayer that GlideService.allowed accepts are also ignored.
        // Any other hit returns true and shatters the segment on the server.
        if (amount <= 0 || m_213877_()) return false;
        if (source.m_7639_() instanceof ServerPlayer p && GlideService.allowed(this, p)) return false;
        if (!m_9236_().f_46443_) shatter();
        return true;
    }

    public void shatter() {
        if (m_213877_()) return;
        // Ten dust particles spawn at the segment midpoint in x and z, 0.05 above the start
        // height, before removal.
        if (m_9236_() instanceof ServerLevel server) server.m_8767_(new DustParticleOptions(new Vector3f(.2f, .9f, 1), 0.8f), m_20185_() + vector().f_82479_ * .5, m_20186_() + .05, m_20189_() + vector().f_82481_ * .5, 10, .3, .08, .3, .03);
        m_146870_();
    }
    @Override public void m_142687_(RemovalReason reason) {
        // The glow release is skipped if m_213877_ is already set. LIVE is cleaned only on the
        // server, the only side that adds to it.
        if (!m_213877_()) GlideGlowBlock.release(this);
        if (!m_9236_().f_46443_) GlideService.LIVE.remove(this);
        super.m_142687_(reason);
    }
    @Override public boolean m_6087_() { return true; }
    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_6094_() { return false; }
    /**
     * Only permanent segments can return true here, and only when the superclass also does.
     */
    @Override public boolean m_142391_() { return permanent() && super.m_142391_(); }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // END is reset to 0 on every load. A segment that is not re-anchored below therefore fails
        // the expiry test on its first server tick and shatters.
        f_19804_.m_135381_(END, 0L);
        if (!tag.m_128471_("sbs_anchored") || !tag.m_128403_("sbs_owner") || !tag.m_128403_("sbs_route")) return;
        var vector = new Vec3(tag.m_128459_("sbs_vx"), tag.m_128459_("sbs_vy"), tag.m_128459_("sbs_vz"));
        // The saved vector is rejected unless m_82556_ is finite and m_82553_ lies between 0.0001
        // and 1.201. A rejected segment stays unanchored and shatters as above.
        if (!Double.isFinite(vector.m_82556_()) || vector.m_82553_() < 0.0001 || vector.m_82553_() > 1.201) return;
        f_19804_.m_135381_(OWNER, Optional.of(tag.m_128342_("sbs_owner")));
        f_19804_.m_135381_(VECTOR, vector.m_252839_());
        anchor(tag.m_128342_("sbs_route"), tag.m_128451_("sbs_index"));
        bounds();
    }
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Temporary segments write no custom keys, which is why loading them never anchors them.
        if (!permanent()) return;
        tag.m_128379_("sbs_anchored", true);
        tag.m_128362_("sbs_owner", ownerId());
        tag.m_128362_("sbs_route", castId());
        tag.m_128405_("sbs_index", index());
        tag.m_128347_("sbs_vx", vector().f_82479_);
        tag.m_128347_("sbs_vy", vector().f_82480_);
        tag.m_128347_("sbs_vz", vector().f_82481_);
    }
    @Override public Iterable<ItemStack> m_6168_() { return List.of(); }
    @Override public ItemStack m_6844_(EquipmentSlot slot) { return ItemStack.f_41583_; }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {}
    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
