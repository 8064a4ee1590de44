/*
 * Stand-in for Supersonic's BrandConnectParameters, which the SDK hands to its listener.
 */
package com.supersonicads.sdk.android;

public class BrandConnectParameters {
}
