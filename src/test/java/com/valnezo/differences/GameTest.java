/*
 * Plays the game from the menu under Robolectric with native graphics, on the levels shipped in
 * the app's assets. Each test clicks a menu button, builds GameActivity from the intent the menu
 * started, then taps the game view d1, clicks buttons and idles the main looper so delayed popups
 * appear. It then checks the Game and current Level held by DifferencesApp's game service, the
 * texts on screen, the sounds played and the saved preferences. Every helper reads these same live
 * objects, so a check made right after an action sees that action's effect.
 */
package com.valnezo.differences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valnezo.differences.model.Difference;
import com.valnezo.differences.model.Game;
import com.valnezo.differences.model.Level;
import com.valnezo.differences.renderer.DrawThread;
import com.valnezo.differences.service.DataServiceImpl;
import com.valnezo.differences.utils.VoiceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Play from the menu, on the levels that the assets ship. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MenuActivity menu;
	/**
	 * Kept so that a test can pause and resume the game screen.
	 */
	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	private Game game() {
		return DifferencesApp.getInstance().getGameService().getGame();
	}

	private Level level() {
		return game().getCurrentLevel();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("DifferencesGame", 0);
	}

	private static ShadowSoundPool sounds() throws Exception {
		// Both fields are private: the static instance is read with get(null), then its soundPool,
		// then the shadow that records which resources were played.
		Field instance = VoiceUtils.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Field pool = VoiceUtils.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		return Shadow.extract((SoundPool) pool.get(instance.get(null)));
	}

	private static void idle(long millis) {
		// idleFor moves the main looper's clock forward and runs the messages due in that span,
		// such as popups posted with a delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Clicks a menu button and starts the game screen that it asks for. */
	private void startFromMenu(int buttonId) {
		// One menu is reused for every call in a test; setting menu to null makes the next call
		// build a fresh menu that reads saved state.
		if (menu == null) {
			menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		}
		menu.findViewById(buttonId).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
		controller = Robolectric.buildActivity(GameActivity.class, started).setup();
		activity = controller.get();
	}

	private void tap(float x, float y) {
		View view = activity.findViewById(R.id.d1);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time, which the view takes as one tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void tap(RectF box) {
		tap(box.centerX(), box.centerY());
	}

	/** A point of the upper picture that no difference's box covers. */
	private void miss() {
		// x steps by 5 along y = 100 until no upper box contains the point. If one box covers x 0
		// to 60 there, x 65 is tapped. The loop has no bound, so it ends only when a free point
		// exists.
		for (float x = 5; ; x += 5) {
			boolean free = true;
			for (Difference d : level().getDifferences()) {
				free &= !d.getBoxA().contains(x, 100);
			}
			if (free) {
				tap(x, 100);
				return;
			}
		}
	}

	private void find(int count) {
		for (int i = 0; i < count; i++) {
			// Taps the first count differences in list order on the upper picture; a count above
			// the list size throws.
			tap(level().getDifferences().get(i).getBoxA());
		}
	}

	private PopupWindow popup() {
		return shadowOf(app).getLatestPopupWindow();
	}

	private String popupText(int id) {
		return ((TextView) popup().getContentView().findViewById(id)).getText().toString();
	}

	/** Draws one frame of the game view, as DrawThread does, onto a bitmap. */
	private Bitmap drawFrame() {
		View view = activity.findViewById(R.id.d1);
		// The bitmap takes the laid-out size of the view, and onDraw is called directly instead of
		// through the surface.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		((GameView) view).onDraw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void newGameOpensTheFirstLevelThatLoads() throws Exception {
		startFromMenu(R.id.buttonNewGame);
		// A tock sound is played when the game starts.
		assertTrue(sounds().wasResourcePlayed(R.raw.tock));
		assertEquals(1, level().getInfo().getKey().intValue());
		// The saved count matches the game's level list.
		assertEquals(game().getLevels().size(), prefs().getInt("GAME_LEVELS_COUNT", 80));
		assertEquals("5", text(R.id.hintBtn));
		assertEquals("0", text(R.id.score));
		assertEquals("0 %", text(R.id.progress));
		assertEquals("1", text(R.id.level));
	}

	@Test
	public void frameShowsBothPicturesWithTheDifferencesOnTheLowerOne() {
		startFromMenu(R.id.buttonNewGame);
		Bitmap bitmap = drawFrame();
		RectF upper = level().getDifferences().get(0).getBoxA();
		RectF lower = level().getDifferences().get(0).getBoxB();
		// The color at (160, 100) is compared with the center of the first difference's box on
		// each picture.
		int base = bitmap.getPixel(160, 100);
		assertEquals(base, bitmap.getPixel((int) upper.centerX(), (int) upper.centerY()));
		assertNotEquals(base, bitmap.getPixel((int) lower.centerX(), (int) lower.centerY()));
		// 217 px below (160, 100) is taken as the same point on the lower picture, and it shows
		// the same color.
		assertEquals(base, bitmap.getPixel(160, 100 + 217));
		// the time bar between the pictures, nearly all still to go
		assertEquals(Color.BLACK, bitmap.getPixel(300, 215));
		// Drawing a frame counts time as used.
		assertTrue(level().getTimeUsed() > 0);
	}

	@Test
	public void gameListsItsLevelsEasyOnesFirst() {
		// A game of 80 levels is built directly, without an activity.
		Game game = new DataServiceImpl(app.getResources().getDisplayMetrics()).createGame(app, 80);
		assertEquals(80, game.getLevels().size());
		// Each of the first eight keys must come from this set, in any order.
		List<Integer> easy = Arrays.asList(1, 7, 70, 71, 31, 27, 24, 21);
		for (int i = 0; i < 8; i++) {
			assertTrue(easy.contains(game.getLevels().get(i).getKey()));
		}
	}

	@Test
	public void tapInADifferenceOnEitherPictureFindsIt() throws Exception {
		startFromMenu(R.id.buttonNewGame);
		// With 20000 ms used, the find takes 8000 ms off, leaving 12000.
		level().setTimeUsed(20000);
		// A buffer of 24 makes the next find the 25th.
		game().setHintsBuffer(24);
		tap(level().getDifferences().get(0).getBoxA());
		assertTrue(level().getDifferences().get(0).isFound());
		assertEquals(12000, level().getTimeUsed());
		assertTrue(sounds().wasResourcePlayed(R.raw.glass1));
		assertEquals("1", text(R.id.score));
		// One of five differences found is 20 %.
		assertEquals("20 %", text(R.id.progress));
		// the 25th find gives a hint
		assertEquals(6, game().getHints());

		// on the lower picture, in the finger-sized box around the difference's picture
		RectF lower = level().getDifferences().get(1).getBoxB();
		// A point just inside the corner of box B, away from its center, still counts.
		tap(lower.left + 1, lower.top + 1);
		assertTrue(level().getDifferences().get(1).isFound());
		assertTrue(sounds().wasResourcePlayed(R.raw.glass2));
		assertEquals("2", text(R.id.score));
		assertEquals("40 %", text(R.id.progress));

		// a found difference is no longer there to find: a miss
		tap(level().getDifferences().get(0).getBoxA());
		assertEquals(1, level().getMisses());
		assertEquals(2, game().getScore());
	}

	@Test
	public void secondMissInARowCostsAPointAndFifteenSeconds() throws Exception {
		startFromMenu(R.id.buttonNewGame);
		find(1);
		// Time is noted after the find, so only the miss penalty is measured.
		long time = level().getTimeUsed();
		miss();
		// The first miss plays a drip and leaves the score at 1.
		assertTrue(sounds().wasResourcePlayed(R.raw.drip));
		assertEquals(1, game().getScore());
		miss();
		assertEquals(0, game().getScore());
		// The second miss in a row takes the point and adds 15000 ms.
		assertEquals(time + 15000, level().getTimeUsed());
		miss();
		miss();
		// Later misses keep the score at 0; it does not go below zero.
		assertEquals(0, game().getScore());
	}

	@Test
	public void hintOpensTheFirstUnopenedDifference() {
		startFromMenu(R.id.buttonNewGame);
		find(1);
		View hint = activity.findViewById(R.id.hintBtn);
		hint.performClick();
		// Difference 0 is already found, so the hint opens difference 1.
		assertTrue(level().getDifferences().get(1).isHinted());
		assertEquals("4", text(R.id.hintBtn));
		// One found and one hinted give 2 of 5, i.e. 40 %.
		assertEquals("40 %", text(R.id.progress));
		for (int i = 0; i < 3; i++) {
			hint.performClick();
		}
		assertEquals("1", text(R.id.hintBtn));
		// With one hint left the button stays enabled; it is disabled only at 0.
		assertTrue(hint.isEnabled());
		// On the default screen the panel fits, so the floating hint stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.hintOverGame).getVisibility());

		startFromMenu(R.id.buttonNewGame);
		// One hint, so a single click uses up the last one.
		game().setHints(1);
		activity.findViewById(R.id.hintBtn).performClick();
		assertEquals("0", text(R.id.hintBtn));
		assertFalse(activity.findViewById(R.id.hintBtn).isEnabled());
	}

	@Test
	@Config(qualifiers = "w320dp-h432dp")
	public void floatingHintShowsWhenThePanelDoesNotFit() {
		// A 320 × 432 dp screen is too short for the panel, so the hint button is shown over the
		// game instead.
		startFromMenu(R.id.buttonNewGame);
		assertEquals(View.GONE, activity.findViewById(R.id.panel).getVisibility());
		View floating = activity.findViewById(R.id.hintOverGame);
		assertEquals(View.VISIBLE, floating.getVisibility());
		floating.performClick();
		assertTrue(level().getDifferences().get(0).isHinted());
	}

	@Test
	public void timeRunsOutAndTheFailedLevelIsReplayed() throws Exception {
		startFromMenu(R.id.buttonNewGame);
		find(2);
		// Fourteen misses make seven second misses, adding 7 × 15000 = 105000 ms; the test relies
		// on this exceeding the first level's time.
		for (int i = 0; i < 14; i++) {
			miss();
		}
		// A frame is drawn so that the game notices the time has run out.
		drawFrame();
		assertTrue(level().isOver());
		assertFalse(level().isGateOpened());
		// Index 4, the fifth difference, was not found and is marked failed.
		assertTrue(level().getDifferences().get(4).isFailed());
		assertTrue(sounds().wasResourcePlayed(R.raw.fail));
		// The failed popup appears after 1500 ms.
		idle(1500);
		assertEquals(app.getString(R.string.levelFailed), popupText(R.id.popupText));
		assertEquals(app.getString(R.string.replay), popupText(R.id.popupButton));
		// A failed level leaves no saved game.
		assertFalse(prefs().getBoolean("GAME_EXISTS", false));

		Level failed = level();
		popup().getContentView().findViewById(R.id.popupButton).performClick();
		assertEquals(failed.getInfo(), level().getInfo());
		// A replay keeps the same LevelInfo but builds a new Level object.
		assertNotEquals(failed, level());
		assertFalse(level().isOver());
		assertEquals("0 %", text(R.id.progress));
	}

	@Test
	public void drawThreadPausesWakesAndStops() throws Exception {
		startFromMenu(R.id.buttonNewGame);
		// On Robolectric's fake surface holder, calling surfaceCreated on the view's callbacks
		// starts its DrawThread.
		ShadowSurfaceView surface = Shadow.extract(activity.findViewById(R.id.d1));
		ShadowSurfaceView.FakeSurfaceHolder holder = surface.getFakeSurfaceHolder();
		for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		DrawThread thread = null;
		// The thread is found among all live threads; if there are several, the last one found is
		// used.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof DrawThread && t.isAlive()) {
				thread = (DrawThread) t;
			}
		}
		controller.pause();
		// A paused DrawThread waits with no timeout (WAITING). Once resumed it sleeps
		// NO_CANVAS_DELAY whenever lockCanvas returns no canvas, which shows up as TIMED_WAITING.
		waitFor(thread, Thread.State.WAITING);
		controller.resume();
		waitFor(thread, Thread.State.TIMED_WAITING);
		controller.pause();
		waitFor(thread, Thread.State.WAITING);
		// surfaceDestroyed stops the thread; setRunning(false) wakes it even while paused, so it
		// ends.
		for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		assertFalse(thread.isAlive());
	}

	private static void waitFor(Thread thread, Thread.State state) throws InterruptedException {
		// Polls up to 100 times every 10 ms, about one second in all.
		for (int i = 0; i < 100 && thread.getState() != state; i++) {
			Thread.sleep(10);
		}
		assertEquals(state, thread.getState());
	}

	@Test
	public void completeLevelIsSavedAndNextLevelsRunToTheEnd() throws Exception {
		// the list as the app saves it once the levels that do not load are dropped
		prefs().edit().putInt("GAME_LEVELS_COUNT", 3).commit();
		startFromMenu(R.id.buttonNewGame);
		find(5);
		assertTrue(level().isComplete());
		// Either of the two completion sounds may play.
		assertTrue(sounds().wasResourcePlayed(R.raw.complete1) || sounds().wasResourcePlayed(R.raw.complete2));
		idle(2000);
		assertEquals(app.getString(R.string.levelCompletedGood), popupText(R.id.popupText));
		assertEquals(app.getString(R.string.nextLevel), popupText(R.id.popupButton));
		// A completed level saves the game, its score and the level's count for this game.
		assertTrue(prefs().getBoolean("GAME_EXISTS", false));
		assertEquals(5, prefs().getInt("GAME_SCORE", 0));
		assertEquals(1, prefs().getInt(level().getInfo().getGameCountKey(), 0));

		// the popup's dismissal goes on as Next does
		popup().dismiss();
		// The next level is a different key and is shown as level 2.
		assertNotEquals(1, level().getInfo().getKey().intValue());
		assertEquals("2", text(R.id.level));
		for (int played = 2; played <= 3; played++) {
			find(level().getDifferences().size());
			// the last level, never played before, ends the game as soon as it is over
			assertEquals(played == 3, game().isOver());
			idle(2000);
			popup().getContentView().findViewById(R.id.popupButton).performClick();
		}
		Intent end = shadowOf(app).getNextStartedActivity();
		assertEquals(EndGameActivity.class.getName(), end.getComponent().getClassName());
		assertFalse(prefs().getBoolean("GAME_EXISTS", true));
		// The saved level count of 3 is kept after the game ends.
		assertEquals(3, prefs().getInt("GAME_LEVELS_COUNT", 0));
		EndGameActivity endGame = Robolectric.buildActivity(EndGameActivity.class, end).setup().get();
		TextView label = (TextView) endGame.findViewById(R.id.gameOverLabel2);
		assertEquals(String.format(app.getString(R.string.levelsCompleted), 3), label.getText().toString());

		endGame.findViewById(R.id.endGameRateButon).performClick();
		Intent rate = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rate button opens the store page of this app's package.
		assertEquals("market://details?id=com.valnezo.differences", rate.getDataString());
	}

	@Test
	public void passedLevelKeepsFailuresAndResumeGoesOnFromIt() {
		startFromMenu(R.id.buttonNewGame);
		find(5);
		idle(2000);
		popup().dismiss();
		// levels 2 and 3 have more than five differences: pass one with five opened
		find(4);
		activity.findViewById(R.id.hintBtn).performClick();
		level().setTimeUsed(level().getTimeEstimated());
		drawFrame();
		// Gate opened without completion means the level is passed, not failed.
		assertTrue(level().isGateOpened());
		assertFalse(level().isComplete());
		assertTrue(level().getDifferences().get(5).isFailed());
		// Waits 1500 ms, then 1600 ms for each failed difference, plus 500 ms to spare.
		idle(1500 + level().getFailedCount() * 1600 + 500);
		assertEquals(app.getString(R.string.levelCompleted), popupText(R.id.popupText));
		assertEquals(app.getString(R.string.nextLevel), popupText(R.id.popupButton));
		int passed = level().getInfo().getKey();
		// Score 9 is 5 finds on level 1 plus 4 on level 2; one hint of the five was used.
		assertEquals(9, prefs().getInt("GAME_SCORE", 0));
		assertEquals(4, prefs().getInt("GAME_HINTS", 0));

		// A fresh menu reads the saved game, shows Resume, and resumes from it.
		menu = null;
		startFromMenu(R.id.buttonResume);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.buttonResume).getVisibility());
		assertEquals(9, game().getScore());
		assertEquals(4, game().getHints());
		// The buffer is still 9, the finds of both levels.
		assertEquals(9, game().getHintsBuffer());
		int key = level().getInfo().getKey();
		// Resume moves on to a new level, neither level 1 nor the one just passed, and shows it as
		// level 3.
		assertTrue(key != 1 && key != passed);
		assertEquals(1, game().getLevels().get(0).getCompleteCount());
		assertEquals("3", text(R.id.level));
	}

	@Test
	public void feedbackOffersRateAndEmail() throws Exception {
		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.buttonFeedback).performClick();
		// The positive button rates the app.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent rate = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(DifferencesApp.MARKET_URL, rate.getDataString());

		menu.findViewById(R.id.buttonFeedback).performClick();
		// The neutral button sends a feedback mail.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(0);
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(app.getString(R.string.feedbackEmail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(app.getString(R.string.feedbackSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(app.getString(R.string.feedbackBody), mail.getStringExtra(Intent.EXTRA_TEXT));

		// no app takes the mail: the dialog offers No and Rate
		shadowOf(app).checkActivities(true);
		menu.findViewById(R.id.buttonFeedback).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(0);
		AlertDialog cannot = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.cannotSendMail), shadowOf(cannot).getMessage().toString());
		assertEquals(app.getString(R.string.No), cannot.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(app.getString(R.string.rate), cannot.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
