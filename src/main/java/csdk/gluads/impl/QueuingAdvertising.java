/*
 * Accepts IAdvertising calls before the real implementation exists, records them as actions in a
 * FIFO queue, and replays them in order once delegateTo supplies the implementation; after that,
 * calls go straight through. Both mQueue and mAdvertising are guarded by this object's monitor,
 * while the delegate itself is always called outside the lock. A call is queued whenever no
 * delegate is set or earlier actions are still pending, so later calls cannot overtake queued
 * ones. getReward and isLoaded are never queued, and until a delegate is set they answer null and
 * false. destroy drops pending actions and installs DestroyedAdvertising, which also turns any
 * later delegateTo into a no-op.
 */
package csdk.gluads.impl;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.util.Common;
import csdk.gluads.util.IAction1;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

public class QueuingAdvertising implements IAdvertising{

    /**
     * Only the first call installs the delegate, and only if destroy has not run; any later call
     * returns at once without touching the queue. The replay runs on this caller's thread.
     */
    public void delegateTo(IAdvertising advertising) {
        boolean skipPoll = false;
        synchronized (this) {
            if (mAdvertising != null) {
                return;
            }
            mAdvertising = advertising;
            // The head action has not run yet, so the first pass must peek it without polling.
            skipPoll = true;
        }
        // Each action stays at the head of the queue while it runs, so calls made
        // meanwhile keep being queued behind it and the order is preserved.
        SkipPoll:
        while (true) {
            // Example: the queue is [A, B] and a load L arrives while A runs. Pass 1 peeks A and
            // runs it, and L is appended, giving [A, B, L]. Pass 2 polls A and runs B, pass 3
            // polls B and runs L, and pass 4 polls L, finds the queue empty and exits; from then
            // on, calls go direct.
            final IAdvertising current;
            final IAction1<IAdvertising> action;
            synchronized (this) {
                if (!skipPoll) {
                    // Removes the action run on the previous pass; ArrayDeque.poll returns null on
                    // an empty queue, which happens when destroy clears the queue mid-replay.
                    mQueue.poll();
                } else {
                    skipPoll = false;
                }
                if (mQueue.isEmpty()) {
                    break SkipPoll;
                }
                current = mAdvertising;
                action = mQueue.peek();
            }
            // Runs outside the lock, so other threads can keep queuing while the delegate works
            // and the monitor is never held across delegate code.
            action.apply(current);
        }
    }

    @Override
    public void setUserIdentifier(final String userIdentifier, Map<String, Object> metadata) {
        IAdvertising advertising;
        synchronized (this) {
            // Pattern shared by the forwarding methods: decide under the lock whether to queue,
            // and if not, copy mAdvertising to a local and call it after releasing the lock.
            if (unsafe_shouldQueue()) {
                // The queued action keeps the map returned by Common.shallowClone, not the
                // caller's map, while the direct path below passes the caller's map.
                final Map<String, Object> metadata_clone = Common.shallowClone(metadata);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        target.setUserIdentifier(userIdentifier, metadata_clone);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.setUserIdentifier(userIdentifier, metadata);
    }

    @Override
    public void setCustomProperties(final Map<String, Object> properties) {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                final Map<String, Object> properties_clone = Common.shallowClone(properties);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        target.setCustomProperties(properties_clone);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.setCustomProperties(properties);
    }

    @Override
    public void internal_updateCrossPromotion(final String network, final Map<String, Object> value, final Map<String, Object> impressionLinks) {
        IAdvertising advertising;
        synchronized (this) {
            // Unlike in setUserIdentifier, the maps here are captured as given, without
            // Common.shallowClone.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        target.internal_updateCrossPromotion(network, value, impressionLinks);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.internal_updateCrossPromotion(network, value, impressionLinks);
    }

    @Override
    public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus) {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        target.internal_updatePrivacyStatus(privacyStatus);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.internal_updatePrivacyStatus(privacyStatus);
    }

    @Override
    public void internal_updateAdsFrequency(final Map<String, Object> data) {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        target.internal_updateAdsFrequency(data);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.internal_updateAdsFrequency(data);
    }

    @Override
    public void internal_updateRewardList(final Map<String, Object> placementToReward) {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        target.internal_updateRewardList(placementToReward);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.internal_updateRewardList(placementToReward);
    }

    @Override
    public void internal_onNewSession() {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        target.internal_onNewSession();
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.internal_onNewSession();
    }

    @Override
    public void internal_setGemsData(final String key, Map<String, Object> value) {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                final Map<String, Object> value_clone = Common.shallowClone(value);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        target.internal_setGemsData(key, value_clone);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.internal_setGemsData(key, value);
    }

    @Override
    public Reward getReward(final String advertisementType, final String placement) {
        IAdvertising advertising;
        synchronized (this) {
            // Unlike the queued methods, this ignores pending actions, so during replay it asks
            // the delegate before queued calls such as internal_updateRewardList have reached it.
            advertising = mAdvertising;
            // No reward is known before delegateTo, so null is answered without queuing.
            if (advertising == null) {
                return null;
            }
        }
        return advertising.getReward(advertisementType, placement);
    }

    @Override
    public void setAdvertisingListener(final IAdvertisingListener listener) {
        IAdvertising advertising;
        synchronized (this) {
            // Until delegateTo, the listener is only recorded; during replay it is set on the
            // delegate at its queue position, after any load or show queued earlier.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        target.setAdvertisingListener(listener);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.setAdvertisingListener(listener);
    }

    @Override
    public void onAdvertisementClick(final String advertisementType, final String placement, Map<String, Object> metadata) {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                final Map<String, Object> metadata_clone = Common.shallowClone(metadata);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        target.onAdvertisementClick(advertisementType, placement, metadata_clone);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.onAdvertisementClick(advertisementType, placement, metadata);
    }

    @Override
    public void onAdvertisementImpression(final String advertisementType, final String placement, Map<String, Object> metadata) {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                final Map<String, Object> metadata_clone = Common.shallowClone(metadata);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        target.onAdvertisementImpression(advertisementType, placement, metadata_clone);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.onAdvertisementImpression(advertisementType, placement, metadata);
    }

    @Override
    public boolean isLoaded(String advertisementType, String placement, Map<String, Object> metadata) {
        IAdvertising advertising = null;
        synchronized (this) {
            // Like getReward, this is not queued: it answers false before delegateTo and bypasses
            // pending actions afterwards.
            advertising = mAdvertising;
            if (advertising == null) {
                return false;
            }
        }
        return advertising.isLoaded(advertisementType, placement, metadata);
    }

    @Override
    public void load(final String advertisementType, final String placement, Map<String, Object> metadata) {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                final Map<String, Object> metadata_clone = Common.shallowClone(metadata);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        target.load(advertisementType, placement, metadata_clone);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.load(advertisementType, placement, metadata);
    }

    @Override
    public void show(final String advertisementType, final String placement, Map<String, Object> metadata) {
        // Unlike the other methods, show clones the metadata before taking the lock, and both
        // paths pass the clone, never the caller's map.
        final Map<String, Object> metadata_clone = Common.shallowClone(metadata);
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        internal_show(target, advertisementType, placement, metadata_clone);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        // Goes through internal_show, as the queued action does, so both paths reach the delegate
        // the same way.
        internal_show(advertising, advertisementType, placement, metadata_clone);
    }

    @Override
    public void onPause() {
        IAdvertising advertising;
        synchronized (this) {
            // Queued like any other call, so a pause that comes before delegateTo reaches the
            // delegate during replay, in order with onResume.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        target.onPause();
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.onPause();
    }

    @Override
    public void onResume() {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        target.onResume();
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.onResume();
    }

    @Override
    public void discard(final String advertisementType, final String placement, Map<String, Object> metadata) {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                final Map<String, Object> metadata_clone = Common.shallowClone(metadata);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising target) {
                        target.discard(advertisementType, placement, metadata_clone);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.discard(advertisementType, placement, metadata);
    }

    @Override
    public void destroy() {
        IAdvertising advertising = null;
        synchronized (this) {
            // Taking the old delegate and installing DestroyedAdvertising in one locked step means
            // no new call reaches the old delegate through this object afterwards; calls already
            // in flight that copied it can still reach it.
            advertising = mAdvertising;
            // Because it is non-null, it stops any later delegateTo from installing a delegate,
            // and with the queue empty all later calls go straight to it.
            mAdvertising = new DestroyedAdvertising();
            // Pending actions are dropped and never run; a replay in progress finds the queue
            // empty on its next pass and stops.
            mQueue.clear();
        }
        // Null when destroy runs before delegateTo, in which case there is nothing to destroy.
        if (advertising != null) {
            advertising.destroy();
        }
    }

    private void internal_show(final IAdvertising advertising, final String advertisementType, final String placement, final Map<String, Object> metadata) {
        advertising.show(advertisementType, placement, metadata);
    }

    /**
     * The caller must hold the monitor. Returns true before a delegate is set, or while actions
     * are pending, as during replay, so a new call waits behind older ones instead of reaching the
     * delegate first.
     */
    private boolean unsafe_shouldQueue() {
        return mAdvertising == null || !mQueue.isEmpty();
    }

    /**
     * ArrayDeque is not thread-safe; every access to it is inside synchronized (this).
     */
    private final Queue<IAction1<IAdvertising>> mQueue = new ArrayDeque<>();

    /**
     * Null until delegateTo or destroy sets it; once set, only destroy ever replaces it.
     */
    private IAdvertising mAdvertising;
}
