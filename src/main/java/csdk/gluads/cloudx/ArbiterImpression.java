package csdk.gluads.cloudx;

import java.util.Map;

/**
 * The source's impression payload, reported by the manager as {@code showStarted} (and,
 * when present, {@code singularAdRevenueReport}).
 */
public final class ArbiterImpression {

    /** The extra data for the showStarted event. */
    public final Map<String, Object> extra;

    /** The singularAdRevenueReport payload, or {@code null} when the source has none. */
    public final Map<String, Object> singularData;

    /**
     * Both maps are kept by reference. A null singularData means the manager sends no
     * singularAdRevenueReport.
     */
    public ArbiterImpression(Map<String, Object> extra, Map<String, Object> singularData) {
        this.extra = extra;
        this.singularData = singularData;
    }

    /** Impression with no singular payload. */
    public static ArbiterImpression of(Map<String, Object> extra) {
        return new ArbiterImpression(extra, null);
    }
}
