/*
 * An entity marking a mirror surface. configure copies a MirrorService.Surface's id, centre and
 * face index, plus a kind value. FACE and KIND are synced entity data, so face() and kind() read
 * them wherever the entity exists. While its level's f_46443_ is false, each tick calls m_146870_
 * once MirrorService.live stops accepting the stored id.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public final class MirrorSurface extends Entity {
    private static final EntityDataAccessor<Integer> FACE = SynchedEntityData.m_135353_(MirrorSurface.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(MirrorSurface.class, EntityDataSerializers.f_135028_);
    /**
     * Only configure sets this field, and the empty tag hooks below neither write nor read it.
     */
    UUID surface;

    public MirrorSurface(EntityType<? extends MirrorSurface> type, Level level) {
        super(type, level);
        f_19794_ = true;
    }

    @Override protected void m_8097_() {
        // Both synced values start at 0 until configure or kind(int) sets them.
        f_19804_.m_135372_(FACE, 0);
        f_19804_.m_135372_(KIND, 0);
    }

    public int face() { return f_19804_.m_135370_(FACE); }
    public int kind() { return f_19804_.m_135370_(KIND); }

    void configure(MirrorService.Surface data, int kind) {
        surface = data.id;
        m_146884_(data.center);
        f_19804_.m_135381_(FACE, data.face.m_122411_());
        f_19804_.m_135381_(KIND, kind);
    }

    void kind(int value) { f_19804_.m_135381_(KIND, value); }

    @Override public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_ && !MirrorService.live(surface)) m_146870_();
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_142391_() { return false; }
    @Override public boolean m_6673_(DamageSource source) { return true; }
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    /**
     * Uses Forge's spawning packet so the client can create this entity type.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
