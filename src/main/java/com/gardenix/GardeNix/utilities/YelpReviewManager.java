package com.gardenix.GardeNix.utilities;

import android.app.Fragment;
import android.content.Context;

/**
 * Asks once for a Yelp review, counted by the wash screens; a positive answer offers the Yelp
 * review page that the content names (yelpreview.yelpReviewUrl).
 */
public class YelpReviewManager extends RatingsPromptManager {

    public YelpReviewManager(Fragment fragment, Context context) {

        super(fragment, context, "YELP_REVIEW", "yelpreview", "yelpReviewUrl");
    }

    public void checkDisplayYelpRatingsPrompt() {

        checkDisplayRatingsPrompt();
    }
}
