/*
 * Turns typed game and ad calls into the generic event calls of IAnalytics, each with a placement,
 * a category such as "AD", "ECO", "IAP" or "PROG", an event name, an optional subtype, value and
 * level, and a map payload. Most methods start a fresh map from createMap, copy the caller's data
 * into it, and then add their own fields through the shared put helpers, so those fields are
 * written after the caller's keys. Sentinel values decide what is left out: Long.MIN_VALUE for
 * balances and tutorial order, and negative seconds in game. The class holds no state and all its
 * methods are static.
 */
package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Conversion;

import csdk.gluads.util.Common;

import java.util.Locale;
import java.util.Map;

public class AnalyticsHelper
{
	/**
	 * Used by logAdvertisementOpportunity both in the payload and as the event subtype.
	 */
	private static final String REWARDED_AD_TYPE = "rewardedInterstitial";


	/**
	 * "hc" gives HC_SINK and "sc" gives SC_SINK; any other value, including null or "HC" in upper
	 * case, falls to TC_SINK because equals is case-sensitive.
	 */
	private static String currencyToSink(String currency)
	{
		return isHC(currency) ? "HC_SINK" : (isSC(currency) ? "SC_SINK" : "TC_SINK");
	}


	/**
	 * Mirrors currencyToSink with SOURCE names, e.g. "sc" gives SC_SOURCE and "gems" gives
	 * TC_SOURCE.
	 */
	private static String currencyToSource(String currency)
	{
		return isHC(currency) ? "HC_SOURCE" : (isSC(currency) ? "SC_SOURCE" : "TC_SOURCE");
	}


	private static boolean isHC(String currency)
	{
		return "hc".equals(currency);
	}


	private static boolean isSC(String currency)
	{
		return "sc".equals(currency);
	}


	/**
	 * True for every name that is not exactly "hc" or "sc", null included; the currency methods
	 * use it to add the name under "cur", since TC_SINK or TC_SOURCE alone does not say which
	 * currency moved.
	 */
	private static boolean isTC(String currency)
	{
		return !isHC(currency) && !isSC(currency);
	}


	/**
	 * The event goes out with the placement, category "AD", AD_CLICKED and the ad type as subtype,
	 * with no value or level.
	 */
	public static void logAdvertisementClicked(IAnalytics analytics, String placement, String network, String adType, Map<String, ?> data)
	{
		Map<String,Object> json = CollectionUtil.createMap();
		CollectionUtil.putAll(json, data);
		putAdInfo(json, placement, network, adType);
		analytics.internal_logEvent(placement, "AD", "AD_CLICKED", adType, null, null, json);
	}


	public static void logAdvertisementDismissed(IAnalytics analytics, String placement, String network, String adType, Map<String, ?> data)
	{
		Map<String,Object> json = CollectionUtil.createMap();
		CollectionUtil.putAll(json, data);
		putAdInfo(json, placement, network, adType);
		analytics.internal_logEvent(placement, "AD", "AD_DISMISSED", adType, null, null, json);
	}


	/**
	 * filled travels as the string "1" or "0", not as a boolean, and errCode is only added through
	 * putIfNotEmpty.
	 */
	public static void logAdvertisementLoaded(IAnalytics analytics, String placement, String network, boolean filled, String adType, String errCode, Map<String, ?> data)
	{
		Map<String,Object> json = CollectionUtil.createMap();
		CollectionUtil.putAll(json, data);
		putAdInfo(json, placement, network, adType);
		json.put("filled", filled ? "1" : "0");
		CollectionUtil.putIfNotEmpty(json, "errorCode", errCode);
		analytics.internal_logEvent(placement, "AD", "AD_REQUEST", adType, null, null, json);
	}


	/**
	 * Network and ad type are fixed here. rewardAmount is a primitive long boxed on the call, so
	 * putIfNotNull never sees null and reward_amount is always written, 0 included.
	 */
	public static void logAdvertisementOpportunity(IAnalytics analytics, String placement, String rewardItem, long rewardAmount, boolean missed, Map<String, ?> data)
	{
		Map<String,Object> json = CollectionUtil.createMap();
		CollectionUtil.putAll(json, data);
		putAdInfo(json, placement, "moPub", REWARDED_AD_TYPE);
		CollectionUtil.putIfNotEmpty(json, "reward_item", rewardItem);
		CollectionUtil.putIfNotNull(json, "reward_amount", rewardAmount);
		json.put("missed", missed ? "1" : "0");
		analytics.internal_logEvent(placement, "AD", "AD_OPPORTUNITY", REWARDED_AD_TYPE, null, null, json);
	}


	public static void logAdvertisementShowAttempt(IAnalytics analytics, String placement, String network, String adType, Map<String, ?> data)
	{
		Map<String,Object> json = CollectionUtil.createMap();
		CollectionUtil.putAll(json, data);
		putAdInfo(json, placement, network, adType);
		analytics.internal_logEvent(placement, "AD", "AD_SHOW_ATTEMPT", adType, null, null, json);
	}


	/**
	 * A revenue in USD goes through usdToCentsInDecimal and becomes the value argument of the
	 * separate ad impression call; a null revenue sends null.
	 */
	public static void logAdvertisementShown(IAnalytics analytics, String placement, String network, String adType, Double pubRevenue, Map<String, ?> data)
	{
		Map<String,Object> json = CollectionUtil.createMap();
		CollectionUtil.putAll(json, data);
		putAdInfo(json, placement, network, adType);
		analytics.internal_logEvent_adImpression(placement, "AD", "AD_IMPRESSION", adType, pubRevenue != null ? Conversion.usdToCentsInDecimal(pubRevenue) : null, null, json);
	}


	/**
	 * Unlike the ad methods, this writes adType straight into the caller's map, so the caller sees
	 * the key added and must pass a map that accepts puts; that same map is then the payload.
	 */
	public static void logCrossPromoBlocked(IAnalytics analytics, String placement, String adType, Map<String,Object> data)
	{
		CollectionUtil.putIfNotEmpty(data, "adType", adType);
		analytics.internal_logEvent(placement, "SDK", "CROSS_PROMO", "BLOCKED", null, null, data);
	}


	public static void logCrossPromoClicked(IAnalytics analytics, String placement, Map<String, ?> data)
	{
		analytics.internal_logEvent(placement, "SDK", "CROSS_PROMO", "CLICKED", null, null, data);
	}


	public static void logCrossPromoShown(IAnalytics analytics, String placement, Map<String, ?> data)
	{
		analytics.internal_logEvent(placement, "SDK", "CROSS_PROMO", "IMPRESSION", null, null, data);
	}


	/**
	 * cost becomes the event value, placement, subtype and level are null, and the event name is
	 * picked from the currency by currencyToSink.
	 */
	public static void logCurrencySink(IAnalytics analytics, long cost, String currencyName, String item, String itemCategory, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long immutableSecondsInGame, Map<String, ?> data)
	{
		Map<String,Object> json = CollectionUtil.createMap();
		CollectionUtil.putAll(json, data);
		CollectionUtil.putIfNotEmpty(json, "item", item);
		CollectionUtil.putIfNotEmpty(json, "item_category", itemCategory);
		CollectionUtil.putIf(json, isTC(currencyName), "cur", currencyName);
		putMission(json, missionId, missionType, missionTier);
		putBalance(json, hcBalance, scBalance);
		putSecondsInGame(json, immutableSecondsInGame);
		analytics.internal_logEvent(null, "ECO", currencyToSink(currencyName), null, cost, null, json);
	}


	public static void logCurrencySource(IAnalytics analytics, long cost, String currencyName, String source, String sourceType, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long immutableSecondsInGame, Map<String, ?> data)
	{
		Map<String,Object> json = CollectionUtil.createMap();
		CollectionUtil.putAll(json, data);
		CollectionUtil.putIfNotEmpty(json, "source", source);
		CollectionUtil.putIfNotEmpty(json, "source_type", sourceType);
		CollectionUtil.putIf(json, isTC(currencyName), "cur", currencyName);
		putMission(json, missionId, missionType, missionTier);
		putBalance(json, hcBalance, scBalance);
		putSecondsInGame(json, immutableSecondsInGame);
		analytics.internal_logEvent(null, "ECO", currencyToSource(currencyName), null, cost, null, json);
	}


	public static void logInAppPurchaseEvent(IAnalytics analytics, String eventName, Map<String, ?> data)
	{
		analytics.internal_logEvent("PURCHASE_FLOW", "IAP", eventName, null, null, null, data);
	}


	/**
	 * Converts cents to USD and delegates, so the amount reaches IAP_SUCCESS after a round trip
	 * through centsToUsd and then usdToCents.
	 */
	public static void logInAppPurchaseInCents(IAnalytics analytics, long pennies, String sku, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long immutableSecondsInGame, Map<String, ?> data)
	{
		logInAppPurchaseInUsd(analytics, Conversion.centsToUsd(pennies), sku, missionId, missionType, missionTier, hcBalance, scBalance, immutableSecondsInGame, data);
	}


	public static void logInAppPurchaseInUsd(IAnalytics analytics, double amount, String sku, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long immutableSecondsInGame, Map<String, ?> data)
	{
		Map<String,Object> json = CollectionUtil.createMap();
		CollectionUtil.putAll(json, data);
		CollectionUtil.putIfNotEmpty(json, "iap_pack", sku);
		putMission(json, missionId, missionType, missionTier);
		putBalance(json, hcBalance, scBalance);
		putSecondsInGame(json, immutableSecondsInGame);
		// First of two reports: the IAP event, with the amount in cents as its value.
		analytics.internal_logEvent(null, "IAP", "IAP_SUCCESS", null, Conversion.usdToCents(amount), null, json);

		// The revenue payload is built apart from the event payload and holds only the sku and up
		// to four keys taken from the caller's data.
		Map<String,Object> extraData = CollectionUtil.createMap();
		// Put directly, so iap_pack is set here even for a null or empty sku, unlike in the event
		// payload, where it goes through putIfNotEmpty.
		extraData.put("iap_pack", sku);
		// With null data, extraData holds only iap_pack.
		if(data != null)
		{
			CollectionUtil.putIfNotNull(extraData, "amt", data.get("amt"));
			CollectionUtil.putIfNotNull(extraData, "catalog_amt", data.get("catalog_amt"));
			CollectionUtil.putIfNotNull(extraData, "ft", data.get("ft"));
			CollectionUtil.putIfNotNull(extraData, "testPurchase", data.get("testPurchase"));
		}
		// The revenue call gets the USD amount as given, with all three subtypes null.
		analytics.internal_trackRevenueInUsd(amount, null, null, null, extraData);
	}


	public static void logMissionCompleted(IAnalytics analytics, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long immutableSecondsInGame, Map<String, ?> data)
	{
		logMissionResolution(analytics, "MISSION_COMPLETED", null, missionId, missionType, missionTier, hcBalance, scBalance, immutableSecondsInGame, data);
	}


	public static void logMissionFailed(IAnalytics analytics, String failureReason, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long immutableSecondsInGame, Map<String, ?> data)
	{
		logMissionResolution(analytics, "MISSION_FAILED", failureReason, missionId, missionType, missionTier, hcBalance, scBalance, immutableSecondsInGame, data);
	}


	/**
	 * Shared by the started, completed and failed methods; the event name goes under category
	 * "PROG", and the failure reason, after emptyToNull, becomes the subtype, which the other two
	 * callers leave null.
	 */
	private static void logMissionResolution(IAnalytics analytics, String event, String failureReason, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long immutableSecondsInGame, Map<String, ?> data)
	{
		Map<String,Object> json = CollectionUtil.createMap();
		CollectionUtil.putAll(json, data);
		putMission(json, missionId, missionType, missionTier);
		putBalance(json, hcBalance, scBalance);
		putSecondsInGame(json, immutableSecondsInGame);
		analytics.internal_logEvent(null, "PROG", event, Common.emptyToNull(failureReason), null, null, json);
	}


	public static void logMissionStarted(IAnalytics analytics, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long immutableSecondsInGame, Map<String, ?> data)
	{
		logMissionResolution(analytics, "MISSION_STARTED", null, missionId, missionType, missionTier, hcBalance, scBalance, immutableSecondsInGame, data);
	}


	public static void logTutorialStepCompleted(IAnalytics analytics, String step, long order, String tutorialId, long immutableSecondsInGame, Map<String, ?> data)
	{
		Map<String,Object> json = CollectionUtil.createMap();
		CollectionUtil.putAll(json, data);
		// Zero-pads order to at least three digits before the step, e.g. order 7 and step "intro"
		// give "007_intro", while 1234 gives "1234_intro"; Locale.ENGLISH keeps ASCII digits
		// whatever the device locale.
		json.put("tid", String.format(Locale.ENGLISH, "%03d_%s", Long.valueOf(order), step));
		putSecondsInGame(json, immutableSecondsInGame);
		// The step also serves as placement; an order of Long.MIN_VALUE sends a null level, though
		// tid was still formatted from it.
		analytics.internal_logEvent(Common.emptyToNull(step), "PROG", "TUTORIAL_STEP_COMPLETED", null, null, order == Long.MIN_VALUE ? null : Long.valueOf( order ), json);
	}


	private static void putAdInfo(Map<String,Object> json, String placement, String network, String adType)
	{
		CollectionUtil.putIfNotEmpty(json, "game_placement", placement);
		CollectionUtil.putIfNotEmpty(json, "network", network);
		CollectionUtil.putIfNotEmpty(json, "ad_type", adType);
	}


	/**
	 * Long.MIN_VALUE marks an unknown balance and drops the key; any other value, 0 and negatives
	 * included, is written.
	 */
	private static void putBalance(Map<String,Object> json, long hcBalance, long scBalance)
	{
		CollectionUtil.putIf(json, hcBalance != Long.MIN_VALUE, "hc", hcBalance);
		CollectionUtil.putIf(json, scBalance != Long.MIN_VALUE, "sc", scBalance);
	}


	private static void putMission(Map<String,Object> json, String id, String type, String tier)
	{
		CollectionUtil.putIfNotEmpty(json, "mid", id);
		CollectionUtil.putIfNotEmpty(json, "mt", type);
		CollectionUtil.putIfNotEmpty(json, "tier", tier);
	}


	private static void putSecondsInGame(Map<String,Object> json, long immutableSecondsInGame)
	{
		// Only non-negative seconds are written: 0 adds "tig" as 0, while -1 leaves it out.
		CollectionUtil.putIf(json, immutableSecondsInGame >= 0, "tig", immutableSecondsInGame);
	}
}
