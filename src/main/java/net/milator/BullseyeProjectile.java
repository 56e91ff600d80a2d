/*
 * Carries one item from its owner toward a target along a list of waypoints, then strikes, turns
 * back or drops the item. configure sets the owner, target, item and first route. Each server
 * update in m_8119_ finds the owner, checks the time and distance limits, re-plans through
 * BullseyeService when the destination moves, and moves along the waypoints within a per-update
 * distance budget. release is the only place the carried item is handed out, and the resolved flag
 * makes it do so at most once. The item and the return flag live in synced entity data, and the
 * client side only records a short position trail.
 */
package net.milator;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class BullseyeProjectile extends Projectile implements ItemSupplier {
	/**
	 * Synced so both sides read the item through m_7846_; release empties it, and an empty item
	 * makes the next server update remove the entity.
	 */
	static final EntityDataAccessor<ItemStack> ITEM = SynchedEntityData.m_135353_(BullseyeProjectile.class, EntityDataSerializers.f_135033_);
	/**
	 * Set by recall and never cleared here; while set, the update steers to the owner instead of
	 * the target.
	 */
	static final EntityDataAccessor<Boolean> RETURN = SynchedEntityData.m_135353_(BullseyeProjectile.class, EntityDataSerializers.f_135035_);
	private UUID ownerId;
	private UUID targetId;
	private boolean physical;
	private boolean weapon;
	private boolean boomerang;
	/**
	 * Set only by release; afterwards no item can be handed out and the update removes the entity.
	 */
	private boolean resolved;
	/**
	 * Hotbar index captured at configure; -1 or any value outside 0 to 8 sends delivery through
	 * the general inventory insert.
	 */
	private int slot;
	private int age;
	/**
	 * Consecutive updates in which planning found no path; once it passes 15 the flight gives up.
	 */
	private int stalled;
	private float damage;
	/**
	 * Destination the current route was planned for; null forces a re-plan.
	 */
	private Vec3 goal;
	/**
	 * Remaining waypoints, and the head is the next point to move toward.
	 */
	private final ArrayDeque<Vec3> route = new ArrayDeque<>();
	/**
	 * Client-only record of the most recent positions, capped at 12.
	 */
	public final ArrayDeque<Vec3> trail = new ArrayDeque<>();

	public BullseyeProjectile(EntityType<? extends BullseyeProjectile> type, Level level) {
		super(type, level);
		m_20242_(true);
	}

	@Override
	protected void m_8097_() {
		f_19804_.m_135372_(ITEM, ItemStack.f_41583_);
		f_19804_.m_135372_(RETURN, false);
	}

	@Override
	public ItemStack m_7846_() {
		return f_19804_.m_135370_(ITEM);
	}

	public boolean returning() {
		return f_19804_.m_135370_(RETURN);
	}

	public UUID ownerId() {
		return ownerId;
	}

	public boolean isWeapon() {
		return BullseyeService.weapon(m_7846_());
	}

	/**
	 * usable must hold at least one point: the first becomes the start position and the rest the
	 * initial route. The goal starts at the target's center, so the first update re-plans only if
	 * the route is empty or the target has moved.
	 */
	void configure(ServerPlayer owner, LivingEntity target, ItemStack stack, boolean physical,
			List<Vec3> usable) {
		ownerId = owner.m_20148_();
		targetId = target.m_20148_();
		m_5602_(owner);
		ItemStack sealed = stack.m_41777_();
		sealed.m_41764_(1);
		f_19804_.m_135381_(ITEM, sealed);
		this.physical = physical;
		weapon = BullseyeService.weapon(sealed);
		damage = BullseyeService.damage(owner, target, sealed);
		slot = owner.m_150109_().f_35977_;
		m_146884_(usable.get(0));
		route.addAll(usable.subList(1, usable.size()));
		goal = ShowtimePower.center(target);
	}

	/**
	 * A thrown boomerang always turns back after its strike, like a returning weapon. From the off
	 * hand it has no hotbar slot to go back to, so it goes through the normal inventory insert.
	 * Gear needs no Bullseye power, so the flight does not depend on the owner being ready.
	 */
	void configureBoomerang(InteractionHand hand) {
		weapon = true;
		boomerang = true;
		if (hand == InteractionHand.OFF_HAND) {
			slot = -1;
		}
	}

	/**
	 * Clearing the route and goal makes the next update plan a fresh path toward the owner;
	 * nothing happens after resolution.
	 */
	public void recall() {
		if (resolved) {
			return;
		}
		f_19804_.m_135381_(RETURN, true);
		route.clear();
		goal = null;
		stalled = 0;
	}

	/**
	 * Returns the item to hand out, which is empty for non-physical throws and on any second call.
	 * Clearing physical and ITEM means a later save records nothing to give back.
	 */
	private ItemStack release() {
		if (resolved) {
			return ItemStack.f_41583_;
		}
		resolved = true;
		ItemStack stack = physical ? m_7846_().m_41777_() : ItemStack.f_41583_;
		physical = false;
		f_19804_.m_135381_(ITEM, ItemStack.f_41583_);
		return stack;
	}

	private void drop(ItemStack stack, Vec3 position, Level level) {
		if (stack.m_41619_()) {
			return;
		}
		ItemEntity item = new ItemEntity(level, position.f_82479_, position.f_82480_, position.f_82481_, stack);
		item.m_20256_(Vec3.f_82478_);
		item.m_32010_(10);
		if (ownerId != null) {
			item.m_266426_(ownerId);
		}
		level.m_7967_(item);
	}

	void drop() {
		drop(release(), m_20182_(), m_9236_());
		m_146870_();
	}

	/**
	 * Only the owner receives the item, and only before resolution. Example: with slot 3 empty the
	 * item goes there; if slot 3 is occupied or slot is -1, it goes through the general insert,
	 * and any leftover drops 0.2 above the player. The sound and removal happen even when no item
	 * was carried.
	 */
	void deliver(ServerPlayer player) {
		if (resolved || !player.m_20148_().equals(ownerId)) {
			return;
		}
		ItemStack stack = release();
		if (!stack.m_41619_()) {
			Inventory inventory = player.m_150109_();
			if (slot < 0 || slot >= 9 || !inventory.m_8020_(slot).m_41619_()) {
				// whatever does not fit stays in the stack and is dropped below
				inventory.m_36054_(stack);
			} else {
				inventory.m_6836_(slot, stack);
				stack = ItemStack.f_41583_;
			}
			if (!stack.m_41619_()) {
				drop(stack, player.m_20182_().m_82520_(0, 0.2, 0), player.m_9236_());
			}
			inventory.m_6596_();
			player.f_36096_.m_38946_();
		}
		BullseyeService.sound(player, SoundEvents.f_12019_, 1.5F);
		m_146870_();
	}

	/**
	 * Weapons and flights already returning turn back, and anything else drops.
	 */
	private void fail() {
		if (weapon || returning()) {
			recall();
		} else {
			drop();
		}
	}

	/**
	 * A path of fewer than two points counts as failure because its first point is the current
	 * position. The goal is set even then, and the empty route makes the next update try again.
	 */
	private boolean plan(ServerPlayer owner, Vec3 point) {
		List<Vec3> path = BullseyeService.route(owner, m_20182_(), point);
		route.clear();
		goal = point;
		if (path.size() < 2) {
			return false;
		}
		route.addAll(path.subList(1, path.size()));
		return true;
	}

	/**
	 * Damage applies only while the target stays eligible. A non-weapon drops whether or not the
	 * hit registered.
	 */
	private void strike(ServerPlayer owner, LivingEntity target) {
		if (BullseyeService.eligible(owner, target) && target.m_6469_(owner.m_269291_().m_269390_(this, owner), damage)) {
			owner.m_21335_(target);
			((ServerLevel) m_9236_()).m_8767_(ParticleTypes.f_123797_, m_20185_(), m_20186_(), m_20189_(), 7,
					0.12, 0.12, 0.12, 0.08);
			m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12514_, SoundSource.PLAYERS, 0.45F, 1.4F);
		}
		if (weapon) {
			recall();
		} else {
			drop();
		}
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (m_9236_().f_46443_) {
			trail.addLast(m_20182_());
			while (trail.size() > 12) {
				trail.removeFirst();
			}
			return;
		}
		// Covers a flight that resolved or whose item was emptied, including one loaded in that
		// state.
		if (resolved || m_7846_().m_41619_()) {
			m_146870_();
			return;
		}
		// A boomerang is gear, not one of Bullseye's throws, so Bullseye's cleanup and limits leave it alone.
		if (!boomerang) {
			BullseyeService.track(this);
		}
		age++;
		ServerPlayer owner = null;
		ServerLevel level = (ServerLevel) m_9236_();
		if (ownerId != null && level.m_46003_(ownerId) instanceof ServerPlayer player) {
			owner = player;
		} else if (ownerId != null) {
			owner = level.m_7654_().m_6846_().m_11259_(ownerId);
		}
		if (owner == null || owner.m_9236_() != m_9236_()) {
			// Waits up to 40 updates for the owner to return before dropping.
			if (age > 40) {
				drop();
			}
			return;
		}
		// A non-boomerang throw comes straight home once its living owner is no longer ready.
		if (!boomerang && owner.m_6084_() && !BullseyeService.ready(owner)) {
			deliver(owner);
			return;
		}
		// A dead owner's inventory is gone once he respawns, so the item drops instead.
		if (!owner.m_6084_()) {
			drop();
			return;
		}
		if (age > 240) {
			drop();
			return;
		}
		LivingEntity target = null;
		Vec3 point;
		if (returning()) {
			point = owner.m_146892_().m_82520_(0, -0.4, 0);
			// Squared comparison: delivery happens within 0.8 of a point slightly below the
			// owner's eye position.
			if (m_20182_().m_82557_(point) < 0.8 * 0.8) {
				deliver(owner);
				return;
			}
		} else {
			// Distance is compared against (range + 6) squared, so a range of 20 allows 26. The
			// chase also ends after 100 updates.
			if (targetId == null || !(level.m_8791_(targetId) instanceof LivingEntity living)
					|| !BullseyeService.eligible(owner, living)
					|| owner.m_20280_(living) > Math.pow(BullseyeService.range(owner) + 6, 2)
					|| age > 100) {
				fail();
				return;
			}
			target = living;
			point = ShowtimePower.center(living);
		}
		// re-plan when there is no route, or every third tick once the destination has moved
		if (goal == null || route.isEmpty() || (age % 3 == 0 && goal.m_82557_(point) > 0.04)) {
			if (!plan(owner, point)) {
				// On the 16th failed plan in a row, a returning flight drops; otherwise fail may
				// turn a weapon back.
				if (++stalled > 15) {
					if (returning()) {
						drop();
					} else {
						fail();
					}
				}
				return;
			}
		}
		stalled = 0;
		// Outbound speed is 1.65 per update. Returning speed is 2 plus 4% of the distance, capped
		// at 4: from 30 away it is 3.2, and from 50 or more it is 4.
		double budget = returning() ? Math.min(4, 2 + m_20182_().m_82554_(point) * 0.04) : 1.65;
		Vec3 before = m_20182_();
		// advance along the route nodes until this tick's travel distance is used up
		while (budget > 1.0E-5 && !route.isEmpty() && !m_213877_()) {
			Vec3 node = route.peek();
			double step = m_20182_().m_82554_(node);
			// Moves a fraction min(1, budget/step) toward the node: with a node 3 away and a
			// budget of 1.65, it covers 55% of the segment.
			Vec3 next = step < 1.0E-5 ? node : m_20182_().m_165921_(node, Math.min(1, budget / step));
			// A blocked segment empties the route so the next update re-plans, and this update
			// returns before setting velocity.
			if (!OmegaPaths.clear(level, owner, m_20182_(), next)) {
				route.clear();
				return;
			}
			// Target box is grown by 0.18; on a hit the position snaps to where the segment enters
			// it.
			AABB box = target == null ? null : target.m_20191_().m_82400_(0.18);
			boolean hit = target != null && (box.m_82390_(next) || box.m_82371_(m_20182_(), next).isPresent());
			if (hit) {
				next = box.m_82371_(m_20182_(), next).orElse(next);
			}
			budget -= m_20182_().m_82554_(next);
			m_146884_(next);
			if (hit) {
				strike(owner, target);
				break;
			}
			// A node is removed only once reached; otherwise the budget ran out mid-segment.
			if (m_20182_().m_82557_(node) < 1.0E-8) {
				route.remove();
			} else {
				break;
			}
		}
		// Velocity is set to this update's total displacement.
		m_20256_(m_20182_().m_82546_(before));
		f_19812_ = true;
	}

	@Override
	public void m_142687_(Entity.RemovalReason reason) {
		// Runs on every removal, boomerangs included.
		BullseyeService.untrack(this);
		super.m_142687_(reason);
	}

	@Override
	public boolean m_6072_() {
		return false;
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		if (ownerId != null) {
			tag.m_128362_("B-Owner", ownerId);
		}
		if (targetId != null) {
			tag.m_128362_("B-Target", targetId);
		}
		tag.m_128365_("B-Item", m_7846_().m_41739_(new CompoundTag()));
		// Saved as false once resolved, so a reload never hands the item out again.
		tag.m_128379_("B-Physical", physical && !resolved);
		tag.m_128379_("B-Weapon", weapon);
		tag.m_128379_("B-Boomerang", boomerang);
		tag.m_128379_("B-Return", returning());
		tag.m_128379_("B-Resolved", resolved);
		tag.m_128405_("B-Slot", slot);
		tag.m_128405_("B-Age", age);
		tag.m_128350_("B-Damage", damage);
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		ownerId = tag.m_128403_("B-Owner") ? tag.m_128342_("B-Owner") : null;
		targetId = tag.m_128403_("B-Target") ? tag.m_128342_("B-Target") : null;
		// On load the item count is forced to 1, age is kept at 0 or more, and damage is clamped
		// to 0 to 20, with non-finite values becoming 0.
		ItemStack stack = ItemStack.m_41712_(tag.m_128469_("B-Item"));
		if (!stack.m_41619_()) {
			stack.m_41764_(1);
		}
		f_19804_.m_135381_(ITEM, stack);
		physical = tag.m_128471_("B-Physical");
		weapon = tag.m_128471_("B-Weapon");
		boomerang = tag.m_128471_("B-Boomerang");
		f_19804_.m_135381_(RETURN, tag.m_128471_("B-Return"));
		resolved = tag.m_128471_("B-Resolved");
		slot = tag.m_128451_("B-Slot");
		age = Math.max(0, tag.m_128451_("B-Age"));
		damage = Float.isFinite(tag.m_128457_("B-Damage")) ? Math.max(0, Math.min(20, tag.m_128457_("B-Damage"))) : 0;
		// Route, goal and target position are not saved, so the first update after loading
		// re-plans.
		route.clear();
		goal = null;
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
