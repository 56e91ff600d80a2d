/*
 * A body entity bound to an owner player through the UUID in OWNER, which configure fills along
 * with several of the player's values. On each server tick the body copies the owner's health, or
 * calls m_146870_ once the owner is missing, not projecting, fails m_6084_ or is in another level.
 * Damage to the body is passed to the owner's own m_6469_. During that call the owner's UUID sits
 * in NegativeManService.forwarding. Loading from a tag calls m_146870_ too, so a body lasts only
 * until it is reloaded.
 */
package net.milator;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Stand-in body left behind while its owner projects; damage to it is passed on to the owner. */
public final class NegativeBodyEntity extends PathfinderMob {
    /**
     * The entry stays empty until configure runs, and ownerId returns null while it is empty.
     */
    static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(NegativeBodyEntity.class, EntityDataSerializers.f_135041_);

    public NegativeBodyEntity(EntityType<? extends NegativeBodyEntity> type, Level level) {
        super(type, level);
        m_21557_(true);
        m_21530_();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(OWNER, Optional.empty());
    }

    public UUID ownerId() {
        return f_19804_.m_135370_(OWNER).orElse(null);
    }

    /**
     * Returns null on the client side (f_46443_ true), when no id is set, or when the level lookup
     * does not yield a ServerPlayer; the damage and tick paths treat null as no owner.
     */
    public ServerPlayer owner() {
        return !m_9236_().f_46443_ && ownerId() != null && m_9236_().m_46003_(ownerId()) instanceof ServerPlayer player
                ? player : null;
    }

    /**
     * Until this runs, OWNER is empty, so owner() is null and the first server tick calls
     * m_146870_.
     */
    void configure(ServerPlayer player) {
        f_19804_.m_135381_(OWNER, Optional.of(player.m_20148_()));
        m_21051_(Attributes.f_22276_).m_22100_(player.m_21233_());
        m_21153_(player.m_21223_());
        m_146922_(player.m_146908_());
        f_20883_ = player.m_146908_();
        f_20885_ = player.m_146908_();
    }

    @Override public boolean m_142391_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override protected void m_8099_() { /* no goals */ }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        ServerPlayer owner = owner();
        // A hit is refused (false) without an owner, once the owner stops projecting, or for an
        // amount of zero or less.
        if (owner == null || !NegativeManService.projecting(owner) || amount <= 0) return false;
        Entity attacker = source.m_7639_();
        // The owner cannot hurt it, and a player attacker is refused when m_129799_ is false,
        // m_7099_ is false, or m_7307_ is true.
        if (attacker == owner || (attacker instanceof Player player && (!owner.f_8924_.m_129799_()
                || !player.m_7099_(owner) || player.m_7307_(owner)))) return false;
        // The UUID is present only for the owner's damage call; the finally removes it even if
        // that call throws.
        NegativeManService.forwarding.add(owner.m_20148_());
        boolean hit;
        try { hit = owner.m_6469_(source, amount); }
        finally { NegativeManService.forwarding.remove(owner.m_20148_()); }
        // The owner's damage call may have ended the body (m_213877_), so health and the hurt
        // timer are only touched while it remains; the warning fires only on a real hit.
        if (!m_213877_()) {
            m_21153_(owner.m_21223_());
            if (hit) { f_20916_ = 10; NegativeManService.warnBody(owner); }
        }
        return hit;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Client copies stop here, so only the server removes the body or syncs its health.
        if (m_9236_().f_46443_) return;
        ServerPlayer owner = owner();
        if (owner == null || !NegativeManService.projecting(owner) || !owner.m_6084_()
                || owner.m_9236_() != m_9236_()) { m_146870_(); return; }
        m_21153_(owner.m_21223_());
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A loaded body is never kept.
        m_146870_();
    }
}
