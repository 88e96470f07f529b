/*
 * Walks the app from its launcher to the summary, on to the locations list, back to a summary with
 * the first car wash picked, and into the tabs, in one Robolectric test. Each activity is built
 * from the intent the one before it started, so the steps only work in this order. For each
 * screen, screen() prints the visible texts and saves a PNG. screenNumber is shared across those
 * calls and numbers both the printed heading and the file.
 */
package com.gardenix.GardeNix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.gardenix.GardeNix.activities.LaunchActivity;
import com.gardenix.GardeNix.activities.NetworkAppLocationsActivity;
import com.gardenix.GardeNix.activities.NetworkAppSummaryActivity;
import com.gardenix.GardeNix.activities.TabsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the app from its launcher, as a phone would run it, against
 * the backend stand-in. Prints what each screen shows and writes a screenshot of each under
 * target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart extends AppTest {

    /**
     * Incremented before use, so the first screen is 1 and each file's prefix matches its printed
     * heading.
     */
    private int screenNumber = 0;

    @Test
    public void start() throws Exception {

        // A user who signed in before (the sign-in screen is not part of this app)
        signIn("sam@example.com");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        screen("Launcher", launch);
        // The launcher starts the summary by itself. Its intent is passed on so that the new
        // activity gets the same extras.
        NetworkAppSummaryActivity summary = Robolectric.buildActivity(NetworkAppSummaryActivity.class, nextStartedActivity(launch)).setup().get();
        screen("Summary", summary);

        summary.findViewById(R.id.button_network_app_summary_select_car_wash).performClick();
        // The click only records the intent it started; nothing opens the next activity until it
        // is built here from that intent.
        NetworkAppLocationsActivity locations = Robolectric.buildActivity(NetworkAppLocationsActivity.class, nextStartedActivity(summary)).setup().get();
        screen("Locations", locations);
        // Picks the first row; locations then starts a new summary intent, which is built as a
        // fresh activity.
        shadowOf((ListView) locations.findViewById(R.id.listview_network_app_locations)).performItemClick(0);
        summary = Robolectric.buildActivity(NetworkAppSummaryActivity.class, nextStartedActivity(locations)).setup().get();
        screen("Summary with the first car wash picked", summary);

        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, nextStartedActivity(summary)).setup().get();
        screen("Start Washing: the first tab", tabs);
    }

    private static Intent nextStartedActivity(Activity activity) {

        // A one-element array lets the lambda store the intent, because it may only capture
        // effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the condition keeps it the
        // moment it is non-null; a second call would not see it again.
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private void screen(String name, Activity activity) throws Exception {

        // Let images and answers arrive before the screen is read
        for (int round = 0; round < 20; round++) {
            // Twenty rounds give 1 s of main-looper time and 400 ms of real sleep for background
            // answers to post back.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        View view = activity.getWindow().getDecorView();
        System.out.println("\n===== Screen " + (++screenNumber) + ": " + name + " =====\n" + texts(view));

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, screen 5 "Start Washing: the first tab" becomes
        // 5-start-washing-the-first-tab.png, because the colon and space form one non-letter run
        // and turn into a single hyphen.
        File file = new File("target/screens/" + screenNumber + "-" + name.replaceAll("[^A-Za-z]+", "-").toLowerCase() + ".png");
        // The path is relative to the working directory. mkdirs creates it on the first run and
        // just returns false once it exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("(screenshot: " + file + ")");
    }
}
