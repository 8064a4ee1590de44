package csdk.glucentralservices.eventbus;

import java.util.Collection;
import java.util.Map;

/**
 * The central-services event bus. Tokens name the scope a call is made in: the bus's global
 * token, or the token of a subscription.
 */
public interface IServerEventBus {
    Object globalToken();

    /**
     * Publishes an event map with the keys channel, action, sender (strings) and data (a map).
     */
    void publish(Object token, Map<String, Object> evt);

    /**
     * Subscribes the handler to the channels (null for every channel) and returns the
     * subscription's token.
     */
    Object subscribe(Object token, String id, Collection<String> channels, IServerEventHandler handler);

    void unsubscribe(Object token);
}
