// Stand-in of the video platform's server, for tests and the example: not the platform's code.
// Started in-process on a free loopback port, it holds the media catalogue it is given, grants
// credentials (an otp with its playbackInfo, or a token for a video id) with a licence expiry,
// serves media options, media info and track bytes, and takes the SDK's telemetry posts.
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class PlatformServer {
    /** A track of the catalogue: type 1 audio, 2 video, 3 subtitle; size in bytes. */
    public static class Track {
        final int id, type, bitrate, width, height;
        final String language;
        final long size;

        public Track(int id, int type, int bitrate, int width, int height, String language, long size) {
            this.id = id;
            this.type = type;
            this.bitrate = bitrate;
            this.width = width;
            this.height = height;
            this.language = language;
            this.size = size;
        }
    }

    /** A media of the catalogue; duration in milliseconds. */
    public static class Media {
        final String id, title, description, poster;
        final int duration;
        final Track[] tracks;

        public Media(String id, String title, String description, int duration, String poster, Track... tracks) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.duration = duration;
            this.poster = poster;
            this.tracks = tracks;
        }
    }

    private static class Grant {
        final String mediaId, playbackInfo;
        final long expiry;

        Grant(String mediaId, String playbackInfo, long expiry) {
            this.mediaId = mediaId;
            this.playbackInfo = playbackInfo;
            this.expiry = expiry;
        }
    }

    private final Map<String, Media> catalogue = new HashMap<>();
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final List<String> usagePosts = Collections.synchronizedList(new ArrayList<>());
    private final List<String> crashPosts = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public PlatformServer(Media... media) {
        for (Media m : media) {
            catalogue.put(m.id, m);
        }
    }

    /** Starts on a free loopback port and answers the base URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/", exchange -> {
            try {
                route(exchange);
            } catch (Exception e) {
                reply(exchange, 500, message(String.valueOf(e)));
            }
        });
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Credentials the way the platform gives them to a customer's backend: {otp, playbackInfo}. */
    public String[] grantOtp(String mediaId, long validForMs) {
        String otp = UUID.randomUUID().toString();
        String playbackInfo = Base64.getEncoder().encodeToString(
                ("{\"videoId\":\"" + mediaId + "\"}").getBytes(StandardCharsets.UTF_8));
        grants.put(otp, new Grant(mediaId, playbackInfo, System.currentTimeMillis() + validForMs));
        return new String[]{otp, playbackInfo};
    }

    /** The older credential: a token for use with the video id. */
    public String grantToken(String mediaId, long validForMs) {
        String token = UUID.randomUUID().toString();
        grants.put(token, new Grant(mediaId, null, System.currentTimeMillis() + validForMs));
        return token;
    }

    public List<String> usagePosts() {
        return new ArrayList<>(usagePosts);
    }

    public List<String> crashPosts() {
        return new ArrayList<>(crashPosts);
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] parts = path.split("/");
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            List<String> store = path.equals("/api/usage/log/") ? usagePosts : path.equals("/api/crash/log") ? crashPosts : null;
            if (store == null) {
                reply(exchange, 404, message("No such path: " + path));
                return;
            }
            String json = new String(body, StandardCharsets.UTF_8);
            try {
                JSONTokener tokener = new JSONTokener(json);
                tokener.nextValue();
                if (tokener.more()) {
                    throw new JSONException("trailing text");
                }
            } catch (JSONException e) {
                reply(exchange, 400, message("Malformed JSON: " + e.getMessage()));
                return;
            }
            store.add(json);
            reply(exchange, 200, new JSONObject().put("status", "ok"));
        } else if (path.equals("/api/options")) {
            options(exchange, query);
        } else if (parts.length == 4 && parts[2].equals("media")) {
            Media media = catalogue.get(parts[3]);
            if (media == null) {
                reply(exchange, 404, message("Unknown media " + parts[3]));
            } else {
                reply(exchange, 200, json(media));
            }
        } else if (parts.length == 6 && parts[2].equals("media") && parts[4].equals("tracks")) {
            trackBytes(exchange, parts[3], parts[5], query.get("grant"));
        } else {
            reply(exchange, 404, message("No such path: " + path));
        }
    }

    private void options(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String key = query.containsKey("otp") ? query.get("otp") : query.get("token");
        Grant grant = key == null ? null : grants.get(key);
        if (key == null || (query.containsKey("otp") ? query.get("playbackInfo") : query.get("videoId")) == null) {
            reply(exchange, 400, message("otp with playbackInfo, or token with videoId, is required"));
        } else if (grant == null || (query.containsKey("otp") ? !query.get("playbackInfo").equals(grant.playbackInfo)
                : !query.get("videoId").equals(grant.mediaId))) {
            reply(exchange, 403, message("Invalid credentials"));
        } else if (grant.expiry <= System.currentTimeMillis()) {
            reply(exchange, 403, message("Credentials expired"));
        } else if (!catalogue.containsKey(grant.mediaId)) {
            reply(exchange, 404, message("Unknown media " + grant.mediaId));
        } else {
            reply(exchange, 200, json(catalogue.get(grant.mediaId)).put("grant", key).put("expiry", grant.expiry));
        }
    }

    /** A track's bytes, from the Range start when one is asked for; a grant, when given, must hold. */
    private void trackBytes(HttpExchange exchange, String mediaId, String trackId, String grantKey) throws IOException, JSONException {
        Media media = catalogue.get(mediaId);
        Track track = null;
        for (Track t : media == null ? new Track[0] : media.tracks) {
            if (String.valueOf(t.id).equals(trackId)) {
                track = t;
            }
        }
        Grant grant = grantKey == null ? null : grants.get(grantKey);
        if (track == null) {
            reply(exchange, 404, message("Unknown track " + mediaId + "/" + trackId));
            return;
        }
        if (grantKey != null && (grant == null || !grant.mediaId.equals(mediaId) || grant.expiry <= System.currentTimeMillis())) {
            reply(exchange, 403, message("Invalid or expired grant"));
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = range != null && range.startsWith("bytes=") ? Long.parseLong(range.substring(6, range.indexOf('-'))) : 0;
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, track.size - from);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[8192];
            for (long offset = from; offset < track.size; ) {
                int n = (int) Math.min(buffer.length, track.size - offset);
                for (int i = 0; i < n; i++) {
                    buffer[i] = (byte) ((offset + i) * 31 + track.id);
                }
                out.write(buffer, 0, n);
                offset += n;
            }
        } catch (IOException ignored) {
            // the client stopped reading
        }
    }

    private static JSONObject json(Media media) throws JSONException {
        JSONArray tracks = new JSONArray();
        for (Track t : media.tracks) {
            tracks.put(new JSONObject().put("id", t.id).put("type", t.type).put("bitrate", t.bitrate)
                    .put("width", t.width).put("height", t.height).putOpt("language", t.language).put("size", t.size));
        }
        return new JSONObject().put("mediaId", media.id).put("title", media.title).put("description", media.description)
                .put("duration", media.duration).put("poster", media.poster).put("tracks", tracks);
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
