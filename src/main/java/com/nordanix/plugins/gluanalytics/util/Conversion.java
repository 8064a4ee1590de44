/*
 * Converts money between US dollars and cents, returned as a double, a long or a BigDecimal.
 */
package com.nordanix.plugins.gluanalytics.util;

import java.math.BigDecimal;

/*
 * convert value between different units
 */
public class Conversion {

    private static final BigDecimal HUNDRED_AS_DECIMAL = new BigDecimal(100);

    // 100 cents = 1 usd
    public static double centsToUsd(long cents) {
        return (0.01 * cents);
    }

    // 100 cents = 1 usd
    public static long usdToCents(double usd) {
        // Adds half a cent before the cast truncates, so 1.234 usd becomes 123.9 and then 123
        // cents.
        return (long) (usd * 100 + 0.5);
    }

    // 100 cents = 1 usd
    public static BigDecimal usdToCentsInDecimal(double usd) {
        return BigDecimal.valueOf(usd).multiply(HUNDRED_AS_DECIMAL);
    }
}
