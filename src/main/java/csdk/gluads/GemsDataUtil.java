/*
 * Moves GEMS data between JSON strings, maps and base64 text, and builds the custom data JSON
 * attached to mediation requests. Encoding runs from a map to JSON through JsonUtil, then from
 * UTF-8 bytes to single-line base64; decoding runs the other way and turns any failure into null
 * rather than an exception. buildSplitIDCustomData checks the size limits in Consts and logs
 * through the given logger, instead of throwing, whenever it leaves a part out.
 */
package csdk.gluads;

import android.text.TextUtils;
import android.util.Base64;

import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Utility functions for dealing with Gems Data.
 */

public class GemsDataUtil {

    // Key of the GEMS player id.
    public static final String PLAYER_ID = "playerId";

    /**
     * Null and empty input come back unchanged; otherwise the UTF-8 bytes are encoded with
     * NO_WRAP, so the result has no line breaks.
     */
    public static String base64Encode(String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        } else {
            return Base64.encodeToString(string.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP).trim();
        }
    }

    /**
     * Returns null for null or empty input and for any failure while decoding, such as text that
     * is not valid base64.
     */
    public static String base64Decode(String encodedString) {
        if (TextUtils.isEmpty(encodedString)) {
            return null;
        } else {
            try {
                return new String(Base64.decode(encodedString, Base64.NO_WRAP), Charset.forName("UTF-8"));
            } catch (Throwable e) {
                return null;
            }
        }
    }

    /**
     * A null map gives an empty string, not null, so callers can take its length, as
     * buildSplitIDCustomData does.
     */
    public static String base64EncodeMap(Map<String, Object> map) {
        if (map == null) {
            return "";
        } else {
            return base64Encode(JsonUtil.toJson(map));
        }
    }

    /**
     * Null when either the base64 step or the JSON step fails.
     */
    public static Map<String, Object> base64DecodeJsonObject(String encodedString) {
        return parseJsonObjectOrNull(base64Decode(encodedString));
    }

    public static Map<String, Object> parseJsonObjectOrNull(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        } else {
            try {
                return JsonUtil.parseJsonObject(jsonString);
            } catch (Throwable e) {
                return null;
            }
        }
    }

    /**
     * Like parseJsonObjectOrNull, but also drops the PLAYER_ID key from the parsed object.
     */
    public static Map<String, Object> gemsCustomData(String input) {
        if (TextUtils.isEmpty(input)) {
            return null;
        } else {
            Map<String, Object> map;
            try {
                map = JsonUtil.parseJsonObject(input);
            } catch (Throwable e) {
                return null;
            }
            if (map != null) {
                map.remove(PLAYER_ID);
            }
            return map;
        }
    }

    /**
     * With no reward or an empty reward.item, both currency keys are removed from the result;
     * otherwise both are set from the reward.
     */
    public static Map<String, Object> withRewardInfo(Map<String, Object> input, Reward reward) {
        Map<String, Object> output = Common.shallowClone(input);
        if (reward == null || TextUtils.isEmpty(reward.item)) {
            output.remove(Consts.KEY_NAME_GEMS_CURRENCY_NAME);
            output.remove(Consts.KEY_NAME_GEMS_CURRENCY_AMOUNT);
            return output;
        } else {
            output.put(Consts.KEY_NAME_GEMS_CURRENCY_NAME, reward.item);
            output.put(Consts.KEY_NAME_GEMS_CURRENCY_AMOUNT, reward.amount);
            return output;
        }
    }

    /**
     * Returns the input unchanged when it is empty or not JSON; otherwise returns the base64 of a
     * JSON object holding only the playerId entry, or of a map with no entries when there is none.
     */
    public static String gemsPlayerIDEncoded(String gemsData) {
        if (TextUtils.isEmpty(gemsData)) return gemsData;

        Map<String, Object> gemsMap;
        try {
            gemsMap = JsonUtil.parseJsonObject(gemsData);
        } catch (Throwable ignore) {
            return gemsData;
        }

        Map<String, Object> map = Common.createMap();
        if (gemsMap != null && gemsMap.containsKey(PLAYER_ID)) {
            map.put(PLAYER_ID, gemsMap.get(PLAYER_ID));
        }

        return base64EncodeMap(map);
    }

    public static String buildSplitIDCustomData(String customData, Map<String, Object> adSDKData, String placement, YLogger logger) {
        final Map<String, Object> mediationCustomData = Common.createMap();

        final String encodedSDKData = base64EncodeMap(adSDKData);
        // The length is counted in base64 characters; an oversize value is logged and left out,
        // yet its length still counts toward the overall limit below.
        if (encodedSDKData.length() > Consts.SDK_CUSTOM_DATA_LIMIT) {
            logger.e("REWARDED_INTERSTITIAL.CUSTOM.DATA.ERROR", "l", placement, "m", Consts.LOGGING_EXCEPTION_SDK_CUSTOM_DATA_LIMIT);
        } else {
            mediationCustomData.put(Consts.MEDIATION_SDK_DATA, encodedSDKData);
        }

        if (!TextUtils.isEmpty(customData)) {
            int overallSize = customData.length() + encodedSDKData.length();
            if (overallSize > Consts.GEMS_CUSTOM_DATA_LIMIT) {
                logger.e("REWARDED_INTERSTITIAL.CUSTOM.DATA.ERROR", "l", placement, "m", Consts.LOGGING_EXCEPTION_GEMS_CUSTOM_DATA_LIMIT);
            } else {
                try {
                    // The parse only validates; the original string, not the parsed map, is
                    // stored.
                    JsonUtil.parseJsonObject(customData);
                    mediationCustomData.put(Consts.MEDIATION_CUSTOM_DATA, customData);
                } catch (Throwable ignore) {
                    //invalid json
                    logger.e("REWARDED_INTERSTITIAL.CUSTOM.DATA.ERROR", "l", placement, "m", Consts.LOGGING_EXCEPTION_APP_CUSTOM_DATA_FORMAT);
                }
            }
        }
        // The result may be an object with neither key when both parts are dropped or empty.
        return JsonUtil.toJson(mediationCustomData);
    }
}
