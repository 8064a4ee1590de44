package com.nordanix.plugins.gluanalytics;

/**
 * The app's performance values at one time; none are measured by the dummy.
 */
public class PerfMeasure
{
}
