package testing;

import android.content.Context;

import com.ralronia.aegis.core.storage.OfflineMediaRepository;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.cache.VdoPreCacheManager;
import com.ralronia.example.MainActivity;
import com.ralronia.flutter.vdoplayer.offline.VdoDownloader;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import platform.PlatformServer;

/** What the tests share: the host app, the platform stand-in, and the Dart end of the channels. */
public final class Host {
    /**
     * setup() runs create, start and resume, so onCreate has built the engine and registered the
     * plug-ins before this returns.
     */
    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static DartExecutor dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** A media with two video tracks, an English audio track and English subtitles. */
    public static PlatformServer.Media sampleMedia(String id) {
        // Tracks 1 and 2 are video (type 2) at 360p and 720p, 3 is audio, 4 is subtitles; sizes
        // are 300000, 600000, 100000 and 2000 bytes, and the duration is 60 s.
        return new PlatformServer.Media(id, "Sample " + id, "A sample media", 60000, "https://posters.example/" + id,
                new PlatformServer.Track(1, 2, 400000, 640, 360, null, 300000),
                new PlatformServer.Track(2, 2, 1200000, 1280, 720, null, 600000),
                new PlatformServer.Track(3, 1, 128000, 0, 0, "en", 100000),
                new PlatformServer.Track(4, 3, 0, 0, 0, "en", 2000));
    }

    /** Starts the stand-in and points the SDK's server addresses at it, with the SDK's singletons new. */
    public static PlatformServer server(PlatformServer.Media... catalogue) throws Exception {
        // The process-wide instances would keep the store and files of an earlier test's app.
        if (OfflineMediaRepository.getInstance() != null) {
            // Closed before the fields below are cleared, since after that the old instance can no
            // longer be reached.
            OfflineMediaRepository.getInstance().close();
        }
        // Each static field typed as its own class is set to null, whatever its name; other static
        // state of these classes is kept.
        for (Class<?> type : new Class<?>[]{OfflineMediaRepository.class, VdoDownloadManager.class,
                VdoPreCacheManager.class, VdoDownloader.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        PlatformServer server = new PlatformServer(catalogue);
        String url = server.start();
        // Set only after start, because the free port is known only then; each call gets a new
        // port.
        System.setProperty("aegis.api.url", url);
        System.setProperty("aegis.telemetry.url", url);
        return server;
    }

    /** Options of a media from the platform, with a grant valid for so long. */
    public static DownloadOptions options(Context context, PlatformServer server, String mediaId, long validForMs) throws Exception {
        // One-element array, so that the callback can hand its value back to this method.
        DownloadOptions[] options = new DownloadOptions[1];
        String[] otp = server.grantOtp(mediaId, validForMs);
        new OptionsDownloader(context).downloadOptionsWithOtp(otp[0], otp[1], null, new OptionsDownloader.Callback() {
            @Override
            public void onOptionsReceived(DownloadOptions downloadOptions) {
                options[0] = downloadOptions;
            }

            @Override
            public void onOptionsNotReceived(ErrorDescription errorDescription) {
                // If this throw does not reach the test, options[0] stays null and this method
                // returns null after the ten-second wait.
                throw new AssertionError(errorDescription.toString());
            }
        });
        await(() -> options[0] != null);
        return options[0];
    }

    /** Downloads the first track of these options and answers how it ended. */
    public static DownloadStatus download(Context context, DownloadOptions options) throws Exception {
        DownloadStatus[] end = new DownloadStatus[1];
        VdoDownloadManager manager = VdoDownloadManager.getInstance(context);
        manager.addEventListener(new VdoDownloadManager.EventListener() {
            @Override
            public void onCompleted(String mediaId, DownloadStatus status) {
                // Events for other media keep the earlier value. The listener is not removed here,
                // so it stays on the manager after this returns.
                end[0] = mediaId.equals(options.mediaId) ? status : end[0];
            }

            @Override
            public void onFailed(String mediaId, DownloadStatus status) {
                end[0] = mediaId.equals(options.mediaId) ? status : end[0];
            }
        });
        // Index 0 picks the first track of options, whatever its type.
        manager.enqueueV2(new DownloadRequest.Builder(new DownloadSelections(options, new int[]{0})).build());
        await(() -> end[0] != null);
        return end[0];
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms sleep give the ten seconds. Running out does not throw, so callers
        // see whatever state is left.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Runs what the last step posted after the condition turned true.
        ShadowLooper.idleMainLooper();
    }

    /** The calls the platform makes on a channel, as Dart receives them. */
    public static List<MethodCall> received(DartExecutor dart, String channel) {
        List<MethodCall> calls = new ArrayList<>();
        // Replaces any handler Dart had on this channel, so only the latest list receives calls.
        dart.setMessageHandlerFromDart(channel, (message, reply) -> calls.add((MethodCall) message));
        return calls;
    }

    /** A Dart-side call's answer. */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered;
        public boolean notImplemented;
        public Object value;
        public String errorCode;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        /**
         * Only the code is kept; the message and details are dropped.
         */
        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }
    }
}
