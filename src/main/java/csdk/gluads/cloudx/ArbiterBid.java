package csdk.gluads.cloudx;

import java.math.BigDecimal;

/**
 * The bid a source reports for its own loaded ad.
 *
 * <p>A bid is the source's valuation of its ad ({@link #revenue}) plus the metadata used to
 * identify and report it; the native handle stays in {@link #nativeAd}.
 */
public final class ArbiterBid {

    /**
     * platform name; the source's {@link IArbiterAdSource#platform()}.
     */
    public final String platform;

    /** network name. */
    public final String networkName;

    /**
     * revenue value of the bid.
     */
    public final double revenue;

    /**
     * sub-sdk revenue precision.
     */
    public final String precision;

    /**
     * the source's own ad handle.
     */
    public final Object nativeAd;

    /**
     * Values are stored as given, without checks.
     */
    public ArbiterBid(String platform, String networkName, double revenue, String precision, Object nativeAd) {
        this.platform = platform;
        this.networkName = networkName;
        this.revenue = revenue;
        this.precision = precision;
        this.nativeAd = nativeAd;
    }

    @Override
    public String toString() {
        return "ArbiterBid{" + platform
                + " network=" + networkName
                + " revenue=" + formatRevenue(revenue)
                + " precision=" + precision + "}";
    }

    /** Plain decimal string, never scientific notation (a tiny positive value must not render as e.g. {@code 1E-6}). */
    static String formatRevenue(double revenue) {
        // Double.toString gives "1.0E-6" for 0.000001, and through BigDecimal this prints
        // "0.0000010". A NaN or infinite revenue throws NumberFormatException here.
        return new BigDecimal(Double.toString(revenue)).toPlainString();
    }
}
