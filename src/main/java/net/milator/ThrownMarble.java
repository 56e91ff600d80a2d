/*
 * A throwable marble that, on impact, either hovers where it hit or at once hands its item to
 * CompressService.release at the impact point. When armed, a hit freezes it at a computed spot
 * with zero motion and no gravity, and sets the synced HELD flag. Each tick then counts held ticks
 * until the configured marble time runs out, and returnMarble gives the item back without
 * releasing it. Unarmed marbles finish on impact, and so does any marble that flies 200 ticks or
 * drops below the level's minimum height. Armed, held and the held-tick count are written to and
 * read from the save tag.
 */
package net.milator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class ThrownMarble extends ThrowableItemProjectile {
	/**
	 * HELD is synced so both sides see the hover state, while armed and heldTicks are plain fields
	 * that are not synced.
	 */
	private static final EntityDataAccessor<Boolean> HELD = SynchedEntityData.m_135353_(ThrownMarble.class, EntityDataSerializers.f_135035_);
	private boolean armed;
	private int heldTicks;

	public ThrownMarble(final EntityType<? extends ThrownMarble> type, final Level level) {
		super(type, level);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		f_19804_.m_135372_(HELD, false);
	}

	public void arm(final boolean armed) {
		this.armed = armed;
	}

	public boolean held() {
		return f_19804_.m_135370_(HELD);
	}

	@Override
	protected Item m_7881_() {
		return SidewaysMod.COMPRESS_MARBLE.get();
	}

	@Override
	protected void m_6532_(final HitResult result) {
		super.m_6532_(result);
		if (m_9236_().f_46443_) return;
		// A block hit targets the centre of the block next to the struck face. Any other hit backs
		// off 1.5 blocks against the normalised motion and rises 0.1: hitting at (10,64,0) while
		// moving along +x gives (8.5,64.1,0).
		final Vec3 at = result instanceof BlockHitResult block
			? Vec3.m_82539_(block.m_82425_().m_121945_(block.m_82434_()))
			: result.m_82450_().m_82546_(m_20184_().m_82541_().m_82490_(1.5)).m_82520_(0D, 0.1D, 0D);
		// An armed marble parks here instead of finishing, and the tick loop returns it once the
		// held time expires.
		if (armed) {
			m_146884_(at);
			m_20256_(Vec3.f_82478_);
			m_20242_(true);
			f_19794_ = true;
			f_19804_.m_135381_(HELD, true);
			return;
		}
		finish(at);
	}

	void finish(final Vec3 at) {
		if (m_213877_()) return;
		// Works on a copy of the entity's item, so the release and the inventory insert act on
		// that copy.
		final ItemStack stack = m_7846_().m_41777_();
		boolean handled = false;
		if (m_19749_() instanceof final ServerPlayer player && player.m_9236_() == m_9236_()) {
			handled = CompressService.release(player, stack, at, true);
		}
		// If release did not handle it, the stack goes to the owner's inventory. It is dropped
		// instead when there is no live owner in this level or the inventory refuses it, and a
		// marble below the minimum height is first lifted 2 blocks above it.
		if (!handled && !stack.m_41619_()) {
			if (!(m_19749_() instanceof final ServerPlayer player) || player.m_9236_() != m_9236_() || !player.m_6084_() || !player.m_150109_().m_36054_(stack)) {
				if (m_20186_() < m_9236_().m_141937_()) m_6034_(m_20185_(), m_9236_().m_141937_() + 2D, m_20189_());
				m_19983_(stack);
			}
		}
		m_146870_();
	}

	/**
	 * Unlike finish, never calls CompressService.release; it only gives the item back to the owner
	 * or drops it.
	 */
	void returnMarble() {
		if (m_213877_()) return;
		final ItemStack stack = m_7846_().m_41777_();
		if (!stack.m_41619_() && (!(m_19749_() instanceof final ServerPlayer player) || player.m_9236_() != m_9236_() || !player.m_6084_() || !player.m_150109_().m_36054_(stack)))
			m_19983_(stack);
		m_146870_();
	}

	@Override
	public void m_8119_() {
		// A held marble skips the projectile tick and has its velocity zeroed every tick. With
		// MARBLE_SECONDS at 3, the server returns it after 60 held ticks.
		if (held()) {
			m_6075_();
			m_20256_(Vec3.f_82478_);
			if (!m_9236_().f_46443_ && ++heldTicks >= 20 * ServerConfig.i(ServerConfig.MARBLE_SECONDS)) returnMarble();
			return;
		}
		super.m_8119_();
		// Unheld marbles finish at their current position after 200 ticks of life or once below
		// the minimum height, on the server only.
		if (!m_9236_().f_46443_ && !m_213877_() && (f_19797_ >= 200 || m_20186_() < m_9236_().m_141937_())) finish(m_20182_());
	}

	@Override
	public void m_7380_(final CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128379_("sbs_armed", armed);
		tag.m_128379_("sbs_held", held());
		tag.m_128405_("sbs_held_ticks", heldTicks);
	}

	@Override
	public void m_7378_(final CompoundTag tag) {
		super.m_7378_(tag);
		armed = tag.m_128471_("sbs_armed");
		f_19804_.m_135381_(HELD, tag.m_128471_("sbs_held"));
		heldTicks = tag.m_128451_("sbs_held_ticks");
		// A marble loaded as held gets back the no-gravity and no-clip flags it had while
		// hovering.
		if (held()) {
			m_20242_(true);
			f_19794_ = true;
		}
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
