/*
 * Exercises the option-downloader method channel from the Dart side. Each test invokes a method as
 * Dart would, then reads the calls the plugin sends back on the same channel. A local server
 * holding one sample media item answers the credential and option requests. Answers arrive
 * asynchronously, so each test waits for them.
 */
package com.ralronia.flutter.vdoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import platform.PlatformServer;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class OptionDownloaderChannelTest {
    private static final String CHANNEL = "com.ralronia.flutter.option_downloader";
    private PlatformServer server;
    private DartExecutor dart;
    private List<MethodCall> received;

    @Before
    public void setUp() throws Exception {
        server = Host.server(Host.sampleMedia("m1"));
        dart = Host.dart(Host.launch());
        // Recording starts before any request, so no callback sent back on the channel is missed.
        received = Host.received(dart, CHANNEL);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void askWithOtp(String otp, String playbackInfo) {
        Map<String, Object> args = new HashMap<>();
        args.put("otp", otp);
        args.put("playbackInfo", playbackInfo);
        dart.invokeMethodFromDart(CHANNEL, "downloadOptionsWithOtp", args, new Host.Reply());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void optionsOfAMediaReachDart() throws Exception {
        // grantOtp returns the otp and its playbackInfo as two strings, here valid for 60000 ms.
        String[] otp = server.grantOtp("m1", 60000);
        askWithOtp(otp[0], otp[1]);
        Host.await(() -> !received.isEmpty());
        assertEquals("onOptionsReceived", received.get(0).method);
        Map<String, Object> options = (Map<String, Object>) ((Map<String, Object>) received.get(0).arguments).get("downloadOptions");
        assertEquals("m1", options.get("mediaId"));
        assertEquals("Sample m1", ((Map<String, Object>) options.get("mediaInfo")).get("title"));
        // The sample media is expected to offer four tracks.
        assertEquals(4, ((List<?>) options.get("availableTracks")).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refusedCredentialsReachDartWithTheirHttpStatus() throws Exception {
        Map<String, Object> args = new HashMap<>();
        // A negative validity grants a token that has already expired, and the otp request below
        // uses credentials the server never issued. Both must end in onOptionsNotReceived with
        // HTTP status 403.
        args.put("token", server.grantToken("m1", -1000));
        args.put("videoId", "m1");
        dart.invokeMethodFromDart(CHANNEL, "downloadOptionsWithToken", args, new Host.Reply());
        askWithOtp("made-up", "made-up");
        Host.await(() -> received.size() == 2);
        for (MethodCall call : received) {
            assertEquals("onOptionsNotReceived", call.method);
            Map<String, Object> error = (Map<String, Object>) ((Map<String, Object>) call.arguments).get("errorDescription");
            assertEquals(403, error.get("httpStatusCode"));
        }
    }

    @Test
    public void cancelLeavesDartWithoutACallback() throws Exception {
        String[] otp = server.grantOtp("m1", 60000);
        askWithOtp(otp[0], otp[1]);
        // Cancel is sent right after the request. The one-second wait gives any late answer time
        // to arrive, and none may arrive.
        dart.invokeMethodFromDart(CHANNEL, "cancel", null, new Host.Reply());
        Thread.sleep(1000);
        Host.await(() -> true);
        assertTrue(received.isEmpty());
    }
}
