/*
 * A sphere that players click either to recover the Skeets item from a wreck or to open booster
 * travel. A click is refused unless the player is alive, not a spectator, within 6 blocks, allowed
 * by owner and passes the Deadman and Statue checks. On the server, a wreck hands over Skeets and
 * clears its wreck flag. Otherwise travel opens if the player has Skeets equipped or the current
 * dimension passes BoosterTravel.era. The sphere has no gravity, removes itself once level time
 * reaches a positive expires value, and saves wreck, owner and expires.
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/** Time-travel sphere: interacting opens booster travel, or recovers Skeets from a wreck. */
public final class TimeSphere extends Entity {
	private static final EntityDataAccessor<Boolean> WRECK = SynchedEntityData.m_135353_(TimeSphere.class, EntityDataSerializers.f_135035_);
	/**
	 * A null owner opens the sphere to every player, and an expires of 0 means it never expires on
	 * its own.
	 */
	UUID owner;
	long expires;

	public TimeSphere(final EntityType<? extends TimeSphere> type, final Level level) {
		super(type, level);
		m_20242_(true);
	}

	@Override
	protected void m_8097_() {
		f_19804_.m_135372_(WRECK, false);
	}

	public boolean wreck() { return f_19804_.m_135370_(WRECK); }

	public boolean allowed(final Player player) {
		return owner == null || owner.equals(player.m_20148_());
	}

	@Override
	public boolean m_6087_() { return !m_213877_(); }

	@Override
	public boolean m_6094_() { return false; }

	@Override
	public boolean m_6469_(final DamageSource source, final float amount) {
		// Only damage from a player passing m_7500_ removes the sphere; any other damage is
		// ignored and reported as not applied.
		if (source.m_7639_() instanceof final Player player && player.m_7500_()) {
			m_146870_();
			return true;
		}
		return false;
	}

	@Override
	public InteractionResult m_6096_(final Player player, final InteractionHand hand) {
		if (!player.m_6084_() || player.m_5833_() || player.m_20280_(this) > 36D
			|| !player.m_142582_(this) || !allowed(player) || DeadmanGhost.active(player)
			|| DeadmanService.controlled(player) || StatueService.active(player)) return InteractionResult.FAIL;
		// The client returns SUCCESS once the shared checks pass, and all item and travel work
		// happens on the server.
		if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
		if (!(player instanceof final ServerPlayer serverPlayer)) return InteractionResult.FAIL;
		if (wreck()) {
			// A negative free-slot index is taken to mean no room, which is checked before an
			// insert is attempted.
			if (player.m_150109_().m_36062_() < 0) {
				BoosterService.say(serverPlayer, "I would join you, but your inventory is full.");
				return InteractionResult.FAIL;
			}
			// If the insert fails, nothing changes and the sphere stays a wreck.
			if (!player.m_150109_().m_36054_(new ItemStack(SidewaysMod.SKEETS.get()))) return InteractionResult.FAIL;
			f_19804_.m_135381_(WRECK, false);
			player.f_36096_.m_38946_();
			BoosterService.say(serverPlayer, "Skeets, online. Equip me in Curios. I assume this wreck was not your landing.");
			return InteractionResult.CONSUME;
		}
		if (!BoosterService.equipped(player) && !BoosterTravel.era(player.m_9236_().m_46472_())) {
			BoosterService.say(serverPlayer, "Temporal navigation requires Skeets in his Curios slot.");
			return InteractionResult.FAIL;
		}
		BoosterTravel.open(serverPlayer, this);
		return InteractionResult.CONSUME;
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// With expires 24000, the sphere is removed on the first server tick at game time 24000 or
		// later.
		if (!m_9236_().f_46443_ && expires > 0 && m_9236_().m_46467_() >= expires) m_146870_();
	}

	@Override
	protected void m_7378_(final CompoundTag tag) {
		f_19804_.m_135381_(WRECK, tag.m_128471_("wreck"));
		// The owner is read only when present, so a sphere saved without one stays open to all.
		// No-gravity is set again after loading.
		if (tag.m_128403_("owner")) owner = tag.m_128342_("owner");
		expires = tag.m_128454_("expires");
		m_20242_(true);
	}

	@Override
	protected void m_7380_(final CompoundTag tag) {
		tag.m_128379_("wreck", wreck());
		if (owner != null) tag.m_128362_("owner", owner);
		tag.m_128356_("expires", expires);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
