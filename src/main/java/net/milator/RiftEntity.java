/*
 * Defines a stationary entity that holds an owner, a destination Endpoint and two client-synced
 * integers, mode and pair. setup places it at an endpoint and sets those values. On each server
 * tick the entity discards itself unless its owner is set and the matching service reports it
 * live, and otherwise it acts by mode through RiftService.
 */
package net.milator;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class RiftEntity extends Entity {
	/**
	 * Both values start at their defaults in the data definition below, mode 0 and pair 1, until
	 * setup overwrites them.
	 */
	private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.m_135353_(RiftEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> PAIR = SynchedEntityData.m_135353_(RiftEntity.class, EntityDataSerializers.f_135028_);
	public UUID owner;
	public Endpoint destination;
	final Map<UUID, Vec3> previousCenters = new HashMap<>();

	public RiftEntity(EntityType<? extends RiftEntity> type, Level level) {
		super(type, level);
		this.f_19794_ = true;
	}

	@Override
	protected void m_8097_() {
		this.f_19804_.m_135372_(MODE, 0);
		this.f_19804_.m_135372_(PAIR, 1);
	}
	public int mode() {
		return this.f_19804_.m_135370_(MODE);
	}
	public int pair() {
		return this.f_19804_.m_135370_(PAIR);
	}
	public void setup(UUID owner, Endpoint endpoint, Endpoint destination, int pair, int mode) {
		this.owner = owner;
		this.destination = destination;
		// Pitch is always set to zero, and only the endpoint's yaw is kept.
		this.m_7678_(endpoint.pos().f_82479_, endpoint.pos().f_82480_, endpoint.pos().f_82481_, endpoint.yaw(), 0);
		this.f_19804_.m_135381_(PAIR, pair);
		this.f_19804_.m_135381_(MODE, mode);
	}
	public Endpoint endpoint() {
		// A new Endpoint is built from the current dimension, position and yaw on each call.
		return new Endpoint(this.m_9236_().m_46472_(), this.m_20182_(), this.m_146908_());
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (!(this.m_9236_() instanceof ServerLevel level)) return;
		// Mode 3 is checked by NovaService and every other mode by RiftService. A null owner
		// discards the entity at once, which happens after a reload because nothing is saved.
		if (this.owner == null || (this.mode() == 3 ? !NovaService.gateLive(this) : !RiftService.isLive(this))) {
			this.m_146870_();
			return;
		}
		// Mode 1 only blocks projectiles, and mode 2 or any other value does nothing beyond the
		// liveness check.
		if ((this.mode() == 0 || this.mode() == 3) && this.destination != null) RiftService.transit(this, level);
		if (this.mode() == 1) RiftService.blockProjectiles(this, level);
	}

	@Override
	public boolean m_6087_() {
		return false;
	}
	@Override
	public boolean m_6673_(DamageSource source) {
		return true;
	}
	@Override
	protected void m_7378_(CompoundTag tag) {}
	@Override
	protected void m_7380_(CompoundTag tag) {}
	@Override
	public boolean m_142391_() {
		return false;
	}
	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
