/*
 * Tracks time bubbles per level and works out how fast a given entity's time runs. Bubbles join
 * and leave through add and remove, each of which resets the level's cached tick. The first rate
 * query at a new game time then rebuilds a grid of 16-block cells, listing in each cell the
 * bubbles whose square around the owner overlaps it. A query reads only the entity's own cell and
 * takes the highest rate among bubbles whose owner is within radius. advances and skip turn that
 * rate into a per-tick yes or no, and TimeAwareArrow projectiles can opt out.
 */
package net.milator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Per-level index of time bubbles, maintained by add/remove, used to work out
 * the time-flow rate of an entity.
 */
public final class TimeFlow {
	private static final Map<Level, Index> LEVELS = new ConcurrentHashMap<>();

	private static final class Index {
		final Set<TimeBubbleEntity> bubbles = new HashSet<>();
		final Map<Long, List<TimeBubbleEntity>> cells = new HashMap<>();
		/** Sentinel so the first tick always builds the grid, even at game tick 0. */
		long tick = Long.MIN_VALUE;
	}

	/**
	 * Cell x goes in the high 32 bits and cell z in the low 32. z is masked so a negative value
	 * doesn't smear sign bits over x, so (1,-1) gives 0x00000001FFFFFFFF.
	 */
	private static long key(final int cx, final int cz) { return (long) cx << 32 ^ (cz & 0xFFFFFFFFL); }

	public static void add(final TimeBubbleEntity bubble) {
		final Index index = LEVELS.computeIfAbsent(bubble.m_9236_(), level -> new Index());
		index.bubbles.add(bubble);
		index.tick = Long.MIN_VALUE;
	}

	public static void remove(final TimeBubbleEntity bubble) {
		final Index index = LEVELS.get(bubble.m_9236_());
		if (index == null) return;
		index.bubbles.remove(bubble);
		index.tick = Long.MIN_VALUE;
		// An emptied index is dropped, so LEVELS only holds levels that still have bubbles.
		if (index.bubbles.isEmpty()) LEVELS.remove(bubble.m_9236_());
	}

	/** Drops the index for a level. */
	public static void clear(final Level level) { LEVELS.remove(level); }

	/** Effective time-flow rate for an entity: 1, or the highest bubble rate acting on it. */
	public static int rate(final Entity entity) {
		/* Effect entities, bubbles and spectators always run at the normal rate. */
		if (entity instanceof StarroSpore || entity instanceof PathogenSource
			|| entity instanceof AntidoteVial
			|| entity instanceof GlideTrackEntity || entity instanceof CompressEffect
			|| entity instanceof PowerplexEffect || entity instanceof OneForAllEffectEntity
			|| entity instanceof RedTornadoEffectEntity || entity instanceof TimeBubbleEntity
			|| entity instanceof RiftEntity || entity instanceof EtriganEffectEntity
			|| entity instanceof FateEffectEntity || entity instanceof NovaEffectEntity
			|| entity.m_5833_()) return 1;
		final Index index = LEVELS.get(entity.m_9236_());
		if (index == null) return 1;
		// The grid is rebuilt lazily, at most once per game time value per level, on the first
		// query of that tick.
		if (index.tick != entity.m_9236_().m_46467_()) {
			index.tick = entity.m_9236_().m_46467_();
			index.cells.clear();
			for (final TimeBubbleEntity bubble : index.bubbles) {
				if (bubble.m_213877_()) continue;
				final Entity owner = entity.m_9236_().m_6815_(bubble.ownerId());
				if (owner == null || !owner.m_6084_()) continue;
				final int r = bubble.radius();
				final double ox = owner.m_20185_(), oz = owner.m_20189_();
				// Each bubble is entered in every cell its bounding square touches. An owner at
				// x=20 with radius 10 spans x 10 to 30, so cells floor(10/16)=0 through
				// floor(30/16)=1.
				for (int cx = (int) Math.floor((ox - r) / 16D); cx <= (int) Math.floor((ox + r) / 16D); cx++)
				for (int cz = (int) Math.floor((oz - r) / 16D); cz <= (int) Math.floor((oz + r) / 16D); cz++)
					index.cells.computeIfAbsent(key(cx, cz), ignored -> new java.util.ArrayList<>()).add(bubble);
			}
		}
		int rate = 1;
		final List<TimeBubbleEntity> cell = index.cells.get(key(
			(int) Math.floor(entity.m_20185_() / 16D), (int) Math.floor(entity.m_20189_() / 16D)));
		if (cell == null) return rate;
		for (final TimeBubbleEntity bubble : cell) {
			if (bubble.m_213877_()) continue;
			// An entity standing in its own bubble runs at rate 1, even if another bubble in the
			// cell also covers it.
			if (bubble.ownerId() == entity.m_19879_()) return 1;
			final Entity owner = entity.m_9236_().m_6815_(bubble.ownerId());
			if (owner == null || !owner.m_6084_()) continue;
			// Checks the squared 3D distance to the owner against the squared radius, whereas the
			// grid only narrows candidates in x and z.
			if (entity.m_20182_().m_82557_(owner.m_20182_()) <= bubble.radius() * bubble.radius())
				rate = Math.max(rate, bubble.rate());
		}
		return rate;
	}

	/** True only on ticks this entity advances at its current rate. */
	public static boolean advances(final Entity entity) {
		final int rate = rate(entity);
		// The entity id staggers the ticks, so entities at the same rate don't all move together.
		// At rate 2, id 7 advances only on odd game times.
		return rate == 1 || Math.floorMod(entity.m_9236_().m_46467_() + entity.m_19879_(), rate) == 0;
	}

	public static boolean skip(final Entity entity) {
		// A TimeAwareArrow reporting true is never held back, whatever the rate.
		if (entity instanceof final TimeAwareArrow arrow && arrow.skipzAirborne()) return false;
		return !advances(entity);
	}
}
