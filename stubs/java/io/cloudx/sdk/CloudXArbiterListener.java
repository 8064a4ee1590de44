/*
 * Stand-in for the CloudX SDK's arbiter listener.
 */
package io.cloudx.sdk;

public interface CloudXArbiterListener {
    void onCompleted(CloudXArbiterResult result);
}
