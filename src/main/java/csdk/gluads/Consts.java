/*
 * Holds the string keys, identifiers and size limits shared across the ad SDK; GemsDataUtil reads
 * the size limits and mediation keys when it builds custom data, and the reward currency keys in
 * its withRewardInfo.
 */
package csdk.gluads;

/**
 * Definition of string constants used by GLU SDK.
 */
public class Consts {
    /**
     * Map key under which an error code is stored.
     */
    public static final String KEY_NAME_ERROR_CODE = "errorCode";

    // The minimum android os api level that the GLU SDK requires.
    public static final int SDK_MIN_API = 21;

    // The size restriction of SDK custom data.
    public static final int SDK_CUSTOM_DATA_LIMIT = 1 * 1024;
    /**
     * Logged by GemsDataUtil.buildSplitIDCustomData when the base64 SDK data is longer than
     * SDK_CUSTOM_DATA_LIMIT, 1 * 1024 = 1024 characters; that data is then left out of the result.
     */
    public static final String LOGGING_EXCEPTION_SDK_CUSTOM_DATA_LIMIT = "SDK custom data exceeds 1K size limit";
    /**
     * Logged there when non-empty app custom data does not parse as a JSON object; the custom data
     * is then left out.
     */
    public static final String LOGGING_EXCEPTION_APP_CUSTOM_DATA_FORMAT = "Custom data is not a valid json";
    /**
     * App custom data limit, 5 * 1024 = 5120.
     */
    public static final int APP_CUSTOM_DATA_LIMIT = 5 * 1024;
    /**
     * Checked against the custom data length plus the encoded SDK data length; e.g. 5500 + 800 =
     * 6300 exceeds 6 * 1024 = 6144, so the custom data is dropped, while the 800-character SDK
     * data, being within 1024, is kept.
     */
    public static final int GEMS_CUSTOM_DATA_LIMIT = 6 * 1024;
    public static final String LOGGING_EXCEPTION_GEMS_CUSTOM_DATA_LIMIT = "Overall custom data exceeds 6K size limit";

    public static final String KEY_NAME_PUB_REVENUE = "publisher_revenue";
    public static final String KEY_NAME_PUB_REVENUE_PRECISION = "precision";
    public static final String KEY_NAME_IMPRESSION_DATA = "impressionData";
    public static final String KEY_NAME_REV_ID = "revId";
    public static final String KEY_NAME_GAMEDATA = "gameData";
    public static final String KEY_NAME_GEMSDATA = "gemsData";
    public static final String KEY_NAME_SERVER_PARAMS = "serverParams";

    //Analytics related
    public static final String KEY_NAME_ANALYTICS_GAME_NAME = "analyticGameName";
    public static final String KEY_NAME_ANALYTICS_DEVICE_ID = "analyticDeviceId";

    //Key Name for requesting AdType.
    public static final String KEY_NAME_ADTYPE = "adType";
    public static final String KEY_NAME_AD_UNIT_ID = "adUnit";
    public static final String KEY_NAME_SESSION_ID = "sessionId";
    public static final String KEY_NAME_PLAYERID = "playerId";
    /**
     * Keys that GemsDataUtil.withRewardInfo sets from a reward's item and amount, or removes
     * together when there is no reward item.
     */
    public static final String KEY_NAME_GEMS_CURRENCY_NAME = "currencyName";
    public static final String KEY_NAME_GEMS_CURRENCY_AMOUNT = "currencyAmount";
    public static final String KEY_NAME_FREQUENCY_REFRESH = "frequencyRefreshRequired";
    /**
     * Upper bound of 128 on a dynamic user id length.
     */
    public static final int IRONSOURCE_DYNAMIC_USER_ID_MAX_LENGTH = 128;

    //Advertisement types
    public static final String ADVERTISEMENT_TYPE_INTERSTITIAL = "interstitial";
    /**
     * Values for the advertisementType argument of the IAdvertising load, show, isLoaded and
     * discard methods.
     */
    public static final String ADVERTISEMENT_TYPE_REWARDED_INTERSTITIAL = "rewardedInterstitial";
    public static final String ADVERTISEMENT_TYPE_OFFER_WALL = "offerWall";
    public static final String ADVERTISEMENT_TYPE_BANNER = "banner";
    public static final String ADVERTISEMENT_TYPE_NATIVE_AD = "nativeAd";

    //Placement status
    public static final String PLACEMENT_STATUS_LOAD_STARTED = "loadStarted";
    /**
     * Status values for placement events; GluAdsNativeBridge passes an event's status string to
     * native code unchanged.
     */
    public static final String PLACEMENT_STATUS_LOAD_FINISHED = "loadFinished";
    public static final String PLACEMENT_STATUS_SHOW_STARTED = "showStarted";
    public static final String PLACEMENT_STATUS_SHOW_FINISHED = "showFinished";
    public static final String PLACEMENT_STATUS_CLOSED = "closed";
    public static final String PLACEMENT_STATUS_CLICKED = "clicked";
    public static final String PLACEMENT_STATUS_CONTENT_UPDATED = "contentUpdated";
    public static final String PLACEMENT_STATUS_SDK_INITIALIZED = "sdkInitialized";
    public static final String PLACEMENT_STATUS_SHOW_ATTEMPT = "showAttempt";
    public static final String PLACEMENT_STATUS_SHOW_BLOCKED = "showBlocked";

    public static final String SINGULAR_AD_REVENUE_REPORT = "singularAdRevenueReport";

    //Suppression rule related
    public static final String SUPPRESSION_RULES = "suppressionRules";
    public static final String GLOBAL_FREQUENCY_CAPPING = "globalFrequencyCapping";

    //Built-in mediation SDKs
    public static final String SDK_ADMOB = "adMob";
    /**
     * Identifiers of the built-in mediation SDKs; SDK_ARRAY_AD_NETWORKS below groups a subset of
     * them.
     */
    public static final String SDK_APPLOVIN = "appLovin";
    public static final String SDK_BIDMACHINE = "bidMachine";
    public static final String SDK_FYBER = "fyber";
    public static final String SDK_FACEBOOK_AUDIENCE_NETWORK = "facebookAudienceNetwork";
    public static final String SDK_GLU_ADS = "gluAds";
    public static final String SDK_IRONSOURCE = "ironSource";
    public static final String SDK_IRONSOURCE_ADQUALITY = "ironSourceAdQuality";
    public static final String SDK_IRONSOURCE_MEDIATOR = "ironSourceAsMediator";
    public static final String SDK_MOPUB = "moPub";
    public static final String SDK_MINTEGRAL = "mintegral";
    public static final String SDK_TAPJOY = "tapjoy";
    public static final String SDK_UNITY_ADS = "unityAds";
    public static final String SDK_VUNGLE = "vungle";
    public static final String SDK_MAX = "max";
    public static final String SDK_ANZU = "anzu";
    public static final String SDK_CLOUDX = "cloudX";
    public static final String SDK_CLOUDX_ARBITER = "cloudXArbiter";

    // Banner positions
    public static final String SDK_BANNER_POSITION_TOP = "top";
    /**
     * Banner position values; SDK_BANNER_SLOT is a key rather than a position.
     */
    public static final String SDK_BANNER_POSITION_BOTTOM = "bottom";
    public static final String SDK_BANNER_POSITION_CENTER = "center";
    public static final String SDK_BANNER_SLOT = "bannerSlot";

    /**
     * Holds 11 of the SDK identifiers above, leaving out SDK_GLU_ADS, SDK_IRONSOURCE_ADQUALITY,
     * SDK_IRONSOURCE_MEDIATOR, SDK_MOPUB, SDK_MAX, SDK_CLOUDX and SDK_CLOUDX_ARBITER.
     */
    public static final String[] SDK_ARRAY_AD_NETWORKS = new String[]{
            SDK_ADMOB,
            SDK_APPLOVIN,
            SDK_BIDMACHINE,
            SDK_FYBER,
            SDK_FACEBOOK_AUDIENCE_NETWORK,
            SDK_IRONSOURCE,
            SDK_MINTEGRAL,
            SDK_TAPJOY,
            SDK_UNITY_ADS,
            SDK_VUNGLE,
            SDK_ANZU
    };

    /**
     * Same value as SDK_PRIVACY_STAGE_DISABLED.
     */
    public static final String SDK_DISABLED = "disabled";

    //Tapjoy analytics keys
    public static final String KEY_TAPJOY_REV_ID = "revId";
    /**
     * Short key names for analytics data; KEY_TAPJOY_REV_ID has the same value, revId, as
     * KEY_NAME_REV_ID.
     */
    public static final String KEY_TAPJOY_SESSION_ID = "sId";
    public static final String KEY_TAPJOY_ANALYTICS_DEVICE_ID = "aId"; //Analytics device ID
    public static final String KEY_TAPJOY_ANALYTICS_GAME_NAME = "name";
    public static final String KEY_TAPJOY_USER_ID = "pId";

    /**
     * Key and value pair for the user id version.
     */
    public static final String KEY_TAPJOY_USER_ID_VERSION = "v";
    public static final String VAL_TAPJOY_USER_ID_VERSION = "2";

    public static final String DEBUG_PLACEMENT = "max_debugger";

    public static final String AD_NETWORK = "adNetwork";
    /**
     * Keys for the network that served an ad and for its creative id.
     */
    public static final String NETWORK = "network";
    public static final String CREATIVE_ID = "creativeId";

    // Privacy stage keys and values.
    public static final String SDK_PRIVACY_STAGE_PREFIX = "privacy.stage.";
    public static final String SDK_PRIVACY_STAGE_UNINITIALIZED = "uninitialzed";
    public static final String SDK_PRIVACY_STAGE_STARTED = "started";
    public static final String SDK_PRIVACY_STAGE_ADDED = "added";
    public static final String SDK_PRIVACY_STAGE_DISABLED = "disabled";
    public static final String SDK_PRIVACY_STAGE_UNSUPPORTED = "unsupported";

    //Mediation related
    public static final String IS_LOADED_IGNORE_FREQUENCYCAPPING = "isLoadedIgnoreFrequencyCapping";
    /**
     * MEDIATION_CUSTOM_DATA and MEDIATION_SDK_DATA are the two keys of the JSON object that
     * GemsDataUtil.buildSplitIDCustomData returns.
     */
    public static final String MEDIATION_CUSTOM_DATA = "customData";
    public static final String MEDIATION_ENV_DATA = "gemsEnv";
    public static final String MEDIATION_NETWORK = "mediationNetwork";
    public static final String MEDIATION_SDK_DATA = "sdkData";

    //Crosspromo
    public static final String IS_CROSS_PROMO = "isCrossPromo";
    public static final String CROSSPROMO_CUSTOMDATAP_KEY_NAME = "customDataCrossPromo";

    // Keywords for AdRequest builder.
    public static final String EXTRA_KEYWORDS = "keywords";
    /**
     * Keys for ad request extras; STRING_PERIOD is a single period used as a separator.
     */
    public static final String EXTRA_KEYWORDS_AGE = "keyword_age";
    public static final String STRING_PERIOD = ".";
    public static final String ENABLE_GOOGLE_TEST_ADS = "enableGoogleTestAds";

    //MAX KEYS
    public static final String SERVED_BY_NETWORK = "servedByAdNetwork";
    public static final String MAX_TEST_MODE_NETWORK = "test_mode_network";
}
