/*
 * Declares the game lifecycle and play operations, plus shared constants: a game file name, GAME_*
 * key strings, hint and level counts, and the easy level keys.
 */
package com.valnezo.differences.service;

import android.content.Context;
import android.util.Log;

import com.valnezo.differences.model.Difference;
import com.valnezo.differences.model.Game;
import com.valnezo.differences.model.Level;
import com.valnezo.differences.model.LevelInfo;

public interface GameService {
	
	boolean isGameExists(Context context);

	void startGame(Context context);
	
	void resumeGame(Context context);

	void killGame(Context context);

	Level loadNextLevel();

	void onLevelOver(Context context);

	Game getGame();

	Difference hint();

	void addLevel(LevelInfo levelInfo);

	Difference find(float x, float y);
	
	Level playAgain(Level level);
	
	void onTick();

	public static final int LOG_LEVEL = Log.ERROR;

	String GAME_FILE = "DifferencesGame";

	String GAME_EXISTS = "GAME_EXISTS";
	
	String GAME_CURRENT_LEVEL_INDEX = "GAME_CURRENT_LEVEL_INDEX";
	
	String GAME_SCORE = "GAME_SCORE"; 

	String GAME_HINTS = "GAME_HINTS";
	
	String GAME_HINTS_BUFFER = "GAME_HINTS_BUFFER";
	
	String GAME_LEVELS_COUNT = "GAME_LEVELS_COUNT";

	int HINTS_COUNT = 5;

	int POINTS_FOR_HINT = 25;

	int LEVELS_COUNT = 80;

	int openGateThreshold = 5;
	
	/**
	 * 1-based level keys that DataServiceImpl moves to the front of a new game, skipping any key
	 * above the level count.
	 */
	int[] easyLevels = new int[] {1, 7, 70, 71, 31, 27, 24, 21};
}
