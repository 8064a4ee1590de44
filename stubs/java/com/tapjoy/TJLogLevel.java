/*
 * Stand-in for Tapjoy's log levels.
 */
package com.tapjoy;

public enum TJLogLevel {
    DEBUG,
    INFO
}
