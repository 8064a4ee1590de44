/*
 * Picks a winner among loaded ad sources by converting each source's ArbiterBid into a CloudX
 * arbiter bid and running the CloudX arbiter. Trivial cases are answered directly without the SDK.
 * The SDK's winning bid id is mapped back to its source through a map built during conversion. The
 * result always arrives through Callback, either synchronously or from the SDK listener.
 */
package csdk.gluads.cloudx;

import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import io.cloudx.sdk.CloudX;
import io.cloudx.sdk.CloudXAd;
import io.cloudx.sdk.CloudXArbiterBid;
import io.cloudx.sdk.CloudXArbiterConfiguration;
import io.cloudx.sdk.CloudXArbiterListener;
import io.cloudx.sdk.CloudXArbiterPrecision;
import io.cloudx.sdk.CloudXArbiterResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CloudXTrustedArbiter {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final String mAdType;

    CloudXTrustedArbiter(String adType) {
        mAdType = adType;
    }

    void select(List<IArbiterAdSource> candidates, Callback callback) {
        // With zero candidates, null is reported; with one, it is chosen without checking whether
        // it has a bid.
        if (candidates.size() < 2) {
            callback.onSelected(candidates.isEmpty() ? null : candidates.get(0));
            return;
        }

        // Sources without a bid are skipped. If two sources produce the same bid id, the later one
        // replaces the earlier in the map.
        Map<String, IArbiterAdSource> sourceByBidId = new HashMap<>();
        List<CloudXArbiterBid> bids = new ArrayList<>();
        for (IArbiterAdSource source : candidates) {
            CloudXArbiterBid bid = toCloudXBid(source);
            if (bid != null) {
                sourceByBidId.put(bid.getId(), source);
                bids.add(bid);
            }
        }

        // With fewer than two usable bids there is nothing to compare, so the first candidate is
        // returned even when it has no bid itself.
        if (bids.size() < 2) {
            mLog.d("ARBITER.SELECT.SKIPPED", "t", mAdType, "legs", candidates.size(), "bids", bids.size());
            callback.onSelected(candidates.get(0));
            return;
        }

        mLog.d("ARBITER.SELECT.START", "t", mAdType, "bids", bids.size());
        CloudX.arbiter(CloudXArbiterConfiguration.builder(bids).build(), new CloudXArbiterListener() {
            @Override
            public void onCompleted(CloudXArbiterResult result) {
                String winningBidId = result.getBidId();
                // A null id or one not in the map yields a null selection, which is still passed
                // to the callback.
                IArbiterAdSource selected = winningBidId != null ? sourceByBidId.get(winningBidId) : null;
                if (selected == null) {
                    mLog.w("ARBITER.SELECT.NO_WINNER", "t", mAdType, "v", result.getPlatformName(), "bidId", winningBidId, "legs", describeBids(candidates, null));
                } else {
                    mLog.d("ARBITER.SELECT.WON", "t", mAdType, "l", selected.platform(), "v", result.getPlatformName(), "bid", selected.bid(), "legs", describeBids(candidates, selected));
                }
                callback.onSelected(selected);
            }
        });
    }

    /**
     * Builds a one-line log summary with each candidate written as
     * platform=revenue/network/precision, or platform=none when it has no bid. The selected source
     * is prefixed with '*'. For example, with a winning ironSource leg and a cloudX leg without a
     * bid, the output is "cloudX=none *ironSource=<revenue>/<network>/<precision>".
     */
    private static String describeBids(List<IArbiterAdSource> candidates, IArbiterAdSource selected) {
        StringBuilder sb = new StringBuilder();
        for (IArbiterAdSource source : candidates) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (source == selected) {
                sb.append('*');
            }
            sb.append(source.platform()).append('=');
            ArbiterBid bid = source.bid();
            if (bid == null) {
                sb.append("none");
            } else {
                sb.append(ArbiterBid.formatRevenue(bid.revenue))
                        .append('/').append(bid.networkName)
                        .append('/').append(bid.precision);
            }
        }
        return sb.toString();
    }

    private CloudXArbiterBid toCloudXBid(IArbiterAdSource source) {
        ArbiterBid bid = source.bid();
        if (bid == null) {
            return null;
        }
        // Null network or precision become empty strings so the SDK bid factories never receive
        // null.
        String networkName = bid.networkName != null ? bid.networkName : "";
        String precision = bid.precision != null ? bid.precision : "";
        // A cloudX bid uses the SDK's own form only when it carries a CloudXAd. A cloudX bid
        // without one falls through to the custom path below.
        if ("cloudX".equals(bid.platform) && bid.nativeAd instanceof CloudXAd) {
            return CloudXArbiterBid.cloudX((CloudXAd) bid.nativeAd);
        }
        if ("ironSource".equals(bid.platform)) {
            return CloudXArbiterBid.levelPlay(networkName, bid.revenue, precision);
        }
        mLog.d("ARBITER.BID.CUSTOM", "t", mAdType, "l", bid.platform);
        return CloudXArbiterBid.custom(bid.platform, networkName, bid.revenue, CloudXArbiterPrecision.of(precision));
    }

    /**
     * onSelected receives null when no winner could be mapped back to a source.
     */
    interface Callback {
        void onSelected(IArbiterAdSource selected);
    }
}
