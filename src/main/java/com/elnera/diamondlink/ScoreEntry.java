/*
 * An immutable pair of strings from the rankings save; points is kept as text and is not parsed
 * here.
 */
package com.elnera.diamondlink;

/**
 * One row of the rankings: the name (the date the score was made) and the points, both as saved
 * in r_scores.xml.
 */
final class ScoreEntry {
	private final String name;
	private final String points;

	ScoreEntry(String name, String points) {
		this.name = name;
		this.points = points;
	}

	String getName() {
		return name;
	}

	String getPoints() {
		return points;
	}
}
