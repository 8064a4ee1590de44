/*
 * Turns per-activity lifecycle callbacks into application-level resume and pause notifications by
 * tracking activities in a set. The first activity added by onActivityStarted fires
 * APPLICATION_RESUME, and removing the last one in onActivityStopped fires APPLICATION_PAUSE.
 * Registration happens in the constructor only when the application context is an Application;
 * otherwise every field stays null and isRunning reports false. destroy clears this state on the
 * UI thread.
 */
package csdk.gluads.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Manages activity lifecycle.
 */
public class GluActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    // Reported when the last started activity stops
    public static final String APPLICATION_PAUSE = "onApplicationPaused";
    // Reported when the first activity starts
    public static final String APPLICATION_RESUME = "onApplicationResumed";
    private IAction2<String, Activity> mOnActivityCallback;
    private Application mApplication;
    private Set<Activity> mActivities;

    public GluActivityLifecycleCallbacks(Context context, IAction2<String, Activity> onActivityCallback)
    {
        Context app = context.getApplicationContext();

        if (app instanceof Application)
        {
            mOnActivityCallback = onActivityCallback;
            mActivities = new HashSet<>();
            mApplication = (Application)app;
            mApplication.registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Unregisters from activity callbacks and releases other references too.
     * Runs on the UI thread to protect from concurrent access.
     */
    public void destroy()
    {
        final GluActivityLifecycleCallbacks callbacks = this;

        Common.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                // isRunning turns false only once this runnable has run, not when destroy returns.
                if (mApplication != null) mApplication.unregisterActivityLifecycleCallbacks(callbacks);
                mApplication = null;
                mOnActivityCallback = null;
                mActivities = null;
            }
        });
    }

    public boolean isRunning()
    {
        return mApplication != null;
    }

    private boolean addActivity(Activity activity)
    {
        // Returns false after destroy, or when the activity is already in the set, so a repeated
        // add never counts as a new first activity.
        return mActivities != null ? mActivities.add(activity) : false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // A paused activity is added to the set too; because the set ignores duplicates, an
        // activity that is already started is not counted twice.
        addActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // Resume fires only when the set grows from zero to one: with activities A and B, starting
        // A fires it and starting B does not.
        if (mOnActivityCallback != null && addActivity(activity) && mActivities.size() == 1)
        {
            mOnActivityCallback.apply(APPLICATION_RESUME, activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // Pause fires only when the set empties: stopping B leaves A and does nothing, and then
        // stopping A fires APPLICATION_PAUSE with A.
        if (mOnActivityCallback != null && mActivities.remove(activity) && mActivities.size() == 0)
        {
            mOnActivityCallback.apply(APPLICATION_PAUSE, activity);
        }
    }
}
