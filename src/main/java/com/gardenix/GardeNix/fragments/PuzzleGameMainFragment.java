/*
 * Runs the puzzle game screen, choosing one of three paths when its view is created: it sends a
 * logged-out user to the account overview, shows an alert when the game images are not yet in the
 * bitmap cache, or builds the game. On the game path it stacks a GameView, a splash overlay and a
 * summary overlay in one FrameLayout, loads four sound effects into a SoundPool and, after one
 * second, starts a 25 ms redraw loop on a Handler. The GameView is built with this fragment, so it
 * can call the public hooks that show the splash or summary, fill in leaderboard text and play
 * sounds. Background music runs from onStart to onStop, while the redraw loop and the sound pool
 * are torn down in onDestroyView.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.gardenix.GardeNix.utilities.AppStoreReviewManager;
import com.gardenix.GardeNix.utilities.puzzlegame.GameView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class PuzzleGameMainFragment extends Fragment implements View.OnClickListener {
    MediaPlayer mediaPlayer;
    public int moves = 15;
    /**
     * Six matches the six piece image URLs that gameGraphicsLoaded requires in the cache.
     */
    public int uniquePuzzlePieceCount = 6;
    /**
     * Sample IDs returned by SoundPool.load, set only on the game path; playSound maps codes 1 to
     * 4 onto these four fields in declaration order.
     */
    int sound_swap;
    int sound_swap_invalid;
    int sound_swap_match;
    int sound_level_won;
    /**
     * Both overlays are inflated in onCreateView but attached to the frame only on the game path,
     * so on the other two paths they exist but are never shown.
     */
    private View splashScreenView;
    private View gameSummaryView;
    /**
     * Set in onAttachToContext and cleared in onDetach, so it is null once the fragment is
     * detached.
     */
    Context context;
    GameView gameView;
    FrameLayout frameLayout;
    SoundPool soundPool;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; it carries both the one-second delayed start and the repeating redraw.
     */
    Handler frameHandler = new Handler();

    // Class Constructor
    public PuzzleGameMainFragment() {
        // Required empty public constructor
    }
    /////////// API Version 23-or-higher onAttach() method ///////////
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PuzzleGameMainFragment onAttach(Context)...");
        // Both onAttach overloads go through onAttachToContext, so context is set whichever one
        // the platform calls.
        onAttachToContext(context);
    }
    /////////// API Version 22-or-lower onAttach() method ///////////
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PuzzleGameMainFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    private void onAttachToContext(Context context) {
        this.context = context;
    }
    @Override
    public void onStart() {

        super.onStart();
        Log.i("INFO", "Inside PuzzleGameMainFragment onStart...");

        // A new looping player is created on every start and stopped and released in onStop. Its
        // volume follows the current music-stream level.
        mediaPlayer = MediaPlayer.create(context, R.raw.mining_by_moonlight);
        mediaPlayer.setLooping(true);
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The float cast on the first operand keeps the division from being integer division,
        // which would give 0 for anything below maximum; for example, level 7 of 15 gives about
        // 0.467.
        float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.start();
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside PuzzleGameMainFragment onStop...");
        // A released player cannot be restarted, which is why onStart builds a fresh one each
        // time.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PuzzleGameMainFragment onCreate...");


    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PuzzleGameMainFragment onCreateView...");

        // Inflated with attachToRoot false, so they have no parent yet and can be added to the
        // game frame later.
        splashScreenView = inflater.inflate(R.layout.dialog_puzzle_game_splash, container, false);
        gameSummaryView = inflater.inflate(R.layout.dialog_puzzle_game_summary, container, false);

        return inflater.inflate(R.layout.fragment_puzzle_game_main, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PuzzleGameMainFragment onViewCreated...");

        // Defaults to false, so a missing flag is treated as logged out.
        boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", false);

        // Save the arguments for the AccountOverview Fragment, in case it needs to be displayed
        String preLoginFragmentID = getArguments().getString("FRAGMENT_ID");
        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if(!userLoggedIn) {

            HashMap<String, String> params = new HashMap<>();
            params.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentID);
            params.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            // The params map holds only strings, so the boolean is sent as "Y" or "N".
            params.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (preLoginIncludeBackButton? "Y" : "N"));
            params.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_TITLE", "Ready to Play?");
            params.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your own game account\nand see where you stack up\non the global leaderboard.");
            params.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Game Account Sign Up");
            params.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below to\ncreate your account and start playing.");
            params.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto start playing.");

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, params);
        } else if(!gameGraphicsLoaded()) {

            Context alertDialogContext;
            // context is null after onDetach, so the activity is used as the dialog's context
            // instead.
            if (context != null) {

                alertDialogContext = context;
            } else {

                alertDialogContext = getActivity();
            }

            final AlertDialog alertDialog = new AlertDialog.Builder(alertDialogContext).create();
            alertDialog.setTitle("Game Not Loaded");
            alertDialog.setMessage("Please either come back to this screen or exit the app, reopen it, and wait a few seconds before returning to this screen to ensure it loads properly.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    ((TabsActivity) getActivity()).displayFragment("HomeDashboard", "", false, null);
                }
            });
            alertDialog.show();
        } else {

            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_puzzle_game);

            // SoundPool.Builder exists only from API 21; older devices use the constructor with 10
            // streams on the music stream and source quality 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                soundPool = new SoundPool.Builder()
                        .setAudioAttributes(audioAttributes)
                        .setMaxStreams(10)
                        .build();
            } else {

                // Do this if Android API lower than Lollipop
                soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            }

            // load returns an ID at once while decoding continues in the background, so an early
            // play may make no sound.
            sound_swap = soundPool.load(context, R.raw.sfx_swap, 1);
            sound_swap_invalid = soundPool.load(context, R.raw.sfx_swap_invalid, 1);
            sound_swap_match = soundPool.load(context, R.raw.sfx_swap_match_bubbles, 1);
            sound_level_won = soundPool.load(context, R.raw.sfx_level_won, 1);

            // No attribute set is passed, and the fragment itself is handed to the view so it can
            // reach the hooks below.
            gameView = new GameView(context, null, this);
            gameView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            gameView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Children of a FrameLayout draw in the order they are added, so the splash and then
            // the summary, added later, sit on top of the game view.
            frameLayout.addView(gameView);

            // Set the Splash Screen Image
            String logoImageURL = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
            ImageView logoImageView = (ImageView) splashScreenView.findViewById(R.id.img_puzzle_game_logo);
            logoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            Picasso.with(context).load(logoImageURL).into(logoImageView);
            Button playButton = (Button) splashScreenView.findViewById(R.id.button_puzzle_game_play);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Clicked Play Button...");
                    splashScreenView.setVisibility(View.GONE);
                    gameView.startGame();
                }
            });

            frameLayout.addView(splashScreenView);
            // Added but hidden; it becomes visible only through displaySplashScreen.
            splashScreenView.setVisibility(View.GONE);

            // Set up the app store review manager
            final AppStoreReviewManager appStoreReviewManager = new AppStoreReviewManager(this, context);

            Button playAgainButton = (Button) gameSummaryView.findViewById(R.id.button_puzzle_game_play_again);
            playAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Clicked Play Again Button...");
                    gameSummaryView.setVisibility(View.GONE);

                    // The game is reset before the review prompt check, so the prompt appears over
                    // a fresh board.
                    gameView.resetGame();

                    // Attempt to display app store review prompt
                    appStoreReviewManager.checkDisplayAppStoreRatingsPrompt();
                }
            });

            frameLayout.addView(gameSummaryView);
            // Hidden until displayGameSummaryScreen shows it with a score.
            gameSummaryView.setVisibility(View.GONE);

            // Timer is here so the game screen has a chance to load before the first update
            frameHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initializeHandler();
                }
            }, 1000);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("INFO", "Inside PuzzleGameMainFragment onDestroyView...");
        // The redraw loop and the sounds belong to the game view made in onViewCreated.
        frameHandler.removeCallbacksAndMessages(null);
        // soundPool is null when the logged-out or not-loaded path was taken.
        if (soundPool != null) {
            soundPool.release();
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PuzzleGameMainFragment onDetach...");
        super.onDetach();
        // Clearing this is what makes the dialog code above fall back to getActivity().
        context = null;
    }
    /**
     * Removing any pending frameUpdate before posting keeps repeated calls from running two loops
     * side by side.
     */
    public synchronized void initializeHandler() {

        frameHandler.removeCallbacks(frameUpdate);
        frameHandler.postDelayed(frameUpdate, 25);
    }

    /**
     * Its synchronized run locks the Runnable object, not the fragment, so it does not share a
     * lock with initializeHandler or playSound.
     */
    private Runnable frameUpdate = new Runnable() {
        @Override
        public synchronized void run() {

            // Only one frameUpdate stays queued, even if the loop was also started elsewhere.
            frameHandler.removeCallbacks(frameUpdate);

            // invalidate asks the game view to redraw; a 25 ms period works out to about 40 frames
            // per second.
            gameView.invalidate();

            // Redraw every 25ms
            frameHandler.postDelayed(frameUpdate, 25);
        }
    };

    @Override
    public void onClick(View v) {
        Log.i("INFO", "Clicked View ID [" + v.getId() + "]");
    }

    public void displaySplashScreen() {
        Log.i("INFO", "Display Splash Screen");
        // Shows the overlay that was added hidden in onViewCreated; Play hides it again and starts
        // the game.
        splashScreenView.setVisibility(View.VISIBLE);
    }

    public void displayGameSummaryScreen(int gameScore) {
        Log.i("INFO", "Display Game Summary Screen... Score [" + gameScore + "]");

        ((TextView) gameSummaryView.findViewById(R.id.text_puzzle_game_summary_score_value)).setText(String.valueOf(gameScore));

        gameSummaryView.setVisibility(View.VISIBLE);

        // Increment the app store review interaction count
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing count starts at 0, so the first summary stores 1; a stored 3 becomes 4.
        int interactionCount = sharedPreferences.getInt("com.gardenix.GardeNix.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        interactionCount = interactionCount + 1;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("com.gardenix.GardeNix.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", interactionCount);
        // commit writes to disk at once on this thread and returns only when the write is done.
        editor.commit();
    }

    /**
     * Only fills in the summary's text fields; whether the summary is showing depends on
     * displayGameSummaryScreen.
     */
    public void updateLeaderboardStatistics(String globalRank, String globalScore, String dailyHighScore) {

        Log.i("INFO", "Update Leaderboard Statistics... Rank [" + globalRank + "], Total Score [" + globalScore + "]");
        ((TextView) gameSummaryView.findViewById(R.id.text_puzzle_game_summary_global_rank_value)).setText(globalRank);
        ((TextView) gameSummaryView.findViewById(R.id.text_puzzle_game_summary_cumulative_score_value)).setText(globalScore);
        ((TextView) gameSummaryView.findViewById(R.id.text_puzzle_game_summary_daily_high_score)).setText("Current daily high score is " + dailyHighScore);
    }

    // 1 = Swap Pieces
    // 2 = Swap Pieces Invalid
    // 3 = Pieces Matched
    // 4 = Level Won
    public synchronized void playSound(int soundInt) {

        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Sounds follow the music-stream level; level 5 of 15 plays at about 0.333 on both
        // channels.
        float normalizedVolume = currentVolume / maxVolume;

        // Priority 1, no loop, normal rate; any code outside 1 to 4 plays nothing but is still
        // logged below.
        if(soundInt == 1) soundPool.play(sound_swap, normalizedVolume, normalizedVolume, 1, 0, 1f);
        if(soundInt == 2) soundPool.play(sound_swap_invalid, normalizedVolume, normalizedVolume, 1, 0, 1f);
        if(soundInt == 3) soundPool.play(sound_swap_match, normalizedVolume, normalizedVolume, 1, 0, 1f);
        if(soundInt == 4) soundPool.play(sound_level_won, normalizedVolume, normalizedVolume, 1, 0, 1f);

        Log.i("INFO", "Playing Sound ID [" + soundInt + "], Volume [" + normalizedVolume + "], Actual Volume [" + currentVolume + "], Max Volume [" + maxVolume + "]");
    }

    private boolean gameGraphicsLoaded() {

        // optString returns an empty string for a missing key, so that URL is then looked up in
        // the cache as an empty key.
        String backgroundImageURL = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        String titleImageURL = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        String puzzlePieceOneImageURL = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        String puzzlePieceTwoImageURL = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        String puzzlePieceThreeImageURL = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        String puzzlePieceFourImageURL = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        String puzzlePieceFiveImageURL = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        String puzzlePieceSixImageURL = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");

        // &= does not short-circuit, so all eight cache checks run, and a single missing image
        // makes the result false.
        boolean imagesLoaded = true;

        // Background Image
        imagesLoaded &= AppManager.getInstance().bitmapCacheContainsImage(backgroundImageURL);
        // Title Image
        imagesLoaded &= AppManager.getInstance().bitmapCacheContainsImage(titleImageURL);
        // Puzzle Piece 1 Image
        imagesLoaded &= AppManager.getInstance().bitmapCacheContainsImage(puzzlePieceOneImageURL);
        // Puzzle Piece 2 Image
        imagesLoaded &= AppManager.getInstance().bitmapCacheContainsImage(puzzlePieceTwoImageURL);
        // Puzzle Piece 3 Image
        imagesLoaded &= AppManager.getInstance().bitmapCacheContainsImage(puzzlePieceThreeImageURL);
        // Puzzle Piece 4 Image
        imagesLoaded &= AppManager.getInstance().bitmapCacheContainsImage(puzzlePieceFourImageURL);
        // Puzzle Piece 5 Image
        imagesLoaded &= AppManager.getInstance().bitmapCacheContainsImage(puzzlePieceFiveImageURL);
        // Puzzle Piece 6 Image
        imagesLoaded &= AppManager.getInstance().bitmapCacheContainsImage(puzzlePieceSixImageURL);

        Log.i("INFO", "Game Graphics Loaded [" + imagesLoaded + "]");
        return imagesLoaded;
    }
}
