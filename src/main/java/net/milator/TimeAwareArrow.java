package net.milator;

/**
 * Projectiles that keep advancing inside a time field while
 * {@link #skipzAirborne()} returns true; see {@link TimeFlow#skip}.
 */
public interface TimeAwareArrow {
	/**
	 * Returning true keeps the projectile running at full rate inside bubbles.
	 */
	boolean skipzAirborne();
}
