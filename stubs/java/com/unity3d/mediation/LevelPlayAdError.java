/*
 * Stand-in for LevelPlay's ad errors.
 */
package com.unity3d.mediation;

public class LevelPlayAdError {
    private final String mMessage;

    public LevelPlayAdError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
