/*
 * Stand-in for the push-registration server that PusherServiceRequest talks to: a JDK HttpServer
 * on loopback, on the port its starter chooses (0 for any free one). POST /registration keeps the
 * JSON body under its device token (201), DELETE /registration removes it (200, or 404 when it
 * is not registered). Both need the Basic credentials the server was started with, else 401.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {
    private final HttpServer mServer;
    private final String mAuthorization;
    private final Map<String, JSONObject> mRegistrations = new ConcurrentHashMap<>();

    public PushServer(int port, String username, String password) throws IOException {
        mAuthorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/registration", this::handle);
        mServer.start();
    }

    /** The endpoint PusherServiceRequest is given. */
    public String endpoint() {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
    }

    /** The registrations kept, by device token. */
    public Map<String, JSONObject> registrations() {
        return mRegistrations;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            if (!mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String token = body.getString("deviceToken");
                if ("POST".equals(exchange.getRequestMethod())) {
                    mRegistrations.put(token, body);
                    status = 201;
                } else if ("DELETE".equals(exchange.getRequestMethod())) {
                    status = mRegistrations.remove(token) != null ? 200 : 404;
                } else {
                    status = 405;
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
