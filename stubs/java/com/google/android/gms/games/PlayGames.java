/*
 * Stand-in for Play Games Services v2's PlayGames: the clients of the one player on this device.
 */
package com.google.android.gms.games;

import android.app.Activity;

/**
 * Each getter ignores its activity, unlike Play Games, and returns one static client.
 */
public final class PlayGames {
    private static final GamesSignInClient SIGN_IN = new GamesSignInClient();
    private static final SnapshotsClient SNAPSHOTS = new SnapshotsClient();
    private static final LeaderboardsClient LEADERBOARDS = new LeaderboardsClient();
    private static final AchievementsClient ACHIEVEMENTS = new AchievementsClient();

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return SIGN_IN;
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return SNAPSHOTS;
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return LEADERBOARDS;
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return ACHIEVEMENTS;
    }
}
