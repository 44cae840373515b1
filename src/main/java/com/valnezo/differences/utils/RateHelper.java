/*
 * Opens the store page for rating or a feedback email, playing a click sound and recording an
 * event through DifferencesApp. When the email can't be started, a dialog offers rating instead.
 */
package com.valnezo.differences.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.valnezo.differences.DifferencesApp;
import com.valnezo.differences.R;

/**
 * Helper for rating app
 */
public class RateHelper {

    /**
     * Show to store to rate app
     * @param context actual context
     */
    public static void goToStore(Context context){

        // Click to rate app button
        VoiceUtils.click();

        // Rate app
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DifferencesApp.MARKET_URL));
        // NEW_TASK lets this start from any Context, not only an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The event is recorded before the store opens, so it counts even if startActivity then
        // throws.
        DifferencesApp.trackEvent("game", "rate", 0);
        context.startActivity(intent);
    }

    /**
     * Send email to developer
     * @param context actual context
     */
    public static void sendEmail(final Context context){
        try{
            // Send email
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Recipient, subject and body all come from string resources.
            intent.setType("plain/text");
            String[] emailAddressList = new String[] {context.getString(R.string.feedbackEmail)};
            intent.putExtra(Intent.EXTRA_EMAIL, emailAddressList);
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedbackSubject));
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.feedbackBody));
            context.startActivity(intent);
            // Recorded only after startActivity returns, so a failed send records nothing.
            DifferencesApp.trackEvent("game", "email", 0);
        } catch (Exception e){
            // Click
            VoiceUtils.click();

            // No mail installed!
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Any exception while starting, such as no app for the send intent, leads here; the
            // positive button opens the store through goToStore, and the negative one only plays a
            // click.
            builder.setMessage(R.string.cannotSendMail)
                    .setNegativeButton(R.string.No,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    VoiceUtils.click();
                                }
                            }
                    )
                    .setPositiveButton(R.string.rate,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    goToStore(context);
                                }
                            }
                    );
            builder.show();
        }
    }
}
