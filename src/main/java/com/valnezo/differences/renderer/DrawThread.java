package com.valnezo.differences.renderer;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.valnezo.differences.GameView;

/**
 * Draws the GameView on its surface frame after frame until stopped. While paused it waits on
 * itself; GameView.resume wakes it with notify.
 */
public class DrawThread extends Thread {
	/**
	 * How long to wait for the surface when it gives no canvas.
	 */
	private static final int NO_CANVAS_DELAY = 20;

	private final GameView view;
	private final SurfaceHolder holder;
	private volatile boolean running;
	private volatile boolean paused;

	public DrawThread(GameView view, SurfaceHolder holder) {
		this.view = view;
		this.holder = holder;
	}

	/**
	 * A stop also wakes a paused thread, so that it ends.
	 */
	public synchronized void setRunning(boolean running) {
		this.running = running;
		notifyAll();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	@Override
	public void run() {
		while (running) {
			synchronized (this) {
				while (paused && running) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			if (!running) {
				break;
			}
			Canvas canvas = holder.lockCanvas();
			if (canvas == null) {
				try {
					sleep(NO_CANVAS_DELAY);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			try {
				synchronized (holder) {
					view.onDraw(canvas);
				}
			} finally {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}
}
