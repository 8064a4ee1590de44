/*
 * Stand-in for Play Games Services v2's LeaderboardsClient: keeps the player's best score per
 * leaderboard (logged under the tag "PlayGames"); the views are the Play Games app's screens.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    private final Map<String, Long> mBestScores = new HashMap<>();

    public synchronized void submitScore(String leaderboardId, long score) {
        long best = mBestScores.merge(leaderboardId, score, Math::max);
        Log.i("PlayGames", "leaderboard " + leaderboardId + ": score " + score + ", best " + best);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Task.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboardId", leaderboardId));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Task.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }
}
