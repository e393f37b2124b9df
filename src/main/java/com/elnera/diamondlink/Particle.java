/*
 * Plain data holder. The two-argument constructor leaves movement, type, param and life at zero,
 * which suits its use as a bare board position.
 */
package com.elnera.diamondlink;

/**
 * A moving point on screen, also used as a board position (x column, y row) and as a timer. type
 * and param mean what the list holding the particle makes of them; life counts down.
 */
final class Particle {
	int x;
	int y;
	int dx;
	int dy;
	int type;
	int param;
	double life;

	Particle(int x, int y) {
		this.x = x;
		this.y = y;
	}

	Particle(int x, int y, int dx, int dy, int type, int param, double life) {
		this(x, y);
		this.dx = dx;
		this.dy = dy;
		this.type = type;
		this.param = param;
		this.life = life;
	}
}
