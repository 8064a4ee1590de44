package csdk.glucentralservices.eventbus;

import java.util.Map;

/**
 * An event delivered by the server bus: the read-only map view of GluEventBus.Event.
 */
class ServerEvent extends GluEventBus.Event {
    ServerEvent(String channel, String action, String sender, Map<String, Object> data) {
        super(channel, action, sender, data);
    }
}
