/*
 * Callbacks an arbiter ad source uses to report load, show failure, close, click, impression and
 * reward events, each naming the source that raised it.
 */
package csdk.gluads.cloudx;

public interface IArbiterAdSourceListener {

    void onAdSourceLoaded(IArbiterAdSource source);

    void onAdSourceLoadFailed(IArbiterAdSource source, Throwable error);

    void onAdSourceShowFailed(IArbiterAdSource source, Throwable error);

    void onAdSourceClosed(IArbiterAdSource source);

    void onAdSourceClicked(IArbiterAdSource source);

    void onAdSourceImpression(IArbiterAdSource source, ArbiterImpression impression);

    void onAdSourceRewarded(IArbiterAdSource source, String placement, int amount);
}
