/*
 * Implements IPerformance by ignoring every lifecycle, setup and sampling call; perfGetValues
 * hands back a newly constructed PerfMeasure on each call and perfSampleAction always returns
 * true.
 */
package com.nordanix.plugins.gluanalytics;

import java.util.Map;

public class GluPerformanceDummy implements IPerformance
{
	@Override
	public void destroy()
	{
		// no-op
	}


	@Override
	public PerfMeasure perfGetValues()
	{
		return new PerfMeasure();
	}


	@Override
	public void internal_SetAnalytics(IAnalytics analytics)
	{
		// no-op
	}


	@Override
	public void internal_LogLaunchOverhead()
	{
		// no-op
	}


	@Override
	public void onPause()
	{
		// no-op
	}


	@Override
	public void onResume()
	{
		// no-op
	}


	@Override
	public boolean perfSampleAction(String name, int value)
	{
		return true;
	}


	@Override
	public void perfSampleEnd(String name, Map<String,?> data)
	{
		// no-op
	}


	@Override
	public void perfSampleStart(String name, int frameCount, Map<String,?> data)
	{
		// no-op
	}
}
