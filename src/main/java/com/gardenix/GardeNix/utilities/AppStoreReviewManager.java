package com.gardenix.GardeNix.utilities;

import android.app.Fragment;
import android.content.Context;

/**
 * Asks once for an app store rating, counted by the puzzle game; a positive answer offers the
 * app's store page (app.googlePlayStoreUrl).
 */
public class AppStoreReviewManager extends RatingsPromptManager {

    public AppStoreReviewManager(Fragment fragment, Context context) {

        super(fragment, context, "APP_STORE_REVIEW", "app", "googlePlayStoreUrl");
    }

    public void checkDisplayAppStoreRatingsPrompt() {

        checkDisplayRatingsPrompt();
    }
}
