package com.valnezo.differences.model;

import java.util.List;

/**
 * The game in play: its level list, the level being played, hints, score and whether it is over.
 */
public class Game {
	private List<LevelInfo> levels;
	private Level currentLevel;
	private int hints;
	private int hintsBuffer;
	private int score;
	private boolean over;

	public List<LevelInfo> getLevels() {
		return levels;
	}

	public void setLevels(List<LevelInfo> levels) {
		this.levels = levels;
	}

	public Level getCurrentLevel() {
		return currentLevel;
	}

	public void setCurrentLevel(Level currentLevel) {
		this.currentLevel = currentLevel;
	}

	public int getHints() {
		return hints;
	}

	public void setHints(int hints) {
		this.hints = hints;
	}

	/**
	 * Differences found since the last hint earned by finding.
	 */
	public int getHintsBuffer() {
		return hintsBuffer;
	}

	public void setHintsBuffer(int hintsBuffer) {
		this.hintsBuffer = hintsBuffer;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public boolean isOver() {
		return over;
	}

	public void setOver(boolean over) {
		this.over = over;
	}
}
