/*
 * Static helpers for crossing tests, yaw rotation, capacity and upkeep.
 */
package net.milator;

public final class RiftMath {
	private RiftMath() {}

	public static boolean crosses(double radial, double previousRadial, double lateral, double projection, double width, double length) {
		// The radial sign must flip or touch zero with a change over 0.00001, so sitting at zero
		// never counts.
		return radial * previousRadial <= 0 && Math.abs(radial - previousRadial) > 0.00001 && Math.abs(lateral) <= width / 2 && projection >= 0 && projection <= length;
	}

	public static double rotation(float source, float destination) {
		return Math.toRadians(destination - source + 180);
	}

	public static int capacity(boolean blink, boolean infinite) {
		return infinite ? 400 : blink ? 200 : 100;
	}

	public static int upkeep(int openPairs, boolean efficient, boolean waived) {
		// Three pairs cost 6 when efficient and 12 otherwise.
		return waived ? 0 : openPairs * (efficient ? 2 : 4);
	}
}
