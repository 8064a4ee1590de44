/*
 * Wraps Google Play Games for the app as one shared instance: sign-in, a server auth code, one
 * cloud save snapshot, leaderboards and achievements. Most public calls return early unless
 * isSignedIn() is true, which needs both an activity and a successful sign-in. onResume starts a
 * silent sign-in; on success, onConnected runs first and then the read path opens the snapshot and
 * passes its text to doLoad. storeDataInCloud opens the same snapshot, overwrites it, commits it
 * and then passes the written text to doLoad. doLoad forwards a new value to Cloud only after
 * SetActivityReady has been called.
 */
package com.valvizo.SexyAppFramework.GooglePlay;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.valvizo.SexyAppFramework.CrashlyticsNonFatalErrorLogger;
import com.valvizo.SexyAppFramework.cloud.AuthCodeRequestCallback;
import com.valvizo.SexyAppFramework.cloud.Cloud;

import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class GameHelper {
    // react to auth state changes
    public interface GameHelperListener {
        /**
         * Only ever called with true, from notifyListener. A listener needing sign-out events must
         * check isSignedIn() itself.
         */
        void onAuthStatusChanged(boolean authorized);
    }

    private static GameHelper sm_instance;

    /**
     * Creates the single instance on the first call, and every later call returns it.
     * ResetAchievementsTask also reaches the helper this way because it is a static nested class.
     */
    public static GameHelper Instance() {
        if(sm_instance == null) {
            sm_instance = new GameHelper();
        }
        return sm_instance;
    }

    private static final String TAG = "GameHelper";

    /**
     * Request code for sign in.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Request code for reset achievement.
     */
    private static final int RC_RESET_ACHIEVEMENTS = 9002;

    // Request codes used to show the achievements and leaderboards screens.
    private static final int REQUEST_ACHIEVEMENTS = 66;
    /**
     * These codes are passed to startActivityForResult by ShowLeaderboardView,
     * ShowLeaderboardViewAll and ShowAchievementView. onActivityResult only logs them and takes no
     * action.
     */
    private static final int REQUEST_LEADERBOARDS = 67;
    private static final int REQUEST_ALL_LEADERBOARDS = 68;

    /** Listener to notify for auth success */
    private GameHelperListener mListener = null;

    /** debugging */
    private boolean mDebugLog = false;

    /**
     * Receives loaded cloud state in doLoad. While this is null, doLoad returns before it updates
     * mPcpId, so the value can still be delivered later.
     */
    private Cloud  mCloudInstance = null;

    /**
     * Set by Initialize and onStart and cleared by onStop. While it is null, isSignedIn() is
     * false, so every gated Play Games call is skipped between onStop and the next onStart.
     */
    private Activity mActivity = null;
    /**
     * Set only by SetActivityReady and never cleared here. Until it is set, writeSnapshot discards
     * the snapshot it opened and doLoad drops whatever was loaded.
     */
    private boolean mActivityReady = false;
    /**
     * Set by onConnected. It is cleared by signOut and by a silent sign-in that fails or finds no
     * authenticated user.
     */
    private boolean mIsAuthenticated = false;
    /**
     * Set only when PlayGamesSdk.initialize returns without throwing. silentSignIn refuses to run
     * while it is false.
     */
    private boolean mSdkInitialized = false;

    /**
     * Holds the last value handed to Cloud. It starts empty, so the first non-empty load always
     * differs from it and is delivered.
     */
    private String mPcpId = "";
    /**
     * Together with PCP_ID these form the snapshot name "PvZ2-1.pvz2". The write path and the read
     * path both build the name this way, so they reach the same snapshot.
     */
    private static final String CLOUD_SAVE_PREFIX = "PvZ2-";
    private static final String CLOUD_SAVE_POSTFIX = ".pvz2";
    private static final int PCP_ID = 1;

    private String mLastServerClientId;
    private boolean mLastRequestTokenId;

    /**
     * Private, so instances come only from Instance().
     */
    private GameHelper() { }

    /**
     * @param logging If true, turns on debug logging to LogCat.
     */
    public void Initialize(Activity activity, boolean logging, GameHelperListener listener, Cloud cloud) {
        // onStart and onStop replace this activity later, so it holds only until the first
        // lifecycle callback.
        mActivity = activity;
        mCloudInstance = cloud;

        mDebugLog = logging;
        if (logging) {
            debugLog("Debug log enabled.");
        }

        mListener = listener;

        // Initialize PlayGamesSdk using the provided activity
        initializePlayGamesSdk(activity);
    }

    /**
     * Initializes PlayGamesSdk if it has not already been initialized.
     * This is safe to call multiple times as it checks an internal flag.
     * @param activity The activity context used to initialize the SDK.
     */
    private void initializePlayGamesSdk(Activity activity) {
        // If initialize throws, the flag stays false. beginUserInitiatedSignIn then retries
        // initialization, while silentSignIn only logs and returns.
        if (!mSdkInitialized) {
            try {
                PlayGamesSdk.initialize(activity);
                mSdkInitialized = true;
                debugLog("PlayGamesSdk initialized successfully");
            } catch (Exception e) {
                String errorMsg = "Failed to initialize PlayGamesSdk: " + e.getMessage();
                Log.e(TAG, errorMsg);
                // The Crashlytics log line is a breadcrumb attached to the next crash or non-fatal
                // report.
                FirebaseCrashlytics.getInstance().log("E/" + TAG + " " + errorMsg);
            }
        }
    }

    /**
     * Call this once the activity can accept loaded data. Before that, cloud writes are discarded
     * and loads are ignored.
     */
    public void SetActivityReady() {
        mActivityReady = true;
    }

    public boolean isSignedIn() {
        // Both conditions are needed. A user who stays authenticated still reads as signed out
        // after onStop until onStart sets the activity again.
        return (mActivity != null && mIsAuthenticated);
    }

    /** Call this method from your Activity's onStart(). */
    public void onStart(Activity act) {
        mActivity = act;
    }

    /** Call this method from your Activity's onStop(). */
    public void onStop() {
        mActivity = null;
    }

    /**
     * This clears only the local flag and makes no Play Games call. notifyListener(false) passes
     * nothing on to the listener.
     */
    public void signOut() {
        if (!isSignedIn()) {
            return;
        }

        // sign out.
        mIsAuthenticated = false;

        notifyListener(false);
    }

    /** Call this method from your Activity's onResume(). */
    public void onResume() {
        // Each resume re-checks authentication and, on success, syncs the cloud snapshot again.
        silentSignIn();
    }

    /**
     * Attempt a silent sign-in any time onResume() is called.
     */
    private void silentSignIn() {
        // Unlike beginUserInitiatedSignIn, this does not try to initialize the SDK itself. If
        // Initialize failed, it stays a no-op.
        if (mActivity == null || !mSdkInitialized) {
            Log.e(TAG, "Activity and SDK initialization required for silentSignIn");
            FirebaseCrashlytics.getInstance().log("E/" + TAG + " Activity and SDK initialization required for silentSignIn");
            return;
        }

        // isAuthenticated() shows no UI. Its result arrives later in the completion callback, so
        // mIsAuthenticated is unchanged until then.
        PlayGames.getGamesSignInClient(mActivity)
                .isAuthenticated()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        if (task.isSuccessful()) {
                            boolean isAuthenticated = task.getResult().isAuthenticated();
                            if (isAuthenticated) {
                                Log.d(TAG, "signInSilently(): success - user is authenticated");
                                // This must run before the sync below. It sets mIsAuthenticated,
                                // and attemptSilentSyncInternal returns early unless isSignedIn()
                                // is true.
                                onConnected();
                                attemptSilentSyncInternal();
                            } else {
                                Log.d(TAG, "signInSilently(): user is not authenticated");
                                // A previous sign-in is forgotten locally when Play Games now
                                // reports the user as not authenticated.
                                mIsAuthenticated = false;
                            }
                        } else {
                            Log.d(TAG, "signInSilently(): failure : " +
                                    (task.getException() != null ? task.getException().toString() : ""));
                            mIsAuthenticated = false;
                        }
                    }
                });
    }


    /**
     * The request codes are not dispatched here. A result from the leaderboard or achievement
     * screens is only logged.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        Log.d(TAG, "onActivityResult(): requestCode=" + requestCode + ", responseCode=" + responseCode );
    }

    /**
     * Notify the listener of a successful sign-in
     * @param success true if signin succeeded
     */
    private void notifyListener(boolean success) {
        debugLog("Notifying LISTENER of sign-in success=" + success);
        // Only a true value reaches the listener. Calls with false just write the debug log.
        if(mListener != null && success) {
            mListener.onAuthStatusChanged(true);
        }
    }

    /**
     * Starts a user-initiated sign-in flow. This will result in showing the PlayGames account
     * picker dialog, if needed.
     */
    public void beginUserInitiatedSignIn() {
        if (mActivity == null) {
            Log.e(TAG, "activity required for beginUserInitiatedSignIn");
            FirebaseCrashlytics.getInstance().log("E/" + TAG + " activity required for beginUserInitiatedSignIn");
            return;
        }
        // This retries SDK initialization that failed in Initialize, before signIn() needs it.
        if (!mSdkInitialized) {
            initializePlayGamesSdk(mActivity);
        }

        // When already authenticated, the listener is told again without a Play Games call, so a
        // repeated connect request still gets an answer.
        if (mIsAuthenticated) {
            notifyListener(true);
            return;
        }

        // signIn() may show the Play Games account UI. Unlike silentSignIn, success here does not
        // start a cloud sync.
        PlayGames.getGamesSignInClient(mActivity)
                .signIn()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        if (task.isSuccessful()) {
                            boolean isAuthenticated = task.getResult().isAuthenticated();
                            if (isAuthenticated) {
                                Log.d(TAG, "beginUserInitiatedSignIn(): success");
                                onConnected();
                            } else {
                                Log.d(TAG, "beginUserInitiatedSignIn(): user declined sign-in");
                                // A declined or failed sign-in leaves mIsAuthenticated unchanged,
                                // and the listener hears nothing.
                                notifyListener(false);
                            }
                        } else {
                            Log.d(TAG, "beginUserInitiatedSignIn(): failure : " +
                                    (task.getException() != null ? task.getException().toString() : ""));
                            notifyListener(false);
                        }
                    }
                });
    }

    /**
     * Called when we successfully obtain a connection to Google Play Games. At this
     * point, many other APIs become accessible, so we notify the listener.
     */
    public void onConnected() {
        // The flag is set before the listener runs, so the listener can use any isSignedIn()-gated
        // method straight away.
        mIsAuthenticated = true;
        notifyListener(true);
    }

    /**
     * Log a message if debug logging is enabled.
     * @param message Message
     */
    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d(TAG, "GameHelper: " + message);
        }
    }

    public void requestServerAuthCode(String serverClientId, final AuthCodeRequestCallback callback) {
        // The callback receives exactly one value on every path: the code on success, or an empty
        // string when not signed in, when there is no activity, when the task fails or when the
        // code is empty. Exceptions from the callback are caught and printed.
        if (!isSignedIn()) {
            try {
                callback.Native_AuthCodeRetrieved("");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String errorMsg = "Must be logged into GooglePlay before being able to get the GameServerAuthCode";
            Log.e(TAG, errorMsg);
            FirebaseCrashlytics.getInstance().log("E/" + TAG + " " + errorMsg);
            return;
        }

        mLastServerClientId = serverClientId;

        if (mActivity == null) {
            Log.e(TAG, "activity required for requestServerAuthCode");
            FirebaseCrashlytics.getInstance().log("E/" + TAG + " activity required for requestServerAuthCode");
            try {
                callback.Native_AuthCodeRetrieved("");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // false leaves forceRefreshToken off. The auth code comes back asynchronously in the
        // listener below.
        PlayGames.getGamesSignInClient(mActivity)
                .requestServerSideAccess(serverClientId, false)
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            String authCode = task.getResult();
                            // A null or empty code becomes "", so the caller sees one failure
                            // value instead of null.
                            if (authCode != null && !authCode.isEmpty()) {
                                // success. give the authcode to the callback.
                            } else {
                                authCode = "";
                                Log.e(TAG, "authCode was not found in requestServerAuthCode");
                                FirebaseCrashlytics.getInstance().log("E/" + TAG + " authCode was not found in requestServerAuthCode");
                            }
                            // give the authcode to the callback.
                            try {
                                callback.Native_AuthCodeRetrieved(authCode);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            String exceptionString = task.getException() != null ? task.getException().toString() : "";
                            // give an empty string to signal there was a problem in getting the authcode.
                            try {
                                callback.Native_AuthCodeRetrieved("");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            String errorMsg = "Encountered error requesting server auth code";
                            Log.e(TAG, errorMsg);
                            FirebaseCrashlytics.getInstance().log("E/" + TAG + " " + errorMsg + " exception: " + exceptionString);
                        }
                    }
                });
    }

    /**
     * Sends the reset request off the UI thread. The first string argument is used as the access
     * token, so at least one argument is required.
     */
    private static class ResetAchievementsTask extends AsyncTask<String,Void,Void> {
        @Override
        protected Void doInBackground(String... tokenIds ) {
            String tokenId = tokenIds[0];

            try {
                String url = "https://www.googleapis.com/games/v1management/achievements/reset?access_token=" + tokenId;
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);

                // The POST goes through the Firebase Performance wrapper so the request is timed.
                // Any exception is only logged, and the task still completes.
                FirebasePerfHttpClient.execute(httpClient, httpPost);
                Log.w("ResetAchievements", "Reset achievements done.");

            } catch (Exception e) {
                Log.e("ResetAchievements", "Failed to reset: " + e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground, whether or not the POST succeeded, and
            // forces a server reload of achievements.
            GameHelper.Instance().ReloadAchievements();
        }
    }

    public void storeDataInCloud(String jsonData) {
        if (!isSignedIn()) {
            return;
        }
        FirebaseCrashlytics.getInstance().log("D/CloudSaveGameSaveHandler: storeDataInCloud");
        // This is the write path: open or create the snapshot, overwrite it, commit it, then
        // deliver the same text through doLoad.
        storeDataInSnapshotAndPushToCloud(jsonData);
    }

    public void attemptSilentSync() {
        if (!isSignedIn()) {
            return;
        }
        FirebaseCrashlytics.getInstance().log("D/CloudSaveGameSaveHandler: attemptSilentSync");
        attemptSilentSyncInternal();
    }

    private void storeDataInSnapshotAndPushToCloud(final String iData) {
        if (!isSignedIn()) {
            return;
        }

        final SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(mActivity);
        if (snapshotsClient == null) {
            Log.e(TAG, "snapshotsClient required for storeDataInSnapshotAndPushToCloud");
            FirebaseCrashlytics.getInstance().log("E/" + TAG + " snapshotsClient required for storeDataInSnapshotAndPushToCloud");
            return;
        }

        // With this policy, open() resolves conflicts by keeping the most recently modified
        // version. If a conflict is still returned, getData() is null and nothing is written.
        int conflictPolicy = SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED;

        // true creates the snapshot when it does not exist yet, so the first save succeeds on a
        // fresh account.
        snapshotsClient.open(CLOUD_SAVE_PREFIX + PCP_ID + CLOUD_SAVE_POSTFIX, true, conflictPolicy)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // fail silently on snapshot open failure
                    }
                })
                .continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Snapshot>() {
                    // Failures are turned into a null result instead of an exception. As a result,
                    // the completion listener sees a successful task and writeSnapshot receives
                    // null.
                    @Override
                    public Snapshot then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                            throws Exception {
                        if (task.isSuccessful()) {
                            SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict = task.getResult();
                            if (dataOrConflict == null) {
                                return null;
                            }
                            return dataOrConflict.getData();
                        } else {
                            return null;
                        }
                    }
                }).addOnCompleteListener(new OnCompleteListener<Snapshot>() {
                    @Override
                    public void onComplete(Task<Snapshot> task) {
                        if (task.isSuccessful()) {
                            FirebaseCrashlytics.getInstance().log("D/CloudSaveGameSaveHandler: snapshotRetrieved");
                            // writeSnapshot takes ownership of the opened snapshot. It either
                            // commits it or, when the activity is not ready, discards it.
                            writeSnapshot(task.getResult(), iData);
                        }
                    }
                });
    }

    private void writeSnapshot(Snapshot snapshot, final String iData) {
        if (!isSignedIn()) {
            return;
        }

        // The opened snapshot is closed without writing, so it is not left open when data is
        // rejected this early.
        if (!mActivityReady) {
            if (snapshot != null) PlayGames.getSnapshotsClient(mActivity).discardAndClose(snapshot);
            return;
        }

        if (snapshot == null) {
            return;
        }

        SnapshotContents snapshotContents = snapshot.getSnapshotContents();
        if (snapshotContents == null) {
            Log.e(TAG, "snapshotContents is null exit from writeSnapshot early");
            FirebaseCrashlytics.getInstance().log("E/" + TAG + " snapshotContents is null exit from writeSnapshot early");
            return;
        }

        // The contents are replaced with the UTF-8 bytes, the same encoding tryToOpenSnapshot
        // decodes with.
        snapshotContents.writeBytes(iData.getBytes(StandardCharsets.UTF_8));

        String errString = "";
        SnapshotsClient snapshotsClient = null;

        try {
            snapshotsClient = PlayGames.getSnapshotsClient(mActivity);
        } catch (Exception e) {
            errString = "Exception generated when calling getSnapshotsClient: " + e.toString();
        }

        if (snapshotsClient == null) {
            String errorMsg = "snapshotsClient required for writeSnapshot: " + errString;
            Log.e(TAG, errorMsg);
            FirebaseCrashlytics.getInstance().log("E/" + TAG + " " + errorMsg);
            return;
        }

        // The metadata change is empty, so the commit stores only the new contents and keeps the
        // existing description and cover image.
        SnapshotMetadataChange.Builder b = new SnapshotMetadataChange.Builder();
        SnapshotMetadataChange forcedCommitChanges = b.build();

        snapshotsClient
                .commitAndClose(snapshot, forcedCommitChanges)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                    @Override
                    public void onComplete(Task<SnapshotMetadata> task) {
                        // Runs whether or not the commit succeeded. doLoad receives the text just
                        // written, so the app is told about it without reading the snapshot back.
                        doLoad(iData);
                    }
                });
    }

    private void attemptSilentSyncInternal() {
        if (!isSignedIn()) {
            return;
        }

        // This is the read path. It opens the same snapshot as the write path, with the same
        // creation flag and conflict policy.
        SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(mActivity);
        if (snapshotsClient == null) {
            Log.e(TAG, "snapshotsClient required for attemptSilentSyncInternal");
            FirebaseCrashlytics.getInstance().log("E/" + TAG + " snapshotsClient required for attemptSilentSyncInternal");
            return;
        }

        int conflictPolicy = SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED;

        snapshotsClient.open(CLOUD_SAVE_PREFIX + PCP_ID + CLOUD_SAVE_POSTFIX, true, conflictPolicy)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                })
                .continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Snapshot>() {
                    @Override
                    public Snapshot then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                            throws Exception {
                        if (task.isSuccessful()) {
                            SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict = task.getResult();
                            if (dataOrConflict == null) {
                                return null;
                            }
                            return dataOrConflict.getData();
                        }
                        return null;
                    }
                }).addOnCompleteListener(new OnCompleteListener<Snapshot>() {
                    @Override
                    public void onComplete(Task<Snapshot> task) {
                        if (task.isSuccessful()) {
                            FirebaseCrashlytics.getInstance().log("D/CloudSaveGameSaveHandler: snapshotRetrieved");
                            // Contents are read before the snapshot is closed. discardAndClose
                            // then releases it without committing, because the read path changes
                            // nothing.
                            tryToOpenSnapshot(task.getResult());
                            if (task.getResult() != null) snapshotsClient.discardAndClose(task.getResult());
                        }
                    }
                });
    }

    private void tryToOpenSnapshot(Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }

        String data;
        try {
            // If the snapshot was just created and is empty, this yields an empty string, which
            // doLoad ignores.
            byte[] bytes = snapshot.getSnapshotContents().readFully();
            data = new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            String errorMsg = "E/CloudSaveGameSaveHandler: error while reading Snapshot: ";
            FirebaseCrashlytics.getInstance().log(errorMsg + e);
            // A read failure is reported as a non-fatal error, and nothing is loaded.
            CrashlyticsNonFatalErrorLogger.LogNonFatalError(e);
            return;
        }

        FirebaseCrashlytics.getInstance().log("D/CloudSaveGameSaveHandler: opening saved key: ");
        doLoad(data);
    }

    public String GetPcpId() {
        return mPcpId;
    }

    private void doLoad(String loadedPcpId) {
        // Only a non-empty value that differs from mPcpId is delivered. For example, with mPcpId
        // "" a load of "abc" is delivered and stored, and a second load of "abc" does nothing.
        if (loadedPcpId == null || loadedPcpId.isEmpty()) {
            return;
        }

        if (!mActivityReady) {
            Log.d("CloudSaveHandler", "Activity not ready");
            return;
        }

        if (loadedPcpId.compareTo(mPcpId) != 0) {
            // mPcpId is updated only once the id is delivered, so a skipped delivery is retried by
            // a later load of the same id.
            Log.d("CloudSaveHandler", "Loaded pcpid: " + loadedPcpId);
            if (mCloudInstance == null) {
                FirebaseCrashlytics.getInstance().log("CloudSaveGameSaveHandler::doLoad: mCloudInstance is NULL");
                return;
            }

            if (!mActivityReady) {
                FirebaseCrashlytics.getInstance().log("Activity is not ready. unable to load pcp id");
                return;
            }

            // mPcpId is stored before the native call. An exception thrown by
            // Native_CloudStateLoaded therefore still counts as delivered, and the same value is
            // not sent again.
            mPcpId = loadedPcpId;
            try {
                mCloudInstance.Native_CloudStateLoaded(mPcpId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    private LeaderboardsClient GetLeaderboardClient() {
        return PlayGames.getLeaderboardsClient(mActivity);
    }

    public void SubmitScoreToLeaderboard(int score, String LeaderboardId) {
        if (!isSignedIn()) {
            return;
        }

        // No check is made for a null client here. The score is submitted without waiting for a
        // result.
        GetLeaderboardClient().submitScore(LeaderboardId, score);
    }

    public void ShowLeaderboardView(String LeaderboardId) {
        if (!isSignedIn()) {
            return;
        }

        LeaderboardsClient leaderboardsClient = GetLeaderboardClient();
        if (leaderboardsClient == null) {
            Log.e(TAG, "leaderboardsClient required for ShowLeaderboardView");
            FirebaseCrashlytics.getInstance().log("E/" + TAG + " leaderboardsClient required for ShowLeaderboardView");
            return;
        }

        leaderboardsClient.getLeaderboardIntent(LeaderboardId).addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (task.isSuccessful()) {
                    Intent intent = task.getResult();
                    // The activity may have gone through onStop by the time the intent arrives, so
                    // it is checked again here.
                    if (intent == null || mActivity == null) {
                        return;
                    }

                    try {
                        // Failures to launch the leaderboard screen are ignored, and nothing is
                        // logged.
                        mActivity.startActivityForResult(intent, REQUEST_LEADERBOARDS);
                    } catch (Exception ex) {
                    }

                    return;
                }
            }
        });
    }

    public void ShowLeaderboardViewAll() {
        if (!isSignedIn()) {
            return;
        }

        LeaderboardsClient leaderboardsClient = GetLeaderboardClient();
        if (leaderboardsClient == null) {
            Log.e(TAG, "leaderboardsClient required for ShowLeaderboardViewAll");
            FirebaseCrashlytics.getInstance().log("E/" + TAG + " leaderboardsClient required for ShowLeaderboardViewAll");
            return;
        }

        leaderboardsClient.getAllLeaderboardsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (task.isSuccessful()) {
                    Intent intent = task.getResult();
                    // Same re-check as in ShowLeaderboardView, because mActivity may be null by
                    // the time this callback runs.
                    if (intent == null || mActivity == null) {
                        return;
                    }

                    try {
                        mActivity.startActivityForResult(intent, REQUEST_ALL_LEADERBOARDS);
                    } catch (Exception ex) {
                    }
                    return;
                }
            }
        });
    }

    public void ReloadAchievements() {
        if (!isSignedIn()) {
            return;
        }

        AchievementsClient achievementsClient = GetAchievementsClient();
        // Force reload from the server.
        achievementsClient.load(true);
    }

    private AchievementsClient GetAchievementsClient() {
        return PlayGames.getAchievementsClient(mActivity);
    }

    public void ShowAchievementView() {
        if (!isSignedIn()) {
            return;
        }

        AchievementsClient achievementsClient = GetAchievementsClient();
        if (achievementsClient == null) {
            Log.e(TAG, "achievementsClient required for ShowAchievementView");
            FirebaseCrashlytics.getInstance().log("E/" + TAG + " achievementsClient required for ShowAchievementView");
            return;
        }

        achievementsClient.getAchievementsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (task.isSuccessful()) {
                    Intent intent = task.getResult();
                    // mActivity is re-checked because it can be cleared between the request and
                    // this callback.
                    if (intent == null || mActivity == null) {
                        return;
                    }

                    try {
                        mActivity.startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
                    } catch (Exception ex) {
                    }

                    return;
                }
            }
        });
    }

    void QueueAchievement_Percentage(String aAchievementId, float aPercentComplete) {
        if (!isSignedIn()) {
            return;
        }

        AchievementsClient achievementsClient = GetAchievementsClient();
        if (achievementsClient == null) {
            Log.e(TAG, "achievementsClient required for QueueAchievement_Percentage");
            FirebaseCrashlytics.getInstance().log("E/" + TAG + " achievementsClient required for QueueAchievement_Percentage");
            return;
        }

        // Any value of 100 or more unlocks the achievement, so 150 unlocks it just as 100 does.
        if (aPercentComplete >= 100) {
            achievementsClient.unlock(aAchievementId);
            return;
        }

        // The percentage is the whole progress, truncated toward zero: 37.9 sets 37 steps, and
        // below 1 there is no step to set.
        int steps = (int)aPercentComplete;
        if (steps > 0) {
            // setSteps only moves progress forward. Sending 37 when 40 steps are already recorded
            // changes nothing.
            achievementsClient.setSteps(aAchievementId, steps);
        }
    }

    void ResetAchievements() {
        if (!isSignedIn()) {
            return;
        }

        Log.w("ResetAchievements", "Request to reset achievements.");

        Log.w("ResetAchievements", "Achievement reset requires server-side Management API access in PGS V2");
    }

    private void DoResetAchievementsTask(String tokenId) {
        final String tokenIdFinal = tokenId;
        // AsyncTask.execute must be called on the main thread, so the start is posted to the UI
        // thread. A null mActivity makes this call throw.
        mActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                new ResetAchievementsTask().execute(tokenIdFinal);
            }
        });
    }
}
