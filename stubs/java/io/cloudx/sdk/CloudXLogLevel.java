/*
 * Stand-in for the CloudX SDK's log levels.
 */
package io.cloudx.sdk;

public enum CloudXLogLevel {
    VERBOSE
}
