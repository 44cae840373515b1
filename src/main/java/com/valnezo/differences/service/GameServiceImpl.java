/*
 * Runs a find-the-differences game session. It builds the Game through a DataService, restores
 * hints, score and per-level counters from the GAME_FILE preferences, and then picks and loads
 * levels. During play, find, hint and onTick change the current Level, and each ends in
 * recalculateLevel, which decides whether the level is over, clamps its used time and marks the
 * whole game over when no next level remains. createGame must run, through startGame or
 * resumeGame, before most other methods, since they read the game field without a null check.
 * onLevelOver writes progress back to preferences only for a level whose gate opened.
 */
package com.valnezo.differences.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;

import com.valnezo.differences.DifferencesApp;
import com.valnezo.differences.model.Difference;
import com.valnezo.differences.model.Game;
import com.valnezo.differences.model.Level;
import com.valnezo.differences.model.LevelInfo;
import com.valnezo.differences.utils.VoiceUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Random;

public class GameServiceImpl implements GameService {

	private static final String LOG_TAG = "GameService";
	private final DataService dataService;
	/**
	 * Current session; null until createGame runs, and replaced on each startGame or resumeGame.
	 */
	private Game game;

    private static final void error(String message){
        Log.e(LOG_TAG, message);
    }

    private static final void debug(String message){
    }

	/**
	 * Constructor
	 * @param ctx actual context
	 */
	public GameServiceImpl(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// Level data comes from a DataServiceImpl built from the screen's display metrics, and
		// this one instance serves every game this service creates.
		dataService = new DataServiceImpl(dm);
	}

	/***
	 * Return actual game
	 */
	@Override
	public Game getGame() {
		return game;
	}

	/**
	 * Reset game settings
	 */
	@Override
	public void killGame(Context ctx) {
		// Clears saved progress for the current run only: per-level game counts are zeroed but
		// total counts are kept, so getNextLevelInfo still sees levels passed in earlier games.
		// Needs game set, since it loops over its levels.
		SharedPreferences prefs = ctx.getSharedPreferences(GAME_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(GAME_EXISTS, false);
        e.putInt(GAME_HINTS, HINTS_COUNT);
        e.putInt(GAME_HINTS_BUFFER, 0);
		e.putInt(GAME_SCORE, 0);
		for(LevelInfo info : game.getLevels()){
			e.putInt(info.getGameCountKey(), 0);
		}
		// commit writes synchronously and returns only after the values are stored.
		e.commit();
	}

	/**
     * Creates the game and restores its state from settings
	 * @param ctx actual context
     */
	private void createGame(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(GAME_FILE, Context.MODE_PRIVATE);

        // Level count saved by saveLevelsCount after levels were added or dropped; LEVELS_COUNT
        // when none was ever saved.
        int levelsCount = prefs.getInt(GAME_LEVELS_COUNT, LEVELS_COUNT);

		game = dataService.createGame(ctx, levelsCount);
		game.setHints(HINTS_COUNT); // set default value

        boolean gameExists = prefs.getBoolean(GAME_EXISTS, false);
        if (gameExists){
            game.setHints(prefs.getInt(GAME_HINTS, HINTS_COUNT));
            game.setHintsBuffer(prefs.getInt(GAME_HINTS_BUFFER, 0));
            game.setScore(prefs.getInt(GAME_SCORE, 0));
        } else {
            // No saved game: preferences are reset so the loop below reads zero complete counts,
            // and the in-memory game keeps the default hints set above.
            killGame(ctx);
        }

		// restore total and complete level counting
		for (LevelInfo info : game.getLevels()) {
			String gameCountKey = info.getGameCountKey();
			String totalCountKey = info.getTotalCountKey();
			info.setCompleteCount(prefs.getInt(gameCountKey, 0));
			info.setTotalCount(prefs.getInt(totalCountKey, 0));
		}
        // Picks and loads the first playable level, which also sets the game's current level.
        loadNextLevel();
	}

    /**
     * Start a new game, clearing the saved game flag in settings
     * @param ctx actual context
     */
    @Override
    public void startGame(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences(GAME_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        // Clearing the flag first makes createGame treat the state as new and call killGame.
        e.putBoolean(GAME_EXISTS, false);
        e.commit();

        createGame(ctx);
    }

    /**
     * Resumes a previously started game
     */
    @Override
    public void resumeGame(Context ctx){
        debug("=== RESUME GAME ===");
        // If no saved game exists, createGame still resets, so resuming then behaves like
        // starting.
        createGame(ctx);
    }

    /**
     * Какому имено отличию соответствуют
     * заданные координаты
     * @param x - real x
     * @param y - real y
     * @return найденное отличие или null
     */
	private Difference findDifference(float x, float y) {
        Level level = game.getCurrentLevel();

        // Returns the first difference in level order whose box in either image holds the point;
        // found and hinted ones are skipped, so a tap on them counts as a miss.
        for (Difference diff : level.getDifferences()) {
            if (diff.isFound() || diff.isHinted())
                continue;

            if (diff.getBoxA().contains(x, y)
                    || diff.getBoxB().contains(x, y))
                return diff;
        }

        return null;
	}

    /**
     * Найти отличие на уровне
     * @param realX x на изображении в реальных пикселах
     * @param realY y на изображении в реальных пикселах
     * @return найденное отличие или null, если отличие не найдено
     */
    @Override
    public Difference find(float realX, float realY) {

        Difference diff;
        Level level = game.getCurrentLevel();

        // somewhere was cliked
        diff = findDifference(realX, realY);
        if (diff == null) {
            VoiceUtils.miss();
            // Misses build up per level and reset on every hit, so only two in a row trigger the
            // penalty: miss, miss costs one point and 15000 ms of time, and the counter starts
            // again from zero.
            level.setMisses(level.getMisses() + 1);

            // if 2 misses then 15 sec penalty
            if (level.getMisses() >= 2) {
                level.setMisses(0);
                decreaseScore();

                // 15 sec penalty
                level.setTimeUsed(level.getTimeUsed() + 15000);
            }
            return null;
        }

        // difference was found.
        VoiceUtils.found(level.getFoundCount());
        // A hit resets the miss streak and adds a point only while the level's complete count in
        // this game is still 0 (see increaseScore).
        level.setMisses(0);
        increaseScore();

        // 8 sec gift :D
        level.setTimeUsed(level.getTimeUsed() - 8000);

        // The bonus just above can push used time below zero, e.g. 5000 ms becomes -3000 ms;
        // recalculateLevel then clamps it to 0.
        diff.setFound(true);

        // Each hit fills the hint buffer; when it reaches POINTS_FOR_HINT it turns into one extra
        // hint and empties, so if that threshold were 3, every third hit would earn a hint.
        game.setHintsBuffer(game.getHintsBuffer() + 1);
        if (game.getHintsBuffer() >= POINTS_FOR_HINT){
            game.setHints(game.getHints() + 1);
            game.setHintsBuffer(0);
        }

        // done.
        recalculateLevel();
        return diff;
    }

    @Override
    public void onTick(){
        if (game == null){
            error("no game?");
            return;
        }

        Level level = game.getCurrentLevel();
        if (level == null || level.isOver()){
            error("timer must be turned off when level is over");
            return;
        }

        // The first tick, while lastResumeTime is unset, adds a single millisecond; later ticks
        // add the wall-clock time since the previous tick, because lastResumeTime is moved to now
        // on every call.
        boolean firstTick = (level.getLastResumeTime() == null);
        Date resumeTime = new Date();
        long timeDelta = 1;

        if (!firstTick){
            timeDelta = resumeTime.getTime() - level.getLastResumeTime().getTime();
        }

        long timeUsed = level.getTimeUsed() + timeDelta;
        level.setTimeUsed(timeUsed);
        level.setLastResumeTime(resumeTime);

        // Time running past timeEstimated ends the level here.
        recalculateLevel();
    }

    @Override
    public Difference hint(){
        // Returns null with no side effect when there is no game or no hint left.
        if (game == null || game.getHints() < 1){
            return null;
        }

        Level level = game.getCurrentLevel();
        if (level == null || level.isOver()){
            error("level is over. hint button must be hidden");
            return  null;
        }

        // Hints the first difference in level order that is neither found nor hinted and spends
        // one hint; returns null, spending nothing, when all are done.
        for (Difference diff : level.getDifferences()){
            if (diff.isFound() || diff.isHinted()){
                continue;
            }

            diff.setHinted(true);
            game.setHints(game.getHints() - 1);
            recalculateLevel();
            return diff;
        }

        return null;
    }

    private LevelInfo currentInfo(){
        Level level = game.getCurrentLevel();
        return (level == null) ? null : level.getInfo();
    }

    /**
     * Score only moves for levels whose complete count in this game is still 0, so replaying a
     * level already passed leaves it unchanged.
     */
    private void increaseScore(){

        LevelInfo info = currentInfo();

        if (info.getCompleteCount() == 0){
            game.setScore(game.getScore() + 1);
        }
    }

    /**
     * Besides the complete-count rule, the score is never taken below 0.
     */
    private void decreaseScore(){
        LevelInfo info = currentInfo();
        if (info.getCompleteCount() == 0 && game.getScore() > 0){
            game.setScore(game.getScore() - 1);
        }
    }

    /**
     * Runs after every change to the current level. Being over is sticky, since isOver() is part
     * of the condition, so later calls keep the level over and repeat the end-of-level steps.
     */
    private void recalculateLevel(){

        Level level = game.getCurrentLevel();

        // level is over if all found
        // or if no more time
        boolean over = level.isOver() || level.isComplete() || (level.getTimeUsed() >= level.getTimeEstimated());
        level.setOver(over);

        if (level.isOver()) {

            if (Log.isLoggable(LOG_TAG, LOG_LEVEL)){
                debug("==== level over. complete:" + (level.isComplete() ? "YES" : "NO"));
                debug(" - time estimated:" + level.getTimeEstimated());
                debug(" - time used:" + level.getTimeUsed());
            }

            // mark unfound differences as "failed"
            for (Difference diff : level.getDifferences()) {
                // Only differences neither found nor hinted are failed; hinted ones stay unfailed.
                if (!diff.isFound() && !diff.isHinted()) {
                    diff.setFailed(true);
                }
            }

            // гейт открывается, если открыто не меньше 5
            boolean gateOpened = level.getOpenedCount() >= openGateThreshold;
            // The gate depends on the opened count reaching openGateThreshold, not on every
            // difference being found; onLevelOver saves progress only when it is open.
            level.setGateOpened(gateOpened);

            // no next level - game is over
            LevelInfo nextLevel = getNextLevelInfo();
            // This runs before onLevelOver raises the counters, which is why getNextLevelInfo
            // leaves out the current level once its gate is open.
            if (nextLevel == null){
                game.setOver(true);
            }

            if (level.isComplete()) {
                Random r = new Random();
                // nextInt(2) yields 0 or 1, choosing one of two cheers.
                int cheerIndex = r.nextInt(2);
                VoiceUtils.complete(cheerIndex);
            } else {
                // A level lost on time but with its gate open plays no fail sound.
                if (!level.isGateOpened()){
                    VoiceUtils.fail();
                }
            }
        }

        // tidy
        if (level.getTimeUsed() < 0)
            level.setTimeUsed(0);

        // Together with the check above, keeps used time within 0..timeEstimated: a 15000 ms
        // penalty with 55000 of 60000 used ends the level and stores 60000.
        if (level.getTimeUsed() > level.getTimeEstimated()) {
            level.setTimeUsed(level.getTimeEstimated());
        }
    }

    /**
     * Builds a level from its info and makes it current; on null the current level stays as it
     * was.
     */
    public Level loadLevelByInfo(LevelInfo info){
        Level level = dataService.createLevel(info);
        if (level == null){
            return null;
        }

        game.setCurrentLevel(level);
        return level;
    }

    @Override
    public Level playAgain(Level level){
        LevelInfo currentInfo = level.getInfo();
        Level nextLevel = loadLevelByInfo(currentInfo);
        // Replays the same level, or moves on to the next one when it can't be built.
        return (nextLevel == null) ? loadNextLevel() : nextLevel;
    }

    private LevelInfo getNextLevelInfo(){
        // первым берем уровень, который еще ни разу не проходили.
        // если таких нет, то первый уровень, не пройденный в этой игре
        // и не являющийся текущим.
        // если таких нет, то игра окончена
        Level current = game.getCurrentLevel();
        for (LevelInfo info : game.getLevels()){
            // a passed current level is counted only later, in onLevelOver
            boolean passedNow = current != null && current.isGateOpened() && info == current.getInfo();
            // E.g. with three levels whose total counts are 1, 0, 0 and the second just passed
            // with its gate open, the third is returned.
            if (info.getTotalCount() == 0 && !passedNow){
                return info;
            }
        }

        LevelInfo currentLevelInfo = (game.getCurrentLevel() != null) ?
                game.getCurrentLevel().getInfo() : null;
        // -1 is used when there is no current level.
        int actualKey = (currentLevelInfo != null) ? currentLevelInfo.getKey() : -1;
        for (int i = 0; i < game.getLevels().size(); i++){
            LevelInfo levelInfo = game.getLevels().get(i);
            if (levelInfo.getCompleteCount() == 0 && levelInfo.getKey() != actualKey){
                return levelInfo;
            }
        }

        // Null means no playable level is left, which recalculateLevel treats as game over.
        return null;
    }

    /**
     * Грузит следующий уровень, пропуская невалидные
     */
    @Override
    public Level loadNextLevel(){
        LevelInfo nextLevel = getNextLevelInfo();
        if (nextLevel == null){
            return null;
        }

        Level level = loadLevelByInfo(nextLevel);
        // An info that gives no level or an invalid one is dropped from the game's list and the
        // new count saved before searching again; each pass shrinks the list, so the recursion
        // stops at a valid level or when none are left.
        if (level == null || !level.isValid()){
            game.getLevels().remove(nextLevel);
            saveLevelsCount();
            return loadNextLevel();
        }

        return level;
    }

    /**
     * Check is current game exists
     * @return whether game exists
     */
    @Override
    public boolean isGameExists(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences(GAME_FILE, Context.MODE_PRIVATE);
        return prefs.getBoolean(GAME_EXISTS, false);
    }

    @Override
    public void onLevelOver(Context ctx) {
        Level level = game.getCurrentLevel();
        // Levels that end without an open gate leave saved progress untouched.
        if (!level.isGateOpened()){
            return; // do nothing
        }

        SharedPreferences prefs = ctx.getSharedPreferences(GAME_FILE, Context.MODE_PRIVATE);

        LevelInfo info = level.getInfo();
        String totalKey = info.getTotalCountKey();
        String gameKey = info.getGameCountKey();

        // увеличиваем на 1 счетчик общего и текущего количества прохождения уровня
        int oldComplete = prefs.getInt(gameKey, 0);
        // Counts are read back from preferences rather than from the in-memory info, then written
        // to both: a stored game count of 0 and total of 2 become 1 and 3.
        info.setCompleteCount(oldComplete + 1);
        int oldTotal = prefs.getInt(totalKey, 0);
        info.setTotalCount(oldTotal + 1);

        SharedPreferences.Editor e = prefs.edit();
        // Setting GAME_EXISTS here is what lets a later createGame restore hints, score and
        // buffer.
        e.putBoolean(GAME_EXISTS, true);

        e.putInt(totalKey, info.getTotalCount());
        e.putInt(gameKey, info.getCompleteCount());
        // Stores the finished level's position in the list; indexOf gives -1 if its info is no
        // longer there.
        e.putInt(GAME_CURRENT_LEVEL_INDEX, game.getLevels().indexOf(level.getInfo()));

        e.putInt(GAME_HINTS, game.getHints());
        e.putInt(GAME_SCORE, game.getScore());
        e.putInt(GAME_HINTS_BUFFER, game.getHintsBuffer());
        e.commit();
    }

    private void saveLevelsCount(){
        // Uses the application context, so callers need not pass one; createGame reads this count
        // back.
        SharedPreferences prefs = DifferencesApp.getInstance().getApplicationContext().
                getSharedPreferences(GAME_FILE, Context.MODE_PRIVATE);

        SharedPreferences.Editor e = prefs.edit();
        e.putInt(GAME_LEVELS_COUNT, game.getLevels().size());
        e.commit();
    }

    @Override
    public void addLevel(LevelInfo info){
        if (game != null){
            // New levels are appended and the count saved, so the next createGame asks DataService
            // for that many levels.
            game.getLevels().add(info);
            saveLevelsCount();
        } else {
            error("could not add level");
        }
    }

    public DataService getDataService(){
        return dataService;
    }
}
