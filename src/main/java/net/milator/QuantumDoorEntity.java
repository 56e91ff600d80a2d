/*
 * Holds a quantum door's state, writes it to and reads it from NBT under fixed keys, and sends it
 * whole to clients. tick counts opening up to 60 on both sides. The server resyncs every tenth
 * tick and plays a sound and a particle once the door is fully open.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class QuantumDoorEntity extends BlockEntity {
    /**
     * Ticks of opening so far, from 0 up to 60; 60 means open.
     */
    public int opened;
    public boolean random;
    public boolean portable;
    public String destination = "";
    public BlockPos target = BlockPos.f_121853_;
    /**
     * Set when the device places the door; a tag without "owner" leaves whatever value the field
     * holds.
     */
    public UUID owner = new UUID(0, 0);

    public QuantumDoorEntity(BlockPos pos, BlockState state) { super(QuantumContent.DOOR_ENTITY.get(), pos, state); }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        opened = tag.m_128451_("opened");
        random = tag.m_128471_("random");
        portable = tag.m_128471_("portable");
        destination = tag.m_128461_("destination");
        // target round-trips through the single long that m_183515_ writes, so both methods must
        // use the same key.
        target = BlockPos.m_122022_(tag.m_128454_("target"));
        if (tag.m_128403_("owner")) owner = tag.m_128342_("owner");
    }
    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("opened", opened);
        tag.m_128379_("random", random);
        tag.m_128379_("portable", portable);
        tag.m_128359_("destination", destination);
        tag.m_128356_("target", target.m_121878_());
        tag.m_128362_("owner", owner);
    }
    /**
     * Clients receive the full saved data, not only the visible state, both here and in the packet
     * returned by m_58483_.
     */
    @Override public CompoundTag m_5995_() { return m_187482_(); }
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
    /**
     * Marks the entity changed, then reports an unchanged block state so the level sends clients
     * this entity's data; with no level yet, only the first step runs.
     */
    public void sync() { m_6596_(); if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3); }

    // Counts up to 60 ticks while opening; the door becomes passable once fully open
    public static void tick(Level level, BlockPos pos, BlockState state, QuantumDoorEntity door) {
        if (door.opened >= 60) return;
        door.opened++;
        if (!level.f_46443_) {
            // Clients count on their own, so the server resends at 10, 20 … 60, six times in all,
            // to correct any drift.
            if (door.opened % 10 == 0) door.sync();
            // Because of the early return at the top, this fires once per opening, and never for a
            // door loaded already open.
            if (door.opened == 60) {
                level.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.BLOCKS, 1.5f, .65f);
                ((ServerLevel) level).m_8767_(ParticleTypes.f_123747_, pos.m_123341_() + .5, pos.m_123342_() + 1, pos.m_123343_() + .5, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * A box larger than the block's own cell, so culling does not hide the door while any part of
     * that box is in view.
     */
    @Override public AABB getRenderBoundingBox() { return new AABB(f_58858_).m_82377_(1, 2, 1); }

    @Override public Packet m_58483_() { return getUpdatePacket(); }
}
