/*
 * Stand-in for LevelPlay's impression data of one shown ad.
 */
package com.unity3d.mediation.impression;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The instance ID, instance name and ad network getters return strings that are fixed or built
 * from the ad unit, unlike LevelPlay, which reports the network instance that served the ad.
 */
public class LevelPlayImpressionData {
    private final String mAdFormat;
    private final String mPlacement;
    private final Double mRevenue;
    private final String mAdUnitId;
    private final String mAuctionId = UUID.randomUUID().toString();

    public LevelPlayImpressionData(String adFormat, String placement, Double revenue, String adUnitId) {
        mAdFormat = adFormat;
        mPlacement = placement;
        mRevenue = revenue;
        mAdUnitId = adUnitId;
    }

    public String getAdFormat() {
        return mAdFormat;
    }

    public String getPlacement() {
        return mPlacement;
    }

    public Double getRevenue() {
        return mRevenue;
    }

    public String getInstanceId() {
        return mAdUnitId + "-instance";
    }

    public String getInstanceName() {
        return "Bidding";
    }

    public String getAuctionId() {
        return mAuctionId;
    }

    public String getAdNetwork() {
        return "LevelPlayBidding";
    }

    public String getMediationAdUnitId() {
        return mAdUnitId;
    }

    public JSONObject getAllData() {
        try {
            return new JSONObject().put("adFormat", mAdFormat).put("placement", mPlacement).put("revenue", mRevenue)
                    .put("adNetwork", getAdNetwork()).put("auctionId", mAuctionId).put("mediationAdUnitId", mAdUnitId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
