package csdk.gluads;

import java.util.Map;

/**
 * A component for loading and showing advertisements.
 */
public interface IAdvertising {
    /**
     * Sets the name of current player in terms of the game.
     *
     * @param userIdentifier arbitrary game user identifier.
     * @param hints          hints
     */
    void setUserIdentifier(String userIdentifier, Map<String, Object> hints);

    /**
     * Sets the custom properties related to the platform or publisher.
     *
     * @param customProperties custom properties.
     */
    void setCustomProperties(Map<String, Object> customProperties);

    /**
     * Set the event listener.
     *
     * @param listener The event listener.
     */
    void setAdvertisingListener(IAdvertisingListener listener);

    /**
     * Loads an advertisement for the given placement
     *
     * @param advertisementType advertisement types defined by Consts
     * @param placement         the requested placement
     * @param options           a map for custom data
     */
    void load(String advertisementType, String placement, Map<String, Object> options);

    /*
     * Shows an advertisement for the given placement
     *
     * @param advertisementType advertisement types defined by Consts
     * @param placement         the requested placement
     */
    void show(String advertisementType, String placement, Map<String, Object> options);

    /**
     * Checks whether it is loaded an advertisement for the given placement without sending a request
     *
     * @param advertisementType advertisement types defined by Consts
     * @param placement         the requested placement
     * @param options           a map for custom data
     * @return true if successful otherwise return false
     */

    boolean isLoaded(String advertisementType, String placement, Map<String, Object> options);

    /**
     * Discards an advertisement for the given placement to give priority of showing other advertisements
     *
     * @param advertisementType advertisement types defined by Consts
     * @param placement         the requested placement
     * @param options           a map for discard options
     */
    void discard(String advertisementType, String placement, Map<String, Object> options);

    /**
     * Updates privacy status settings.
     *
     * @param status privacy status that will be applied.
     */
    void internal_updatePrivacyStatus(PrivacyStatus status);

    /**
     * Updates advertisement frequency.
     *
     * @param advertisementFrequency advertisement frequency
     */
    void internal_updateAdsFrequency(Map<String, Object> advertisementFrequency);

    /**
     * Updates offerwall reward list.
     *
     * @param rewardList offer wall reward list
     */
    void internal_updateRewardList(Map<String, Object> rewardList);

    /**
     * Updates cross promotion settings.
     *
     * @param placement               placement
     * @param crossPromotionFrequency cross promotion frequency
     * @param customProperties        custom properties
     */
    void internal_updateCrossPromotion(String placement, Map<String, Object> crossPromotionFrequency, Map<String, Object> customProperties);


    void internal_onNewSession();

    /**
     * Sets Gems data.
     *
     * @param gameData     GEMS data.
     * @param adSDKSpecMap ad SDK specific data
     */
    void internal_setGemsData(String gameData, Map<String, Object> adSDKSpecMap);

    /**
     * This is the only method with a default body. Implementations that do not override it report
     * false for every ad type and placement.
     */
    default boolean internal_needsLoad(String adType, String placement, Map<String, Object> options) {
        return false;
    }

    Reward getReward(String adType, String placement);

    @Deprecated
    void onAdvertisementImpression(String adType, String placement, Map<String, Object> options);

    void onAdvertisementClick(String adType, String placement, Map<String, Object> options);

    /*
     * Destroys the object.
     */
    void destroy();


    // Application lifecycle callbacks ----------------------------------------
    void onResume();

    void onPause();

    // ----------------------------------------------------------------------

}
