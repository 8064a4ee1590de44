/*
 * Shared no-op listener that ad sources hold instead of null, so they can call any callback
 * without checking; every method ignores its arguments, and the private constructor leaves
 * INSTANCE as the only instance.
 */
package csdk.gluads.cloudx;

final class NullArbiterAdSourceListener implements IArbiterAdSourceListener {

    static final IArbiterAdSourceListener INSTANCE = new NullArbiterAdSourceListener();

    private NullArbiterAdSourceListener() { }

    @Override
    public void onAdSourceLoaded(IArbiterAdSource source) { }

    @Override
    public void onAdSourceLoadFailed(IArbiterAdSource source, Throwable errorCause) { }

    @Override
    public void onAdSourceImpression(IArbiterAdSource source, ArbiterImpression impression) { }

    @Override
    public void onAdSourceClicked(IArbiterAdSource source) { }

    @Override
    public void onAdSourceShowFailed(IArbiterAdSource source, Throwable throwable) { }

    @Override
    public void onAdSourceClosed(IArbiterAdSource source) { }

    @Override
    public void onAdSourceRewarded(IArbiterAdSource source, String label, int amount) { }
}
