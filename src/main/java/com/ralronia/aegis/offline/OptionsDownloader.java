/*
 * Each public request first adds one to its usage count in the store, then builds a query string
 * and hands it to fetch. fetch runs the HTTP call on a shared thread pool and fills the options'
 * package-private grant, expiry and poster from the reply. Any failure becomes an
 * ErrorDescription. Success or failure is then posted to the main looper, where a generation
 * number recorded at request time decides whether the callback still runs.
 */
package com.ralronia.aegis.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralronia.aegis.core.net.Platform;
import com.ralronia.aegis.core.storage.OfflineMediaRepository;
import com.ralronia.aegis.media.ErrorDescription;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks the platform what a media offers for download, off the main thread, and answers on the
 * main thread. cancel() drops the answers of every request made before it.
 */
public class OptionsDownloader {
    /**
     * This pool is static, so every instance shares it. A cached pool starts a thread for each
     * concurrent request and reuses idle ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile lets the main-thread check in fetch see an increment made by cancel() on any
     * thread.
     */
    private volatile int generation;

    public OptionsDownloader(Context context) {
        // Only the application context is kept, so this object never holds an activity.
        this.context = context.getApplicationContext();
    }

    public void downloadOptionsWithOtp(String otp, String playbackInfo, String customPlayerId, Callback callback) {
        OfflineMediaRepository.getInstance(context).incrementApiUsage("OptionsDownloader", "downloadOptionsWithOtp");
        // Both values are form-encoded, so an otp containing a space is sent with '+'.
        fetch("otp=" + Platform.encode(otp) + "&playbackInfo=" + Platform.encode(playbackInfo), callback);
    }

    public void downloadOptionsWithToken(String token, String mediaId, String customPlayerId, Callback callback) {
        OfflineMediaRepository.getInstance(context).incrementApiUsage("OptionsDownloader", "downloadOptionsWithToken");
        fetch("token=" + Platform.encode(token) + "&videoId=" + Platform.encode(mediaId), callback);
    }

    /**
     * The request that is already running is not stopped; only its callback is dropped.
     */
    public void cancel() {
        generation++;
    }

    private void fetch(String query, Callback callback) {
        // This is a snapshot taken when the request is made. For example, a request taken at 0
        // followed by cancel() (which makes it 1) is dropped at delivery, because 0 != 1.
        final int requestGeneration = generation;
        EXECUTOR.execute(() -> {
            Runnable answer;
            try {
                JSONObject json = Platform.getJson("/api/options?" + query);
                // mediaId, grant and expiry are required, and a missing one takes the
                // JSONException path. poster becomes null when absent.
                DownloadOptions options = new DownloadOptions(json.getString("mediaId"),
                        Platform.mediaInfo(json), Platform.tracks(json));
                options.grant = json.getString("grant");
                options.expiry = json.getLong("expiry");
                options.poster = json.optString("poster", null);
                answer = () -> callback.onOptionsReceived(options);
            } catch (Platform.PlatformException e) {
                // This covers HTTP status, network and unparseable-body failures, all reported by
                // getJson.
                answer = () -> callback.onOptionsNotReceived(e.errorDescription);
            } catch (JSONException e) {
                ErrorDescription error = new ErrorDescription(Platform.ERROR_BAD_REPLY, "Unreadable options: " + e.getMessage(), 200);
                answer = () -> callback.onOptionsNotReceived(error);
            }
            // Copying into a local that is never reassigned lets the posted lambda capture it.
            Runnable deliver = answer;
            mainHandler.post(() -> {
                // The check runs on the main thread at delivery time, so a cancel() made after the
                // work ended but before this task runs still drops the answer.
                if (requestGeneration == generation) {
                    deliver.run();
                }
            });
        });
    }

    /**
     * Both methods are called on the main thread, and each request gets at most one of them.
     */
    public interface Callback {
        void onOptionsReceived(DownloadOptions options);

        void onOptionsNotReceived(ErrorDescription errorDescription);
    }
}
