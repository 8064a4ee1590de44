/*
 * Stand-in for AdColony 2's video-for-virtual-currency reward listener.
 */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
