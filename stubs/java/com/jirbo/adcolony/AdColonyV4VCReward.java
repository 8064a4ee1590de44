/*
 * Stand-in for AdColony 2's AdColonyV4VCReward, which the SDK hands to its listeners.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCReward {
}
