package com.gardenix.GardeNix.utilities.puzzlegame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gardenix.GardeNix.fragments.PuzzleGameMainFragment;
import com.gardenix.GardeNix.utilities.AppManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The puzzle game: a square board of pieces drawn over the background image. Swapping two
 * neighbouring pieces so that three or more of a kind line up in a row or column clears them and
 * scores; the pieces above fall and new ones drop in from the top, and any runs this makes clear
 * in turn. A swap that lines up nothing is undone. When the moves of a game are used up, the
 * summary shows and the score goes to the leaderboard.
 */
public class GameView extends View {

    static final int BOARD_SIZE = 8;
    static final int EMPTY = -1;
    static final int POINTS_PER_PIECE = 10;

    private final PuzzleGameMainFragment fragment;

    Random random = new Random();
    int[][] board = new int[BOARD_SIZE][BOARD_SIZE];
    boolean gameStarted = false;
    boolean gameInProgress = false;
    int movesRemaining;
    int score;

    float cellSize;
    float boardLeft;
    float boardTop;

    private int selectedRow = EMPTY;
    private int selectedColumn = EMPTY;
    private int touchDownRow = EMPTY;
    private int touchDownColumn = EMPTY;
    private boolean splashScreenDisplayed = false;

    private final Bitmap backgroundBitmap;
    private final Bitmap[] pieceBitmaps;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cellRect = new RectF();

    public GameView(Context context, AttributeSet attributeSet, PuzzleGameMainFragment fragment) {
        super(context, attributeSet);
        Log.i("INFO", "Inside GameView Constructor...");

        this.fragment = fragment;

        // The fragment checks that all the game images are in the cache before it creates the view
        JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
        backgroundBitmap = AppManager.getInstance().bitmapCache.get(styles.optString("puzzleGameBackgroundImageUrl"));
        pieceBitmaps = new Bitmap[fragment.uniquePuzzlePieceCount];
        for (int pieceKind = 0; pieceKind < fragment.uniquePuzzlePieceCount; pieceKind++) {
            pieceBitmaps[pieceKind] = AppManager.getInstance().bitmapCache.get(styles.optString("puzzleGamePiece" + (pieceKind + 1) + "RetinaImageUrl"));
        }

        float density = getResources().getDisplayMetrics().density;
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(3 * density);
        selectionPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(20 * density);
        textPaint.setShadowLayer(4 * density, 0, 0, Color.BLACK);
    }

    public void startGame() {
        Log.i("INFO", "Start Game...");
        newGame();
    }

    public void resetGame() {
        Log.i("INFO", "Reset Game...");
        newGame();
    }

    private void newGame() {

        // The fragment's move count is the budget of every game, so it is copied, not used up
        movesRemaining = fragment.moves;
        score = 0;
        selectedRow = EMPTY;
        selectedColumn = EMPTY;

        // Each piece is drawn until it does not complete a run with the two before it, so a new
        // board holds no runs
        for (int row = 0; row < BOARD_SIZE; row++) {
            for (int column = 0; column < BOARD_SIZE; column++) {
                do {
                    board[row][column] = random.nextInt(fragment.uniquePuzzlePieceCount);
                } while ((column >= 2 && board[row][column - 1] == board[row][column] && board[row][column - 2] == board[row][column])
                        || (row >= 2 && board[row - 1][column] == board[row][column] && board[row - 2][column] == board[row][column]));
            }
        }

        gameStarted = true;
        gameInProgress = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        Log.i("INFO", "Game View Size [" + width + " x " + height + "]");

        // The score and moves line sits above the board
        float scoreLineHeight = textPaint.getTextSize() * 2;
        cellSize = Math.min(width, height - scoreLineHeight) / BOARD_SIZE;
        boardLeft = (width - cellSize * BOARD_SIZE) / 2;
        boardTop = scoreLineHeight + (height - scoreLineHeight - cellSize * BOARD_SIZE) / 2;

        // Only the view knows when it is laid out and ready, so it asks for the splash screen
        if (!splashScreenDisplayed) {
            splashScreenDisplayed = true;
            post(new Runnable() {
                @Override
                public void run() {
                    fragment.displaySplashScreen();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(backgroundBitmap, null, new Rect(0, 0, getWidth(), getHeight()), bitmapPaint);

        if (!gameStarted) {
            return;
        }

        for (int row = 0; row < BOARD_SIZE; row++) {
            for (int column = 0; column < BOARD_SIZE; column++) {
                cellRect.set(boardLeft + column * cellSize, boardTop + row * cellSize, boardLeft + (column + 1) * cellSize, boardTop + (row + 1) * cellSize);
                canvas.drawBitmap(pieceBitmaps[board[row][column]], null, cellRect, bitmapPaint);
                if (row == selectedRow && column == selectedColumn) {
                    canvas.drawRect(cellRect, selectionPaint);
                }
            }
        }

        float textBaseline = textPaint.getTextSize() * 1.4f;
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Score: " + score, boardLeft + cellSize / 4, textBaseline, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Moves: " + movesRemaining, boardLeft + BOARD_SIZE * cellSize - cellSize / 4, textBaseline, textPaint);
    }

    /**
     * A tap selects a piece and a tap on its neighbour swaps them; a swipe from a piece swaps it
     * with the neighbour in the swipe's direction.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!gameInProgress) {
            return false;
        }

        int row = (int) Math.floor((event.getY() - boardTop) / cellSize);
        int column = (int) Math.floor((event.getX() - boardLeft) / cellSize);

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {

            touchDownRow = row;
            touchDownColumn = column;

        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && isOnBoard(touchDownRow, touchDownColumn)) {

            if (row == touchDownRow && column == touchDownColumn) {

                if (Math.abs(row - selectedRow) + Math.abs(column - selectedColumn) == 1) {
                    swapPieces(selectedRow, selectedColumn, row, column);
                    selectedRow = EMPTY;
                    selectedColumn = EMPTY;
                } else {
                    selectedRow = row;
                    selectedColumn = column;
                }

            } else {

                // The neighbour lies along the axis that the finger moved along most
                int targetRow = touchDownRow;
                int targetColumn = touchDownColumn;
                if (Math.abs(row - touchDownRow) > Math.abs(column - touchDownColumn)) {
                    targetRow += Integer.signum(row - touchDownRow);
                } else {
                    targetColumn += Integer.signum(column - touchDownColumn);
                }
                if (isOnBoard(targetRow, targetColumn)) {
                    swapPieces(touchDownRow, touchDownColumn, targetRow, targetColumn);
                }
                selectedRow = EMPTY;
                selectedColumn = EMPTY;
            }
        }

        return true;
    }

    private boolean isOnBoard(int row, int column) {

        return row >= 0 && row < BOARD_SIZE && column >= 0 && column < BOARD_SIZE;
    }

    void swapPieces(int firstRow, int firstColumn, int secondRow, int secondColumn) {
        Log.i("INFO", "Swap Pieces [" + firstRow + "," + firstColumn + "] and [" + secondRow + "," + secondColumn + "]");

        exchangePieces(firstRow, firstColumn, secondRow, secondColumn);
        fragment.playSound(1);

        boolean[][] piecesInRuns = findRuns();

        if (piecesInRuns == null) {

            // Nothing lines up, so the pieces go back and no move is used
            exchangePieces(firstRow, firstColumn, secondRow, secondColumn);
            fragment.playSound(2);
            return;
        }

        movesRemaining = movesRemaining - 1;

        // Each round of falling pieces that lines up again scores more for each piece it clears
        int cascadeLevel = 1;
        while (piecesInRuns != null) {

            score = score + clearPieces(piecesInRuns) * POINTS_PER_PIECE * cascadeLevel;
            fragment.playSound(3);
            dropAndRefillPieces();

            piecesInRuns = findRuns();
            cascadeLevel = cascadeLevel + 1;
        }

        Log.i("INFO", "Score [" + score + "], Moves Remaining [" + movesRemaining + "]");

        if (movesRemaining == 0) {
            endGame();
        }
    }

    private void exchangePieces(int firstRow, int firstColumn, int secondRow, int secondColumn) {

        int firstPiece = board[firstRow][firstColumn];
        board[firstRow][firstColumn] = board[secondRow][secondColumn];
        board[secondRow][secondColumn] = firstPiece;
    }

    /**
     * Marks every piece that is part of three or more of a kind in a row or column; null when
     * there is none.
     */
    private boolean[][] findRuns() {

        boolean[][] piecesInRuns = new boolean[BOARD_SIZE][BOARD_SIZE];
        boolean runFound = false;

        for (int row = 0; row < BOARD_SIZE; row++) {
            for (int column = 0; column < BOARD_SIZE; column++) {

                if (column >= 2 && board[row][column] == board[row][column - 1] && board[row][column] == board[row][column - 2]) {
                    piecesInRuns[row][column] = piecesInRuns[row][column - 1] = piecesInRuns[row][column - 2] = true;
                    runFound = true;
                }
                if (row >= 2 && board[row][column] == board[row - 1][column] && board[row][column] == board[row - 2][column]) {
                    piecesInRuns[row][column] = piecesInRuns[row - 1][column] = piecesInRuns[row - 2][column] = true;
                    runFound = true;
                }
            }
        }

        return runFound ? piecesInRuns : null;
    }

    private int clearPieces(boolean[][] piecesInRuns) {

        int piecesCleared = 0;

        for (int row = 0; row < BOARD_SIZE; row++) {
            for (int column = 0; column < BOARD_SIZE; column++) {
                if (piecesInRuns[row][column]) {
                    board[row][column] = EMPTY;
                    piecesCleared = piecesCleared + 1;
                }
            }
        }

        return piecesCleared;
    }

    private void dropAndRefillPieces() {

        for (int column = 0; column < BOARD_SIZE; column++) {

            // The pieces left in the column fall to its bottom, keeping their order
            int landingRow = BOARD_SIZE - 1;
            for (int row = BOARD_SIZE - 1; row >= 0; row--) {
                if (board[row][column] != EMPTY) {
                    board[landingRow][column] = board[row][column];
                    landingRow = landingRow - 1;
                }
            }

            // New pieces fill the column from the top
            for (int row = landingRow; row >= 0; row--) {
                board[row][column] = random.nextInt(fragment.uniquePuzzlePieceCount);
            }
        }
    }

    private void endGame() {
        Log.i("INFO", "Game Over... Score [" + score + "]");

        gameInProgress = false;
        fragment.playSound(4);
        fragment.displayGameSummaryScreen(score);
        saveGameScore(score);
    }

    /**
     * Records the score for the user and hands the leaderboard figures in the answer to the
     * summary.
     */
    private void saveGameScore(int gameScore) {

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String webServiceUrl = "https://www.appbackend.example/ws/mobile/savepuzzlegamescore.php";

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("email", sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", ""));
        parameters.put("score", String.valueOf(gameScore));

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Save Puzzle Game Score) = [" + response.toString() + "]");

                try {

                    if (response.getBoolean("error")) {
                        Log.i("INFO", "Puzzle Game Score Not Saved... Response [" + response.toString() + "]");
                    } else {
                        fragment.updateLeaderboardStatistics(response.getString("globalRank"), response.getString("cumulativeScore"), response.getString("dailyHighScore"));
                    }

                } catch (JSONException jsonException) {
                    Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Puzzle Game Score)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(parameters), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
    }
}
