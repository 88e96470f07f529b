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
 * Asks the user once for a Yelp review. The wash screens count the user's interactions in
 * KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT; once that count has reached the threshold and the
 * user has not answered the prompt before, it asks how they like the app. A positive answer offers
 * the Yelp review page that the content names (yelpreview.yelpReviewUrl), a negative one a
 * feedback e-mail to the car wash.
 */
public class YelpReviewManager {

    private static final int PROMPT_INTERACTION_COUNT_THRESHOLD = 3;

    private Fragment fragment;
    private Context context;

    public YelpReviewManager(Fragment fragment, Context context) {

        this.fragment = fragment;
        this.context = context;
    }

    public void checkDisplayYelpRatingsPrompt() {

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        int interactionCount = sharedPreferences.getInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        boolean promptAnswered = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_ANSWERED", false);

        Log.i("INFO", "Yelp Review Prompt Interaction Count [" + interactionCount + "] Answered [" + promptAnswered + "]");

        if (promptAnswered || interactionCount < PROMPT_INTERACTION_COUNT_THRESHOLD) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_RATE_APP_HOW_DO_YOU_LIKE") + "?");
        alert.setNegativeButton(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_ITS_OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("INFO", "Yelp Review Prompt Answered [It's OK]");
                savePromptAnswered();
                dialog.dismiss();
                displayFeedbackPrompt();
            }
        });
        alert.setPositiveButton(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_ITS_GREAT"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("INFO", "Yelp Review Prompt Answered [It's Great]");
                savePromptAnswered();
                dialog.dismiss();
                displayRatingPrompt();
            }
        });
        alert.show();
    }

    private void savePromptAnswered() {

        SharedPreferences.Editor editor = context.getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putBoolean("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_ANSWERED", true);
        editor.commit();
    }

    private void displayRatingPrompt() {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_EXCELLENT"));
        alert.setMessage(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_POSITIVE_RATING_PROMPT_BODY"));
        alert.setNegativeButton(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_NOT_NOW"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setPositiveButton(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_GIVE_RATING"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                String yelpReviewUrl = AppManager.getInstance().appContent.optJSONObject("yelpreview").optString("yelpReviewUrl");
                Log.i("INFO", "Opening Yelp Review Page [" + yelpReviewUrl + "]");
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(yelpReviewUrl)));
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

                String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
                Log.i("INFO", "Opening Feedback Email To [" + emailAddress + "]");

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/email");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
                fragment.startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }
        });
        alert.show();
    }
}
