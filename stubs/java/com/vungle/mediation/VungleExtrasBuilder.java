/*
 * Stand-in for the Vungle mediation extras builder: the network extras bundle.
 */
package com.vungle.mediation;

import android.os.Bundle;

public class VungleExtrasBuilder {
    private final Bundle mExtras = new Bundle();

    public VungleExtrasBuilder(String[] placements) {
        mExtras.putStringArray("allPlacements", placements);
    }

    public VungleExtrasBuilder setStartMuted(boolean muted) {
        mExtras.putBoolean("startMuted", muted);
        return this;
    }

    public Bundle build() {
        return mExtras;
    }
}
