/*
 * Counts how often ads of one type have been shown, and decides when a placement, its cross-promo
 * slot or the whole ad type has hit its configured limit. Counts and rules live in maps loaded
 * from a SharedPreferences file chosen by ad type, and they are saved back after each change. Most
 * reads and writes of those maps happen while holding the lock on the preferences object.
 * increaseCount records a show, while isLimitReached and shouldShowCrossPromo check the limits.
 * onNewSession ages counts by session, and update installs new rules and clears counts whose rules
 * changed. Type-level capping is consulted only after enableGlobalFrequencyCapping has been
 * called.
 */
package csdk.gluads;

import android.content.Context;
import android.content.SharedPreferences;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FrequencyController {

    /**
     * Keys read inside one placement's rule map: spacing is used for cross-promo spacing, cap is
     * the maximum count, session is the number of onNewSession calls before a count is cleared,
     * and timestamp versions the rule.
     */
    private static final String FREQUENCY_SPACING = "spacing";
    private static final String FREQUENCY_CAP = "cap";
    private static final String FREQUENCY_SESSION = "session";
    private static final String FREQUENCY_TIMESTAMP = "timestamp";
    /**
     * Preference keys under which each cache map is persisted through Common.saveMap and
     * Common.loadMap.
     */
    private static final String FREQUENCY_COUNT_KEY = "frequencyCountKey";
    private static final String FREQUENCY_SESSION_KEY = "frequencySessionKey";
    private static final String FREQUENCY_RESET_TIMESTAMP = "resetTimeStamp";
    private static final String FREQUENCY_CAP_KEY = "frequencyCapKey";
    private static final String CROSS_PROMO_FREQUENCY_CAP_KEY = "crossPromoFrequencyCapKey";
    private static final String CROSS_PROMO_FREQUENCY_COUNT_KEY = "crossPromoFrequencyCountKey";
    private static final String CROSS_PROMO_FREQUENCY_SESSION_KEY = "crossPromoFrequencySessionKey";
    /**
     * Base preferences file name; getSharedPrefsNameByAdType may append a suffix, so some ad types
     * keep their counts in a separate file.
     */
    private static final String SHARED_PREFS_NAME = "gluFrequency";
    private static final String AD_TYPE_FREQUENCY_CAP_KEY = "adTypeFrequencyCapKey";
    private static final String AD_TYPE_FREQUENCY_COUNT_KEY = "adTypeFrequencyCountKey";
    /**
     * Top-level config key that holds the per-ad-type rules, keyed again by ad type name.
     */
    private static final String AD_TYPE_KEY = "type";

    /**
     * Holds the persisted state and doubles as the lock object for every synchronized block in
     * this class.
     */
    private final SharedPreferences mSharedPrefs;
    /**
     * Shows counted per placement; increments stop once the count reaches that placement's cap.
     */
    private Map<String, Object> mFrequencyCountCache;
    /**
     * Number of onNewSession calls seen per placement since its count was last cleared.
     */
    private Map<String, Object> mFrequencySessionCache;
    /**
     * Rule map per placement; each value is read as a map with cap, session, timestamp and an
     * optional crossPromo sub-map.
     */
    private Map<String, Object> mFrequencyCapCache;
    private Map<String, Object> mCrossPromoFrequencyCapCache;
    private Map<String, Object> mCrossPromoFrequencyCountCache;
    private Map<String, Object> mCrossPromoFrequencySessionCache;
    /**
     * Shows per placement in this process only, never persisted, used for cross-promo spacing.
     */
    private Map<String, Object> mShowCount;
    private final String mAdvertisementType;
    /**
     * Ad type counts and rules, keyed by ad type name; this controller only reads and writes its
     * own type's entry.
     */
    private Map<String, Object> mAdTypeFrequencyCountCache;
    private Map<String, Object> mAdTypeFrequencyCapCache;
    /**
     * mShouldIgnoreGlobalFreqCapping reflects the opt-in state for type-based frequency capping
     *
     * If mShouldIgnoreGlobalFreqCapping = false, we should run type level capping.
     * where "mShouldIgnoreGlobalFreqCapping = false" opt-In to type level capping.
     * It can be set to false by calling the "enableGlobalFrequencyCapping" method.
     * The initial value is set to true.
     */
    private boolean mShouldIgnoreGlobalFreqCapping;
    /**
     * Second before which no further rules refresh is reported as due; 0 means none has been
     * requested yet.
     */
    private long mLastRulesRefreshRequestTS;

    public FrequencyController(String _advertisementType, Context _context, Map<String, Object> _frequencyMap) {
        mAdvertisementType = _advertisementType;
        // For example, "interstitial" opens the gluFrequencyINT file.
        mSharedPrefs = _context.getSharedPreferences(getSharedPrefsNameByAdType(_advertisementType, SHARED_PREFS_NAME), Context.MODE_PRIVATE);
        mFrequencyCountCache = Common.loadMap(mSharedPrefs, FREQUENCY_COUNT_KEY);
        mFrequencySessionCache = Common.loadMap(mSharedPrefs, FREQUENCY_SESSION_KEY);

        // The default frequency value is used in case nothing has been stored yet
        mFrequencyCapCache = Common.loadMap(mSharedPrefs, FREQUENCY_CAP_KEY);
        // Config values are used only when nothing was stored, so a stored non-empty map wins at
        // startup; later rule changes arrive through update.
        if (_frequencyMap != null && mFrequencyCapCache.size() == 0) {
            mFrequencyCapCache = ConfigUtil.getMap(_frequencyMap, _advertisementType, Collections.<String, Object>emptyMap());
        }

        mCrossPromoFrequencyCapCache = Common.loadMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_CAP_KEY);
        mCrossPromoFrequencyCountCache = Common.loadMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY);
        mCrossPromoFrequencySessionCache = Common.loadMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_SESSION_KEY);
        mShowCount = new ConcurrentHashMap<String, Object>();

        mAdTypeFrequencyCountCache = Common.loadMap(mSharedPrefs, AD_TYPE_FREQUENCY_COUNT_KEY);
        mAdTypeFrequencyCapCache = Common.loadMap(mSharedPrefs, AD_TYPE_FREQUENCY_CAP_KEY);
        if (_frequencyMap != null && mAdTypeFrequencyCapCache.size() == 0) {
            mAdTypeFrequencyCapCache = ConfigUtil.getMap(_frequencyMap, AD_TYPE_KEY, Collections.<String, Object>emptyMap());
        }
        mShouldIgnoreGlobalFreqCapping = true;
        mLastRulesRefreshRequestTS = 0;
    }

    /**
     * Returns the entry under key when value is a Map and that entry is a Number. Any other case
     * gives 0: a null key or value, a value that is not a map, or a missing or non-numeric entry.
     * So 0 means "no rule" throughout. For example, {cap: 3} gives 3 for "cap" and 0 for
     * "spacing".
     */
    private static long getLongValue(Object value, String key) {
        if (key != null) {
            if (value != null) {
                if (value instanceof Map) {
                    Map map = (Map) value;
                    Object obj = map.get(key);
                    if (obj != null && obj instanceof Number) {
                        return ((Number) obj).longValue();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * This returns a new SharedPrefs name by its Ad type
     * e.g: gluFrequencyRV, gluFrequencyINT
     * @param _advertisementType
     * @param _sharedPrefsName
     * @return String - The new SharedPrefs name
     */
    private static String getSharedPrefsNameByAdType(String _advertisementType, String _sharedPrefsName) {
        if (_advertisementType.equals("interstitial")) {
            return _sharedPrefsName + "INT";
        } else if (_advertisementType.equals("rewardedInterstitial")) {
            return _sharedPrefsName + "RV";
        }

        return _sharedPrefsName;
    }

    /**
     * A count grows only while it is below a nonzero cap. With cap 3 it stops at 3, and a
     * placement with no cap is never counted. Each change is written straight to preferences.
     */
    private void internal_increaseCount(boolean _isCrossPromoAd, String _placement) {
        synchronized (mSharedPrefs) {
            long count = getLongValue(mFrequencyCountCache, _placement);
            Object c = mFrequencyCapCache.get(_placement);
            long maxCount = getLongValue(c, FREQUENCY_CAP);
            if (maxCount != 0 && count < maxCount) {
                mFrequencyCountCache.put(_placement, count + 1);
                Common.saveMap(mSharedPrefs, FREQUENCY_COUNT_KEY, mFrequencyCountCache);
            }

            // Cross-promo shows also count against the placement's crossPromo cap, with the same
            // stop-at-cap rule.
            if (_isCrossPromoAd) {
                count = getLongValue(mCrossPromoFrequencyCountCache, _placement);
                c = mCrossPromoFrequencyCapCache.get(_placement);
                maxCount = getLongValue(c, FREQUENCY_CAP);
                if (maxCount != 0 && count < maxCount) {
                    mCrossPromoFrequencyCountCache.put(_placement, count + 1);
                    Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY, mCrossPromoFrequencyCountCache);
                }
            }
        }

        // Internal, no need in synchronized
        mShowCount.put(_placement, getLongValue(mShowCount, _placement) + 1);
    }

    /**
     * Same stop-at-cap counting, keyed by this controller's own ad type in the type-level maps.
     */
    private void internal_increaseCountForAdType() {
        synchronized (mSharedPrefs) {
            long count = getLongValue(mAdTypeFrequencyCountCache, mAdvertisementType);
            Object c = mAdTypeFrequencyCapCache.get(mAdvertisementType);
            long maxCount = getLongValue(c, FREQUENCY_CAP);
            if (maxCount != 0 && count < maxCount) {
                mAdTypeFrequencyCountCache.put(mAdvertisementType, count + 1);
                Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_COUNT_KEY, mAdTypeFrequencyCountCache);
            }
        }
    }

    /**
     * A refresh is due only when a resetTimeStamp is set and has passed, and at most once per
     * throttle window. For example, with reset 1000, now 1005 and no earlier request, it returns
     * true and then returns false until after 1065, using the default 60-second
     * minTimeToNextRefreshInSeconds.
     */
    private boolean internal_isFreqCountRefreshRequiredForAdType() {
        Map internalfreqMap = (Map)mAdTypeFrequencyCapCache.get(mAdvertisementType);
        long resetTimeStamp = getLongValue(internalfreqMap, FREQUENCY_RESET_TIMESTAMP);
        if (resetTimeStamp <= 0) {
            return false;
        }

        long currentTS = getCurrentServerTime();
        //if we are before the reset time, don't refresh
        if (currentTS <= resetTimeStamp) {
            return false;
        }

        //else (we are after the reset time) we should refresh only if we didn't request a new reload too recently.
        if (mLastRulesRefreshRequestTS >= currentTS) {
            return false;
        }

        // Storing the end of the window means the next true result needs the clock to pass it.
        mLastRulesRefreshRequestTS = currentTS + ConfigUtil.getLong(internalfreqMap, "minTimeToNextRefreshInSeconds", 60);
        return true;
    }

    /**
     * A placement is limited when a positive cap exists and the count has reached it; with no cap
     * (0) it is never limited.
     */
    private boolean internal_isLimitReached(String _placement) {
        synchronized (mSharedPrefs) {
            long count = getLongValue(mFrequencyCountCache, _placement);
            Object c = mFrequencyCapCache.get(_placement);
            long maxCount = getLongValue(c, FREQUENCY_CAP);
            return (maxCount > 0 && count >= maxCount);
        }
    }

    private boolean internal_isLimitReachedForAdType() {
        synchronized (mSharedPrefs) {
            long count = getLongValue(mAdTypeFrequencyCountCache, mAdvertisementType);
            Object c = mAdTypeFrequencyCapCache.get(mAdvertisementType);
            long maxCount = getLongValue(c, FREQUENCY_CAP);
            return (maxCount > 0 && count >= maxCount);
        }
    }

    /**
     * Opts into type-level capping; no method here switches it back off.
     */
    public void enableGlobalFrequencyCapping() {
        mShouldIgnoreGlobalFreqCapping = false;
    }

    /**
     * Device clock in whole seconds, the unit compared against resetTimeStamp and
     * minTimeToNextRefreshInSeconds.
     */
    long getCurrentServerTime() {
        // Timestamp is in second format
        return System.currentTimeMillis() / 1000;
    }

    public void increaseCount(boolean _isCrossPromoAd, String _placement) {
        // Once the opt-in to type level capping happened,
        // mShouldIgnoreGlobalFreqCapping is set to false
        if (!mShouldIgnoreGlobalFreqCapping) {
            // Increase forAdType only if it opted-in
            internal_increaseCountForAdType();
        }
        // Placement counts are updated whether or not type-level capping is on.
        internal_increaseCount(_isCrossPromoAd, _placement);
    }

    public boolean isFreqCountRefreshRequired(String _placement) {
        // _placement is not used; the answer depends only on this ad type's rules.
        return !mShouldIgnoreGlobalFreqCapping && internal_isFreqCountRefreshRequiredForAdType();
    }

    /**
     * Either the type-level cap or the placement's own cap is enough to block a show.
     */
    public boolean isLimitReached(String _placement) {
        // Capping for GlobalFrequencyCapping is used in case mShouldIgnoreGlobalFreqCapping
        // is set to false
        return (!mShouldIgnoreGlobalFreqCapping && internal_isLimitReachedForAdType())
                || internal_isLimitReached(_placement);
    }

    /**
     * For each placement with a positive session value, the run counter rises by one per call.
     * When the counter already equals session, both the counter and the show count are cleared.
     * With session 2, the first two calls raise the counter to 1 and 2 and the third clears both,
     * so counts last three calls. Placements whose session is 0 or missing keep their counts.
     */
    public void onNewSession() {
        synchronized (mSharedPrefs) {
            // Regular frequency capping
            boolean needToSave = false;
            if (mFrequencyCapCache.size() > 0) {
                for (Map.Entry<String, Object> entry : mFrequencyCapCache.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    long sessionCount = getLongValue(value, FREQUENCY_SESSION);
                    if (sessionCount > 0) {
                        long runCounter = getLongValue(mFrequencySessionCache, key);
                        if (runCounter < sessionCount) // don't count session more than configured
                        {
                            mFrequencySessionCache.put(key, runCounter + 1);
                        } else {
                            mFrequencySessionCache.remove(key); // reset counter...
                            if (mFrequencyCountCache.containsKey(key)) {
                                mFrequencyCountCache.remove(key); // and count too
                                Common.saveMap(mSharedPrefs, FREQUENCY_COUNT_KEY, mFrequencyCountCache);// it has been changed
                            }
                        }
                        // Set whenever a session rule exists, so the session map is saved once
                        // after the loop rather than per entry.
                        needToSave = true;
                    }
                }

                if (needToSave) {
                    Common.saveMap(mSharedPrefs, FREQUENCY_SESSION_KEY, mFrequencySessionCache);
                }
            }

            // Cross promo frequency capping
            needToSave = false;
            // Same aging for cross-promo rules, kept in their own maps.
            if (mCrossPromoFrequencyCapCache.size() > 0) {
                for (Map.Entry<String, Object> entry : mCrossPromoFrequencyCapCache.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    long sessionCount = getLongValue(value, FREQUENCY_SESSION);
                    if (sessionCount > 0) {
                        long runCounter = getLongValue(mCrossPromoFrequencySessionCache, key);
                        if (runCounter < sessionCount) // don't count session more than configured
                        {
                            mCrossPromoFrequencySessionCache.put(key, runCounter + 1);
                        } else {
                            mCrossPromoFrequencySessionCache.remove(key); // reset counter...
                            if (mCrossPromoFrequencyCountCache.containsKey(key)) {
                                mCrossPromoFrequencyCountCache.remove(key); // and count too
                                Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY, mCrossPromoFrequencyCountCache);// it has been changed
                            }
                        }
                        needToSave = true;
                    }
                }

                if (needToSave) {
                    Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_SESSION_KEY, mCrossPromoFrequencySessionCache);
                }
            }
        }
    }


    /**
     * Spacing lets a cross-promo ad through only on every (spacing+1)th show of the placement.
     * With spacing 2, show counts 2, 5 and 8 pass and the others are rejected. The show count
     * comes from mShowCount, so it starts from 0 in each process.
     */
    public boolean shouldShowCrossPromo(String _placement) {
        synchronized (mSharedPrefs) {
            long showCount = getLongValue(mShowCount, _placement);
            Object value = mCrossPromoFrequencyCapCache.get(_placement);
            long spacing = getLongValue(value, FREQUENCY_SPACING);
            if (spacing != 0) {
                if (showCount % (spacing + 1) != spacing) {
                    return false;
                }
            }

            // Once spacing passes, the cross-promo cap applies; a cap of 0 means unlimited.
            long count = getLongValue(mCrossPromoFrequencyCountCache, _placement);
            long cap = getLongValue(value, FREQUENCY_CAP);
            return (cap == 0 || count < cap);
        }
    }

    /**
     * Stores the new frequency config and resets the counters whose rules have changed
     * @param _frequencyMap - The combined frequency config
     */
    public void update(Map<String, Object> _frequencyMap) {
        synchronized (mSharedPrefs) {
            // Update the regular ads frequency capping
            Map<String, Object> freqMap = ConfigUtil.getMap(_frequencyMap, mAdvertisementType, Collections.<String, Object>emptyMap());
            // An empty or missing section for this ad type leaves the placement rules and counts
            // untouched.
            if (freqMap.size() != 0) {
                // Copied into a new map so the loop reads the new rules while mFrequencyCapCache
                // still holds the old ones for comparison.
                Map<String, Object> newFrequencyCapCache = Common.createMap();
                newFrequencyCapCache.putAll(freqMap);

                for (Map.Entry<String, Object> entry : newFrequencyCapCache.entrySet()) {
                    String key = entry.getKey();
                    boolean needToInvalidateSession = false;
                    // Invalidate the count in case the new session is 0 and new timestamp != old timestamp
                    long newSession = getLongValue(entry.getValue(), FREQUENCY_SESSION);
                    // Only placements without a session rule are reset by rule version. A changed
                    // timestamp, including one newly added or removed (compared as 0), clears the
                    // stored count.
                    if (newSession <= 0) {
                        long newtimeStamp = getLongValue(entry.getValue(), FREQUENCY_TIMESTAMP);
                        long oldtimeStamp = getLongValue(mFrequencyCapCache.get(key), FREQUENCY_TIMESTAMP);
                        if (newtimeStamp != oldtimeStamp) {
                            needToInvalidateSession = true;
                            if (mFrequencyCountCache.containsKey(key)) {
                                mFrequencyCountCache.remove(key);
                                Common.saveMap(mSharedPrefs, FREQUENCY_COUNT_KEY, mFrequencyCountCache);// it has been changed
                            }
                        }
                    }

                    // Invalidate cross promo frequency cache invalidation
                    Map cpm = (Map) entry.getValue();
                    // Each placement value is cast to a map; a crossPromo sub-map, when present,
                    // carries its own cap, session and timestamp.
                    Map crossPromoMap = (Map) Common.get(cpm, "crossPromo");
                    if (crossPromoMap != null) {
                        newSession = getLongValue(crossPromoMap, FREQUENCY_SESSION);
                        // The cross-promo count is cleared in two cases: its own timestamp changed
                        // and it has no session rule, or the parent placement's timestamp just
                        // changed.
                        if (newSession <= 0 || needToInvalidateSession) {
                            long newtimeStamp = getLongValue(crossPromoMap, FREQUENCY_TIMESTAMP);
                            long oldtimeStamp = getLongValue(mCrossPromoFrequencyCapCache.get(key), FREQUENCY_TIMESTAMP);
                            if (newtimeStamp != oldtimeStamp || needToInvalidateSession) {
                                // Reset the cross promo frequency count
                                if (mCrossPromoFrequencyCountCache.containsKey(key)) {
                                    mCrossPromoFrequencyCountCache.remove(key);
                                    Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY, mCrossPromoFrequencyCountCache);// it has been changed
                                }
                            }
                        }

                        // Store the cross promo part
                        mCrossPromoFrequencyCapCache.put(key, crossPromoMap);
                    }
                }
                // Set the new frequency capping
                mFrequencyCapCache = newFrequencyCapCache;
                // Placement rules are replaced wholesale, but cross-promo rules were merged key by
                // key above, so a placement missing from the new config keeps its old crossPromo
                // entry.
                Common.saveMap(mSharedPrefs, FREQUENCY_CAP_KEY, mFrequencyCapCache);
                Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_CAP_KEY, mCrossPromoFrequencyCapCache);
            }

            // Update the frequency cap per ad type
            Map<String, Object> adTypeFreqMap = ConfigUtil.getMap(_frequencyMap, AD_TYPE_KEY, Collections.<String, Object>emptyMap());
            // The type section is handled on its own; an empty one leaves the type rules as they
            // are.
            if (adTypeFreqMap.size() != 0) {
                Map<String, Object> newAdTypeFrequencyCapCache = Common.createMap();
                newAdTypeFrequencyCapCache.putAll(adTypeFreqMap);
                for (Map.Entry<String, Object> entry : newAdTypeFrequencyCapCache.entrySet()) {
                    String key = entry.getKey();

                    /* Note: It's important to update it only for the given mAdvertisementType
                    * In case deactivation we shouldn't reset/update the values of other ad types
                    */
                    if (key.equals(mAdvertisementType)) {
                        // Invalidate current session in case current session is equal 0 and in case the new and old resetTimeStamp are different
                        long newSession = getLongValue(entry.getValue(), FREQUENCY_SESSION);
                        // Without a session rule, a changed resetTimeStamp clears this type's
                        // count, so capping starts over under the new rules.
                        if (newSession <= 0) {
                            long newtimeStamp = getLongValue(entry.getValue(), FREQUENCY_RESET_TIMESTAMP);
                            long oldtimeStamp = getLongValue(mAdTypeFrequencyCapCache.get(key), FREQUENCY_RESET_TIMESTAMP);
                            if (newtimeStamp != oldtimeStamp && mAdTypeFrequencyCountCache.containsKey(key)) {
                                mAdTypeFrequencyCountCache.remove(key);
                                Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_COUNT_KEY, mAdTypeFrequencyCountCache);
                            }
                        }
                    }
                }

                // Set the new frequency capping per ad type
                mAdTypeFrequencyCapCache = adTypeFreqMap;
                // The whole type section is stored, including other types' entries, but only this
                // controller's type was checked for resets.
                Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_CAP_KEY, mAdTypeFrequencyCapCache);
            }
        }
    }
}
