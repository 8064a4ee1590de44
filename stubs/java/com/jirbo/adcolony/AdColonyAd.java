/*
 * Stand-in for AdColony 2's AdColonyAd, which the SDK hands to its listeners.
 */
package com.jirbo.adcolony;

public class AdColonyAd {
}
