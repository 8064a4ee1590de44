/*
 * Stand-in for Play Games Services' SnapshotMetadata: the result of a commit.
 */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
}
