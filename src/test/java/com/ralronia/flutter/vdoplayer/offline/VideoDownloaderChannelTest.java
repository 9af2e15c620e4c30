/*
 * Drives the video-downloader channel from the Dart side against a local server. The server holds
 * two sample media items and a large item with a single 20,000,000-byte track. Tests enqueue
 * either through the channel or directly through the download manager, and record what the plugin
 * sends back on the channel. They check the files under the app's vdo_offline directory, along
 * with status, expiry and query answers. call() waits for each reply; other requests rely on
 * awaiting the events they cause.
 */
package com.ralronia.flutter.vdoplayer.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralronia.aegis.core.net.Platform;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import platform.PlatformServer;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderChannelTest {
    private static final String CHANNEL = "com.ralronia.flutter.video_downloader";
    private final Context context = RuntimeEnvironment.getApplication();
    private PlatformServer server;
    private DartExecutor dart;
    private List<MethodCall> received;

    @Before
    public void setUp() throws Exception {
        server = Host.server(Host.sampleMedia("m1"), Host.sampleMedia("m2"), new PlatformServer.Media("big", "Big", "",
                60000, null, new PlatformServer.Track(1, 2, 400000, 640, 360, null, 20_000_000)));
        dart = Host.dart(Host.launch());
        received = Host.received(dart, CHANNEL);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Host.Reply call(String method, Object arguments) throws Exception {
        Host.Reply reply = new Host.Reply();
        dart.invokeMethodFromDart(CHANNEL, method, arguments, reply);
        // Waits until the plugin answers, so value or errorCode can be read right afterwards.
        Host.await(() -> reply.answered);
        return reply;
    }

    /** Dart's enqueue payload for these otp credentials: video track 1 and audio track 3. */
    private static Map<String, Object> enqueueArguments(String[] otp) {
        Map<String, Object> options = new HashMap<>();
        options.put("otp", otp[0]);
        options.put("playbackInfo", otp[1]);
        Map<String, Object> selections = new HashMap<>();
        selections.put("downloadOptions", options);
        selections.put("selectedVideoTrackId", 1);
        selections.put("selectedAudioTrackId", 3);
        return new HashMap<>(Collections.singletonMap("arguments",
                new HashMap<>(Collections.singletonMap("downloadSelections", selections))));
    }

    private List<String> events() {
        List<String> names = new ArrayList<>();
        for (MethodCall call : received) {
            names.add(call.method);
        }
        return names;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void enqueueDownloadsToAppStorageWithEventsThenRemove() throws Exception {
        // The listener is registered before enqueueing, so onQueued is the first event recorded.
        dart.invokeMethodFromDart(CHANNEL, "addEventListener", null, new Host.Reply());
        dart.invokeMethodFromDart(CHANNEL, "enqueue", enqueueArguments(server.grantOtp("m1", 60000)), new Host.Reply());
        Host.await(() -> events().contains("onCompleted"));
        assertEquals("onQueued", received.get(0).method);
        assertTrue(events().contains("onChanged"));
        // Video track 1 and audio track 3 are stored as files named 1 and 3, of 300000 and 100000
        // bytes.
        assertEquals(300000, new File(context.getFilesDir(), "vdo_offline/m1/1").length());
        assertEquals(100000, new File(context.getFilesDir(), "vdo_offline/m1/3").length());

        Map<String, Object> query = new HashMap<>();
        query.put("mediaIds", Arrays.asList("m1"));
        // An empty statues list applies no status filter, so the completed m1 is returned at 100
        // percent.
        query.put("statues", new ArrayList<Integer>());
        List<Map<String, Object>> statuses = (List<Map<String, Object>>) call("query", query).value;
        assertEquals(VdoDownloadManager.STATUS_COMPLETED, statuses.get(0).get("status"));
        assertEquals(100, statuses.get(0).get("percentDownloaded"));
        assertEquals(false, call("isExpired", "m1").value);

        // Removal is confirmed by onDeleted. After that, the media's directory is gone and the
        // same query returns nothing.
        dart.invokeMethodFromDart(CHANNEL, "remove", "m1", new Host.Reply());
        Host.await(() -> events().contains("onDeleted"));
        assertFalse(new File(context.getFilesDir(), "vdo_offline/m1").exists());
        assertTrue(((List<?>) call("query", query).value).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void expiryRefusalAndQueryFilters() throws Exception {
        // m1 is downloaded with a 4000 ms grant. Options for m2 are fetched with a 2000 ms grant
        // but used only after the 4100 ms wait, by which time both grants have lapsed.
        DownloadStatus done = Host.download(context, Host.options(context, server, "m1", 4000));
        assertEquals(VdoDownloadManager.STATUS_COMPLETED, done.status);
        assertEquals(false, call("isExpired", "m1").value);
        DownloadOptions stale = Host.options(context, server, "m2", 2000);
        Thread.sleep(4100);
        // After 4100 ms, the download with the 4000 ms grant counts as expired.
        assertEquals(true, call("isExpired", "m1").value);

        DownloadStatus failed = Host.download(context, stale);
        assertEquals(VdoDownloadManager.STATUS_FAILED, failed.status);
        assertEquals(403, failed.reason);
        // Downloading with the lapsed m2 options fails with HTTP 403 and this reason text.
        // Enqueueing through the channel with an already expired otp is answered with the HTTP
        // error code as a string.
        assertEquals("Invalid or expired grant", failed.reasonDescription);
        assertEquals(String.valueOf(Platform.ERROR_HTTP), call("enqueue", enqueueArguments(server.grantOtp("m1", -1))).errorCode);

        Map<String, Object> query = new HashMap<>();
        // Filtering by the failed status finds only m2. After that, with no status filter,
        // filtering by id finds only m1.
        query.put("statues", Arrays.asList(VdoDownloadManager.STATUS_FAILED));
        List<Map<String, Object>> byStatus = (List<Map<String, Object>>) call("query", query).value;
        assertEquals(1, byStatus.size());
        assertEquals("m2", ((Map<String, Object>) byStatus.get(0).get("mediaInfo")).get("mediaId"));
        query.put("statues", new ArrayList<Integer>());
        query.put("mediaIds", Arrays.asList("m1"));
        List<Map<String, Object>> byId = (List<Map<String, Object>>) call("query", query).value;
        assertEquals(1, byId.size());
        assertEquals("m1", ((Map<String, Object>) byId.get(0).get("mediaInfo")).get("mediaId"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void stopPausesAndResumeContinuesFromDisk() throws Exception {
        dart.invokeMethodFromDart(CHANNEL, "addEventListener", null, new Host.Reply());
        // The big item is enqueued directly through the download manager with the selection array
        // {0}. Its events still reach Dart through the registered listener.
        VdoDownloadManager.getInstance(context).enqueueV2(new DownloadRequest.Builder(
                new DownloadSelections(Host.options(context, server, "big", 60000), new int[]{0})).build());
        Host.await(() -> events().contains("onChanged"));
        dart.invokeMethodFromDart(CHANNEL, "stopDownload", "big", new Host.Reply());
        // The last recorded event must carry the paused status before the partial file is
        // measured, so the size check sees a stopped download.
        Host.await(() -> ((Map<String, Object>) ((Map<String, Object>) received.get(received.size() - 1).arguments)
                .get("downloadStatus")).get("status").equals(VdoDownloadManager.STATUS_PAUSED));
        File file = new File(context.getFilesDir(), "vdo_offline/big/1");
        long paused = file.length();
        assertTrue(paused > 0 && paused < 20_000_000);

        dart.invokeMethodFromDart(CHANNEL, "resumeDownload", "big", new Host.Reply());
        Host.await(() -> events().contains("onCompleted"));
        // After resuming, the file must end at exactly 20,000,000 bytes. Its last byte must match
        // the value derived from offset 19,999,999: 19,999,999 × 31 + 1 is 619,999,970, whose low
        // byte is 226, or -30 as a signed byte.
        assertEquals(20_000_000, file.length());
        try (RandomAccessFile bytes = new RandomAccessFile(file, "r")) {
            bytes.seek(19_999_999);
            assertEquals((byte) (19_999_999L * 31 + 1), (byte) bytes.read());
        }
    }
}
