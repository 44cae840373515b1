/*
 * Runs the main menu screen. onCreate places four buttons as percentages of the display, shrinks
 * them on wider screens, and sets up a help overlay that shows only while the help button is
 * pressed. The new game and resume handlers log an analytics event, ask the game service to start
 * or resume a game, then launch GameActivity; feedback opens a rate-or-email dialog. refreshUI
 * runs on resume, on a new intent and when a launched activity returns, so the resume button shows
 * only when a saved game exists. The fields top, left, right and bottom must be set before
 * positionButton reads them.
 */
package com.valnezo.differences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnezo.differences.UI.MenuLayout;
import com.valnezo.differences.service.ConfigService;
import com.valnezo.differences.utils.AppUtils;
import com.valnezo.differences.utils.RateHelper;
import com.valnezo.differences.utils.VoiceUtils;

public class MenuActivity extends Activity {

    /**
     * Screen bounds in pixels: top and left stay 0, while right and bottom get the display width
     * and height in onCreate.
     */
    private int top = 0;
    private int left = 0;
    private int right;
    private int bottom;
    /**
     * Width multiplier for every menu button, computed in onCreate from the physical screen width.
     */
    private float scale;
    private int statusHeight;


    private void refreshUI() {
        Button buttonResume = (Button) findViewById(R.id.buttonResume);
        boolean exists = DifferencesApp.getInstance().getGameService().isGameExists(this);
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        buttonResume.setVisibility(exists ? View.VISIBLE : View.GONE);
    }

    // Reads a dimension resource as text and strips its two-letter unit suffix
    private float getDimension(int id) {
        String st =  getResources().getString(id);
        // For example, "40dp" gives 40; a text whose remainder is not a number throws
        // NumberFormatException.
        return Float.valueOf(st.substring(0, st.length() - 2));
    }

    /**
     * Width is a percentage of screen width times scale, and height follows from the aspect value
     * (width/height times 100). Example: on a 480x800 screen, with width 40, scale 1, aspect 200
     * and top 10: w=192, h=96, top=80, bottom=176.
     */
    private void positionButton(int buttonId, int widthId,
            int leftId, int topId, int rightId, int bottomId, int aspectId) {
        int width = right - left;
        int height = bottom - top;
        float w = width * getDimension(widthId) / 100 * scale;
        float h = w / getDimension(aspectId) * 100;
        // These locals shadow the fields, so this.top and the others still mean the screen bounds.
        int top, right, bottom, left;
        // A zero id means that anchor is unused, so the button is placed from the opposite edge.
        if (topId != 0) {
            top = (int)(this.top + height * getDimension(topId) / 100);
            bottom = (int)(top + h);
        } else {
            bottom = (int)(this.bottom - height * getDimension(bottomId) / 100);
            top = (int)(bottom - h);
        }
        if (leftId != 0) {
            left = (int)(this.left + width * getDimension(leftId) / 100);
            right = (int)(left + w);
        } else {
            right = (int)(this.right - width * getDimension(rightId) / 100);
            left = (int)(right - w);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int)w, (int)h);
        // Margins are measured from all four screen edges, which fixes the button at the computed
        // box.
        params.setMargins(left, top, this.right - right, this.bottom - bottom);
        findViewById(buttonId).setLayoutParams(params);

    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.menu);
        DifferencesApp.trackPageView("menu");
        final TextView help = (TextView) findViewById(R.id.helpText);
        help.setTypeface(AppUtils.getDefaultTypeface(this));
        Button helpButton = (Button) findViewById(R.id.buttonHelp);
        helpButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    help.setVisibility(View.VISIBLE);
                    VoiceUtils.click();
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    help.setVisibility(View.GONE);
                }
                // Returning false does not consume the touch, so the button still gets its normal
                // click handling.
                return false;
            }
        });

        bottom = getWindowManager().getDefaultDisplay().getHeight();
        right = getWindowManager().getDefaultDisplay().getWidth();

        float density = getResources().getDisplayMetrics().densityDpi;
        // right/density is the screen width in inches, and each inch beyond 3 takes away 10%.
        // Example: 720px at 240dpi is 3 inches, giving scale 1; 1280px at 160dpi is 8 inches,
        // giving 0.5.
        scale = 1 - Math.max(right / density  - 3, 0) * 0.1f;

        // The anchors are new game at left/top, resume at right/top, help at left/bottom and
        // feedback at right/bottom.
        positionButton(R.id.buttonNewGame, R.dimen.menu_new_width, R.dimen.menu_new_left,
                R.dimen.menu_new_top, 0, 0, R.dimen.menu_new_aspect);

        positionButton(R.id.buttonResume, R.dimen.menu_resume_width, 0, R.dimen.menu_resume_top,
                R.dimen.menu_resume_right, 0, R.dimen.menu_resume_aspect);

        positionButton(R.id.buttonHelp, R.dimen.menu_help_width, R.dimen.menu_help_left,
                0, 0, R.dimen.menu_help_bottom, R.dimen.menu_help_aspect);

        positionButton(R.id.buttonFeedback, R.dimen.menu_feedback_width, 0, 0,
                R.dimen.menu_feedback_right, R.dimen.menu_feedback_bottom, R.dimen.menu_feedback_aspect);

        ConfigService.update();

    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUI();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DifferencesApp.trackPageView("return");
        refreshUI();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from GameActivity re-checks whether a saved game exists.
        refreshUI();
    }

    private void runGame() {
        Intent myIntent = new Intent(this, GameActivity.class);
        // If GameActivity is already on the back stack, the activities above it are cleared
        // instead of a second copy being stacked.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        statusHeight = getWindowManager().getDefaultDisplay().getHeight() - MenuLayout.height;
        myIntent.putExtra("com.valnezo.differences.statusHeight", statusHeight);
        try {
            VoiceUtils.click();
            // A failed launch is only logged, and the menu stays on screen.
            startActivityForResult(myIntent, 0);
        } catch (Exception e) {
            Log.e("DifferencesApp", e.getLocalizedMessage());
        }

    }

    public void newGame(View view) {
        DifferencesApp.trackEvent("game", "new", 0);
        DifferencesApp.getInstance().getGameService().startGame(this);
        runGame();
    }

    public void resumeGame(View view) {
        DifferencesApp.trackEvent("game", "resume", 0);
        DifferencesApp.getInstance().getGameService().resumeGame(this);
        runGame();
    }



    /**
     * Only records the event; the overlay itself is driven by the touch listener.
     */
    public void help(View view) {
        DifferencesApp.trackEvent("game", "help", 0);
    }


    public void feedback(View view) {
        DifferencesApp.trackEvent("game", "feedback", 0);
        VoiceUtils.click();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inside the anonymous listeners, this refers to the listener, so the activity is captured
        // here.
        final MenuActivity activity = this;
        builder.setMessage(R.string.rateOrEmail)
        .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   RateHelper.goToStore(activity);
               }
           }).setNeutralButton(R.string.email, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   RateHelper.sendEmail(activity);
               }
           }).setCancelable(true);
            AlertDialog d = builder.create();
            d.show();
    }

}
