package com.gardenix.GardeNix.utilities;

import android.app.Fragment;
import android.content.Context;

/**
 * Asks once for a Google review, counted by the wash screens; a positive answer offers the
 * Google reviews page (googlereviews.googleReviewsUrl).
 */
public class GoogleReviewsManager extends RatingsPromptManager {

    public GoogleReviewsManager(Fragment fragment, Context context) {

        super(fragment, context, "GOOGLE_REVIEWS", "googlereviews", "googleReviewsUrl");
    }

    public void checkDisplayGoogleReviewsRatingsPrompt() {

        checkDisplayRatingsPrompt();
    }
}
