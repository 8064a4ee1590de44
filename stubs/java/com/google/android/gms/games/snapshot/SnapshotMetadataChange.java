/*
 * Stand-in for Play Games Services' SnapshotMetadataChange: the project commits with no change.
 */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {

    public static final class Builder {
        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
