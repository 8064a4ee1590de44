package csdk.gluads.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import csdk.gluads.Consts;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.util.broadcastmanager.GluBroadcastManager;

public class AdvertisingUtil {
    /**
     * Broadcast when an ad network's privacy stage changes, with the extras "sdk" and "stage".
     */
    public static final String ACTION_PRIVACY_STAGE = "csdk.gluads.intent.action.PRIVACY_STAGE";

    public static boolean isAPIEnabled() {
        return Build.VERSION.SDK_INT >= Consts.SDK_MIN_API;
    }

    /**
     * Records the network's privacy stage and the action that applies a privacy update to it, and
     * broadcasts the stage.
     */
    public static void updatePrivacyInfoAndBroadcast(Context context, String sdk, String stage, IAction1<PrivacyStatus> action, AdvertisingImpl impl) {
        impl.setAdvertisingPrivacyStage(sdk, stage, action);
        if (GluBroadcastManager.isSupported()) {
            GluBroadcastManager.getInstance(context).publish(new Intent(ACTION_PRIVACY_STAGE).putExtra("sdk", sdk).putExtra("stage", stage));
        }
    }
}
