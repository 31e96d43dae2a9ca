/*
 * Stand-in for The Things Network's servers: OAuth, the Identity Server's registry (/api/v3),
 * the Network, Application and Join Servers and device claiming, in memory on 127.0.0.1. It keeps
 * real state and answers from what it is sent. start() also routes the app's https calls to
 * {eu1,nam1,au1}.cloud.thethings.network to it, inside this JVM; the app's URLs stay as written.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TtnServer {
    private static final Pattern DEVICE_PATH = Pattern.compile("/api/v3(?:/(ns|as|js))?/applications/([^/]+)/devices(?:/([^/]+))?");

    private final String mClientId;
    private final String mClientSecret;
    private final String mRedirectUri;
    private int mTokenLifetimeSeconds = 3600;
    private final Set<String> mCodes = new HashSet<>();
    private final Map<String, Long> mTokenExpiries = new HashMap<>();
    private final Map<String, String> mApplications = new LinkedHashMap<>();
    private final Map<String, String> mClaimableOwnerTokens = new HashMap<>();
    /** Records per server ("is", "ns", "as", "js"), each keyed by "application/device". */
    private final Map<String, Map<String, JSONObject>> mDevices = new HashMap<>();
    private final HttpServer mHttpServer;

    private TtnServer(String clientId, String clientSecret, String redirectUri) throws IOException {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mRedirectUri = redirectUri;
        for (String server : new String[]{"is", "ns", "as", "js"}) {
            mDevices.put(server, new HashMap<>());
        }
        mHttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHttpServer.createContext("/", this::handle);
        mHttpServer.start();
    }

    /** Starts a server with the registered OAuth client and routes the TTN hosts to it. */
    public static TtnServer start(String clientId, String clientSecret, String redirectUri) throws IOException {
        TtnServer server = new TtnServer(clientId, clientSecret, redirectUri);
        System.setProperty("ttn.stand-in.port", String.valueOf(server.mHttpServer.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().endsWith(".cloud.thethings.network")) {
                        throw new IOException("No network here for " + url.getHost());
                    }
                    return new URL("http://127.0.0.1:" + System.getProperty("ttn.stand-in.port") + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadyRouted) {
            // The factory is set once a JVM; it reads the port of the latest server.
        }
        return server;
    }

    public void stop() {
        mHttpServer.stop(0);
    }

    public synchronized void addApplication(String applicationId, String name) {
        mApplications.put(applicationId, name);
    }

    public synchronized void setTokenLifetimeSeconds(int seconds) {
        mTokenLifetimeSeconds = seconds;
    }

    public synchronized void makeClaimable(String devEui, String ownerToken) {
        mClaimableOwnerTokens.put(devEui, ownerToken);
    }

    /** What a server ("is", "ns", "as" or "js") holds for a device, or null. */
    public synchronized JSONObject device(String server, String applicationId, String deviceId) {
        return mDevices.get(server).get(applicationId + "/" + deviceId);
    }

    public synchronized boolean isTokenLive(String token) {
        Long expiry = mTokenExpiries.get(token);
        return expiry != null && System.currentTimeMillis() < expiry;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        synchronized (this) {
            try {
                String[] result = answer(exchange);
                status = Integer.parseInt(result[0]);
                answer = result[1];
            } catch (JSONException | IllegalArgumentException e) {
                status = 400;
                answer = message("invalid request: " + e.getMessage());
            }
        }
        if (status == 302) {
            exchange.getResponseHeaders().set("Location", answer);
            exchange.sendResponseHeaders(302, -1);
        } else {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String[] answer(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");

        if (method.equals("GET") && path.equals("/oauth/authorize")) {
            String redirectUri = query.get("redirect_uri");
            if (!mRedirectUri.equals(redirectUri)) {
                return reply(400, message("unknown redirect URI"));
            }
            if (!mClientId.equals(query.get("client_id"))) {
                return new String[]{"302", redirectUri + "?error=invalid_client&error_description=" + encode("client not found")};
            }
            // No login or consent page comes first here. A code is issued at once, the state
            // parameter is not passed back, and a code stays valid until it is used, unlike at
            // TTN's OAuth server.
            String code = UUID.randomUUID().toString();
            mCodes.add(code);
            return new String[]{"302", redirectUri + "?code=" + code};
        }
        if (method.equals("POST") && path.equals("/oauth/token")) {
            String expected = "Basic " + Base64.getEncoder().encodeToString((mClientId + ":" + mClientSecret).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(authorization)) {
                return reply(401, message("invalid client credentials"));
            }
            JSONObject request = new JSONObject(body);
            // Only the authorization_code grant is accepted, so a refresh_token grant gets 400,
            // and the token answer carries no refresh_token.
            if (!"authorization_code".equals(request.optString("grant_type")) || !mCodes.remove(request.optString("code"))) {
                return reply(400, message("invalid authorization code"));
            }
            String token = UUID.randomUUID().toString();
            mTokenExpiries.put(token, System.currentTimeMillis() + mTokenLifetimeSeconds * 1000L);
            return reply(200, new JSONObject().put("access_token", token).put("token_type", "bearer")
                    .put("expires_in", mTokenLifetimeSeconds).toString());
        }
        if (method.equals("GET") && path.equals("/oauth/logout")) {
            mTokenExpiries.remove(query.get("access_token_id"));
            return new String[]{"302", query.get("post_logout_redirect_uri")};
        }
        if (!path.startsWith("/api/v3/")) {
            return reply(404, message("not found"));
        }
        if (authorization == null || !authorization.startsWith("Bearer ") || !isTokenLive(authorization.substring(7))) {
            return reply(401, message("invalid or expired token"));
        }
        // Query parameters such as field_mask, limit and page are ignored. Every added application
        // is listed at once, whoever the token belongs to.
        if (method.equals("GET") && path.equals("/api/v3/applications")) {
            JSONArray applications = new JSONArray();
            for (Map.Entry<String, String> application : mApplications.entrySet()) {
                JSONObject entry = new JSONObject().put("ids", new JSONObject().put("application_id", application.getKey()));
                if (application.getValue() != null) {
                    entry.put("name", application.getValue());
                }
                applications.put(entry);
            }
            return reply(200, new JSONObject().put("applications", applications).toString());
        }
        if (method.equals("POST") && path.equals("/api/v3/edcs/claim")) {
            return claim(new JSONObject(body));
        }
        Matcher matcher = DEVICE_PATH.matcher(path);
        if (!matcher.matches()) {
            return reply(404, message("not found"));
        }
        String server = matcher.group(1) == null ? "is" : matcher.group(1);
        String applicationId = matcher.group(2);
        String deviceId = matcher.group(3);
        // Any live token has rights to every added application, whereas TTN grants rights per user
        // or key.
        if (!mApplications.containsKey(applicationId)) {
            return reply(403, message("no rights for application " + applicationId));
        }
        Map<String, JSONObject> records = mDevices.get(server);
        if (method.equals("POST") && server.equals("is") && deviceId == null) {
            JSONObject request = new JSONObject(body);
            JSONObject endDevice = request.getJSONObject("end_device");
            deviceId = endDevice.getJSONObject("ids").getString("device_id");
            if (records.containsKey(applicationId + "/" + deviceId)) {
                return reply(409, message("end device `" + deviceId + "` already exists"));
            }
            JSONObject record = new JSONObject().put("ids", endDevice.getJSONObject("ids"));
            applyFieldMask(record, endDevice, request.getJSONObject("field_mask").getJSONArray("paths"));
            records.put(applicationId + "/" + deviceId, record);
            return reply(200, record.toString());
        }
        if (deviceId == null) {
            return reply(404, message("not found"));
        }
        String key = applicationId + "/" + deviceId;
        if (method.equals("PUT")) {
            if (!mDevices.get("is").containsKey(key)) {
                return reply(404, message("end device `" + deviceId + "` not found"));
            }
            JSONObject request = new JSONObject(body);
            JSONObject record = records.computeIfAbsent(key, k -> new JSONObject());
            applyFieldMask(record, request.getJSONObject("end_device"), request.getJSONObject("field_mask").getJSONArray("paths"));
            return reply(200, record.toString());
        }
        if (method.equals("DELETE")) {
            if (records.remove(key) == null) {
                return reply(404, message("end device `" + deviceId + "` not found"));
            }
            return reply(200, "{}");
        }
        // Reading a device with GET is not served here and gets 405, though TTN's servers answer
        // it.
        return reply(405, message("method not allowed"));
    }

    /** The QR code is the Base64 of the tag's LW URI: LW:D0:JoinEUI:DevEUI:ProfileID[:O<owner token>]. */
    private String[] claim(JSONObject request) throws JSONException {
        String uri = new String(Base64.getMimeDecoder().decode(request.getString("qr_code")), StandardCharsets.UTF_8);
        String[] fields = uri.split(":");
        String applicationId = request.getJSONObject("target_application_ids").getString("application_id");
        String ownerToken = null;
        for (int i = 5; i < fields.length; i++) {
            if (fields[i].startsWith("O")) {
                ownerToken = fields[i].substring(1);
            }
        }
        if (fields.length < 5 || !fields[0].equals("LW") || ownerToken == null
                || !ownerToken.equals(mClaimableOwnerTokens.get(fields[3]))) {
            return reply(400, message("claim authentication code invalid"));
        }
        if (!mApplications.containsKey(applicationId)) {
            return reply(400, message("no rights for application " + applicationId));
        }
        mClaimableOwnerTokens.remove(fields[3]);
        String deviceId = "eui-" + fields[3].toLowerCase();
        JSONObject ids = new JSONObject().put("device_id", deviceId).put("dev_eui", fields[3]).put("join_eui", fields[2]);
        mDevices.get("is").put(applicationId + "/" + deviceId, new JSONObject().put("ids", ids));
        return reply(200, new JSONObject().put("application_ids", new JSONObject().put("application_id", applicationId))
                .put("device_id", deviceId).toString());
    }

    /** Copies each dotted path from the request into the record; a path the request lacks is unset. */
    private static void applyFieldMask(JSONObject record, JSONObject endDevice, JSONArray paths) throws JSONException {
        for (int i = 0; i < paths.length(); i++) {
            String[] parts = paths.getString(i).split("\\.");
            JSONObject from = endDevice;
            JSONObject to = record;
            for (int p = 0; p < parts.length - 1; p++) {
                from = from == null ? null : from.optJSONObject(parts[p]);
                if (to.optJSONObject(parts[p]) == null) {
                    to.put(parts[p], new JSONObject());
                }
                to = to.getJSONObject(parts[p]);
            }
            String last = parts[parts.length - 1];
            if (from != null && from.has(last)) {
                to.put(last, from.get(last));
            } else {
                to.remove(last);
            }
        }
    }

    private static String[] reply(int status, String body) {
        return new String[]{String.valueOf(status), body};
    }

    private static String message(String message) {
        return new JSONObject(Map.of("message", message)).toString();
    }

    private static String encode(String text) {
        return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
