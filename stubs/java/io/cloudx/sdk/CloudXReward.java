/*
 * Stand-in for the CloudX SDK's reward.
 */
package io.cloudx.sdk;

public class CloudXReward {
    private final String mLabel;
    private final int mAmount;

    CloudXReward(String label, int amount) {
        mLabel = label;
        mAmount = amount;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getAmount() {
        return mAmount;
    }
}
