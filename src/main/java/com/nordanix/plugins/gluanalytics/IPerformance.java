/*
 * Declares a sampling API whose start, action and end calls each take a sample name, alongside
 * pause, resume and destroy hooks and a setter for the analytics client.
 */
package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/**
 * App performance sampling, reported to the analytics client.
 */
public interface IPerformance
{
	void destroy();

	PerfMeasure perfGetValues();

	void internal_SetAnalytics(IAnalytics analytics);

	void internal_LogLaunchOverhead();

	void onPause();

	void onResume();

	boolean perfSampleAction(String name, int value);

	void perfSampleEnd(String name, Map<String, ?> data);

	void perfSampleStart(String name, int frameCount, Map<String, ?> data);
}
