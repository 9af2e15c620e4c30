/*
 * Sends pre-caching requests as Dart would and checks the files written under the app cache
 * directory. The test expects a video file 1 of 300000 bytes and an audio file 3 of 100000 bytes
 * for each item, so one cached item takes 400000 bytes. Two items fit in the 1 MB cache size and
 * three do not, which forces an eviction.
 */
package com.ralronia.flutter.vdoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.ralronia.aegis.core.storage.OfflineMediaRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import platform.PlatformServer;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class PreCachingChannelTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cachesTheStartOfMediaWithinTheCacheSize() throws Exception {
        server = Host.server(Host.sampleMedia("m1"), Host.sampleMedia("m2"), Host.sampleMedia("m3"));
        DartExecutor dart = Host.dart(Host.launch());
        OfflineMediaRepository repository = OfflineMediaRepository.getInstance(context);
        File cache = new File(context.getCacheDir(), "vdo_precache");
        for (String mediaId : new String[]{"m1", "m2", "m3"}) {
            cache(dart, mediaId, "en");
            Host.await(() -> new File(cache, mediaId + "/3").length() == 100000);
            // The short pause keeps the three requests apart in time, so m1 is the oldest entry.
            Thread.sleep(5);
        }
        // Caching m3 brings the total to 1200000 bytes, which is over 1 MB. m1, the oldest item,
        // is removed, leaving two rows in the cached-media table.
        Host.await(() -> !new File(cache, "m1").exists());
        assertEquals(300000, new File(cache, "m3/1").length());
        assertFalse(new File(cache, "m1").exists());
        assertEquals(2, repository.getAll(OfflineMediaRepository.CACHED_MEDIA, null).size());

        // Cached again without a language, m3 keeps no stale audio file.
        cache(dart, "m3", null);
        Host.await(() -> !new File(cache, "m3/3").exists() && new File(cache, "m3/1").length() == 300000);
        assertFalse(new File(cache, "m3/3").exists());
        assertEquals(300000, new File(cache, "m3/1").length());
    }

    private static void cache(DartExecutor dart, String mediaId, String languageCode) {
        Map<String, Object> args = new HashMap<>();
        args.put("mediaId", mediaId);
        args.put("vdoLanguageCode", languageCode);
        // The size of 1 MB bounds the whole cache rather than each item, as the eviction of m1
        // shows.
        args.put("cacheSizeInMb", 1);
        dart.invokeMethodFromDart("com.ralronia.flutter.vdo_player_precaching", "vdoPlayerPreCaching", args, new Host.Reply());
    }
}
