package csdk.gluads.cloudx;

import android.app.Activity;
import android.text.TextUtils;

import csdk.gluads.GemsDataUtil;
import csdk.gluads.Reward;
import csdk.gluads.util.ConfigUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rewarded arbiter manager: loads and shows as the interstitial one does, hands the winning leg
 * the rewarded show data (gems data, the game's custom data, the encoded user id) and turns the
 * leg's reward into a {@link Reward} for the listener.
 *
 * <p>Rewards are configured per placement as {"item": ..., "amount": ...}, with "*" for every
 * other placement. A leg's reward gives the item and amount, else the configured reward does; a
 * leg label "item&lt;separator&gt;amount" carries both.
 */
public class ArbiterRVManager extends ArbiterInterstitialManager {

    private final String mRewardSeparator;
    private final Map<String, Object> mRewards = new ConcurrentHashMap<>();
    private volatile String mEncodedUserId;
    private volatile Map<String, Object> mGemsData;
    private volatile String mGameData;

    public ArbiterRVManager(Activity activity, List<? extends IArbiterAdSource> sources,
            Map<String, String> placementToAdUnitId,
            Map<String, Object> frequencyConfig,
            String placementRewardSeparator,
            Map<String, Object> rewards,
            boolean isLoadedIgnoreFrequencyCapping,
            boolean ignoreGlobalFrequencyCapping,
            CloudXConfig cloudXConfig) {
        super(activity, "rewardedInterstitial", sources, placementToAdUnitId,
            frequencyConfig, isLoadedIgnoreFrequencyCapping, cloudXConfig);
        mRewardSeparator = placementRewardSeparator;
        internal_updateRewardList(rewards);
        // The flag comes from the disabled config: the per-type cap applies unless it is set.
        if (!ignoreGlobalFrequencyCapping) {
            frequencyController().enableGlobalFrequencyCapping();
        }
    }

    @Override
    public void show(String adType, String placement, Map<String, Object> data) {
        mGameData = ConfigUtil.getString(data, "customData");
        super.show(adType, placement, data);
    }

    @Override
    protected void showWinner(String placement, String showData, IArbiterAdSource winner) {
        if (winner instanceof IArbiterRewardedAdSource) {
            ((IArbiterRewardedAdSource) winner).prepareShow(new ArbiterRewardedShowData(mGemsData, mGameData, mEncodedUserId));
        }
        super.showWinner(placement, showData, winner);
    }

    @Override
    protected void onLegRewarded(IArbiterAdSource source, String label, int amount) {
        String placement = showingPlacement();
        int split = label == null || TextUtils.isEmpty(mRewardSeparator) ? -1 : label.lastIndexOf(mRewardSeparator);
        if (split > 0 && amount <= 0) {
            try {
                amount = Integer.parseInt(label.substring(split + mRewardSeparator.length()).trim());
                label = label.substring(0, split);
            } catch (NumberFormatException e) {
                mLog.w(adType() + ".REWARD.LABEL", "n", placement, "v", label);
            }
        }
        Reward configured = getReward(adType(), placement);
        String item = !TextUtils.isEmpty(label) || configured == null ? label : configured.item;
        int count = amount > 0 || configured == null ? amount : configured.amount;
        mLog.d(adType() + ".REWARD", "n", placement, "l", source.platform(), "item", item, "amount", count);
        listener().onRewardReceived(new Reward(UUID.randomUUID().toString(), placement, source.platform(), adType(), item, count));
    }

    @Override
    public Reward getReward(String adType, String placement) {
        Object entry = placement != null && mRewards.containsKey(placement) ? mRewards.get(placement) : mRewards.get("*");
        if (!(entry instanceof Map)) {
            return null;
        }
        Map<?, ?> reward = (Map<?, ?>) entry;
        return new Reward(placement, placement, "config", adType, ConfigUtil.getString(reward, "item"),
                (int) ConfigUtil.getLong(reward, "amount", 0));
    }

    @Override
    public void internal_updateRewardList(Map<String, Object> rewardList) {
        mRewards.clear();
        if (rewardList != null) {
            mRewards.putAll(rewardList);
        }
    }

    @Override
    public void setUserIdentifier(String userIdentifier, Map<String, Object> extra) {
        for (IArbiterAdSource source : sources()) {
            source.setUserIdentifier(userIdentifier);
        }
        mEncodedUserId = GemsDataUtil.base64Encode(userIdentifier);
    }

    @Override
    public void internal_setGemsData(String gemsData, Map<String, Object> map) {
        mGemsData = GemsDataUtil.parseJsonObjectOrNull(gemsData);
    }
}
