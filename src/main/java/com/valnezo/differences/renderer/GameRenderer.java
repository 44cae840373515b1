/*
 * Draws the game board: the base image twice, one copy above the other, with the pictures of the
 * differences placed over one copy or the other. It also draws blink-and-highlight effects for
 * found differences, ripple rings at misses, and animated circles at the end. Every animation
 * reads nowTime, so setNowTime must run before each frame's render calls. endTime marks when the
 * level ended. setLevel must come first, since it sets the shift, gradient and paints, and a game
 * state must be set before renderDifferences switches on it. Once endTime is set and the state is
 * SHOWING_FAILURES, renderDifferences moves to SHOWING_ALL after each failed difference has had
 * its postmortem slot.
 */
package com.valnezo.differences.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.WindowManager;

import com.valnezo.differences.DifferencesApp;
import com.valnezo.differences.R;
import com.valnezo.differences.model.Difference;
import com.valnezo.differences.model.Level;
import com.valnezo.differences.utils.VoiceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameRenderer {
	/**
	 * Outset in pixels of each circle around a difference's box.
	 */
	public static final int CIRCLE_ROUND = 5;

	/**
	 * Pixels between the upper and the lower copy of the image.
	 */
	public static final int gap = 2;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Bitmap ripple;
	private final Bitmap highlight;
	private Paint missPaint = new Paint();
	private Paint circlePaint;
	private Paint yellowPaint;

	/**
	 * Time each difference was tapped; renderBlink removes an entry once blinkDuration has passed.
	 */
	private final Map<Difference, Date> found = new HashMap<Difference, Date>();
	/**
	 * Adds and the render loop lock on this list itself.
	 */
	private final List<Miss> misses = new ArrayList<Miss>();
	private int shift;
	private Rect gradientRect;
	private Paint gradientPaint;

	private Comparator<Miss> missComparator = new Comparator<Miss>() {

		@Override
		public int compare(Miss lhs, Miss rhs) {
			// первый где более свежий
			return rhs.getDate().compareTo(lhs.getDate());
		}
	};

	private static final int missDuration = 1000;

	/**
	 * Length in ms of each failed difference's slot in the postmortem sequence.
	 */
	public static final int missPostmortemDuration = 1600;

	private GameState gameState;

	/**
	 * The sine argument is milliseconds divided by this value, so one full pulse takes about 2π *
	 * 800 ≈ 5027 ms.
	 */
	private static final float CIRCLE_PERIOD = 800;

	/**
	 * 600 divided by the display width, e.g. 0.5 on a 1200 px wide screen; it scales the spacing
	 * of the ripple rings.
	 */
	public float zoom;
	private long nowTime;

	private long endTime;

	/**
	 * Postmortem slot for which the sound last played; -1 makes the first slot play.
	 */
	private int lastPostmortem;

	private static final int blinkDuration = 650;
	private static final int blinkPeriod = 150;

	public GameRenderer(Context context) {
		ripple = BitmapFactory.decodeResource(context.getResources(), R.drawable.ripple);
		highlight = BitmapFactory.decodeResource(context.getResources(), R.drawable.highlight);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		zoom = 600f / wm.getDefaultDisplay().getWidth();
	}

	public void setLevel(Level level) {
		// For example, an image 400 px high gives shift 402.
		shift = level.getBaseImage().getHeight() + gap;
		found.clear();
		misses.clear();
		endTime = 0;
		lastPostmortem = -1;

		int c1 = Color.argb(0, 0, 0, 0);
		int c2 = Color.argb(100, 0, 0, 0);

		// Bottom edge of the lower copy; the gradient covers its last 5 px, going from transparent
		// to alpha 100 downwards.
		int btm = level.getBaseImage().getHeight() * 2 + gap;

		gradientRect = new Rect(0, btm - 5, level.getBaseImage().getWidth(), btm);
		gradientPaint = new Paint();

		LinearGradient g = new LinearGradient(0, gradientRect.top, 0, gradientRect.bottom, c1,
				c2, Shader.TileMode.CLAMP);
		gradientPaint.setShader(g);

		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.STROKE);

		yellowPaint = new Paint();
		yellowPaint.setAlpha(200);
		yellowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));

	}

	/**
	 * At nowTime == endTime the sine is 0, which gives 128.
	 */
	public int alpha() {
		// 0..255..0
		return (int) (128 * (Math.sin((nowTime - endTime) / CIRCLE_PERIOD) + 1));
	}

	interface ColorHelper {
		int foundCircleColor = Color.GREEN;
		int failedCircleColor = Color.RED;
		int hintedCircleColor = Color.YELLOW;
	}

	/**
	 * The same base image is drawn on both halves; differences are drawn over it.
	 */
	public void renderImages(Canvas canvas, Level level) {
		canvas.drawBitmap(level.getBaseImage(), 0, 0, paint);
		canvas.drawBitmap(level.getBaseImage(), 0, shift, paint);
	}

	// показ изображений
	private void renderNormal(Canvas canvas, Difference diff) {
		// не показываем найденные

		if (diff.isFound() || diff.isHinted()) {
			return;
		}
		// Found and hinted differences are no longer drawn, so both halves show the base image
		// there.
		PointF a = diff.getOrigin();
		Bitmap img = diff.getImage();
		canvas.drawBitmap(img, a.x, a.y + (!diff.isPositive() ? shift : 0), paint);
	}

	// моргание при клике
	private void renderBlink(Canvas canvas, Difference diff) {
		// The caller must check that found holds this difference. The entry is dropped after 650
		// ms, but this frame is still drawn.
		long duration = nowTime - found.get(diff).getTime();
		if (duration > blinkDuration) {
			found.remove(diff);
		}
		// The image switches halves every 75 ms: a duration of 100 gives 100 % 150 = 100 > 75, so
		// it goes on the lower copy.
		boolean topLayer = (duration % blinkPeriod) > blinkPeriod / 2;

		PointF a = diff.getOrigin();
		Bitmap img = diff.getImage();
		canvas.drawBitmap(img, a.x, a.y + (topLayer ? shift : 0), paint);

		Rect src = new Rect(0, 0, highlight.getWidth(), highlight.getHeight());

		float dx = diff.getBoxA().width() / 2;
		float dy = diff.getBoxA().height() / 2;

		// The highlight covers the box grown by half its size on each side, i.e. twice its width
		// and height.
		RectF d1 = new RectF(diff.getBoxA().left - dx, diff.getBoxA().top - dy, diff.getBoxA().right
				+ dx, diff.getBoxA().bottom + dy);
		RectF d2 = new RectF(diff.getBoxB().left - dx, diff.getBoxB().top - dy, diff.getBoxB().right
				+ dx, diff.getBoxB().bottom + dy);
		canvas.drawBitmap(highlight, src, d1, yellowPaint);
		canvas.drawBitmap(highlight, src, d2, yellowPaint);

	}

	// отображение двух разных изображений в одном месте сугубо для выделения
	// область-диффа
	// // показ обоих изображений одновременно (их уравнивание)
	private void renderHighlightImage(Canvas canvas, Difference diff, int alpha) {
		// Cross-fades the image: alpha on its own half and 255 - alpha on the other. The shared
		// paint is reset to 255 afterwards.
		PointF a = diff.getOrigin();
		paint.setAlpha(alpha);
		Bitmap img = diff.getImage();
		canvas.drawBitmap(img, a.x, a.y + (!diff.isPositive() ? shift : 0), paint);
		paint.setAlpha(255 - alpha);
		canvas.drawBitmap(diff.getImage(), a.x, a.y + (diff.isPositive() ? shift : 0), paint);
		paint.setAlpha(255);
	}

	private void renderHighlightImage(Canvas canvas, Difference diff) {
		renderHighlightImage(canvas, diff, alpha());
	}

	private void renderHighlightCircle(Canvas canvas, Difference diff, int alpha) {
		// отображение обводки области диффа (неудачные будут мигать и чуть
		// больше размером, желтые меньше и медленнее, зеленые еще меньше)
		// инициал'мерцание'

		int color;
		float baseWidth; // базовая ширина
		float extraWidth; // добавка к базовой ширине

		// Hinted is checked before failed, so a difference with both flags gets the yellow style.
		if (diff.isHinted()) {
			color = ColorHelper.hintedCircleColor;
			baseWidth = 1;
			extraWidth = 2;
		} else if (diff.isFailed()) {
			color = ColorHelper.failedCircleColor;
			baseWidth = 2;
			extraWidth = 1;
		} else {
			color = ColorHelper.foundCircleColor;
			baseWidth = 1;
			extraWidth = 2;
		}

		circlePaint.setColor(color);
		// Stroke width grows from baseWidth to baseWidth + extraWidth as alpha goes from 0 to 255.
		circlePaint.setStrokeWidth(baseWidth + extraWidth * alpha / 255);

		// Each difference starts its arc at a different angle, e.g. 90° for index 2.
		float startAngle = 45 * (index(diff)); // TODO to field
		// At alpha 128 the sweep is about 361°, so the arc forms a full ring from about half alpha
		// upwards.
		float sweepAngle = 720f * alpha / 255;

		RectF rA = new RectF(diff.getBoxA());
		rA.inset(-CIRCLE_ROUND, -CIRCLE_ROUND);
		canvas.drawArc(rA, startAngle, sweepAngle, false, circlePaint);
		RectF rB = new RectF(diff.getBoxB());
		rB.inset(-CIRCLE_ROUND, -CIRCLE_ROUND);
		canvas.drawArc(rB, startAngle, sweepAngle, false, circlePaint);
	}

	/**
	 * Reads the level from the app singleton rather than taking it from the caller; indexOf gives
	 * -1 when diff is not in that level.
	 */
	private int index(Difference diff) {
		List<Difference> differences = DifferencesApp.getInstance().getGameService().getGame()
				.getCurrentLevel().getDifferences();
		return differences.indexOf(diff);
	}

	private void renderHighlightCircle(Canvas canvas, Difference diff) {
		renderHighlightCircle(canvas, diff, alpha());
	}

	/**
	 * The time since the end cycles over failedCount * 1600 ms. For example, with 3 failed and v =
	 * 2000, totalUnits = 1.25: index 0 gets min(318, 255) = 255, index 1 gets 63, and index 2 is
	 * negative and not drawn. Each new integer slot plays the zap sound once.
	 */
	public int postmortemAlpha(Level level, Difference diff) {
		int alpha = 0;
		int i = level.getFailedDiffs().indexOf(diff);
		if (i >= 0) {
			int v = (int) (nowTime - endTime);
			v = v % (level.getFailedCount() * missPostmortemDuration);
			// 0..1..2..
			float totalUnits = (float) v / missPostmortemDuration;
			if (lastPostmortem != (int) totalUnits) {
				lastPostmortem = (int) totalUnits;
				VoiceUtils.zap();
			}
			alpha = (int) ((totalUnits - i) * 255);
			alpha = Math.min(alpha, 255);

		}
		return alpha;
	}

	// постмортем
	public void renderPostmortemCircle(Canvas canvas, Level level, Difference diff) {
		int postmortemAlpha = postmortemAlpha(level, diff);
		if (postmortemAlpha > 0) {
			renderHighlightCircle(canvas, diff, postmortemAlpha);
		}
	}

	// постмортем
	public void renderPostmortemImage(Canvas canvas, Level level, Difference diff) {
		int postmortemAlpha = postmortemAlpha(level, diff);
		if (postmortemAlpha > 0) {
			PointF a = diff.getOrigin();
			paint.setAlpha(postmortemAlpha);

			Bitmap img = diff.getImage();
			canvas.drawBitmap(img, a.x, a.y + (!diff.isPositive() ? shift : 0), paint);

			paint.setAlpha(255);
		}
	}

	public void renderDifferences(Canvas canvas, Level level) {
		List<Difference> differences = level.getDifferences();

		// The state changes once the elapsed time passes every slot; with a failed count of 0, any
		// elapsed time switches it.
		if (endTime != 0 && gameState != GameState.SHOWING_ALL) {
			int v = (int) (nowTime - endTime);
			if (v > (level.getFailedCount() * missPostmortemDuration)) {
				setGameState(GameState.SHOWING_ALL);
			}
		}

		// The images are drawn in a first pass so that the circles and blinks of the second pass
		// land on top of them.
		for (Difference diff : differences) {

			switch (gameState) {

			case SHOWING_FAILURES:
				renderPostmortemImage(canvas, level, diff);
				break;

			case NORMAL:
				// Blinking differences are skipped here because renderBlink draws them in the
				// second pass.
				if (!found.containsKey(diff)) {
					renderNormal(canvas, diff);
				}
				break;

			case SHOWING_ALL:
				renderHighlightImage(canvas, diff);
				break;

			}
		}

		// редерим круги/моргалки - этим поверх
		switch (gameState) {
		case SHOWING_FAILURES:
			for (Difference diff : differences) {
				renderPostmortemCircle(canvas, level, diff);
			}
			break;

		case NORMAL:
			for (Difference diff : differences) {
				if (found.containsKey(diff)) {
					renderBlink(canvas, diff);
				}
			}
			break;

		case SHOWING_ALL:
			for (Difference diff : differences) {
				renderHighlightCircle(canvas, diff);
			}
			break;
		}

	}

	// миссы
	public void renderMisses(Canvas canvas) {
		// Returns early without taking the lock.
		if (misses.size() == 0)
			return;

		synchronized (misses) {
			ArrayList<Miss> toDelete = null;
			for (Miss miss : misses) {
				long duration = nowTime - miss.getDate().getTime();
				// Each miss draws three rings, each delayed by 300 * zoom. At duration 500 and
				// zoom 0.5 their diameters are 500, 350 and 200, and alpha is (1.1 - 0.5) * 255 =
				// 153.
				for (int i = 0; i < 3; i++) {
					float r = duration - i * 300f * zoom;
					missPaint.setAlpha((int) ((1.1 - (float) duration / missDuration) * 255));
					Rect src = new Rect(0, 0, ripple.getWidth(), ripple.getHeight());
					RectF dst = new RectF(miss.getPoint().x - r / 2,
							miss.getPoint().y - r / 2, miss.getPoint().x + r / 2,
							miss.getPoint().y + r / 2);

					canvas.drawBitmap(ripple, src, dst, missPaint);
					// An expired miss is added once per ring; removeAll removes every copy.
					if (duration > missDuration) {
						if (toDelete == null) {
							toDelete = new ArrayList<Miss>();
						}
						toDelete.add(miss);

					}
				}
			}

			if (toDelete != null) {

				// When something has expired, the list is also sorted newest first, and everything
				// after the three newest is dropped.
				if (misses.size() > 3) {
					Collections.sort(misses, missComparator);
					for (int i = 3; i < misses.size(); i++) {
						toDelete.add(misses.get(i));
					}
				}

				misses.removeAll(toDelete);
			}
		}

	}

	public void drawLevelGradient(Level level, Canvas canvas) {
		canvas.drawRect(gradientRect, gradientPaint);
	}

	/**
	 * Must be in milliseconds on the same clock as Date.getTime(), since the found and miss
	 * timestamps are subtracted from it.
	 */
	public void setNowTime(long nowTime) {
		this.nowTime = nowTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * True when no blink or ripple is running.
	 */
	public boolean hasNoFoundsAndNoMisses() {
		return found.size() == 0 && misses.size() == 0;
	}

	public void addMissPoint(PointF point) {
		synchronized (misses) {
			misses.add(new Miss(new Date(), point));
		}
	}

	public void addFound(Difference diff) {
		found.put(diff, new Date());
	}

	public void setGameState(GameState state) {
		this.gameState = state;
	}

	public GameState getGameState() {
		return gameState;
	}

	public enum GameState {
		NORMAL, SHOWING_FAILURES, SHOWING_ALL
	}

}
