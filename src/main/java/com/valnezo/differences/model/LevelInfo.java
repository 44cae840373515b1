package com.valnezo.differences.model;

import com.valnezo.differences.utils.GameUtils;

/**
 * What the game keeps of a level between plays: its key, which names its folder, and how often it
 * was completed in this game and in all games.
 */
public class LevelInfo {
	private Integer key;
	private int completeCount;
	private int totalCount;
	private boolean free;

	public Integer getKey() {
		return key;
	}

	public void setKey(Integer key) {
		this.key = key;
	}

	/**
	 * The level's folder name, e.g. "0007".
	 */
	public String getName() {
		return GameUtils.levelId(key);
	}

	public int getCompleteCount() {
		return completeCount;
	}

	public void setCompleteCount(int completeCount) {
		this.completeCount = completeCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	/**
	 * Preference key of the completions in the current game.
	 */
	public String getGameCountKey() {
		return "LEVEL_GAME_COUNT_" + key;
	}

	/**
	 * Preference key of the completions over all games.
	 */
	public String getTotalCountKey() {
		return "LEVEL_TOTAL_COUNT_" + key;
	}
}
