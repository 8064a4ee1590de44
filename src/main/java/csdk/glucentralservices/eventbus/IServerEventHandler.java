package csdk.glucentralservices.eventbus;

import java.util.Map;

/**
 * Receives the events of a subscription, as a read-only map of channel, action, sender and data.
 */
public interface IServerEventHandler {
    void handleEvent(IServerEventBus eventBus, Object token, String id, Map<String, Object> evt) throws Exception;
}
