package csdk.gluads.impl;

import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.Subscriber;

import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Follows the ad networks' privacy-stage broadcasts for an AdvertisingImpl: once the expected
 * number of distinct networks has reported, privacy is ready and the impl's init runs. It also
 * keeps the ad network that last served an ad, as mediation adapters broadcast it.
 */
public class AdsSubscriber implements Subscriber {
    /**
     * Broadcast when an ad is served, with the extra "network".
     */
    public static final String ACTION_SERVED_BY_AD_NETWORK = "csdk.gluads.intent.action.SERVED_BY_AD_NETWORK";

    private final AdvertisingImpl mImpl;
    private final int mExpectedNetworks;
    private final Set<String> mReported = new HashSet<>();
    private volatile boolean mPrivacyReady;
    private volatile String mServedByAdNetwork;

    private AdsSubscriber(AdvertisingImpl impl, int expectedNetworks) {
        mImpl = impl;
        mExpectedNetworks = expectedNetworks;
    }

    public static AdsSubscriber subscribe(IBroadcastManger broadcastManager, AdvertisingImpl impl, int expectedNetworks) {
        IntentFilter filter = new IntentFilter(AdvertisingUtil.ACTION_PRIVACY_STAGE);
        filter.addAction(ACTION_SERVED_BY_AD_NETWORK);
        AdsSubscriber subscriber = new AdsSubscriber(impl, expectedNetworks);
        broadcastManager.subscribe(subscriber, Collections.singleton(filter));
        return subscriber;
    }

    public boolean isPrivacyReady() {
        return mPrivacyReady;
    }

    public String GetServedByAdNetworkAndClear() {
        String network = mServedByAdNetwork;
        mServedByAdNetwork = null;
        return network;
    }

    @Override
    public void onReceive(EventBus bus, Intent message) {
        if (ACTION_SERVED_BY_AD_NETWORK.equals(message.getAction())) {
            mServedByAdNetwork = message.getStringExtra("network");
            return;
        }
        String sdk = message.getStringExtra("sdk");
        synchronized (mReported) {
            if (TextUtils.isEmpty(sdk) || !mReported.add(sdk) || mReported.size() < mExpectedNetworks || mPrivacyReady) {
                return;
            }
            mPrivacyReady = true;
        }
        mImpl.handleOnInit();
    }
}
