package csdk.gluads;

import java.util.concurrent.Future;

/**
 * Whether the SDKs started: each future succeeds once its SDK is up, and fails when it is
 * disabled or did not start.
 */
public class KillSwitch {
    public volatile Future<?> ironSourceEnabled;
    public volatile Future<?> tapjoyEnabled;
}
