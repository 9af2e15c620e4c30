/*
 * Runs the plug-in end to end inside one Robolectric test, playing the Dart side of the engine's
 * DartExecutor. It starts a local PlatformServer holding one media and points both SDK server
 * addresses at the URL it returns. It then brings up the activity and the androidx.startup
 * provider. After that it makes calls and opens listeners in a fixed order: the library version, a
 * handler for the view channel, platform view 1, the event stream, a load, and then position
 * queries, a seek, a speed change and a track change. The main looper's clock only moves when the
 * test idles it, so each phase of playback is reached by idling for a set time.
 */
package com.ralronia.example;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import platform.PlatformServer;

/**
 * Starts the host app under Robolectric with the platform stand-in on this machine, and plays the
 * Dart side: it asks for the library version, shows a player view, loads a media and plays it,
 * printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * The suffix "_1" is the same id that is passed to createPlatformView and used by the events
     * channel, so all three name the same view.
     */
    private static final String VIEW_CHANNEL = "com.ralronia.flutter.vdoplayer_1";

    @Test
    public void run() throws Exception {
        PlatformServer server = new PlatformServer(new PlatformServer.Media("sample", "Big Buck Sample", "A sample media",
                30000, null, new PlatformServer.Track(1, 2, 400000, 640, 360, null, 300000),
                new PlatformServer.Track(2, 2, 1200000, 1280, 720, null, 900000),
                new PlatformServer.Track(3, 1, 128000, 0, 0, "en", 100000)));
        // Platform reads these properties on every request, so they must be set before the first
        // SDK call reaches the network, and not only before the class loads.
        String url = server.start();
        System.setProperty("aegis.api.url", url);
        System.setProperty("aegis.telemetry.url", url);
        // The app's androidx.startup provider, which the platform would start, brings up WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ralronia.aegis.androidx-startup");

        // setup() takes the activity through create, start and resume, so configureFlutterEngine
        // has registered the plug-in before any channel below is used.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // invokeMethodFromDart delivers the call as if Dart had sent it, and the plug-in's reply
        // reaches the printer Result.
        dart.invokeMethodFromDart("com.ralronia.flutter", "getNativeAndroidLibraryVersion", null, printer("library version"));

        // Takes what the plug-in sends back to Dart on the view channel. onProgress and
        // onBufferUpdate are left out of the output, and calls whose arguments are a Map print
        // only the method name.
        dart.setMessageHandlerFromDart(VIEW_CHANNEL, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if (!call.method.equals("onProgress") && !call.method.equals("onBufferUpdate")) {
                System.out.println("Dart got " + call.method + (call.arguments instanceof Map ? "" : ": " + call.arguments));
            }
        });
        Map<String, Object> creation = new HashMap<>();
        creation.put("showControls", true);
        // The view type string and id 1 must match what the plug-in registered and the "_1"
        // channel names. The creation map carries showControls = true.
        activity.getFlutterEngine().createPlatformView("com.ralronia.flutter/vdoplayerui", 1, creation);
        // The events this view sends are printed as they arrive, and endOfStream is ignored.
        dart.listenFromDart("com.ralronia.flutter.vdoplayer.events_1", null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                System.out.println("Dart event " + event);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println("Dart event error " + code + " " + message);
            }

            @Override
            public void endOfStream() {
            }
        });

        // The lifetime argument is 60 × 60 × 1000 = 3,600,000, which is one hour if counted in
        // milliseconds. Element 0 of the result is sent as the otp and element 1 as the
        // playbackInfo.
        String[] credentials = server.grantOtp("sample", 60 * 60 * 1000);
        Map<String, Object> embedInfo = new HashMap<>();
        embedInfo.put("offline", false);
        embedInfo.put("otp", credentials[0]);
        embedInfo.put("playbackInfo", credentials[1]);
        Map<String, Object> load = new HashMap<>();
        load.put("restore", false);
        load.put("embedInfo", embedInfo);
        // A one-element array lets the anonymous Result set a flag that this method reads, since a
        // captured local must be effectively final.
        boolean[] loaded = new boolean[1];
        dart.invokeMethodFromDart(VIEW_CHANNEL, "load", load, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                loaded[0] = true;
                System.out.println("load answered " + result);
            }

            // Errors and notImplemented do nothing, so a failed load leaves loaded[0] false and
            // the wait loop runs all its rounds.
            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void notImplemented() {
            }
        });
        // Waits for the load answer for up to 250 rounds of 20 ms, about 5 s of real time. Each
        // round runs the main-looper tasks that background threads have posted, and the real sleep
        // gives those threads and the server time to work.
        for (int i = 0; i < 250 && !loaded[0]; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        // Moves the looper's clock 3 s forward so that playback advances before the positions are
        // asked for.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        dart.invokeMethodFromDart(VIEW_CHANNEL, "getPlaybackAndBufferedPositions", null, printer("after 3 s of play"));
        // 20000 is sent as a plain int. The speed and track calls that follow go out before the
        // looper is idled again.
        dart.invokeMethodFromDart(VIEW_CHANNEL, "seek", 20000, printer("seek to 20 s"));
        dart.invokeMethodFromDart(VIEW_CHANNEL, "setPlaybackSpeed", 2.0, printer("speed 2x"));
        dart.invokeMethodFromDart(VIEW_CHANNEL, "setVideoTrack", 2, printer("video track 2"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        dart.invokeMethodFromDart(VIEW_CHANNEL, "getPlaybackAndBufferedPositions", null, printer("2 s later at 2x"));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The view is disposed before the server stops, so the player is gone before its source
        // goes away.
        activity.getFlutterEngine().disposePlatformView(1);
        server.stop();
    }

    private static MethodChannel.Result printer(String what) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(what + ": " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println(what + " failed: " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println(what + ": not implemented");
            }
        };
    }
}
