/*
 * Listens to LevelPlay's global impression stream and turns impressions of one ad format into
 * ArbiterImpression objects for a sink. After register, each onImpressionSuccess whose format
 * string equals the configured one is handled. It is optionally sent to IronSource Ad Quality as
 * self-mediated revenue, then passed to the sink with an extras map and a second data map. When
 * impression sending is off, the sink is still called, but with an empty extras map and null data.
 * Callbacks keep arriving until unregister is called.
 */
package csdk.gluads.cloudx;

import android.text.TextUtils;

import com.ironsource.adqualitysdk.sdk.ISAdQualityAdType;
import com.ironsource.adqualitysdk.sdk.ISAdQualityCustomMediationRevenue;
import com.ironsource.adqualitysdk.sdk.ISAdQualityMediationNetwork;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;

import java.util.Map;

final class LevelPlayImpressionReporter implements LevelPlayImpressionDataListener {

    private final String mAdFormat;
    private final ISAdQualityAdType mAdQualityAdType;
    private final boolean mSendImpressionData;
    private final Sink mSink;

    /**
     * Receives each built impression; the interstitial source forwards it to its arbiter listener.
     */
    interface Sink {
        void onImpression(ArbiterImpression impression);
    }

    LevelPlayImpressionReporter(String adFormat, ISAdQualityAdType adQualityAdType,
                                boolean sendImpressionData, Sink sink) {
        mAdFormat = adFormat;
        mAdQualityAdType = adQualityAdType;
        mSendImpressionData = sendImpressionData;
        mSink = sink;
    }

    void register() {
        LevelPlay.addImpressionDataListener(this);
    }

    void unregister() {
        LevelPlay.removeImpressionDataListener(this);
    }

    @Override
    public void onImpressionSuccess(LevelPlayImpressionData levelPlayImpressionData) {
        // Drops null data and any impression of another format, so several reporters registered at
        // once each see only their own format.
        if (levelPlayImpressionData == null ||
                levelPlayImpressionData.getAdFormat() == null ||
                !levelPlayImpressionData.getAdFormat().equals(mAdFormat)) {
            return;
        }

        reportToAdQuality(levelPlayImpressionData);

        mSink.onImpression(
                new ArbiterImpression(
                        impressionExtra(levelPlayImpressionData),
                        singularData(levelPlayImpressionData)
                )
        );
    }

    private void reportToAdQuality(LevelPlayImpressionData impressionData) {
        if (!mSendImpressionData) {
            return;
        }

        ISAdQualityCustomMediationRevenue.Builder revenueObject =
                new ISAdQualityCustomMediationRevenue.Builder()
                        .setMediationNetwork(ISAdQualityMediationNetwork.SELF_MEDIATED)
                        .setAdType(mAdQualityAdType)
                        .setPlacement(impressionData.getPlacement())
                        .setRevenue(impressionData.getRevenue());
        IronSourceAdQuality.getInstance().sendCustomMediationRevenue(revenueObject.build());
    }

    private Map<String, Object> impressionExtra(LevelPlayImpressionData impressionData) {
        if (!mSendImpressionData) {
            return Common.createMap();
        }

        // Starts from the full impression payload, then renames revenue. For example, {revenue:
        // 0.02, adNetwork: x} becomes {adNetwork: x, publisher_revenue: 0.02}. A null revenue
        // leaves any existing revenue key untouched.
        Map<String, Object> impression = JsonUtil.toMap(impressionData.getAllData());

        // Report revenue as publisher_revenue instead of revenue
        Double revenue = impressionData.getRevenue();
        if (revenue != null) {
            impression.put("publisher_revenue", revenue);
            impression.remove("revenue");
        }

        // adUnit is filled from the placement name, and only when one is present.
        if (!TextUtils.isEmpty(impressionData.getPlacement())) {
            impression.put("adUnit", impressionData.getPlacement());
        }

        return impression;
    }

    private Map<String, Object> singularData(LevelPlayImpressionData impressionData) {

        if (!mSendImpressionData) {
            return null;
        }

        Map<String, Object> data = Common.createMap();

        // Platform and currency are fixed values; the remaining fields copy revenue, instance,
        // auction, network, placement and format from the impression.
        data.put("ad_platform", "IronSource");
        data.put("ad_currency", "USD");
        data.put("ad_revenue", impressionData.getRevenue());

        data.put("withAdUnitId", impressionData.getInstanceId());

        data.put("withAdUnitName", impressionData.getInstanceName());
        data.put("withImpressionId", impressionData.getAuctionId());
        data.put("withNetworkName", impressionData.getAdNetwork());
        data.put("withAdPlacementName", impressionData.getPlacement());
        data.put("withAdType", impressionData.getAdFormat());

        return data;
    }
}
