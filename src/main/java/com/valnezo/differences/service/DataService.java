/*
 * Declares how to create a Game from a level count and a playable Level from one LevelInfo.
 */
package com.valnezo.differences.service;

import android.content.Context;

import com.valnezo.differences.model.Game;
import com.valnezo.differences.model.Level;
import com.valnezo.differences.model.LevelInfo;

public interface DataService {

	Game createGame(Context context, int levelsCount);

	Level createLevel(LevelInfo levelInfo);
}
