/*
 * Wraps the shared native-backed server bus behind a publish and subscribe API, falling back to a
 * bus that delivers nothing except an immediate unsubscribed notice when the server bus class
 * cannot be loaded. Outgoing events are Event objects, which present their four fields as a
 * read-only map so the server bus can read them by key. Incoming server maps are turned back into
 * Event before reaching an IEventHandler. Static fields are initialised in textual order, and the
 * later ones depend on the earlier.
 */
package csdk.glucentralservices.eventbus;

import android.util.Log;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class GluEventBus {
  private static final String EVT_ACTION = "action";
  private static final String EVT_CHANNEL = "channel";
  private static final String EVT_DATA = "data";
  private static final String EVT_SENDER = "sender";

  /**
   * A fixed four-key view: the keys are always channel, action, sender and data, and every
   * mutating map method throws UnsupportedOperationException, while the public fields can still be
   * assigned directly.
   */
  public static class Event implements java.util.Map<String,Object> {
    public String channel;
    public String action;
    public String sender;
    public Map<String, Object> data;

    public Event() {}

    public Event(String channel, String action, String sender, Map<String, Object> data) {
      this.channel = channel;
      this.action = action;
      this.sender = sender;
      this.data = data;
    }

    @Override
    public void clear() {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsKey(Object key) {
      // Answers from the key set, so containsKey("data") is true even when data is null.
      return KEYS.contains(key);
    }

    @Override
    public boolean containsValue(Object value) {
      return values().contains(value);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
      // Builds a new set on each call, so changes to it do not reach the event.
      Set<Entry<String, Object>> res = new HashSet<Entry<String, Object>>();
      res.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
      res.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
      res.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
      res.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));

      return res;
    }

    @Override
    public Object get(Object key) {
      if (key == null) return null;

      if (key.equals("channel")) {
        return channel;
      } else if (key.equals("action")) {
        return action;
      } else if (key.equals("sender")) {
        return sender;
      } else if (key.equals("data")) {
        return data;
      } else {
        return null;
      }
    }

    @Override
    public boolean isEmpty() {
      // size always reports 4, so this never returns true.
      return size() == 0;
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
    public void putAll(Map<? extends String, ? extends Object> map) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Object remove(Object key) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
      return keySet().size();
    }

    @Override
    public Collection<Object> values() {
      // Fixed order channel, action, sender, data; null fields appear as null entries.
      return Arrays.asList(channel, action, sender, data);
    }
  }

  public interface IEventHandler {
    void handleEvent(GluEventBus eventBus, Object token, String id, Event evt) throws Exception;
  }

  /**
   * Used when no server bus is available; publish and unsubscribe do nothing.
   */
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
    public void publish(Object token, Event evt) {
    }

    @Override
    public Object subscribe(Object token, String id, Collection<String> channels,
        IEventHandler handler) {
      if (handler != null) {
        try {
          // Instead of registering, tells the handler at once that it is unsubscribed, then
          // returns a null token; an exception from the handler is only logged.
          handler.handleEvent(this, token, id, new Event("#me", "unsubscribed",
              "@eb.disconnected", null));
        } catch (Exception e) {
          Log.e("DisconnectedEventBus", "Failed to destroy handler", e);
        }
      }

      return null;
    }

    @Override
    public void unsubscribe(Object token) {
    }
  }

  private static class RealEventBus extends GluEventBus {
    private final IServerEventBus mEventBus;

    public RealEventBus(IServerEventBus eventBus) {
      mEventBus = eventBus;
    }

    @Override
    protected Object globalToken() {
      return mEventBus.globalToken();
    }

    @Override
    public boolean isConnected() {
      return true;
    }

    @Override
    public void publish(Object token, Event evt) {
      mEventBus.publish(token, evt);
    }

    @Override
    public Object subscribe(Object token, String id, Collection<String> channels,
        final IEventHandler handler) {
      IServerEventHandler sHandler = null;

      if (handler != null) {
        // Adapts the server's map-shaped event into an Event by copying the four keys; a null
        // server event reaches the handler as null, and a null handler is passed on as null.
        sHandler = new IServerEventHandler() {
          @Override
          public void handleEvent(IServerEventBus eventBus, Object token, String id,
              Map<String, Object> sEvt) throws Exception {
            Event evt = null;

            if (sEvt != null) {
              evt = new Event();
              evt.channel = (String)sEvt.get(EVT_CHANNEL);
              evt.action = (String)sEvt.get(EVT_ACTION);
              evt.sender = (String)sEvt.get(EVT_SENDER);
              @SuppressWarnings("unchecked") Map<String, Object> data = (Map<String, Object>)sEvt
                  .get(EVT_DATA);
              evt.data = data;
            }

            // Passes this wrapper rather than the server bus, so the handler sees the same
            // GluEventBus it subscribed on.
            handler.handleEvent(RealEventBus.this, token, id, evt);
          }
        };
      }

      return mEventBus.subscribe(token, id, channels, sHandler);
    }

    @Override
    public void unsubscribe(Object token) {
      mEventBus.unsubscribe(token);
    }
  }

  /**
   * Never modified after creation, so every Event reports the same four keys.
   */
  private static final Set<String> KEYS = createKeys();

  private static Set<String> createKeys() {
    Set<String> res = new HashSet<String>();
    res.add(EVT_CHANNEL);
    res.add(EVT_ACTION);
    res.add(EVT_SENDER);
    res.add(EVT_DATA);

    return res;
  }

  /**
   * Must be declared before SHARED so createEventBus can return it; placed after, the fallback
   * would return null.
   */
  public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();

  private static GluEventBus createEventBus() {
    try {
      // falls back to the disconnected bus when the server event bus class is unavailable
      IServerEventBus eventBus = ServerEventBus.getShared();
      return new RealEventBus(eventBus);
    } catch (NoClassDefFoundError e) {
      return DISCONNECTED;
    }
  }

  public static final GluEventBus SHARED = createEventBus();

  /**
   * Relies on SHARED above having been assigned already.
   */
  public static final Object GLOBAL_TOKEN = SHARED.globalToken();

  protected abstract Object globalToken();

  public abstract boolean isConnected();

  public abstract void publish(Object token, Event evt);

  public abstract Object subscribe(Object token, String id, Collection<String> channels,
      IEventHandler handler);

  public abstract void unsubscribe(Object token);
}
