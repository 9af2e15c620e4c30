/*
 * Builds every request URL from the two address properties, opens the HTTP connection, and turns
 * every failure into a PlatformException that carries an ErrorDescription. getJson goes through
 * open and readAll, so a caller sees only that one checked exception for HTTP, I/O and parse
 * failures. The helpers convert a platform media JSON object to MediaInfo and Track[], and a Track
 * back to JSON.
 */
package com.ralronia.aegis.core.net;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's server addresses and its calls to the video platform. The addresses are read here and
 * nowhere else, from the system properties aegis.api.url and aegis.telemetry.url.
 */
public final class Platform {
    /**
     * Error codes: ERROR_HTTP for a non-2xx answer (with the real status), ERROR_NETWORK for an
     * I/O failure (status -1), and ERROR_BAD_REPLY for a 2xx body that is not valid JSON (status
     * 200).
     */
    public static final int ERROR_HTTP = 2001;
    public static final int ERROR_NETWORK = 2002;
    public static final int ERROR_BAD_REPLY = 2003;

    /**
     * The property is read on each call, so changing it redirects later requests. The fallback
     * applies only while it is unset.
     */
    public static String apiUrl() {
        return System.getProperty("aegis.api.url", "https://api.usage-stats.example");
    }

    public static String telemetryUrl() {
        return System.getProperty("aegis.telemetry.url", "https://usage-stats.example");
    }

    /**
     * UTF-8 is always supported, so the UnsupportedEncodingException (an IOException) cannot
     * occur. Form encoding turns a space into '+'.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens a platform API path, or a whole URL; an answer other than 2xx throws a PlatformException holding the
     * platform's message.
     */
    public static HttpURLConnection open(String path, long fromByte) throws PlatformException {
        try {
            String url = path.startsWith("http") ? path : apiUrl() + path;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Asks for the rest of the resource from that offset; for example, 1000 sends
            // "bytes=1000-". An offset of 0 or less asks for the whole body.
            if (fromByte > 0) {
                connection.setRequestProperty("Range", "bytes=" + fromByte + "-");
            }
            // getResponseCode sends the request, so network failures surface here as IOException.
            int status = connection.getResponseCode();
            // Integer division keeps every 2xx: 200 and 206 pass, while 304 and 404 fail.
            if (status / 100 != 2) {
                String message = "HTTP " + status;
                try (InputStream err = connection.getErrorStream()) {
                    if (err != null) {
                        // If the error body is JSON with a "message", that text replaces "HTTP
                        // 404"-style text; otherwise the default stays. An IOException while
                        // reading the body reaches the outer catch and becomes ERROR_NETWORK
                        // instead.
                        message = new JSONObject(new String(readAll(err), StandardCharsets.UTF_8)).optString("message", message);
                    }
                } catch (JSONException ignored) {
                }
                throw new PlatformException(new ErrorDescription(ERROR_HTTP, message, status));
            }
            return connection;
        } catch (IOException e) {
            // String.valueOf turns a null exception message into "null" rather than throwing.
            throw new PlatformException(new ErrorDescription(ERROR_NETWORK, String.valueOf(e.getMessage()), -1));
        }
    }

    public static JSONObject getJson(String path) throws PlatformException {
        HttpURLConnection connection = open(path, 0);
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new PlatformException(new ErrorDescription(ERROR_NETWORK, String.valueOf(e.getMessage()), -1));
        } catch (JSONException e) {
            // The status is reported as 200 even when the actual answer was some other 2xx.
            throw new PlatformException(new ErrorDescription(ERROR_BAD_REPLY, "Unreadable reply: " + e.getMessage(), 200));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop stops when read returns -1 at end of stream. With a non-empty buffer, read
        // blocks until it has at least one byte, so 0 does not stop it early.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * type is always 1. mediaId and duration are required and throw JSONException when missing,
     * while title and description fall back to "".
     */
    public static MediaInfo mediaInfo(JSONObject media) throws JSONException {
        return new MediaInfo(1, media.getString("mediaId"), media.optString("title"),
                media.optString("description"), media.getInt("duration"));
    }

    public static Track[] tracks(JSONObject media) throws JSONException {
        JSONArray list = media.getJSONArray("tracks");
        Track[] tracks = new Track[list.length()];
        for (int i = 0; i < tracks.length; i++) {
            JSONObject t = list.getJSONObject(i);
            // Missing height, width or bitrate become 0, and a missing language or size becomes
            // null. label and codecs are always null.
            tracks[i] = new Track(t.getInt("id"), t.getInt("type"), t.optInt("height"), t.optInt("width"),
                    t.optInt("bitrate"), t.has("language") ? t.getString("language") : null, null, null,
                    t.has("size") ? t.getLong("size") : null);
        }
        return tracks;
    }

    /**
     * This is the inverse of tracks() except for label and codecs. putOpt leaves out language and
     * size when they are null.
     */
    public static JSONObject toJson(Track track) throws JSONException {
        return new JSONObject().put("id", track.id).put("type", track.type).put("height", track.height)
                .put("width", track.width).put("bitrate", track.bitrate).putOpt("language", track.language)
                .putOpt("size", track.byteSize);
    }

    /**
     * getMessage() is the description's errorMsg, and the full description stays available to
     * callers.
     */
    public static class PlatformException extends Exception {
        public final ErrorDescription errorDescription;

        public PlatformException(ErrorDescription errorDescription) {
            super(errorDescription.errorMsg);
            this.errorDescription = errorDescription;
        }
    }
}
