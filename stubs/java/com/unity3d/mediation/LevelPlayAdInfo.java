/*
 * Stand-in for LevelPlay's ad info: the stand-in network "LevelPlayBidding" with the fill's
 * revenue.
 */
package com.unity3d.mediation;

public class LevelPlayAdInfo {
    private final double mRevenue;

    public LevelPlayAdInfo(double revenue) {
        mRevenue = revenue;
    }

    public String getAdNetwork() {
        return "LevelPlayBidding";
    }

    public double getRevenue() {
        return mRevenue;
    }

    public String getPrecision() {
        return "BID";
    }
}
