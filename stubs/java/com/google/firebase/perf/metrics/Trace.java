/*
 * Stand-in for Firebase Performance's Trace: measures its own duration and keeps its metrics; a
 * stopped trace is written to the log under the tag "FirebasePerf" instead of being uploaded.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String mName;
    private final Map<String, Long> mMetrics = new HashMap<>();
    private long mStartMillis = -1;

    public Trace(String name) {
        mName = name;
    }

    public void start() {
        mStartMillis = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (mStartMillis >= 0) {
            Log.d("FirebasePerf", mName + " " + (SystemClock.elapsedRealtime() - mStartMillis) + " ms " + mMetrics);
            mStartMillis = -1;
        }
    }

    public void incrementMetric(String metricName, long delta) {
        mMetrics.merge(metricName, delta, Long::sum);
    }

    public void putMetric(String metricName, long value) {
        mMetrics.put(metricName, value);
    }
}
