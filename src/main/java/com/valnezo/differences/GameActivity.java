/*
 * Runs one level at a time. onCreate takes the current level from the shared GameService and hands
 * it to the GameView, which calls back through GameViewDelegate to refresh the score panel and
 * show the end-of-level popup. Dismissing the popup, or pressing its button, leads to next: it
 * replays a level whose gate is not opened, loads the following level, or ends the game and opens
 * EndGameActivity. A global-layout listener fits the score panel and the ad banner below the game
 * view, and switches to a small hint button over the game when the panel has no room.
 */
package com.valnezo.differences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnezo.differences.model.Game;
import com.valnezo.differences.model.Level;
import com.valnezo.differences.model.LevelInfo;
import com.valnezo.differences.service.GameDownloadManager;
import com.valnezo.differences.service.GameService;
import com.valnezo.differences.utils.AppUtils;
import com.valnezo.differences.utils.VoiceUtils;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdView;

import java.util.Random;

public class GameActivity extends Activity implements GameViewDelegate,
		AdListener, OnDismissListener {

	

	private GameView diffView;
	private PopupWindow pw;
	private AdView adView;
	/**
	 * Set when an ad request fails; the next playLevel retries the request.
	 */
	private boolean adsFailed;
	private GameDownloadManager gdm;
	/**
	 * True while the panel has no room and the hint button drawn over the game is used instead.
	 */
	private boolean hintOverGameEnabled;
	/**
	 * Banner heights for low, medium and high density, picked by getBannerHeight.
	 */
	int[] bannerSizes = new int[] {50, 60, 90 };

	@Override
	protected void onPause() {
		super.onPause();
		diffView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		diffView.resume();
		// Issues a new request on every resume, whether or not earlier requests failed.
		adView.loadAd(new AdRequest()); //retry showing ads
		adsFailed = false;

	}

	private void playLevel(Level level) {
		// Binds the level and this activity as delegate before updatePanel reads the game state.
		diffView = (GameView) findViewById(R.id.d1);
		diffView.setLevel(level);
		diffView.setDelegate(this);
		updatePanel();
		DifferencesApp.trackPageView(level.getInfo().getName());
		if (adsFailed){
			adView.loadAd(new AdRequest());
			adsFailed = false;
		}
		
		gdm.startDownload();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Sizes the hint button to a tenth of the game view width (48 pixels for a 480-pixel view) and
	 * pins it to the view's bottom-right corner. It is shown only while hints remain and the panel
	 * is hidden.
	 */
	private void updateHOGvisibility() {
		
		int gameWidth = findViewById(R.id.d1).getWidth();
		int w = gameWidth/10;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				w,w);
		params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.d1);
		params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.d1);

		findViewById(R.id.hintOverGame).setLayoutParams(params);
		
		GameService gs = DifferencesApp.getInstance().getGameService();
		Game game = gs.getGame();
		boolean visible = (game.getHints()>0) && hintOverGameEnabled;
		findViewById(R.id.hintOverGame).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Created before playLevel runs, because playLevel calls startDownload on it.
		gdm = new GameDownloadManager();
		// Requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.ivgame);

		adView = (AdView) this.findViewById(R.id.adView);
		adView.setAdListener(this);
		ViewTreeObserver treeObserver = findViewById(R.id.gameLayout)
				.getViewTreeObserver();
		// The listener fires after every layout pass. It sets new layout params only when the
		// measured panel height changes, because setting them requests another layout.
		if (treeObserver.isAlive()) {
			treeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int gameHeight = findViewById(R.id.gameLayout)
							.getHeight();
					int gameWidth = findViewById(R.id.gameLayout)
							.getWidth();
					int adHeight = adView.getHeight();

					// Space left under the game view and the banner, e.g. 800 - 645 - 75 = 80
					// pixels; negative when those two already fill the layout.
					int panelHeightEstimate = gameHeight
							- findViewById(R.id.d1).getHeight() - adHeight;

					// AT_MOST lets the panel report any height up to the estimate, while EXACTLY
					// forces it to the full layout width.
					int heightSpec = View.MeasureSpec.makeMeasureSpec(
							panelHeightEstimate,
							View.MeasureSpec.AT_MOST);
					int widthSpec = View.MeasureSpec.makeMeasureSpec(
							gameWidth, View.MeasureSpec.EXACTLY);

					View panel = findViewById(R.id.panel);
					
					int prev_h = panel.getHeight();
					
					panel.measure(widthSpec, heightSpec);
					int panelHeight = panel.getMeasuredHeight();
					
					if (prev_h!=panelHeight) {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								gameWidth,panelHeight
						);
						params.addRule(RelativeLayout.BELOW, R.id.d1);
						panel.setLayoutParams(params);	
					}
					
					View mHintOverGame = findViewById(R.id.hintOverGame);
					
					
					// Any nonzero height means the panel fits, so it replaces the hint button
					// overlay.
					if (panelHeight!=0) {
						panel.setVisibility(View.VISIBLE);
						mHintOverGame.setVisibility(View.GONE);
						hintOverGameEnabled = false;
					}
					// Zero height means no room for the panel, so play falls back to the hint
					// button over the game.
					if (panelHeight==0) {
						
						if (panel.getVisibility()==View.VISIBLE) {
							panel.setVisibility(View.GONE);
						}
						
						// Only on a change, as updateHOGvisibility sets new params too.
						if (!hintOverGameEnabled) {
							hintOverGameEnabled = true;
							updateHOGvisibility();
						}
					}
					
					// A zero banner height means no ad is showing, so the placeholder text is
					// shown instead.
					findViewById(R.id.adText).setVisibility(adHeight == 0 ? View.VISIBLE : View.GONE);
					// With negative space left, the banner is hidden entirely.
					if (panelHeightEstimate < 0){
						findViewById(R.id.adView).setVisibility(View.GONE);
					}
					
				} //end of onGlobalLayout
			});
		}

		GameService gs = DifferencesApp.getInstance().getGameService();
		Game game = gs.getGame();
		Level level = game.getCurrentLevel();
		playLevel(level);
	}

	@Override
	public void showPopup() {
		GameService gs = DifferencesApp.getInstance().getGameService();
		gs.onLevelOver(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup, null, false);
		int popup_width_pct = AppUtils.getDimension(R.dimen.popup_width);// % of the game view width
		int width = findViewById(R.id.d1).getWidth()*popup_width_pct/100;
		int popup_aspect = AppUtils.getDimension(R.dimen.popup_aspect);
		int height = width/popup_aspect;
		pw = new PopupWindow(layout, width, height, true);
		pw.setAnimationStyle(R.style.AnimationPopup);
		pw.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.hatchedback));
		pw.getBackground().setAlpha(200);

		View btn = layout.findViewById(R.id.popupButton);
		btn.getBackground().setAlpha(200);

		// Button size is a fraction of the popup width: popup_button_size 50 and aspect 300 give
		// 192 by 64 on a 384-pixel popup.
		float aspect = AppUtils.getDimension(R.dimen.big_button_aspect)/100.0f;
		float popup_button_size =AppUtils.getDimension(R.dimen.popup_button_size)/100.0f;
			
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (width * popup_button_size), (int) (width * popup_button_size
						/ aspect)
		);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		btn.setLayoutParams(params);
		
		Level level = DifferencesApp.getInstance().getGameService().getGame().getCurrentLevel();
		final int text;
		final int buttonText;

		// Three outcomes. All differences found, or gate opened without all found, both advance; a
		// gate not opened means a replay.
		if (level.isComplete()) {
			text = R.string.levelCompletedGood;
			buttonText = R.string.nextLevel;
		} else if (level.isGateOpened()) {
			text = R.string.levelCompleted;
			buttonText = R.string.nextLevel;
		} else {
			text = R.string.levelFailed;
			buttonText = R.string.replay;
		}
		
		// Plays voice clip 0 or 1, chosen at random, only for the partial-success case.
		if (level.isGateOpened() && !level.isComplete()) {
			Random r = new Random();
			int rand = r.nextInt(2);
			VoiceUtils.complete(rand);
		}
		
		
		TextView tv = (TextView) layout.findViewById(R.id.popupText);
		tv.setText(text);

		Button buttonView = (Button) layout.findViewById(R.id.popupButton);
		buttonView.setText(buttonText);

		
		// Centered on the game view and shifted up by the popup height over 2.2, e.g. 192 / 2.2
		// gives 87 pixels.
		pw.showAtLocation((View) findViewById(R.id.d1), Gravity.CENTER, 0,-(int)(pw.getHeight()/2.2)  );
		pw.setOnDismissListener(this);

	}

	@Override
	public void onDismiss() {
		next(null);
	}

	public void hint(View view) {
		diffView = (GameView) findViewById(R.id.d1);
		diffView.hint();
		updatePanel();
	}
	
	/**
	 * Counts levels completed at least once and adds one, so two completed entries display level
	 * 3.
	 */
	private int getLevelIndex(){
		GameService gs = DifferencesApp.getInstance().getGameService();
		Game game = gs.getGame();
		int levelId = 1;
		for (LevelInfo level : game.getLevels()) {
			if (level.getCompleteCount() > 0){
				levelId++;
			}
		}
		return levelId;
	}
	
	@Override
	public void updatePanel() {
		GameService gs = DifferencesApp.getInstance().getGameService();
		Game game = gs.getGame();

		Button hint = (Button) findViewById(R.id.hintBtn);
		hint.setText(String.valueOf(game.getHints()));
		
		updateHOGvisibility();
		
		if (game.getHints() > 0) {
			hint.setEnabled(true);
		} else {
			hint.setEnabled(false);
		}

		TextView score = (TextView) findViewById(R.id.score);
		score.setText(String.valueOf(game.getScore()));

		TextView progress = (TextView) findViewById(R.id.progress);
		// Percent of differences opened, rounded down by integer division: 3 of 7 gives 42 %.
		int prg = (game.getCurrentLevel().getOpenedCount() * 100)
				/ game.getCurrentLevel().getDifferences().size();
		progress.setText(String.valueOf(prg) + " %");

		
		int levelId = getLevelIndex();
		TextView level = (TextView) findViewById(R.id.level);
		level.setText(String.valueOf(levelId));

	}

	/**
	 * Lets the service end the game, then opens EndGameActivity and closes this one; a failure to
	 * start it is only logged.
	 */
	private void gameOver() {
		final GameService gs = DifferencesApp.getInstance().getGameService();
		gs.killGame(this);
		Intent myIntent = new Intent(this, EndGameActivity.class);

		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			VoiceUtils.click();
			startActivityForResult(myIntent, 0);
		} catch (Exception e) {
			Log.i("DifferencesApp", e.getLocalizedMessage());
		}
		finish();
	}

	public void next(View view) {

		VoiceUtils.click();
		
		
		GameService gs = DifferencesApp.getInstance().getGameService();
		final Game game = gs.getGame();

		// The listener is cleared before dismissing, otherwise onDismiss would call next a second
		// time.
		if (pw != null) {
			pw.setOnDismissListener(null);
			pw.dismiss();
			pw = null;
		}

		final Level level = game.getCurrentLevel();

		// A missing current level is logged and simply closes the activity.
		if (level == null) {
			DifferencesApp.trackEvent("error", "null level in activity", 0);
			finish();
		} else if (game.isOver()) {
			// Game-over events carry the level key as the value; the negative key further down
			// marks ending because no next level exists.
			DifferencesApp.trackEvent("game", "over", level.getInfo().getKey().intValue() );
			gameOver();
		} else {
			Level nextLevel = level;
			final LevelInfo info = level.getInfo();
			// Without an opened gate the same level is replayed; the event reports whole seconds
			// used, e.g. 45300 ms gives 45.
			boolean again = !level.isGateOpened();
			if (again) {
				DifferencesApp.trackEvent("again", level.getInfo().getName(),(int) level.getTimeUsed()/1000);
				nextLevel = gs.playAgain(level);
			} else {
				nextLevel = gs.loadNextLevel();
			}
			if (nextLevel == null) {
				DifferencesApp.trackEvent("game", "over", -info.getKey().intValue() );// no next level: the game is finished
				gameOver();
			} else {
				playLevel(nextLevel);
			}
		}
	}

	@Override
	public void onDismissScreen(Ad arg0) {

	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {
			// Only the flag is set here; playLevel issues the retry.
			adsFailed = true;
	}

	@Override
	public void onLeaveApplication(Ad arg0) {

	}

	@Override
	public void onPresentScreen(Ad arg0) {

	}

	@Override
	public void onReceiveAd(Ad arg0) {
		adsFailed = false;

	}

	/**
	 * Fixed status bar heights in pixels by density: 38 high, 25 medium, 19 low, and 25 for any
	 * other density.
	 */
	public int getStatusBarHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int statusHeight = 25;
	    
	    switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			statusHeight = 38;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			statusHeight = 25;
			break;
		case DisplayMetrics.DENSITY_LOW:
			statusHeight = 19;
			break;
		default:
			statusHeight = 25;
			break;
		}
	    return statusHeight;
	}
	
	/**
	 * Same density switch over bannerSizes: 90 high, 60 medium, 50 low, and 60 otherwise.
	 */
	public int getBannerHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int bannerHeight = bannerSizes[1];
	    
	    switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			bannerHeight = bannerSizes[2];
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			bannerHeight = bannerSizes[1];
			break;
		case DisplayMetrics.DENSITY_LOW:
			bannerHeight = bannerSizes[0];
			break;
		default:
			bannerHeight = bannerSizes[1];
			break;
		}
	    return bannerHeight;
	}
	

}
