/*
 * Stand-in for the CloudX SDK's CloudXSdkConfiguration.
 */
package io.cloudx.sdk;

public class CloudXSdkConfiguration {
}
