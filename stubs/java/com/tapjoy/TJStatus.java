/*
 * Stand-in for Tapjoy's privacy status values.
 */
package com.tapjoy;

public enum TJStatus {
    TRUE,
    FALSE
}
