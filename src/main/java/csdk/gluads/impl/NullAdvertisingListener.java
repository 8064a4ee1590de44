/*
 * A listener that accepts every callback and does nothing, so holders can call it without a null
 * check.
 */
package csdk.gluads.impl;

import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;

/**
 * The listener while there is none: it ignores everything.
 */
public class NullAdvertisingListener implements IAdvertisingListener {
    /**
     * It keeps no state, so this one shared instance serves every holder.
     */
    public static final NullAdvertisingListener INSTANCE = new NullAdvertisingListener();

    @Override
    public void onCustomActionReceived(CustomAction customAction) {
    }

    @Override
    public void onPlacementEvent(PlacementEvent placementEvent) {
    }

    @Override
    public void onRewardReceived(Reward reward) {
    }
}
