/*
 * Stand-in for the CloudX SDK's arbiter configuration: the bids to compare.
 */
package io.cloudx.sdk;

import java.util.List;

public class CloudXArbiterConfiguration {
    private final List<CloudXArbiterBid> mBids;

    private CloudXArbiterConfiguration(List<CloudXArbiterBid> bids) {
        mBids = bids;
    }

    List<CloudXArbiterBid> bids() {
        return mBids;
    }

    public static Builder builder(List<CloudXArbiterBid> bids) {
        return new Builder(bids);
    }

    public static class Builder {
        private final List<CloudXArbiterBid> mBids;

        Builder(List<CloudXArbiterBid> bids) {
            mBids = bids;
        }

        public CloudXArbiterConfiguration build() {
            return new CloudXArbiterConfiguration(mBids);
        }
    }
}
