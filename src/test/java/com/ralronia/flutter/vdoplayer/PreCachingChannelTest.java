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
            Map<String, Object> args = new HashMap<>();
            args.put("mediaId", mediaId);
            args.put("vdoLanguageCode", "en");
            args.put("cacheSizeInMb", 1);
            dart.invokeMethodFromDart("com.ralronia.flutter.vdo_player_precaching", "vdoPlayerPreCaching", args, new Host.Reply());
            Host.await(() -> new File(cache, mediaId + "/3").length() == 100000);
            Thread.sleep(5);
        }
        Host.await(() -> !new File(cache, "m1").exists());
        assertEquals(300000, new File(cache, "m3/1").length());
        assertFalse(new File(cache, "m1").exists());
        assertEquals(2, repository.getAll(OfflineMediaRepository.CACHED_MEDIA, null).size());
    }
}
