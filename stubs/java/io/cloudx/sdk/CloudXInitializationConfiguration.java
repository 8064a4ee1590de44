/*
 * Stand-in for the CloudX SDK's initialization configuration.
 */
package io.cloudx.sdk;

public class CloudXInitializationConfiguration {

    public static Builder builder(String appKey) {
        return new Builder();
    }

    public static class Builder {
        public CloudXInitializationConfiguration build() {
            return new CloudXInitializationConfiguration();
        }
    }
}
