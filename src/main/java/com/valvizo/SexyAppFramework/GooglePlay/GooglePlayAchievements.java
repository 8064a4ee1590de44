/*
 * Package-private achievement calls, each forwarding unchanged to the GameHelper object returned
 * by Instance().
 */
package com.valvizo.SexyAppFramework.GooglePlay;

public class GooglePlayAchievements {
    void Play_ShowAchievementView() {
        GameHelper.Instance().ShowAchievementView();
    }

    void Play_ResetAchievements() {
        GameHelper.Instance().ResetAchievements();
    }

    /**
     * Neither argument is checked here, so any range or null handling rests with GameHelper.
     */
    void Play_QueueAchievement_Percentage(String achievementID, float percentage) {
        GameHelper.Instance().QueueAchievement_Percentage(achievementID, percentage);
    }
}
