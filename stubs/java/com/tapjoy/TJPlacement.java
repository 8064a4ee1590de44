/*
 * Stand-in for a Tapjoy placement: requested content arrives after a short round trip; shown
 * content is dismissed by the player right after.
 */
package com.tapjoy;

public class TJPlacement {
    private final String mName;
    private final TJPlacementListener mListener;
    private boolean mContentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        mName = name;
        mListener = listener;
    }

    public String getName() {
        return mName;
    }

    public void requestContent() {
        Tapjoy.later(() -> {
            mListener.onRequestSuccess(this);
            mContentReady = true;
            mListener.onContentReady(this);
        });
    }

    public boolean isContentReady() {
        return mContentReady;
    }

    public void showContent() {
        if (!mContentReady) {
            return;
        }
        mContentReady = false;
        mListener.onContentShow(this);
        Tapjoy.later(() -> mListener.onContentDismiss(this));
    }
}
