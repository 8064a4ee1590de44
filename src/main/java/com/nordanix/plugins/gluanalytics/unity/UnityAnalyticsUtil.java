/*
 * Static bridge that Unity calls to reach an Analytics client. Each method takes the client as its
 * first argument and forwards the remaining primitive and string arguments to the client method of
 * the same name. Free-form metadata crosses the boundary as a JSON object string, which toMap
 * parses into a Map before forwarding; empty input is passed on as null. Numeric event fields that
 * may be absent arrive as strings and become nullable Long values, and custom properties are
 * returned by copying two map entries into a CustomProperties object.
 */
package com.nordanix.plugins.gluanalytics.unity;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.CustomProperties;
import com.nordanix.plugins.gluanalytics.PerfMeasure;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;

import java.util.Map;

import org.json.JSONException;

/**
 * Provides static util functions to be called from Unity.
 */
public class UnityAnalyticsUtil
{
    public static CustomProperties getCustomProperties(Analytics client)
    {
        // This assumes the client returns a non-null map.
        Map<String, Object> data = client.getCustomProperties();
        CustomProperties result = new CustomProperties();

        // Only usageSharing and internalTargetedAds are copied, and other entries are dropped. A
        // missing key leaves the field null, and a value that is not a Boolean makes the cast
        // throw ClassCastException.
        result.usageSharing = (Boolean)data.get("usageSharing");
        result.internalTargetedAds = (Boolean)data.get("internalTargetedAds");

        return result;
    }

    public static void logAdvertisementOpportunity(Analytics client,
                                                   String placement,
                                                   String rewardItem,
                                                   long rewardAmount,
                                                   boolean missed,
                                                   String jsonData)
    {
        // jsonData carries extra event fields as a JSON object string; an empty or null string
        // reaches the client as null.
        client.logAdvertisementOpportunity(placement, rewardItem, rewardAmount, missed, toMap(jsonData));
    }

    public static void logCurrencySink(Analytics client,
                                       long currencySinkAmount,
                                       String currencyType,
                                       String itemName,
                                       String itemType,
                                       String missionName,
                                       String missionType,
                                       String missionTier,
                                       long numHc,
                                       long numSc,
                                       long timeInGameSeconds,
                                       String jsonData)
    {
        // Arguments are passed in the order received. jsonData is parsed before the client is
        // called, so malformed JSON throws before anything is logged.
        client.logCurrencySink(currencySinkAmount,
                currencyType,
                itemName,
                itemType,
                missionName,
                missionType,
                missionTier,
                numHc,
                numSc,
                timeInGameSeconds,
                toMap(jsonData));
    }

    public static void logCurrencySource(Analytics client,
                                         long currencySourceAmount,
                                         String currencyType,
                                         String itemName,
                                         String itemType,
                                         String missionName,
                                         String missionType,
                                         String missionTier,
                                         long numHc,
                                         long numSc,
                                         long timeInGameSeconds,
                                         String jsonData)
    {
        // Uses the same argument layout as logCurrencySink, with currencySourceAmount first, and
        // jsonData is parsed before the call in the same way.
        client.logCurrencySource(currencySourceAmount,
                currencyType,
                itemName,
                itemType,
                missionName,
                missionType,
                missionTier,
                numHc,
                numSc,
                timeInGameSeconds,
                toMap(jsonData));
    }

    public static void logEvent(Analytics client,
                                String category,
                                String name,
                                String actionName,
                                String key,
                                String value,
                                String score,
                                String jsonData)
    {
        // value and score arrive as strings so that Unity can signal absence: an empty or null
        // string becomes a null Long, and "42" becomes 42L. Text that is not a whole number, such
        // as "4.5", makes Long.parseLong throw NumberFormatException before the client is called.
        client.logEvent(category,
                name,
                actionName,
                key,
                !TextUtils.isEmpty(value) ? Long.parseLong(value) : null,
                !TextUtils.isEmpty(score) ? Long.parseLong(score) : null,
                toMap(jsonData));
    }

    public static void logInAppPurchaseInUsd(Analytics client,
                                             double purchaseAmountInUsd,
                                             String purchaseKey,
                                             String missionName,
                                             String missionType,
                                             String missionTier,
                                             long numHc,
                                             long numSc,
                                             long timeInGameSeconds,
                                             String jsonData)
    {
        // purchaseAmountInUsd is passed through as a double with no rounding, and the remaining
        // fields follow the mission argument layout used by the other log calls.
        client.logInAppPurchaseInUsd(purchaseAmountInUsd,
                purchaseKey,
                missionName,
                missionType,
                missionTier,
                numHc,
                numSc,
                timeInGameSeconds,
                toMap(jsonData));
    }

    public static void logMissionCompleted(Analytics client,
                                           String missionName,
                                           String missionType,
                                           String missionTier,
                                           long numHc,
                                           long numSc,
                                           long timeInGameSeconds,
                                           String jsonData)
    {
        // Mission fields are forwarded unchanged; jsonData goes through toMap, so an empty string
        // and a null both reach the client as null.
        client.logMissionCompleted(missionName,
                missionType,
                missionTier,
                numHc,
                numSc,
                timeInGameSeconds,
                toMap(jsonData));
    }

    public static void logMissionFailed(Analytics client,
                                        String missionFailReason,
                                        String missionName,
                                        String missionType,
                                        String missionTier,
                                        long numHc,
                                        long numSc,
                                        long timeInGameSeconds,
                                        String jsonData)
    {
        // Same layout as logMissionCompleted, with missionFailReason placed first to match the
        // client method's parameter order.
        client.logMissionFailed(missionFailReason,
                missionName,
                missionType,
                missionTier,
                numHc,
                numSc,
                timeInGameSeconds,
                toMap(jsonData));
    }

    public static void logMissionStarted(Analytics client,
                                         String missionName,
                                         String missionType,
                                         String missionTier,
                                         long numHc,
                                         long numSc,
                                         long timeInGameSeconds,
                                         String jsonData)
    {
        // Same mission argument layout as the completed and failed variants.
        client.logMissionStarted(missionName,
                missionType,
                missionTier,
                numHc,
                numSc,
                timeInGameSeconds,
                toMap(jsonData));
    }

    public static void logTutorialStepCompleted(Analytics client,
                                                String stepName,
                                                long stepNumber,
                                                String tutorialName,
                                                long timeInGameSeconds,
                                                String jsonData)
    {
        // stepNumber and timeInGameSeconds are already longs, so jsonData is the only argument
        // that needs conversion.
        client.logTutorialStepCompleted(stepName, stepNumber, tutorialName, timeInGameSeconds, toMap(jsonData));
    }

    /**
     * Get app performance values.
     *
     * @return Performance info.
     */
    public static PerfMeasure perfGetValues(Analytics client)
    {
        // Returns the client's PerfMeasure object as is, with no conversion on this side.
        return client.perfGetValues();
    }

    /**
     * Add action to be included in performance sampling.
     *
     * @param placement Placement.
     * @param value Action value
     */
    public static boolean perfSampleAction(Analytics client,
                                           String placement,
                                           int value)
    {
        // The boolean result comes straight from the client; this bridge keeps no sampling state
        // of its own.
        return client.perfSampleAction(placement, value);
    }

    /**
     * End performance sampling.
     *
     * @param placement Placement.
     * @param jsonData Optional performance metadata
     */
    public static void perfSampleEnd(Analytics client,
                                     String placement,
                                     String jsonData)
    {
        // Metadata is parsed here first, so with malformed JSON the call throws and
        // client.perfSampleEnd is never reached.
        client.perfSampleEnd(placement, toMap(jsonData));
    }

    /**
     * Start performance sampling for a placement.
     *
     * @param placement Placement
     * @param type Sample type.
     * @param jsonData Optional performance metadata.
     */
    public static void perfSampleStart(Analytics client,
                                       String placement,
                                       int type,
                                       String jsonData)
    {
        // type is forwarded as a raw int with no checking on this side.
        client.perfSampleStart(placement, type, toMap(jsonData));
    }

    public static void setCustomProperties(Analytics client, String data)
    {
        // The whole properties payload is a single JSON object string, and an empty string sends
        // null to the client.
        client.setCustomProperties(toMap(data));
    }

    /**
     * Converts an optional JSON object string to a Map through CollectionUtil.parseJsonObject. A
     * null or empty string returns null without parsing, while '{"level":3}' gives a one-entry map
     * keyed level.
     */
    private static Map<String, Object> toMap(String json)
    {
        try
        {
            return !TextUtils.isEmpty(json) ? CollectionUtil.parseJsonObject(json) : null;
        }
        catch (JSONException e)
        {
            // JSONException is a checked exception, so it is rethrown as whatever Common.propagate
            // returns, which lets the public methods keep signatures without throws clauses.
            throw Common.propagate(e);
        }
    }
}
