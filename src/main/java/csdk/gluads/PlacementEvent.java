package csdk.gluads;

import java.util.Map;

/**
 * Something that happened to a placement: its status (Consts.PLACEMENT_STATUS_*), the error when
 * it failed, and extra data, which receivers may add to.
 */
public class PlacementEvent {
    public final String advertisementType;
    public final String placement;
    public final String status;
    public final Throwable error;
    public final Map<String, Object> extra;
    public final long textureInfo;

    public PlacementEvent(String advertisementType, String placement, String status, Throwable error, Map<String, Object> extra) {
        this(advertisementType, placement, status, error, extra, 0);
    }

    public PlacementEvent(String advertisementType, String placement, String status, Throwable error, Map<String, Object> extra, long textureInfo) {
        this.advertisementType = advertisementType;
        this.placement = placement;
        this.status = status;
        this.error = error;
        this.extra = extra;
        this.textureInfo = textureInfo;
    }
}
