/*
 * Defines a floating, owner-bound rune entity whose index and health are synced to clients.
 * ScarletService binds it to a player and removes it when the owner's hex ends. Hits from eligible
 * attackers wear down its health until ScarletService breaks the rune. It is never saved or
 * restored, so it exists only while its hex is active.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class ScarletRuneEntity extends Entity {
    static final EntityDataAccessor<Integer> INDEX =
            SynchedEntityData.m_135353_(ScarletRuneEntity.class, EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Float> HEALTH =
            SynchedEntityData.m_135353_(ScarletRuneEntity.class, EntityDataSerializers.f_135029_);

    UUID owner;

    public ScarletRuneEntity(EntityType<? extends ScarletRuneEntity> type, Level level) {
        super(type, level);
        // Gravity is off, so the rune stays where bind places it.
        m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(INDEX, 0);
        f_19804_.m_135372_(HEALTH, 10.0F);
    }

    void bind(ServerPlayer player, int index, Vec3 position) {
        owner = player.m_20148_();
        f_19804_.m_135381_(INDEX, index);
        m_146884_(position);
    }

    public int index() {
        return f_19804_.m_135370_(INDEX);
    }

    public float integrity() {
        // Health runs from 10 down to 0, so integrity is a fraction: health 4 gives 0.4.
        return f_19804_.m_135370_(HEALTH) / 10.0F;
    }

    @Override
    public boolean m_6087_() {
        // The rune can be targeted and hit until it is removed.
        return !m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only server-side, positive hits from a living attacker count. The owner must be online
        // in this level, and ScarletService.eligible must allow that attacker.
        if (m_9236_().f_46443_ || m_213877_() || amount <= 0.0F
                || !(source.m_7639_() instanceof LivingEntity attacker) || owner == null) {
            return false;
        }
        if (!(m_9236_().m_46003_(owner) instanceof ServerPlayer player)
                || !ScarletService.eligible(player, attacker)) {
            return false;
        }
        m_5834_();
        // Each hit removes at most 10, so one strong hit can break a full rune: health 10 hit for
        // 25 drops to 0, while a 3.5 hit leaves 6.5.
        f_19804_.m_135381_(HEALTH, Math.max(0.0F, f_19804_.m_135370_(HEALTH) - Math.min(10.0F, amount)));
        ScarletService.fx(player, 2, m_20182_().m_82520_(0, 1, 0), m_20182_(), 14);
        if (f_19804_.m_135370_(HEALTH) <= 0.0F) {
            ScarletService.breakRune(player);
        }
        return true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // A rune whose owner is unset or no longer in HEXES removes itself on the next server
        // tick.
        if (!m_9236_().f_46443_ && (owner == null || !ScarletService.HEXES.containsKey(owner))) {
            m_146870_();
        }
    }

    // Runes are transient and never restored from saved data.
    @Override
    protected void m_7378_(CompoundTag tag) {
        m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge builds the spawn packet here so clients create the modded entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
