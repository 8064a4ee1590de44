/*
 * Keeps game data in a Google Play Games snapshot slot named from an integer key. It reads the
 * slot back on a silent sync and writes it on demand. Both public entry points return at once if
 * the client is not connected; otherwise they hand the blocking work to an AsyncTask, where open
 * and commit are awaited off the main thread. A read opens the slot, then switches to the
 * activity's UI thread to pass the decoded text to doLoad and discard the snapshot. A write
 * encodes the string as UTF-8, commits it and, on success, passes the same text to doLoad.
 * Failures are logged as non-fatal Crashlytics errors rather than thrown.
 */
package com.valvizo.SexyAppFramework.cloud;

import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valvizo.SexyAppFramework.CrashlyticsNonFatalErrorLogger;
import com.valvizo.SexyAppFramework.SexyAppFrameworkActivity;

class CloudSaveGameSaveHandler extends CloudSaveHandler
{
    /**
     * Slot names are prefix + key + postfix, so key 1 maps to "PvZ2-1.pvz2"; reads and writes must
     * build the name the same way to reach the same slot.
     */
    final static String CLOUD_SAVE_PREFIX = "PvZ2-";
    final static String CLOUD_SAVE_POSTFIX = ".pvz2";

    public CloudSaveGameSaveHandler(Cloud cloud)
    {
        super(cloud);
    }

    /**
     * Runs on the background thread because await() blocks until the open completes. The true
     * argument lets open create the slot if it is absent. Any exception is logged and swallowed,
     * and doLoad is not called, so a failed sync leaves previously loaded state unchanged.
     */
    private void attemptSilentSyncInternal(GoogleApiClient client, final int key)
    {
        try
        {
            FirebaseCrashlytics.getInstance().log("D/CloudSaveGameSaveHandler: attemptSilentSyncInternal");
            String slotName =  CLOUD_SAVE_PREFIX + key + CLOUD_SAVE_POSTFIX;
            Snapshots.OpenSnapshotResult result = Games.Snapshots.open(client, slotName, true, 2).await();
            FirebaseCrashlytics.getInstance().log("D/CloudSaveGameSaveHandler: snapshotTaken");

            // Check if Snapshot was retrieved successfully (open or created).
            if(!result.getStatus().isSuccess())
            {
                final String error = "Error while preparing for read: " + result.getStatus().getStatusCode();
                FirebaseCrashlytics.getInstance().log("E/CloudSaveGameSaveHandler: " + error);
                CrashlyticsNonFatalErrorLogger.LogNonFatalError(error);
                return;
            }

            // Only a successfully opened snapshot is passed on, and processOnResult takes over
            // closing it.
            processOnResult(client, key, result);
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().log("E/CloudSaveGameSaveHandler: unhandled exception: " + e.toString());
            CrashlyticsNonFatalErrorLogger.LogNonFatalError(e);
        }
    }

    @Override
    public void attemptSilentSync(final GoogleApiClient client)
    {
        // A disconnected client makes the sync a silent no-op; nothing is queued to retry later.
        if(!client.isConnected())
            return;

        FirebaseCrashlytics.getInstance().log("D/CloudSaveGameSaveHandler: attemptSilentSync");

        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                // Only key 1 is synced, which is the one key doLoad acts on.
                attemptSilentSyncInternal(client, 1);

                return true;
            }
        }.execute();
    }

    /**
     * The result always arrives here with a success status, since attemptSilentSyncInternal
     * returns early otherwise.
     */
    private void processOnResult(final GoogleApiClient client, final int key, final Snapshots.OpenSnapshotResult openSnapshotResult) {
        // the snapshot result is handled on the UI thread of the current activity
        SexyAppFrameworkActivity activity = SexyAppFrameworkActivity.instance();
        // Reading and discarding happen in the same runnable, so the snapshot stays open until the
        // read finishes; discardAndClose drops it without committing anything back.
        activity.runOnUiThread(new Runnable(){
            public void run() {
                boolean success = tryToProcessOpenSnapshotResult(key, openSnapshotResult);
                Games.Snapshots.discardAndClose(client, openSnapshotResult.getSnapshot());

                if(!success)
                {
                    int statusCode = openSnapshotResult.getStatus().getStatusCode();
                    // A zero status code means the open itself succeeded, so a read failure in
                    // that case was already logged by tryToOpenSnapshot and is not reported twice.
                    if (statusCode != 0)
                    {
                        // Error while loading Snapshot.
                        final String error = "Error while attempting to read: " + openSnapshotResult.getStatus().getStatusCode();
                        FirebaseCrashlytics.getInstance().log("E/CloudSaveGameSaveHandler: " + error);
                        CrashlyticsNonFatalErrorLogger.LogNonFatalError(error);
                    }
                }
            }
        });
    }

    @Override
    public void storeDataInCloud(final GoogleApiClient client, final int key, final String data)
    {
        // As with the sync, a write with a disconnected client is dropped without any error.
        if(!client.isConnected())
            return;

        FirebaseCrashlytics.getInstance().log("D/CloudSaveGameSaveHandler: storeDataInCloud");

        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params) {
                return storeDataInCloudInternal(client, key, data);
            }
        }.execute();
    }

    /**
     * Turns any exception thrown by the API calls or by encoding into a logged false, so the
     * background task does not crash.
     */
    private boolean storeDataInCloudInternal(GoogleApiClient client, int key, String data)
    {
        boolean result = false;

        try
        {
            return storeDataInSnapshotAndPushToCloud(client, key, data);
        }
        catch (Exception e)
        {
            result = false;
            FirebaseCrashlytics.getInstance().log("E/CloudSaveGameSaveHandler: unhandled exception: " + e.toString());
            CrashlyticsNonFatalErrorLogger.LogNonFatalError(e);
        }

        return result;
    }

    /**
     * Blocking write path: open the slot (creating it if needed), overwrite its contents with the
     * UTF-8 bytes of data, then commitAndClose with no metadata change. Returns false if the open
     * or the commit fails; after a failed open there is no snapshot to close.
     */
    private boolean storeDataInSnapshotAndPushToCloud(GoogleApiClient client, int key, String data)
    {
        // Open the Snapshot
        String slotName = CLOUD_SAVE_PREFIX + key + CLOUD_SAVE_POSTFIX;
        Snapshots.OpenSnapshotResult result = Games.Snapshots.open(client, slotName, true, 2).await();
        FirebaseCrashlytics.getInstance().log("D/CloudSaveGameSaveHandler: snapshotRetrieved");

        // Check if Snapshot was retrieved successfully (open or created).
        if (!result.getStatus().isSuccess())
        {
            final String error = "Error while preparing for write: " + result.getStatus().getStatusCode();
            FirebaseCrashlytics.getInstance().log("E/CloudSaveGameSaveHandler: " + error);
            CrashlyticsNonFatalErrorLogger.LogNonFatalError(error);
            return false;
        }

        Snapshot snapshot = result.getSnapshot();
        // writeBytes replaces the whole contents, so for example "abc" leaves exactly 3 bytes in
        // the slot.
        snapshot.getSnapshotContents().writeBytes(data.getBytes(CloudStorageConstants.UTF8));

        boolean commitResultSuccess = true;

        // Attempt to commit new snapshot
        Snapshots.CommitSnapshotResult commitSnapshotResult = Games.Snapshots.commitAndClose(client, snapshot, SnapshotMetadataChange.EMPTY_CHANGE).await();

        if (!commitSnapshotResult.getStatus().isSuccess())
        {
            // Failed to commit the Snapshot.
            final String error = "Failed to commit Snapshot.";
            FirebaseCrashlytics.getInstance().log("E/CloudSaveGameSaveHandler: " + error);
            CrashlyticsNonFatalErrorLogger.LogNonFatalError(error);
            commitResultSuccess = false;
        }

        if (commitResultSuccess)
        {
            // After a successful commit the written text is applied locally through doLoad, so for
            // key 1 the cached id matches what the cloud now holds without a re-read.
            doLoad(key, data);
        }
        return commitResultSuccess;
    }

    /**
     * Reads the full contents and decodes them as UTF-8. On a read or decode error it returns
     * false without calling doLoad, so the prior state is kept.
     */
    private boolean tryToOpenSnapshot(int key, Snapshots.OpenSnapshotResult result)
    {
        String data;
        try
        {
            byte[] snapshotContents = result.getSnapshot().getSnapshotContents().readFully();
            data = new String(snapshotContents, CloudStorageConstants.UTF8);
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().log("E/CloudSaveGameSaveHandler: error while reading Snapshot: " + e.toString());
            CrashlyticsNonFatalErrorLogger.LogNonFatalError(e);
            return false;
        }

        FirebaseCrashlytics.getInstance().log("D/CloudSaveGameSaveHandler: opening saved key: " + key);
        doLoad(key, data);
        return true;
    }

    /**
     * Only a successful open status leads to reading; any other status yields false for the caller
     * to report.
     */
    private boolean tryToProcessOpenSnapshotResult(int key, Snapshots.OpenSnapshotResult openSnapshotResult)
    {
        if(openSnapshotResult.getStatus().isSuccess())
            return tryToOpenSnapshot(key, openSnapshotResult);

        return false;
    }
}
