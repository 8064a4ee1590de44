/*
 * Stand-in for IronSource AdQuality's revenue report of a self-mediated impression.
 */
package com.ironsource.adqualitysdk.sdk;

public class ISAdQualityCustomMediationRevenue {
    private final String mDescription;

    private ISAdQualityCustomMediationRevenue(String description) {
        mDescription = description;
    }

    @Override
    public String toString() {
        return mDescription;
    }

    public static class Builder {
        private ISAdQualityMediationNetwork mNetwork;
        private ISAdQualityAdType mAdType;
        private String mPlacement;
        private double mRevenue;

        public Builder setMediationNetwork(ISAdQualityMediationNetwork network) {
            mNetwork = network;
            return this;
        }

        public Builder setAdType(ISAdQualityAdType adType) {
            mAdType = adType;
            return this;
        }

        public Builder setPlacement(String placement) {
            mPlacement = placement;
            return this;
        }

        public Builder setRevenue(double revenue) {
            mRevenue = revenue;
            return this;
        }

        public ISAdQualityCustomMediationRevenue build() {
            return new ISAdQualityCustomMediationRevenue(mNetwork + " " + mAdType + " " + mPlacement + " " + mRevenue);
        }
    }
}
