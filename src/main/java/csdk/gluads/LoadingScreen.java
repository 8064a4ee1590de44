/*
 * Shows and hides one progress dialog over the activity the getter returns. Both calls hand their
 * work to Common.runOnUIThread. initialize must set the getter before show can display anything.
 */
package csdk.gluads;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

import csdk.gluads.util.Common;

import java.util.concurrent.Callable;

/**
 * A progress indicator over the current activity while an offer wall or a message ad loads.
 */
public class LoadingScreen {
    private Callable<Activity> mActivityGetter;
    private Dialog mDialog;

    /**
     * Runs on the UI thread.
     */
    public void initialize(Callable<Activity> activityGetter) {
        mActivityGetter = activityGetter;
    }

    public void show() {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // With no getter yet, or a getter that returns null, nothing is shown.
                Activity activity = mActivityGetter == null ? null : Common.call(mActivityGetter);
                // A second show while the dialog is up does nothing, as does a show for an
                // activity that is finishing.
                if (mDialog != null || activity == null || activity.isFinishing()) {
                    return;
                }
                mDialog = new Dialog(activity, R.style.CustomProgressBar);
                mDialog.setContentView(new ProgressBar(activity));
                // The player cannot dismiss it with Back; only hide removes it.
                mDialog.setCancelable(false);
                mDialog.show();
            }
        });
    }

    public void hide() {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) {
                    mDialog.dismiss();
                    // Cleared so that the next show builds a fresh dialog.
                    mDialog = null;
                }
            }
        });
    }
}
