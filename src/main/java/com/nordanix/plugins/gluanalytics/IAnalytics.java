package com.nordanix.plugins.gluanalytics;

import java.math.BigDecimal;
import java.util.Map;

/**
 * The analytics client the plugin reports to: events with a name, up to three subtypes, a value,
 * a level and data.
 */
public interface IAnalytics
{
	void internal_logEvent(String name, String st1, String st2, String st3, Long value, Long level, Map<String, ?> data);

	/**
	 * An ad impression, its value the publisher revenue in cents.
	 */
	void internal_logEvent_adImpression(String name, String st1, String st2, String st3, BigDecimal value, Long level, Map<String, ?> data);

	void internal_trackRevenueInUsd(double amountInUsd, String st1, String st2, String st3, Map<String, ?> data);
}
