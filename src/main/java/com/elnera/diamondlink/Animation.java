/*
 * Gives the position of a falling gem: the distance covered grows with the square of the elapsed
 * fraction, so the gem starts slowly and gathers speed.
 */
package com.elnera.diamondlink;

/**
 * Motion of a falling gem.
 */
final class Animation {
	private Animation() {
	}

	/**
	 * Position at time of a fall from start over distance that takes duration: start at time 0,
	 * speeding up like a dropped stone, and start + distance from duration on.
	 */
	static float interpolate(double time, float start, float distance, double duration) {
		if (time >= duration)
			return start + distance;
		// Example: time 0.8 of duration 1.6 gives t = 0.5, so the result is start plus a quarter
		// of distance; a negative time stays at start.
		double t = time < 0 ? 0 : time / duration;
		return (float) (start + distance * t * t);
	}
}
