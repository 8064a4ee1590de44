/*
 * Gives ad code one event bus for publishing events and subscribing handlers to channels. It is
 * backed by the central services server bus when those classes can be loaded, and by an inert
 * disconnected bus when they cannot. The backing is chosen once, during static initialisation, and
 * exposed as SHARED together with its global token. The real bus adapts each handler so that
 * server events, which arrive as maps, reach it as Event objects. The disconnected bus drops
 * publishes and answers any subscribe that has a handler with an immediate unsubscribed event.
 */
package csdk.gluads.eventbus;

import android.util.Log;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.IServerEventHandler;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class GluEventBus {

    /**
     * Read-only map view of an event with fixed keys.
     */
    public static class Event implements Map<String, Object> {
        public Event() {
        }

        public Event(String channel, String action, String sender, Map<String, Object> data) {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }

        public String channel;
        public String action;
        public String sender;
        public Map<String, Object> data;

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean containsKey(Object key) {
            return KEYS.contains(key);
        }

        @Override
        public boolean containsValue(Object value) {
            // Uses equals over the four field values, so containsValue(null) is true whenever any
            // field is null.
            return this.values().contains(value);
        }

        @Override
        public Set<Map.Entry<String, Object>> entrySet() {
            // Builds a new set of immutable entries on each call, holding the field values of that
            // moment; later field changes do not show in a set already returned.
            Set<Map.Entry<String, Object>> set = new HashSet<>();
            set.add(new AbstractMap.SimpleImmutableEntry<>(EVT_CHANNEL, this.channel));
            set.add(new AbstractMap.SimpleImmutableEntry<>(EVT_ACTION, this.action));
            set.add(new AbstractMap.SimpleImmutableEntry<>(EVT_SENDER, this.sender));
            set.add(new AbstractMap.SimpleImmutableEntry<>(EVT_DATA, this.data));
            return set;
        }

        @Override
        public Object get(Object key) {
            // A null or unknown key gives null, just as a known key whose field is null does;
            // containsKey tells these cases apart.
            if (key == null) {
                return null;
            } else if (key.equals(EVT_CHANNEL)) {
                return this.channel;
            } else if (key.equals(EVT_ACTION)) {
                return this.action;
            } else if (key.equals(EVT_SENDER)) {
                return this.sender;
            } else if (key.equals(EVT_DATA)) {
                return this.data;
            } else {
                return null;
            }
        }

        @Override
        public boolean isEmpty() {
            return this.size() == 0;
        }

        @Override
        public Set<String> keySet() {
            return KEYS;
        }

        @Override
        public Object put(String key, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(Map<? extends String, ?> m) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object remove(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int size() {
            return this.keySet().size();
        }

        @Override
        public Collection<Object> values() {
            return Arrays.asList(new Object[]{this.channel, this.action, this.sender, this.data});
        }
    }

    public interface IEventHandler {

        /**
         * Receives the GluEventBus facade, never the server bus, plus a token, an id and the
         * event. On the real bus the event is null when the server passes no map, and the adapter
         * does not catch exceptions thrown here.
         */
        void handleEvent(GluEventBus eventBus,
                         Object token, String id, Event event) throws Exception;
    }

    /**
     * Must stay above SHARED: static fields initialise in text order and createEventBus may return
     * this field, so declaring it later would leave SHARED null.
     */
    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();

    public static final GluEventBus SHARED = createEventBus();

    /**
     * Needs SHARED to be set already, so it must stay below it; on the disconnected bus this is
     * the DISCONNECTED instance itself.
     */
    public static final Object GLOBAL_TOKEN = SHARED.globalToken();

    /**
     * The EVT_ strings are compile-time constants, so createKeys sees their values even though
     * they are declared below.
     */
    private static final Set<String> KEYS = createKeys();

    private static final String EVT_CHANNEL = "channel";

    private static final String EVT_ACTION = "action";

    private static final String EVT_SENDER = "sender";

    private static final String EVT_DATA = "data";

    public abstract boolean isConnected();

    public abstract void publish(Object target, Event event);

    public abstract Object subscribe(
            Object token, String id, Collection<String> channels,
            IEventHandler handler);

    public abstract void unsubscribe(Object id);

    protected abstract Object globalToken();

    // ===========================
    // Privates

    private static GluEventBus createEventBus() {
        // NoClassDefFoundError is thrown when the server bus classes are absent at run time.
        // Catching it lets this class still initialise, with the disconnected bus; other errors
        // still propagate.
        try {
            IServerEventBus eventBus = ServerEventBus.getShared();
            return new RealEventBus(eventBus);
        } catch (NoClassDefFoundError e) {
            return DISCONNECTED;
        }
    }

    private static Set<String> createKeys() {
        Set<String> set = new HashSet<>();
        set.add(EVT_CHANNEL);
        set.add(EVT_ACTION);
        set.add(EVT_SENDER);
        set.add(EVT_DATA);
        return set;
    }

    // ===========================
    // Inner classes

    private static class RealEventBus extends GluEventBus {

        public RealEventBus(IServerEventBus eventBus) {
            mEventBus = eventBus;
        }

        private final IServerEventBus mEventBus;

        @Override
        protected Object globalToken() {
            return mEventBus.globalToken();
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public void publish(Object target, Event event) {
            mEventBus.publish(target, event);
        }

        @Override
        public Object subscribe(
                Object token, String id, Collection<String> channels,
                final IEventHandler handler) {
            // A null handler is forwarded as a null server handler rather than being wrapped.
            IServerEventHandler serverHandler = null;
            if (handler != null) {
                serverHandler = new IServerEventHandler() {
                    @Override
                    public void handleEvent(IServerEventBus eventBus,
                                            Object eb_token, String id,
                                            Map<String, Object> servEvt) throws Exception {
                        Event evt = null;
                        if (servEvt != null) {
                            evt = new Event();
                            // Missing keys leave the field null; a value of another type makes
                            // these casts throw ClassCastException inside the handler call.
                            evt.channel = (String) servEvt.get(EVT_CHANNEL);
                            evt.action = (String) servEvt.get(EVT_ACTION);
                            evt.sender = (String) servEvt.get(EVT_SENDER);
                            evt.data = (Map<String, Object>) servEvt.get(EVT_DATA);
                        }
                        handler.handleEvent(RealEventBus.this, eb_token, id, evt);
                    }
                };
            }
            return mEventBus.subscribe(token, id, channels, serverHandler);
        }

        @Override
        public void unsubscribe(Object id) {
            mEventBus.unsubscribe(id);
        }
    }

    private static class DisconnectedEventBus extends GluEventBus {
        @Override
        protected Object globalToken() {
            return this;
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void publish(Object target, Event event) {
        }

        @Override
        public Object subscribe(
                Object token, String id, Collection<String> channel,
                IEventHandler handler) {
            // Without a server nothing can be held, so the handler is told at once that it is
            // unsubscribed, on channel #me from sender @eb.disconnected, and null is returned as
            // the id.
            if (handler != null) {
                try {
                    handler.handleEvent(this, token, id,
                            new Event("#me", "unsubscribed", "@eb.disconnected", null));
                } catch (Exception e) {
                    // A failing handler is only logged, so subscribe still returns normally.
                    Log.e("DisconnectedEventBus", "Failed to destroy handler", e);
                }
            }
            return null;
        }

        @Override
        public void unsubscribe(Object id) {
        }
    }
}
