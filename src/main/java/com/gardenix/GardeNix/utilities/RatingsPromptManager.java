/*
 * Reads the interaction count and answered flag from shared preferences, shows a two-button
 * question when due, and on either answer saves the answered flag before chaining to a follow-up:
 * a review link or a feedback e-mail. A subclass only supplies the key part and the content object
 * and field that hold its review URL.
 */
package com.gardenix.GardeNix.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * Asks the user once for a rating. The screens count the user's interactions in
 * KEY_<prompt>_PROMPT_INTERACTION_COUNT; once that count has reached the threshold and the user
 * has not answered the prompt before, it asks how they like the app. A positive answer offers the
 * review page that the content names, a negative one a feedback e-mail to the car wash. The
 * Google, Yelp and app store review managers are this prompt with their own keys and page.
 */
public class RatingsPromptManager {

    /**
     * With the count at 2 nothing shows; at 3 or more the prompt shows unless it was answered.
     */
    private static final int PROMPT_INTERACTION_COUNT_THRESHOLD = 3;

    /**
     * Used only to start the review page or e-mail chooser; the context builds the dialogs and
     * reads and writes the preferences.
     */
    private Fragment fragment;
    private Context context;
    private String promptName;
    private String reviewPageContentObject;
    private String reviewPageUrlField;

    /**
     * Package-private, so only code in this package can construct one directly.
     */
    RatingsPromptManager(Fragment fragment, Context context, String promptName, String reviewPageContentObject, String reviewPageUrlField) {

        this.fragment = fragment;
        this.context = context;
        this.promptName = promptName;
        this.reviewPageContentObject = reviewPageContentObject;
        this.reviewPageUrlField = reviewPageUrlField;
    }

    void checkDisplayRatingsPrompt() {

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // For example, a prompt name of YELP_REVIEW reads
        // com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT; a key never written
        // reads as 0, which stays below the threshold.
        int interactionCount = sharedPreferences.getInt("com.gardenix.GardeNix.KEY_" + promptName + "_PROMPT_INTERACTION_COUNT", 0);
        boolean promptAnswered = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_" + promptName + "_PROMPT_ANSWERED", false);

        Log.i("INFO", "Ratings Prompt [" + promptName + "] Interaction Count [" + interactionCount + "] Answered [" + promptAnswered + "]");

        // This method only reads the count and never changes it.
        if (promptAnswered || interactionCount < PROMPT_INTERACTION_COUNT_THRESHOLD) {
            return;
        }

        // The dialog is cancelable by default, so dismissing it with Back saves nothing and the
        // prompt comes back on the next check.
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_RATE_APP_HOW_DO_YOU_LIKE") + "?");
        alert.setNegativeButton(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_ITS_OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("INFO", "Ratings Prompt [" + promptName + "] Answered [It's OK]");
                // Saved before the follow-up dialog, so declining that one still counts as
                // answered and the first question never returns.
                savePromptAnswered();
                dialog.dismiss();
                displayFeedbackPrompt();
            }
        });
        alert.setPositiveButton(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_ITS_GREAT"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("INFO", "Ratings Prompt [" + promptName + "] Answered [It's Great]");
                savePromptAnswered();
                dialog.dismiss();
                displayRatingPrompt();
            }
        });
        alert.show();
    }

    private void savePromptAnswered() {

        SharedPreferences.Editor editor = context.getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putBoolean("com.gardenix.GardeNix.KEY_" + promptName + "_PROMPT_ANSWERED", true);
        // commit writes synchronously, so a check made right after already sees the flag.
        editor.commit();
    }

    private void displayRatingPrompt() {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_EXCELLENT"));
        alert.setMessage(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_POSITIVE_RATING_PROMPT_BODY"));
        alert.setNegativeButton(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_NOT_NOW"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only dismisses; the answered flag was already saved by the first question.
                dialog.dismiss();
            }
        });
        alert.setPositiveButton(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_GIVE_RATING"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Read at tap time from the current app content, using the subclass's names, for
                // example object yelpreview and field yelpReviewUrl.
                String reviewPageUrl = AppManager.getInstance().appContent.optJSONObject(reviewPageContentObject).optString(reviewPageUrlField);
                Log.i("INFO", "Opening Review Page [" + reviewPageUrl + "]");
                // Started through the fragment rather than the context.
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reviewPageUrl)));
            }
        });
        alert.show();
    }

    private void displayFeedbackPrompt() {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_RATE_LOVE_TO_HEAR_MORE"));
        alert.setMessage(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_NEGATIVE_RATING_PROMPT_BODY"));
        alert.setNegativeButton(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_NOT_NOW"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setPositiveButton(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_GIVE_FEEDBACK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The recipient is read from the content's contact object at tap time.
                String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
                Log.i("INFO", "Opening Feedback Email To [" + emailAddress + "]");

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL takes an array, here of one address; the chooser lets the user pick
                // a mail app each time.
                emailIntent.setType("text/email");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
                fragment.startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }
        });
        alert.show();
    }
}
