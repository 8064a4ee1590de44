/*
 * Stand-in for Play Games Services v2's SnapshotsClient: the player's saved games kept in memory,
 * by name; a commit stores the snapshot's contents, an open reads them back.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    private final Map<String, byte[]> mSaved = new HashMap<>();

    public static final class DataOrConflict<T> {
        private final T mData;

        DataOrConflict(T data) {
            mData = data;
        }

        public T getData() {
            return mData;
        }
    }

    public synchronized Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        byte[] saved = mSaved.get(fileName);
        if (saved == null && !createIfNotFound) {
            return Task.forException(new ApiException(4000, "SNAPSHOT_NOT_FOUND " + fileName));
        }
        return Task.forResult(new DataOrConflict<>(new Snapshot(fileName, saved == null ? new byte[0] : saved)));
    }

    public synchronized Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        try {
            mSaved.put(snapshot.getUniqueName(), snapshot.getSnapshotContents().readFully());
        } catch (IOException e) {
            return Task.forException(e);
        }
        return Task.forResult(new SnapshotMetadata());
    }

    /** An open snapshot holds nothing here, so closing it without a commit leaves the save as it was. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Task.forResult(null);
    }
}
