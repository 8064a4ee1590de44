/*
 * Stand-in for LevelPlay's initialization listener.
 */
package com.unity3d.mediation;

public interface LevelPlayInitListener {
    void onInitSuccess();

    void onInitFailed(String error);
}
