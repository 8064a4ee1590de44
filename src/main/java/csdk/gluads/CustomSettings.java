package csdk.gluads;

import csdk.gluads.tapjoy.TapjoyConnectState;

/**
 * Settings shared by the SDK set-up steps of one ads instance.
 */
public class CustomSettings {
    public volatile TapjoyConnectState tapjoyConnectState = new TapjoyConnectState();
}
