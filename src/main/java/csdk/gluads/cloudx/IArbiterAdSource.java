package csdk.gluads.cloudx;

/**
 * One ad network leg behind an arbiter manager. Outcomes of load and show arrive through the
 * listener, not return values.
 */
public interface IArbiterAdSource {

    String platform();

    void setUserIdentifier(String userIdentifier);

    void setListener(IArbiterAdSourceListener listener);

    void load(String placement);

    /**
     * @return valid only after {@link IArbiterAdSourceListener#onAdSourceLoaded(IArbiterAdSource)}
     * is fired and before {@link IArbiterAdSourceListener#onAdSourceLoadFailed(IArbiterAdSource, Throwable)}
     * is fired.
     */
    ArbiterBid bid();

    /**
     * @return true if the placement is a debug placement and was handled by the ad source.
     */
    boolean handleDebugPlacement(String placement);

    boolean isAdReady();

    boolean isPlacementCapped(String placement);

    void show(String placement);

    void destroy();
}
