/*
 * Java side of a native event bus: Java calls become native calls that pass the bus and tokens as
 * long handles, and the native side calls back into handleEvent to deliver events to a subscribed
 * handler. Event data crosses the boundary as JSON text, written by CollectionUtil.toJSON and read
 * by CollectionUtil.parseJSON. Failures on either path are reported back through publishError
 * instead of being thrown.
 */
package csdk.glucentralservices.eventbus;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Map;

import org.json.JSONException;

public class ServerEventBus implements IServerEventBus {

	/**
	 * Result codes returned to the native caller of handleEvent.
	 */
	private static final int RES_BAD_JSON_DATA = 2;
	private static final int RES_ERROR = 3;

	private static final int RES_OK = 0;
	private static final ServerEventBus SHARED = createShared();

	private static ServerEventBus createShared() {
		try {
			// A failed library load is ignored at this point.
			System.loadLibrary("glucentralservices");
		} catch (UnsatisfiedLinkError e) {}

		return new ServerEventBus(shared());
	}

	private static int doHandleEvent(long eventBus, long token, String id, String channel, String action, String sender, String jsonData, EventHandlerData handlerData) throws Exception {
		Map<String, Object> data = null;

		// Null or empty JSON leaves data null; malformed JSON returns RES_BAD_JSON_DATA without
		// calling the handler.
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				data = CollectionUtil.parseJSON(jsonData);
			} catch (JSONException je) {
				return RES_BAD_JSON_DATA;
			}
		}

		ServerEvent evt = new ServerEvent(channel, action, sender, data);

		try {
			handlerData.handler.handleEvent(handlerData.eventBus, tokenFromNativeToken(token), id, evt);
			return RES_OK;
		} catch (Exception e) {
			// A handler exception is published as an error carrying its class name, message and
			// the original event fields, and the native side gets RES_ERROR.
			publishError(eventBus, token, id, e, channel, action, sender, jsonData);
			return RES_ERROR;
		}
	}

	private static native long getMIDHandleEvent();

	public static IServerEventBus getShared() {
		return SHARED;
	}

	private static native long globalToken(long eventBus);

	// called from native code
	@SuppressWarnings("unused")
	private static int handleEvent(long eventBus, long token, String id, String channel, String action, String sender, String jsonData, EventHandlerData handlerData) {
		try {
			return doHandleEvent(eventBus, token, id, channel, action, sender, jsonData, handlerData);
		} catch (Exception e) {
			// Catches what doHandleEvent lets through, such as the RuntimeException that parsing
			// wraps around a NumberFormatException for an integer too large for a long, and
			// reports it with the class "critical".
			publishError(eventBus, token, id, "critical", e.getMessage(), channel, action, sender, jsonData);
			return RES_ERROR;
		}
	}

	private static long nativeTokenFromToken(Object token) {
		// Tokens are boxed longs; null maps to native 0, and any other type fails the Long cast.
		return token != null ? (Long)token : 0;
	}

	private static native void publish(long eventBus, long token, String channel, String action, String sender, String data);

	private static native void publishError(long eventBus, long token, String id, String errClass, String errStr, String origChannel, String origAction, String origSender, String origData);

	private static void publishError(long eventBus, long token, String id, Throwable t, String origChannel, String origAction, String origSender, String origData) {
		publishError(eventBus, token, id, t.getClass().getName(), t.getMessage(), origChannel, origAction, origSender, origData);
	}

	private static native long shared();

	private static native long subscribe(long eventBus, long token, long mid_handle_event, String id, String[] channels, EventHandlerData handlerData);

	private static Object tokenFromNativeToken(long token) {
		return token;
	}

	private static native void unsubscribe(long eventBus, long token);

	private final Object mGlobalToken;

	private final long mEventBus;

	private final long mMIDHandleEvent;

	private ServerEventBus(long jSharedInstance) {
		mEventBus = jSharedInstance;
		// Read once here and passed on every native subscribe call.
		mMIDHandleEvent = getMIDHandleEvent();
		mGlobalToken = tokenFromNativeToken(globalToken(jSharedInstance));
	}

	@Override
	public Object globalToken() {
		return mGlobalToken;
	}

	@Override
	public void publish(Object token, Map<String, Object> evt) {
		String channel = null;
		String action = null;
		String sender = null;
		String jsonData = null;

		if (evt != null) {
			try {
				channel = (String)evt.get("channel");
				action = (String)evt.get("action");
				sender = (String)evt.get("sender");
				@SuppressWarnings("unchecked") Map<String, Object> jData = (Map<String, Object>)evt.get("data");

				if (jData != null) jsonData = CollectionUtil.toJSON(jData);
			} catch (Exception e) {
				// If reading the event or converting its data fails, an error with null id and
				// null data is published and the event itself is not.
				publishError(mEventBus, nativeTokenFromToken(token), null, e, channel, action, sender, null);
				return;
			}
		}

		// A null event is published with every field null.
		publish(mEventBus, nativeTokenFromToken(token), channel, action, sender, jsonData);
	}

	@Override
	public Object subscribe(Object token, String id, Collection<String> channels, IServerEventHandler handler) {
		String[] jChannels = null;

		if (channels != null) {
			// Copies channels into an array; a null collection stays null for the native call.
			jChannels = new String[channels.size()];
			channels.toArray(jChannels);
		}

		// Carries this bus and the handler to the native side, which hands them back through
		// handleEvent.
		EventHandlerData handlerData = new EventHandlerData(this, handler);
		long res = subscribe(mEventBus, nativeTokenFromToken(token), mMIDHandleEvent, id, jChannels, handlerData);
		return tokenFromNativeToken(res);
	}

	@Override
	public void unsubscribe(Object token) {
		unsubscribe(mEventBus, nativeTokenFromToken(token));
	}
}
