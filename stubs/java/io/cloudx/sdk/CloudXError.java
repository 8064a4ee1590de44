/*
 * Stand-in for the CloudX SDK's errors.
 */
package io.cloudx.sdk;

public class CloudXError {
    private final String mMessage;

    public CloudXError(String message) {
        mMessage = message;
    }

    public String getFormattedMessage() {
        return mMessage;
    }
}
