/*
 * Builds game data: a shuffled list of level descriptors with the listed easy levels placed first,
 * and, on demand, a full Level loaded from that level's images and JSON config. Difference
 * coordinates from the config are doubled. When screen width over 320, halved, is not one, the
 * whole level is then rescaled by that ratio through DifferenceAdapter. Any failure while building
 * a level yields null instead of an exception.
 */
package com.valnezo.differences.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;

import com.valnezo.differences.model.Difference;
import com.valnezo.differences.model.Game;
import com.valnezo.differences.model.Level;
import com.valnezo.differences.model.LevelInfo;
import com.valnezo.differences.model.SizeF;
import com.valnezo.differences.utils.GameUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataServiceImpl implements DataService {
	private final DisplayMetrics metrics;

	public DataServiceImpl(DisplayMetrics metrics) {
		this.metrics = metrics;
	}

	@Override
	public Game createGame(Context context, int levelsCount) {
		Game game = new Game();
		List<LevelInfo> levels = createLevels(levelsCount);
		game.setLevels(levels);
		return game;
	}

	@Override
	public Level createLevel(LevelInfo levelInfo) {
		Level level = null;
		try {
			Bitmap baseImg = GameUtils.loadLevelImage(levelInfo, "base.jpg");
			if (baseImg == null) {
				throw new RuntimeException("level image missed: " + levelInfo.getKey());
			}
			JSONObject json = GameUtils.loadLevelConfig(levelInfo);
			JSONArray listJSON = json.getJSONArray("differences");
			int size = listJSON.length();
			List<Difference> diffList = new ArrayList<Difference>(size);
			// k doubles config coordinates, and factor compares screen width with a 320-pixel
			// baseline. At 480 pixels factor is 1.5, so factor / k is 0.75 and the level shrinks;
			// at 640 pixels the ratio is 1 and no transform runs.
			float k = 2f;
			float factor = metrics.widthPixels / 320f;
			for (int i = 0; i < size; i++) {
				JSONObject obj = listJSON.getJSONObject(i);
				Difference d = new Difference();
				float x = obj.getInt("x");
				float y = obj.getInt("y");
				d.setOrigin(new PointF(x * k, y * k));
				// Difference images are named by 1-based index, so the first one is 01.png.
				String ds = String.format("%02d.png",
						i + 1);
				Bitmap img = GameUtils.loadLevelImage(levelInfo, ds);
				float w = img.getWidth();
				float h = img.getHeight();
				d.setImage(img);
				d.setSize(new SizeF(w, h));
				d.calculateBoxes(factor, k);
				diffList.add(d);
			}
			level = new Level(levelInfo.getKey(), diffList, baseImg);
			level.setInfo(levelInfo);
			level.setSize(new SizeF(baseImg.getWidth(), baseImg.getHeight()));
			level.setMisses(0);
			level.setTimeUsed(0L);
			// Allows 20000 per difference, so five differences give 100000.
			level.setTimeEstimated(20000 * diffList.size());
			if (factor / k != 1.0f) {
				DifferenceAdapter.transform(level, factor / k);
			}
		} catch (Exception e) {
			// Any exception, including a missing difference image or config key, is logged and
			// becomes a null level.
			Log.e("DataService", "could not create level");
			level = null;
		}
		return level;
	}

	private List<LevelInfo> createLevels(int levelsCount) {
		List<LevelInfo> levels = new ArrayList<LevelInfo>();
		List<LevelInfo> easyList = new ArrayList<LevelInfo>(levelsCount);
		for (int i = 1; i <= levelsCount; i++) {
			LevelInfo levelInfo = new LevelInfo();
			levelInfo.setKey(i);
			levels.add(levelInfo);
		}
		// separating easy levels
		for (int i = 0, size = GameService.easyLevels.length; i < size; i++) {
			int j = GameService.easyLevels[i] - 1;
			if (j >= 0 && j < levels.size()) {
				LevelInfo e = levels.get(j);
				easyList.add(e);
			}
		}
		levels.removeAll(easyList);
		Collections.shuffle(levels);
		Collections.shuffle(easyList);
		List<LevelInfo> all = new ArrayList<LevelInfo>(levelsCount);
		all.addAll(easyList);
		all.addAll(levels);
		return all;
	}
}
