/*
 * Stand-in for IronSource AdQuality's mediation networks.
 */
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityMediationNetwork {
    SELF_MEDIATED
}
