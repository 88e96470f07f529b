/*
 * Tests the puzzle game fragment and its GameView by setting the board directly and dispatching
 * touches at cell centres. openGame signs in, waits for the cached images, and keeps the fragment
 * and view in fields for the helpers. play sets the move count and starts the game, and refillWith
 * swaps the view's Random so new pieces come in a fixed order. Sounds are read back from "Playing
 * Sound ID [" log lines. Other checks cover score, moves, the game-over summary, music release,
 * redraw stop, navigation when the game cannot load or no one is signed in, and the review prompt.
 */
package com.gardenix.GardeNix.utilities.puzzlegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.fragments.PuzzleGameMainFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The puzzle game screen, its game view and the review prompt that Play Again asks for.
 * Pieces are written a (kind 0) to f (kind 5), one string a row.
 */
public class PuzzleGameTest extends AppTest {

    // No runs; swapping [0,2] and [0,3] lines up a, a, a in row 0, swapping [7,0] and [7,1] nothing
    private static final String[] ROW_RUN_BOARD = {"aabaceac", "bdfbdfbd", "ceaceace", "dfbdfbdf", "eaceacea", "fbdfbdfb", "aceaceac", "bdfbdfbd"};

    /**
     * Set by openGame, so every test calls openGame or play before using them.
     */
    private TabsActivity tabs;
    private PuzzleGameMainFragment fragment;
    private GameView gameView;

    @Before
    public void playableSounds() {

        // Robolectric's media player shadow needs media info for a data source; returning a
        // default for any source lets the game's music and sounds load.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    private void openGame() throws Exception {

        signIn("sam@example.com");
        tabs = startTabs();
        // The game needs eight images in the bitmap cache before it loads; removing one yields the
        // Game Not Loaded dialog tested below.
        waitUntil(() -> app.bitmapCache.size() == 8);
        fragment = (PuzzleGameMainFragment) show(tabs, "PuzzleGameMain", null);
        // The game view is the first child of the game's frame layout.
        gameView = (GameView) ((FrameLayout) fragment.getView().findViewById(R.id.fragment_puzzle_game)).getChildAt(0);
        waitUntil(() -> fragment.getView().findViewById(R.id.button_puzzle_game_play).isShown());
    }

    private void play(int moves) throws Exception {

        openGame();
        // Moves are set before Play, so the new game starts with that many.
        fragment.moves = moves;
        fragment.getView().findViewById(R.id.button_puzzle_game_play).performClick();
        // Clearing the log after Play means playedSounds counts only sounds from the game's moves.
        ShadowLog.clear();
    }

    private void setBoard(String... rows) {

        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < rows[row].length(); column++) {
                // A letter minus 'a' gives the piece kind, so 'c' becomes 2. Columns beyond a
                // short row string keep their old pieces.
                gameView.board[row][column] = rows[row].charAt(column) - 'a';
            }
        }
    }

    private String row(int row) {

        StringBuilder pieces = new StringBuilder();
        for (int piece : gameView.board[row]) {
            // The inverse of setBoard: kind 3 becomes 'd'.
            pieces.append((char) ('a' + piece));
        }
        return pieces.toString();
    }

    /**
     * New pieces come in the given kinds, in turn.
     */
    private void refillWith(final int... kinds) {

        gameView.random = new Random() {
            int next = 0;

            @Override
            public int nextInt(int bound) {
                // Ignores the bound and cycles through the given kinds. For example, refillWith(2,
                // 0, 3) yields c, a, d, then c again.
                return kinds[next++ % kinds.length];
            }
        };
    }

    private void touch(int action, int row, int column) {

        // Aims at the cell centre; column 2 gives boardLeft plus 2.5 cell widths.
        float x = gameView.boardLeft + (column + 0.5f) * gameView.cellSize;
        float y = gameView.boardTop + (row + 0.5f) * gameView.cellSize;
        gameView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void swipe(int fromRow, int fromColumn, int toRow, int toColumn) {

        // Only a down and an up event are sent, with no move events in between.
        touch(MotionEvent.ACTION_DOWN, fromRow, fromColumn);
        touch(MotionEvent.ACTION_UP, toRow, toColumn);
    }

    private static List<Integer> playedSounds() {

        List<Integer> sounds = new ArrayList<Integer>();
        for (ShadowLog.LogItem logItem : ShadowLog.getLogs()) {
            if (logItem.msg.startsWith("Playing Sound ID [")) {
                // "Playing Sound ID [" is 18 characters long, so the ID runs from index 18 to the
                // first ']'.
                sounds.add(Integer.parseInt(logItem.msg.substring(18, logItem.msg.indexOf(']'))));
            }
        }
        return sounds;
    }

    private View summary() {

        // The summary is the container holding the Play Again button.
        return (View) fragment.getView().findViewById(R.id.button_puzzle_game_play_again).getParent();
    }

    @Test
    public void playGameToSummaryWithLeaderboardThenPlayAgain() throws Exception {

        openGame();
        assertEquals("Play\n", texts(fragment.getView()));
        fragment.moves = 2;
        fragment.getView().findViewById(R.id.button_puzzle_game_play).performClick();
        assertFalse(fragment.getView().findViewById(R.id.button_puzzle_game_play).isShown());
        refillWith(2, 0, 3);

        setBoard(ROW_RUN_BOARD);
        // A swap that forms no run is undone and costs no move, so row 7 and the count of 2 stay
        // unchanged.
        swipe(7, 0, 7, 1);
        assertEquals(ROW_RUN_BOARD[7], row(7));
        assertEquals(2, gameView.movesRemaining);

        swipe(0, 2, 0, 3);
        // Row 0 becomes a a a b after the swap, and the three a's clear. The refill order c, a, d
        // fills columns 0 to 2 with nothing above them, which gives "cadbceac" and 30 points, 10
        // per piece.
        assertEquals("cadbceac", row(0));
        assertEquals(30, gameView.score);
        assertEquals(1, gameView.movesRemaining);

        setBoard(ROW_RUN_BOARD);
        // Resetting the board and swapping the same pair back makes the same run again: 30 more
        // points for 60, and the last move ends the game.
        swipe(0, 3, 0, 2);
        waitUntil(() -> texts(summary()).contains("daily"));
        // The rank and high score lines come from the backend's score response, so the test waits
        // for the "daily" text before comparing.
        assertEquals("Game Over\nYour Score\n60\nGlobal Rank\n2\nTotal Score\n60\nCurrent daily high score is 60\nPlay Again\n", texts(summary()));
        JSONArray scores = backend.state.getJSONArray("puzzleGameScores");
        assertEquals("sam@example.com", scores.getJSONObject(scores.length() - 1).getString("email"));
        assertEquals(60, scores.getJSONObject(scores.length() - 1).getInt("score"));

        // Play Again resets score and moves, and raises the review counter to 1 without prompting
        // yet.
        fragment.getView().findViewById(R.id.button_puzzle_game_play_again).performClick();
        assertFalse(summary().isShown());
        assertEquals(0, gameView.score);
        assertEquals(2, gameView.movesRemaining);
        assertTrue(gameView.gameInProgress);
        assertEquals(1, preferences().getInt("com.gardenix.GardeNix.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingTheGameReleasesItsMusicPlayer() throws Exception {

        openGame();
        // The player is private, so reflection reads it. It starts when the game opens and is
        // released, reaching END, when the screen is left.
        Field mediaPlayerField = PuzzleGameMainFragment.class.getDeclaredField("mediaPlayer");
        mediaPlayerField.setAccessible(true);
        MediaPlayer mediaPlayer = (MediaPlayer) mediaPlayerField.get(fragment);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());

        leave(tabs);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void leavingTheGameStopsRedrawingIt() throws Exception {

        openGame();
        leave(tabs);
        // The flag is cleared after leaving, then two seconds of looper time pass; no invalidation
        // means the redraw loop stopped.
        shadowOf(gameView).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shadowOf(gameView).wasInvalidated());
    }

    @Test
    public void withoutImagesGameNotLoadedLeadsToHomeDashboard() throws Exception {

        signIn("sam@example.com");
        tabs = startTabs();
        waitUntil(() -> app.bitmapCache.size() == 8);
        // Removing one piece image from the cache makes the fragment report Game Not Loaded, and
        // OK sends the user to the home dashboard.
        app.bitmapCache.remove(app.appContent.getJSONObject("styles").getString("puzzleGamePiece6RetinaImageUrl"));
        show(tabs, "PuzzleGameMain", null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Game Not Loaded", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HomeDashboard", requestedFragmentIds().get(requestedFragmentIds().size() - 1));
    }

    @Test
    public void signedOutPlayerIsSentToAccountOverview() throws Exception {

        tabs = startTabs();
        // With no one signed in, the game request is followed immediately by the account overview.
        show(tabs, "PuzzleGameMain", null);

        assertEquals(Arrays.asList("PuzzleGameMain", "AccountOverview"), requestedFragmentIds().subList(requestedFragmentIds().size() - 2, requestedFragmentIds().size()));
    }

    @Test
    public void newBoardHoldsNoRunsAndASwapWithoutRunIsUndone() throws Exception {

        play(15);
        for (int row = 0; row < GameView.BOARD_SIZE; row++) {
            for (int column = 2; column < GameView.BOARD_SIZE; column++) {
                // For every triple, the first check looks along rows, and the second swaps the
                // indexes to look down columns.
                assertFalse(gameView.board[row][column] == gameView.board[row][column - 1] && gameView.board[row][column] == gameView.board[row][column - 2]);
                assertFalse(gameView.board[column][row] == gameView.board[column - 1][row] && gameView.board[column][row] == gameView.board[column - 2][row]);
            }
        }

        setBoard(ROW_RUN_BOARD);
        swipe(7, 0, 7, 1);
        // Both swaps, one horizontal and one vertical, form no run, so each plays sound 1 then 2
        // and is undone, leaving moves and score untouched.
        swipe(7, 1, 6, 1);

        for (int row = 0; row < GameView.BOARD_SIZE; row++) {
            assertEquals(ROW_RUN_BOARD[row], row(row));
        }
        assertEquals(Arrays.asList(1, 2, 1, 2), playedSounds());
        assertEquals(15, gameView.movesRemaining);
        assertEquals(0, gameView.score);
    }

    @Test
    public void tappedSwapClearsColumnRunAndPiecesAboveFall() throws Exception {

        play(15);
        // Swapping [5,3] and [5,4] by two taps lines up a, a, a, a in column 3, rows 3 to 6
        setBoard("aceaceac", "bdfbdfbd", "ceaceace", "dfbafbdf", "eacaacea", "fbdfadfb", "aceaceac", "bdfbdfbd");
        refillWith(3, 0, 1, 3);

        // Tapping one cell and then its neighbour swaps them, just as a swipe does.
        touch(MotionEvent.ACTION_DOWN, 5, 3);
        touch(MotionEvent.ACTION_UP, 5, 3);
        touch(MotionEvent.ACTION_DOWN, 5, 4);
        touch(MotionEvent.ACTION_UP, 5, 4);

        StringBuilder column = new StringBuilder();
        for (int row = 0; row < GameView.BOARD_SIZE; row++) {
            column.append(row(row).charAt(3));
        }
        // The a, b and c above the run fall four rows; d, b, a and d come in from the top
        assertEquals("dbadabcb", column.toString());
        // Row 5 keeps its other pieces, with the b fallen into column 3 and the swapped f now at
        // column 4.
        assertEquals("fbdbfdfb", row(5));
        // Four cleared pieces at 10 each give 40, for one move and sounds 1 then 3.
        assertEquals(40, gameView.score);
        assertEquals(14, gameView.movesRemaining);
        assertEquals(Arrays.asList(1, 3), playedSounds());
    }

    @Test
    public void fallingPiecesThatLineUpClearAgainForDoublePoints() throws Exception {

        play(15);
        // Swapping [7,2] and [7,3] clears f, f, f in row 7; the e, e above fall beside the e at [7,3]
        setBoard("aceaceac", "bdfbdfbd", "ceaceace", "dfbdfbdf", "eaceacea", "fbdfbdfb", "aeeaceac", "ffefdfbd");
        refillWith(2, 0, 1, 3, 0, 5);

        swipe(7, 2, 7, 3);

        // The first clear of three scores 30. The cascade clears three more at double value, 60,
        // and plays sound 3 a second time.
        assertEquals(30 + 60, gameView.score);
        assertEquals(Arrays.asList(1, 3, 3), playedSounds());
        assertEquals("cdafceac", row(0));
        assertEquals("abdadfbd", row(7));
    }

    @Test
    public void gameEndsOnceTheLastMoveIsUsedAndTakesNoMoreSwaps() throws Exception {

        play(1);
        setBoard(ROW_RUN_BOARD);
        refillWith(2, 0, 3);

        // Swaps that form no run do not use up the single move, so the game continues until a real
        // match.
        swipe(7, 0, 7, 1);
        assertTrue(gameView.gameInProgress);
        swipe(0, 2, 0, 3);
        assertFalse(gameView.gameInProgress);
        assertTrue(summary().isShown());

        // After game over, swaps are ignored: row 1 stays as set, and sound 4 follows the final
        // clear.
        swipe(1, 0, 1, 1);
        assertEquals("bdfbdfbd", row(1));
        assertEquals(Arrays.asList(1, 2, 1, 3, 4), playedSounds());
        assertTrue(texts(summary()).startsWith("Game Over\nYour Score\n30\n"));
    }

    @Test
    public void thirdGamePlayAgainAsksForRatingThatOpensStorePage() throws Exception {

        // The counter starts at 2, so the first Play Again raises it to 3 and shows the rating
        // prompt.
        preferences().edit().putInt("com.gardenix.GardeNix.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 2).commit();
        play(1);
        setBoard(ROW_RUN_BOARD);
        swipe(0, 2, 0, 3);
        fragment.getView().findViewById(R.id.button_puzzle_game_play_again).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("How do you like this app so far?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Excellent", shadowOf(dialog).getTitle().toString());
        // Answering positively twice leads to an intent that views the app's store page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.example/store/apps/sparklewash", intent.getDataString());
    }
}
