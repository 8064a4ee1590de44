/*
 * Stand-in for Play Games Services v2's AchievementsClient: keeps the player's unlocked
 * achievements and steps (logged under the tag "PlayGames"); the view is the Play Games app's
 * screen.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    private final Set<String> mUnlocked = new HashSet<>();
    private final Map<String, Integer> mSteps = new HashMap<>();

    public Task<Void> load(boolean forceReload) {
        return Task.forResult(null);
    }

    public Task<Intent> getAchievementsIntent() {
        return Task.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    public synchronized void unlock(String achievementId) {
        mUnlocked.add(achievementId);
        Log.i("PlayGames", "achievement " + achievementId + " unlocked");
    }

    /** Steps only ever go up: a lower count leaves the achievement as it is. */
    public synchronized void setSteps(String achievementId, int numSteps) {
        int steps = mSteps.merge(achievementId, numSteps, Math::max);
        Log.i("PlayGames", "achievement " + achievementId + ": " + steps + " steps");
    }
}
