package com.nordanix.plugins.gluanalytics;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.Subscriber;

import csdk.gluads.util.log.YLogger;

import java.util.Collections;
import java.util.UUID;

/**
 * Bridges event-bus broadcasts for two actions onto the IAnalytics calls.
 */
public class AnalyticsSubscriber implements Subscriber
{
	private static final String ACTION_LOG_EVENT = "com.nordanix.intent.action.LOG_EVENT";
	private static final String ACTION_TRACK_REVENUE = "com.nordanix.intent.action.TRACK_REVENUE";

	/** Logger for unsupported broadcasts. */
	private final YLogger mLog = YLogger.create(this.getClass());

	/** Game analytics interface. */
	private final IAnalytics mAnalytics;


	private AnalyticsSubscriber(IAnalytics analytics)
	{
		mAnalytics = analytics;
	}


	/**
	 * A missing key, or an intent without extras, yields nilValue. A present value must be a
	 * Number, or the cast throws ClassCastException.
	 */
	private static Number getNumber(Bundle data, String key, Number nilValue)
	{
		Object value = data != null ? data.get(key) : null;
		return value != null ? (Number) value : nilValue;
	}


	private void logEvent(Intent intent)
	{
		// The extras map onto internal_logEvent as n, st1, st2, st3, value v, level l. Numbers are
		// truncated by longValue, so 3.9 becomes 3.
		Bundle extras = intent.getExtras();
		// extract the event name parameter.
		String n = intent.getStringExtra("n");
		// extract the optional value parameter.
		Number v = getNumber(extras, "v", null);
		// extract the optional level parameter.
		Number l = getNumber(extras, "l", null);
		// extract the optional 1st subtype.
		String st1 = intent.getStringExtra("st1");
		// extract the optional 2nd subtype.
		String st2 = intent.getStringExtra("st2");
		// extract the optional 3rd subtype.
		String st3 = intent.getStringExtra("st3");
		// extract the arbitrary game data parameters.
		Bundle data = intent.getBundleExtra("data");
		// log the event!
		mAnalytics.internal_logEvent(n, st1, st2, st3, v != null ? Long.valueOf(v.longValue()) : null, l != null ? Long.valueOf(l.longValue()) : null, CollectionUtil.toMap(data));
	}


	public static Subscriber subscribe(EventBus eventBus, UUID token, IAnalytics analytics)
	{
		// A single filter holds both actions, so onReceive must dispatch on the action itself.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_LOG_EVENT);
		filter.addAction(ACTION_TRACK_REVENUE);
		AnalyticsSubscriber subscriber = new AnalyticsSubscriber(analytics);
		eventBus.subscribe(token, subscriber, Collections.singleton(filter));
		return subscriber;
	}


	private void trackRevenue(Intent intent)
	{
		Bundle extras = intent.getExtras();
		// A missing price is tracked as 0.0 USD rather than skipped.
		double amountInUsd = getNumber(extras, "price-usd", 0.0).doubleValue();
		String st1 = intent.getStringExtra("st1");
		String st2 = intent.getStringExtra("st2");
		String st3 = intent.getStringExtra("st3");
		Bundle data = intent.getBundleExtra("data");
		mAnalytics.internal_trackRevenueInUsd(amountInUsd, st1, st2, st3, CollectionUtil.toMap(data));
	}


	/**
	 * Any action other than the two registered ones is only logged.
	 */
	@Override
	public void onReceive(EventBus bus, Intent message)
	{
		// find the action in the intent.
		String action = message.getAction();

		// determine which analytics method to call.
		if (ACTION_LOG_EVENT.equals(action))
			logEvent(message);
		else if (ACTION_TRACK_REVENUE.equals(action))
			trackRevenue(message);
		else
			mLog.i("ANALYTICS.BROADCAST.ERROR", "m", "unsupported-action", "v", action);
	}
}
