/*
 * Robolectric tests of the server event bus. A handler subscribed on the global token to a list of
 * channels receives each published event as a map of channel, action, sender and data, with whole
 * numbers turned into longs. Each test unsubscribes in a finally block so its handlers do not stay
 * registered. Handler failures and unparsable data are observed by subscribing to "#error", and
 * the private handleEvent is reached by reflection to check its integer result. The tests also
 * cover both GluEventBus facades, their DISCONNECTED instances and the CollectionUtil conversions.
 */
package csdk.glucentralservices.eventbus;

import static csdk.gluads.TestMaps.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The central-services bus over its native stand-in, its two facades and its JSON conversion. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    /**
     * Obtained through getShared, so subscriptions are removed in finally blocks rather than left
     * on the bus.
     */
    private final IServerEventBus bus = ServerEventBus.getShared();

    /**
     * Subscribes one handler id to a single channel and appends each delivered event map to into;
     * the returned token is what unsubscribe takes.
     */
    private Object subscribe(String id, String channel, List<Map<String, Object>> into) {
        return bus.subscribe(bus.globalToken(), id, Collections.singletonList(channel), (eventBus, token, handlerId, evt) -> into.add(evt));
    }

    @Test
    public void publishedEventReachesTheSubscribersOfItsChannelOnly() {
        List<Map<String, Object>> garden = new CopyOnWriteArrayList<>();
        List<Map<String, Object>> shop = new CopyOnWriteArrayList<>();
        List<Object> tokens = new ArrayList<>();
        // This handler also records the token it is called with, so the test can check it is the
        // one subscribe returned.
        Object gardenToken = bus.subscribe(bus.globalToken(), "@test.garden", Collections.singletonList("#garden"), (eventBus, token, id, evt) -> {
            tokens.add(token);
            garden.add(evt);
        });
        Object shopToken = subscribe("@test.shop", "#shop", shop);
        try {
            // Ints come back as longs after delivery (3 becomes 3L, 150 becomes 150L), while 1.5,
            // true and the null value come back unchanged, as asserted below.
            Map<String, Object> data = map("plants", Arrays.asList("peashooter", 3, true), "sun", 150, "cost", 1.5, "seed", null);
            bus.publish(bus.globalToken(), new GluEventBus.Event("#garden", "planted", "@test", data));

            assertEquals(1, garden.size());
            assertEquals(Arrays.asList("#garden", "planted", "@test"), Arrays.asList(garden.get(0).get("channel"),
                    garden.get(0).get("action"), garden.get(0).get("sender")));
            assertEquals(map("plants", Arrays.asList("peashooter", 3L, true), "sun", 150L, "cost", 1.5, "seed", null), garden.get(0).get("data"));
            assertEquals(Collections.singletonList(gardenToken), tokens);
            // The #shop subscriber never sees a #garden event, so delivery follows the channel
            // list.
            assertTrue(shop.isEmpty());
        } finally {
            bus.unsubscribe(gardenToken);
            bus.unsubscribe(shopToken);
        }
    }

    @Test
    public void unsubscribeStopsDelivery() {
        List<Map<String, Object>> garden = new CopyOnWriteArrayList<>();
        Object token = subscribe("@test.garden", "#garden", garden);
        // Unsubscribing before publishing means the #garden event is never delivered; the one
        // event the handler gets is the bus's own "#me" "unsubscribed" notice.
        bus.unsubscribe(token);
        bus.publish(bus.globalToken(), new GluEventBus.Event("#garden", "planted", "@test", null));

        assertEquals(1, garden.size());
        assertEquals(Arrays.asList("#me", "unsubscribed"), Arrays.asList(garden.get(0).get("channel"), garden.get(0).get("action")));
    }

    @Test
    public void throwingHandlersAndBadDataAreReportedAsErrors() throws Exception {
        List<Map<String, Object>> errors = new CopyOnWriteArrayList<>();
        List<Map<String, Object>> handled = new CopyOnWriteArrayList<>();
        Object errorsToken = subscribe("@test.errors", "#error", errors);
        // Records the event and then throws, so the test can show that the throw is reported on
        // #error and does not escape publish.
        IServerEventHandler wilting = (eventBus, token, id, evt) -> {
            handled.add(evt);
            throw new IllegalStateException("wilted");
        };
        Object throwerToken = bus.subscribe(bus.globalToken(), "@test.thrower", Collections.singletonList("#garden"), wilting);
        try {
            bus.publish(bus.globalToken(), new GluEventBus.Event("#garden", "planted", "@test", null));
            assertEquals(1, handled.size());
            // The error event's action is the exception's class name, and its data holds the
            // handler id, the message and the original event's fields.
            assertEquals("java.lang.IllegalStateException", errors.get(0).get("action"));
            assertEquals(map("id", "@test.thrower", "message", "wilted", "channel", "#garden", "action", "planted",
                    "sender", "@test", "data", null), errors.get(0).get("data"));

            // Data from native code that does not parse never reaches the handler.
            Method handleEvent = ServerEventBus.class.getDeclaredMethod("handleEvent", long.class, long.class, String.class,
                    String.class, String.class, String.class, String.class, EventHandlerData.class);
            handleEvent.setAccessible(true);
            EventHandlerData data = new EventHandlerData(bus, wilting);
            // Called statically with raw JSON text: a truncated object and a top-level array both
            // fail to become a map and give 3. Both are reported as "critical", and the handler is
            // never called, so handled stays at 1.
            assertEquals(3, handleEvent.invoke(null, 1L, 9L, "@test.thrower", "#garden", "planted", "@native", "{\"sun\":", data));
            assertEquals(3, handleEvent.invoke(null, 1L, 9L, "@test.thrower", "#garden", "planted", "@native", "[1, 2]", data));
            assertEquals(1, handled.size());
            assertEquals(Arrays.asList("critical", "critical"), Arrays.asList(errors.get(1).get("action"), errors.get(2).get("action")));
            // The error's data carries the text that failed to parse, exactly as received.
            assertEquals("{\"sun\":", ((Map<?, ?>) errors.get(1).get("data")).get("data"));

            // A handler that throws is answered with RES_ERROR, good data with RES_OK.
            assertEquals(3, handleEvent.invoke(null, 1L, 9L, "@test.thrower", "#garden", "planted", "@native", "{}", data));
            assertEquals(0, handleEvent.invoke(null, 1L, 9L, "@test.errors", "#garden", "planted", "@native", "{}",
                    new EventHandlerData(bus, (eventBus, token, id, evt) -> { })));
        } finally {
            bus.unsubscribe(throwerToken);
            bus.unsubscribe(errorsToken);
        }
    }

    @Test
    public void bothFacadesForwardToTheServerBus() throws Exception {
        assertTrue(GluEventBus.SHARED.isConnected());
        assertEquals(bus.globalToken(), GluEventBus.GLOBAL_TOKEN);
        List<GluEventBus.Event> central = new CopyOnWriteArrayList<>();
        List<csdk.gluads.eventbus.GluEventBus.Event> ads = new CopyOnWriteArrayList<>();
        Object centralToken = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "@test.central",
                Collections.singletonList("#garden"), (eventBus, token, id, evt) -> central.add(evt));
        csdk.gluads.eventbus.GluEventBus adsBus = csdk.gluads.eventbus.GluEventBus.SHARED;
        Object adsToken = adsBus.subscribe(csdk.gluads.eventbus.GluEventBus.GLOBAL_TOKEN, "@test.ads",
                Collections.singletonList("#garden"), (eventBus, token, id, evt) -> ads.add(evt));
        try {
            assertTrue(adsBus.isConnected());
            // Published through the ads facade, the event reaches the central facade's subscriber
            // as a GluEventBus.Event with 2 turned into 2L, and the ads subscriber with its sender
            // intact.
            adsBus.publish(adsToken, new csdk.gluads.eventbus.GluEventBus.Event("#garden", "watered", "@test.ads", map("litres", 2)));
            assertEquals("watered", central.get(0).action);
            assertEquals(map("litres", 2L), central.get(0).data);
            assertEquals("@test.ads", ads.get(0).sender);
        } finally {
            GluEventBus.SHARED.unsubscribe(centralToken);
            adsBus.unsubscribe(adsToken);
        }
    }

    @Test
    public void disconnectedBusesAnswerAtOnce() throws Exception {
        List<String> heard = new ArrayList<>();
        // A disconnected bus returns no token and at once calls the handler with a "#me"
        // "unsubscribed" event from "@eb.disconnected"; the two facades give the two entries
        // asserted below.
        assertNull(GluEventBus.DISCONNECTED.subscribe(null, "@test", null,
                (eventBus, token, id, evt) -> heard.add(evt.channel + " " + evt.action + " " + evt.sender)));
        assertNull(csdk.gluads.eventbus.GluEventBus.DISCONNECTED.subscribe(null, "@test", null,
                (eventBus, token, id, evt) -> heard.add(evt.channel + " " + evt.action + " " + evt.sender)));
        // Publishing on the disconnected bus reaches no one, so heard still holds only those two
        // notices.
        GluEventBus.DISCONNECTED.publish(null, new GluEventBus.Event("#garden", "planted", "@test", null));
        assertEquals(Arrays.asList("#me unsubscribed @eb.disconnected", "#me unsubscribed @eb.disconnected"), heard);
        assertTrue(!GluEventBus.DISCONNECTED.isConnected() && !csdk.gluads.eventbus.GluEventBus.DISCONNECTED.isConnected());
    }

    @Test
    public void collectionUtilConvertsJsonAndCollections() throws Exception {
        // The input is lenient JSON with an unquoted key and a single-quoted string. Whole numbers
        // come back as Long, and 2.5 as Double.
        Map<String, Object> parsed = CollectionUtil.parseJSON("{\"a\": [1, 2.5, \"x\", null, {\"b\": false}], n: 'lenient'}");
        assertEquals(map("a", Arrays.asList(1L, 2.5, "x", null, map("b", false)), "n", "lenient"), parsed);
        // toJSON output parses back to an equal map.
        assertEquals(parsed, CollectionUtil.parseJSON(CollectionUtil.toJSON(parsed)));

        Bundle bundle = new Bundle();
        bundle.putInt("level", 4);
        bundle.putStringArray("zombies", new String[] {"cone", "bucket"});
        // From a Bundle, the int stays an Integer (4, not 4L), and the String[] becomes a List.
        assertEquals(map("level", 4, "zombies", Arrays.asList("cone", "bucket")), CollectionUtil.toMap(bundle));
        // JSONObject conversion keeps ints as Integer and turns JSON nulls into Java null, both
        // inside arrays and as values.
        assertEquals(map("j", Arrays.asList(1, null), "k", null), CollectionUtil.toMap(new JSONObject("{\"j\": [1, null], \"k\": null}")));
        // Primitive arrays become lists of boxed values.
        assertEquals(map("i", Arrays.asList(7, 8)), CollectionUtil.toMap(map("i", new int[] {7, 8})));

        // Keys that are not strings, and objects of other classes.
        Map<Object, Object> numbered = new HashMap<>();
        numbered.put(1, "a");
        // A map with a non-string key is flattened to cls "flatmap", with v holding its entry as
        // key then value, here [1, "a"].
        assertEquals(map("cls", "flatmap", "v", Arrays.asList(1, "a")), CollectionUtil.toMap(numbered));
        // An object of any other class becomes its simple class name under "cls" and its toString
        // under "str".
        assertEquals(map("when", map("cls", "Date", "str", new Date(0).toString())), CollectionUtil.toMap(map("when", new Date(0))));
        // toJSON writes the same flattened form compactly, with no spaces.
        assertEquals("{\"cls\":\"flatmap\",\"v\":[1,\"a\"]}", CollectionUtil.toJSON(numbered));
    }
}
