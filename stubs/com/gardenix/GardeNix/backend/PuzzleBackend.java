/*
 * Part of the backend stand-in (see BackendServer): the puzzle game's scores and leaderboard.
 */
package com.gardenix.GardeNix.backend;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class PuzzleBackend {

    static void register(final BackendServer server) {

        final JSONObject state = server.state;

        // Records a finished game's score and answers where the player now stands: the rank of
        // the player's total among all players' totals, that total, and today's best game
        server.handle("/ws/mobile/savepuzzlegamescore.php", request -> {
            if (!AppContentBackend.isKnownApp(state, request.param("appid"))) {
                return BackendServer.result(true, "Unknown app");
            }
            if (server.authenticatedAccount(request) == null) {
                return BackendServer.result(true, "Not signed in");
            }
            String emailAddress = request.param("email").toLowerCase();
            String today = LocalDate.now().toString();
            JSONArray scores = state.getJSONArray("puzzleGameScores");
            scores.put(new JSONObject().put("email", emailAddress).put("score", Integer.parseInt(request.param("score"))).put("date", today));

            Map<String, Integer> cumulativeScores = new HashMap<String, Integer>();
            int dailyHighScore = 0;
            for (int index = 0; index < scores.length(); index++) {
                JSONObject gameScore = scores.getJSONObject(index);
                cumulativeScores.merge(gameScore.getString("email"), gameScore.getInt("score"), Integer::sum);
                if (gameScore.getString("date").equals(today)) {
                    dailyHighScore = Math.max(dailyHighScore, gameScore.getInt("score"));
                }
            }
            int cumulativeScore = cumulativeScores.get(emailAddress);
            int globalRank = 1;
            for (int otherCumulativeScore : cumulativeScores.values()) {
                if (otherCumulativeScore > cumulativeScore) {
                    globalRank = globalRank + 1;
                }
            }
            return BackendServer.result(false, null).put("globalRank", String.valueOf(globalRank)).put("cumulativeScore", String.valueOf(cumulativeScore)).put("dailyHighScore", String.valueOf(dailyHighScore));
        });
    }
}
