/*
 * Checks start-up under Robolectric: the tracking done by the application's onCreate, the version
 * number it saves, the menu's button texts, sizes and margins, and the help text. Tracking is
 * checked through the log lines written under the tag GoogleAnalyticsTracker, which logged
 * searches for a given substring. The help text is visible only between a press on Help and its
 * release or cancel.
 */
package com.valnezo.differences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The start and the help text, from the application and launcher that the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * True as soon as any tracker line contains text.
	 */
	private static boolean logged(String text) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GoogleAnalyticsTracker");
		for (ShadowLog.LogItem item : logs) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void firstStartTracksInstallThenRunThenMigrate() {
		// Robolectric has already created the manifest's application, which counts as the first
		// start.
		DifferencesApp app = (DifferencesApp) RuntimeEnvironment.getApplication();
		assertNotNull(app.getGameService());
		assertTrue(logged("session UA-"));
		assertTrue(logged("/installed/"));
		SharedPreferences cfg = app.getSharedPreferences("version.txt", 0);
		// The first start saves version 2.
		assertEquals(2, cfg.getInt("CURRENT_VERSION", -1));

		// A further start with the saved version unchanged is tracked as a run.
		app.onCreate();
		assertTrue(logged("/run/2/"));

		// Lowering the saved version to 1 makes the next start a migration, which writes 2 back.
		cfg.edit().putInt("CURRENT_VERSION", 1).commit();
		app.onCreate();
		assertTrue(logged("/migrate/2/"));
		assertEquals(2, cfg.getInt("CURRENT_VERSION", -1));
	}

	@Test
	public void menuShowsItsButtonsAndHidesResumeWithoutSavedGame() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		assertEquals("New game", ((Button) menu.findViewById(R.id.buttonNewGame)).getText().toString());
		assertEquals("Help", ((Button) menu.findViewById(R.id.buttonHelp)).getText().toString());
		assertEquals("Feedback", ((Button) menu.findViewById(R.id.buttonFeedback)).getText().toString());
		assertEquals(View.GONE, menu.findViewById(R.id.buttonResume).getVisibility());

		// 40 % of the 320 px screen, aspect 250: 128 x 51, 5 % from the left and 10 % from the top
		RelativeLayout.LayoutParams p =
				(RelativeLayout.LayoutParams) menu.findViewById(R.id.buttonNewGame).getLayoutParams();
		assertEquals(128, p.width);
		assertEquals(51, p.height);
		assertEquals(16, p.leftMargin);
		assertEquals(47, p.topMargin);
		View feedback = menu.findViewById(R.id.buttonFeedback);
		assertEquals(128, feedback.getWidth());
		// Feedback sits at the right edge, 16 px in: its right side is at 320 - 16 = 304.
		assertEquals(320 - 16, feedback.getRight());
		p = (RelativeLayout.LayoutParams) feedback.getLayoutParams();
		// It mirrors New game, with 16 px right and 47 px bottom margins.
		assertEquals(16, p.rightMargin);
		assertEquals(47, p.bottomMargin);
	}

	@Test
	public void helpTextShowsWhileHelpIsHeld() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		View help = menu.findViewById(R.id.helpText);
		View button = menu.findViewById(R.id.buttonHelp);
		long now = SystemClock.uptimeMillis();
		assertEquals(View.GONE, help.getVisibility());
		// A press shows the help text and a release hides it.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, help.getVisibility());
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(View.GONE, help.getVisibility());
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A cancel hides the text too, as a release does.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		assertEquals(View.GONE, help.getVisibility());
	}
}
