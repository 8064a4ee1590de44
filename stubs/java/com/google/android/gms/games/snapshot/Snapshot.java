/*
 * Stand-in for Play Games Services' Snapshot: an opened saved game.
 */
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final String mUniqueName;
    private final SnapshotContents mContents;

    public Snapshot(String uniqueName, byte[] data) {
        mUniqueName = uniqueName;
        mContents = new SnapshotContents(data);
    }

    public String getUniqueName() {
        return mUniqueName;
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }
}
