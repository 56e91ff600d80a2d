/*
 * A bubble that follows its owner and carries a synced owner id, radius and rate, which TimeFlow
 * reads to slow entities near that owner. It registers with TimeFlow when added to the world and
 * unregisters when removed. On every tick it snaps to the owner's position, and the server removes
 * it once the owner can't be found or isn't alive. Its own tag read and write do nothing, so none
 * of its three values are saved.
 */
package net.milator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/** Time field that follows its owner and changes the rate of entities within its radius. */
public final class TimeBubbleEntity extends Entity {
	private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(TimeBubbleEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> RADIUS = SynchedEntityData.m_135353_(TimeBubbleEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> RATE = SynchedEntityData.m_135353_(TimeBubbleEntity.class, EntityDataSerializers.f_135028_);

	public TimeBubbleEntity(final EntityType<? extends TimeBubbleEntity> type, final Level level) {
		super(type, level);
		f_19794_ = true;
		f_19811_ = true;
	}

	@Override
	protected void m_8097_() {
		// Defaults are no owner (-1), radius 10 and rate 2; setup overwrites all three.
		f_19804_.m_135372_(OWNER, -1);
		f_19804_.m_135372_(RADIUS, 10);
		f_19804_.m_135372_(RATE, 2);
	}

	public int ownerId() { return f_19804_.m_135370_(OWNER); }

	public int radius() { return f_19804_.m_135370_(RADIUS); }

	public int rate() { return f_19804_.m_135370_(RATE); }

	public void setup(final Entity owner, final int radius, final int rate) {
		// Stores the owner's numeric entity id, which TimeFlow and the tick resolve back to an
		// entity through the level.
		f_19804_.m_135381_(OWNER, owner.m_19879_());
		f_19804_.m_135381_(RADIUS, radius);
		f_19804_.m_135381_(RATE, rate);
		m_146884_(owner.m_20182_());
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// The owner is looked up by id every tick. A missing or dead owner ends the bubble on the
		// server, and the client simply stops following.
		final Entity owner = m_9236_().m_6815_(ownerId());
		if (owner != null && owner.m_6084_()) {
			m_146884_(owner.m_20182_());
			return;
		}
		if (!m_9236_().f_46443_) m_146870_();
	}

	@Override
	public void onAddedToWorld() {
		super.onAddedToWorld();
		TimeFlow.add(this);
	}

	@Override
	public void onRemovedFromWorld() {
		// Unregistering also resets the index's cached tick, so the next rate query rebuilds the
		// grid without this bubble.
		TimeFlow.remove(this);
		super.onRemovedFromWorld();
	}

	@Override
	public boolean m_142391_() { return false; }

	@Override
	protected void m_7378_(final CompoundTag tag) {}

	@Override
	protected void m_7380_(final CompoundTag tag) {}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
