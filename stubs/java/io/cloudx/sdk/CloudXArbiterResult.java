/*
 * Stand-in for the CloudX SDK's arbiter result: the winning bid.
 */
package io.cloudx.sdk;

public class CloudXArbiterResult {
    private final String mBidId;
    private final String mPlatformName;

    CloudXArbiterResult(String bidId, String platformName) {
        mBidId = bidId;
        mPlatformName = platformName;
    }

    public String getBidId() {
        return mBidId;
    }

    public String getPlatformName() {
        return mPlatformName;
    }
}
