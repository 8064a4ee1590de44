package com.valvizo.SexyAppFramework.GooglePlay;

/**
 * Forwards calls to the shared GameHelper. Each call does nothing unless a player is signed in.
 */
public class GooglePlayLeaderboard {
    // Submit a score to a leaderboard
    void Play_SubmitScoreToLeaderboard(int score, String LeaderboardId) {
        GameHelper.Instance().SubmitScoreToLeaderboard(score, LeaderboardId);
    }

    // Show a single leaderboard by its ID
    void Play_ShowLeaderboardView(String LeaderboardId) {
        GameHelper.Instance().ShowLeaderboardView(LeaderboardId);
    }

    void Play_ShowLeaderboardViewAll() {
        GameHelper.Instance().ShowLeaderboardViewAll();
    }
}
