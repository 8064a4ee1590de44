/*
 * Stand-in for the CloudX SDK's revenue precision.
 */
package io.cloudx.sdk;

public class CloudXArbiterPrecision {
    public static CloudXArbiterPrecision of(String precision) {
        return new CloudXArbiterPrecision();
    }
}
