/*
 * Shows a full-screen end-of-game screen that reports the size of the current game's level list
 * and logs a game-ended event with that count. It also sizes the rate button from the screen
 * width, and the button's handler opens the store page.
 */
package com.valnezo.differences;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnezo.differences.model.Game;
import com.valnezo.differences.service.GameService;
import com.valnezo.differences.utils.AppUtils;
import com.valnezo.differences.utils.RateHelper;

public class EndGameActivity extends Activity {

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		// Must come before setContentView, because Android rejects window feature requests after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.endgame);
		TextView msg = (TextView)findViewById(R.id.gameOverLabel2);
		GameService gs = DifferencesApp.getInstance().getGameService();
		Game game = gs.getGame();
		int levels =game.getLevels().size();
		msg.setText(String.format(getString(R.string.levelsCompleted),levels));
		DifferencesApp.trackEvent("game", "ended", levels);
		
		// size the rate button relative to the screen width
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth(); 
		// Dimensions are read as hundredths: endgame_button_width 60 on a 480-pixel screen gives a
		// 288-pixel button, and aspect 300 (3.00) gives a height of 96.
		float width = AppUtils.getDimension(R.dimen.endgame_button_width)/100.0f;
		float aspect = AppUtils.getDimension(R.dimen.big_button_aspect)/100.0f;
		int buttonWidth = (int) (screenWidth * width);
		int buttonHeight = (int) (screenWidth * width / aspect);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			buttonWidth,buttonHeight
		);
		params.gravity = Gravity.CENTER;
		findViewById(R.id.endGameRateButon).setLayoutParams(params);
	}

	/**
	 * Public with a View parameter so it can serve as a click handler.
	 */
	public void rate(View view) {
		RateHelper.goToStore(getApplicationContext());
	}

}
