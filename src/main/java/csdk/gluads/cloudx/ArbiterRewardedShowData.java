package csdk.gluads.cloudx;

import csdk.gluads.GemsDataUtil;

import java.util.Map;

/**
 * The data passed to the rewarded legs when the arbiter shows.
 *
 * <p><b>Prefers {@link #gemsData} over {@link #encodedUserId}</b>: the map is encoded via
 * {@link #encodedGemsData()} with {@link GemsDataUtil}, falling back to the base64 user id only
 * when the map is unavailable.
 */
public final class ArbiterRewardedShowData {

    /** the GEMS map, or {@code null}. Preferred over {@link #encodedUserId}. */
    public final Map<String, Object> gemsData;

    /** game data string. */
    public final String gameData;

    /** base64-encoded user id, or {@code null}. Used only when {@link #gemsData} is absent. */
    public final String encodedUserId;

    /**
     * Values are stored as given, and nothing is encoded until encodedGemsData() is called.
     */
    public ArbiterRewardedShowData(Map<String, Object> gemsData, String gameData, String encodedUserId) {
        this.gemsData = gemsData;
        this.gameData = gameData;
        this.encodedUserId = encodedUserId;
    }

    /**
     * The base64 value to hand the rewarded legs as GEMS data: the map encoded with
     * {@link GemsDataUtil} when present, otherwise the base64 user id as-is.
     */
    public String encodedGemsData() {
        // An empty map still takes precedence over encodedUserId. When both are null, the result
        // is null.
        return gemsData != null ? GemsDataUtil.base64EncodeMap(gemsData) : encodedUserId;
    }
}
