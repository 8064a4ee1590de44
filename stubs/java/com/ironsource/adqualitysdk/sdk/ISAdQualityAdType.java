/*
 * Stand-in for IronSource AdQuality's ad types.
 */
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityAdType {
    INTERSTITIAL,
    REWARDED_VIDEO
}
