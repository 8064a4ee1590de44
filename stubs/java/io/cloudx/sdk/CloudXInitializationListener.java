/*
 * Stand-in for the CloudX SDK's initialization listener.
 */
package io.cloudx.sdk;

public interface CloudXInitializationListener {
    void onInitialized(CloudXSdkConfiguration configuration);

    void onInitializationFailed(CloudXError error);
}
