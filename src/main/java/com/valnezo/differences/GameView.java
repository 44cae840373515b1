/*
 * Shows the two level pictures with a time bar between them and turns taps into find attempts
 * against the shared GameService. Drawing is done by a DrawThread that lives from surfaceCreated
 * to surfaceDestroyed. Each onDraw advances the service clock and draws through GameRenderer, and
 * once the level is over it switches the renderer into an end-of-level showing state. When a level
 * ends it posts the delegate's showPopup after a delay long enough for the end animations.
 */
package com.valnezo.differences;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.valnezo.differences.UI.TimeBar;
import com.valnezo.differences.model.Difference;
import com.valnezo.differences.model.Level;
import com.valnezo.differences.renderer.DrawThread;
import com.valnezo.differences.renderer.GameRenderer;
import com.valnezo.differences.renderer.GameRenderer.GameState;
import com.valnezo.differences.service.GameService;
import com.valnezo.differences.utils.VoiceUtils;

import java.util.Date;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	private DrawThread thread;
	private final static String LOG_TAG = "DiffSurfaceView";
	/**
	 * Base wait in milliseconds before the end-of-level popup appears.
	 */
	private final static int POPUP_DELAY = 1500;

	private Level level;
	private final GameRenderer renderer;
	private GameViewDelegate delegate;
	/**
	 * Bound to the thread that constructs the view, so posted popups run there rather than on the
	 * draw thread.
	 */
	private final Handler handler = new Handler();
	private final TimeBar timeBar = new TimeBar();
	private Rect timeBarRect;

	public void setDelegate(GameViewDelegate delegate) {
		this.delegate = delegate;
	}

	public GameView(final Context context) {
		this(context, null);
	}

	public GameView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		renderer = new GameRenderer(context);
		getHolder().addCallback(this);

	}

	/**
	 * onTouchEvent reads level directly, so this must be set before touches arrive. The time bar
	 * receives the estimated time in seconds.
	 */
	public void setLevel(final Level level) {
		this.level = level;
		renderer.setLevel(level);
		timeBar.setDiffCount(level.getDifferences().size());
		timeBar.setLevelTime(level.getTimeEstimated() / 1000);
		renderer.setGameState(GameState.NORMAL);
	}

	private void checkLevelComplete() {
		if (level.isOver()) {
			int delay;
			
			// With an opened gate the renderer replays each failed difference, so the delay grows
			// per failure: 3 failures add 3 × missPostmortemDuration plus 500 ms to the 1500 ms
			// base.
			if (level.isGateOpened()){
				int differenceCount = level.getFailedCount();
				delay = POPUP_DELAY + differenceCount*GameRenderer.missPostmortemDuration+500;
			} else {
				delay = POPUP_DELAY;
			}
			handler.postDelayed(new Runnable() {
				public void run() {
					delegate.showPopup();
				}
			}, delay);
		}
	}

	private void differenceFound(Difference diff) {
		renderer.addFound(diff);
		checkLevelComplete();
	}

	public void hint() {
		GameService gs = DifferencesApp.getInstance().getGameService();
		Difference diff = gs.hint();
		if (diff != null) {
			differenceFound(diff);
			VoiceUtils.found(level.getFoundCount());
		}

	}

	private boolean onActionDown(final MotionEvent event) {
		return true;
	}

	private boolean onActionMove(final MotionEvent event) {
		return true;
	}

	/**
	 * A tap counts only on release: a hit marks the difference and refreshes the panel, and a miss
	 * leaves a marker at the tap point.
	 */
	private boolean onActionUp(final MotionEvent event) {
		GameService gs = DifferencesApp.getInstance().getGameService();
		Difference diff = gs.find(event.getX(), event.getY());
		
		if (diff != null) {
			differenceFound(diff);
			delegate.updatePanel();
		} else {
			PointF pt = new PointF(event.getX(), event.getY());
			renderer.addMissPoint(pt);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean result = true;
		final int action = event.getAction();

		// Once the level is over, touches are refused by returning false.
		if (level.isOver()) {
			Log.e(LOG_TAG, "level is over. all touches dissabled");
			result = false;
		} else if (action == MotionEvent.ACTION_DOWN) {
			result = onActionDown(event);
		} else if (action == MotionEvent.ACTION_MOVE) {
			result = onActionMove(event);
		} else if (action == MotionEvent.ACTION_UP) {
			result = onActionUp(event);
		}

		return result;
	}

	@Override
	public void onDraw(final Canvas canvas) {
		if (level != null) {
			if (!level.isOver()) {
				GameService gs = DifferencesApp.getInstance().getGameService();
				gs.onTick();
				// Completion is not checked during the first 2 seconds of play.
				if (level.getTimeUsed() > 2000) {
					checkLevelComplete();
				}
			}
			renderer.renderImages(canvas, level);

			renderer.setNowTime((new Date()).getTime());

			// Entered once per ending: only from NORMAL, and only after found and miss animations
			// have drained. It then switches to showing all differences or only the failed ones
			// and records the end time.
			if (renderer.hasNoFoundsAndNoMisses() && level.isOver()
					&& renderer.getGameState() == GameState.NORMAL
					&& level.isGateOpened()) {
				renderer.setGameState(level.isComplete() ? GameState.SHOWING_ALL
						: GameState.SHOWING_FAILURES);
				renderer.setEndTime((new Date()).getTime());
			}
			renderer.renderDifferences(canvas, level);
			renderer.renderMisses(canvas);
			renderer.drawLevelGradient(level, canvas);

			// While play continues, the state is reset to NORMAL every frame.
			if (!level.isOver()) {
				renderer.setGameState(GameState.NORMAL);
			}

			timeBar.setDiffFound(level.getOpenedCount());
			timeBar.draw(canvas, timeBarRect, level.getTimeUsed());

		}

	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {

		int availWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		// height of one picture keeps the 320x215 aspect ratio
		final int availHeight = availWidth * 215 / 320;

		// Stacks two pictures with the time bar in the gap between them. Width 480 gives a picture
		// height of 322 and a total of 644 plus gap; the height spec is ignored.
		setMeasuredDimension(availWidth, availHeight * 2 + GameRenderer.gap);
		timeBarRect = new Rect(0, availHeight, availWidth, availHeight + GameRenderer.gap);

	}

	// Callback invoked when the Surface has been created and is ready to be
	// used.
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// create the thread
		thread = new DrawThread(this, getHolder());
		thread.setRunning(true);
		thread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		// Stops the loop, then waits for the thread to end so it stops drawing to the destroyed
		// surface; an interrupt abandons the wait.
		thread.setRunning(false);
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	// Pause/resume the draw thread; called from the activity's
	// onPause/onResume.
	public void pause() {
		if (thread != null) {
			// Changes the pause flag under the thread's monitor; resume also notifies it so a
			// waiting thread wakes.
			synchronized (thread) {
				thread.setPaused(true);
			}
		}
	}

	public void resume() {
		if (thread != null) {
			level.setLastResumeTime(new Date());
			synchronized (thread) {
				thread.setPaused(false);
				thread.notify();
			}
		}
	}
}
