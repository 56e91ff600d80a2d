/*
 * A mob tied to an owner UUID kept in synced entity data. It lives for the tick count that
 * configure sets, copies the owner's yaw every server tick, and dissolves when the owner is gone,
 * LokiService.ready turns false, its life runs out, it is in another level, or it is too far away.
 * Any hurt on the server side goes to LokiService.pop. Removal through the removal hook or through
 * dissolve calls LokiService.restoreAttention.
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
import net.minecraft.world.level.Level;

/** Illusory double of a Loki player that follows the owner's facing until its life runs out. */
public final class LokiDouble extends PathfinderMob {
    /**
     * The owner is kept as an Optional in synced data so that both sides can read ownerId; it
     * stays empty until configure or load sets it.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(LokiDouble.class, EntityDataSerializers.f_135041_);
    /**
     * A fresh double gets 200 ticks; configure replaces this value and loading sets it to 1.
     */
    private int life = 200;

    public LokiDouble(EntityType<? extends LokiDouble> type, Level level) {
        super(type, level); m_21557_(true); m_21553_(false); f_21364_ = 0;
    }

    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(OWNER, Optional.empty()); }
    public UUID ownerId() { return f_19804_.m_135370_(OWNER).orElse(null); }
    public ServerPlayer owner() {
        return ownerId() == null || m_9236_().f_46443_ ? null : m_9236_().m_46003_(ownerId()) instanceof ServerPlayer player ? player : null;
    }
    void configure(ServerPlayer player, int ticks) { f_19804_.m_135381_(OWNER, Optional.of(player.m_20148_())); life = ticks; m_21153_(1F); }

    /**
     * On the side where f_46443_ is set it reports a hit and does nothing. After removal it
     * reports no hit. Otherwise LokiService.pop handles the hit.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_) return true;
        if (m_213877_()) return false;
        LokiService.pop(this, source); return true;
    }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_142391_() { return false; }
    @Override public void m_142687_(Entity.RemovalReason reason) { LokiService.restoreAttention(this); super.m_142687_(reason); }

    /** Restores attention drawn by this double and discards it. */
    public void dissolve() { LokiService.restoreAttention(this); m_146870_(); }

    @Override public void m_8119_() {
        super.m_8119_(); if (m_9236_().f_46443_) return; ServerPlayer player = owner();
        // life is decremented before the test, so configure(player, 200) gives 200 ticks and a
        // loaded double with life 1 dissolves on its first server tick. 4096 is 64 squared.
        if (player == null || !LokiService.ready(player) || --life <= 0 || player.m_9236_() != m_9236_() || m_20280_(player) > 4096D) {
            dissolve();
            return;
        }
        // Copies the owner's yaw onto this double and its head, and sets f_20883_ to the owner's
        // value.
        m_146922_(player.m_146908_()); m_5616_(player.m_146908_()); f_20883_ = player.f_20883_;
    }

    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); if (ownerId() != null) tag.m_128362_("Owner", ownerId()); }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag); if (tag.m_128403_("Owner")) f_19804_.m_135381_(OWNER, Optional.of(tag.m_128342_("Owner")));
        // A saved double is transient and expires on its next tick.
        life = 1;
    }
}
