package csdk.gluads;

/**
 * Receives what an {@link IAdvertising} reports: placement events, rewards and custom actions.
 */
public interface IAdvertisingListener {
    void onCustomActionReceived(CustomAction customAction);

    void onPlacementEvent(PlacementEvent placementEvent);

    void onRewardReceived(Reward reward);
}
