/*
 * Tests the Flutter player platform view end to end. A test creates view 1 as the engine would,
 * then drives it through its method channel and listens on its event channel. A local server
 * serves one sample media item whose duration is 60000 ms. Method calls the view sends to Dart are
 * recorded in calls, and event names are recorded in events. Robolectric's main looper is idled to
 * let playback time pass. Other tests cover buffer and exit-mode settings, load errors, disposal,
 * activity reattachment and hosts that cannot hold fragments.
 */
package com.ralronia.flutter.vdoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSetting;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;
import com.ralronia.example.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import platform.PlatformServer;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class PlayerViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();
    private PlatformServer server;
    private MainActivity activity;
    private DartExecutor dart;
    private List<MethodCall> calls;

    @Before
    public void setUp() throws Exception {
        server = Host.server(Host.sampleMedia("m1"));
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        new VdoPlayerSetting.Builder().build().applySettings(context);
        activity = Host.launch();
        dart = Host.dart(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Dart shows a player view and waits for its player. */
    private void createView() throws Exception {
        createView("com.ralronia.flutter/vdoplayerui");
    }

    private void createView(String viewType) throws Exception {
        // Recording starts before the view is created, so the calls the view sends while starting
        // up, including onPlatformPlayerCreated, are captured. The channel suffix 1 matches the
        // view id passed below.
        calls = Host.received(dart, "com.ralronia.flutter.vdoplayer_1");
        Map<String, Object> args = new HashMap<>();
        args.put("showControls", false);
        activity.getFlutterEngine().createPlatformView(viewType, 1, args);
        // Only each event's name is kept; errors and end of stream are ignored.
        dart.listenFromDart("com.ralronia.flutter.vdoplayer.events_1", null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(((Map<String, Object>) event).get("name"));
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void endOfStream() {
            }
        });
        Host.await(() -> names().contains("onPlatformPlayerCreated"));
    }

    /**
     * Returns without waiting. Callers that read value at once rely on the channel answering
     * before invokeMethodFromDart returns.
     */
    private Host.Reply call(String method, Object arguments) {
        Host.Reply reply = new Host.Reply();
        dart.invokeMethodFromDart("com.ralronia.flutter.vdoplayer_1", method, arguments, reply);
        return reply;
    }

    private Host.Reply load(Map<String, Object> embedInfo) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("restore", false);
        args.put("embedInfo", embedInfo);
        Host.Reply reply = call("load", args);
        // Either an answer or an onLoadError call ends the wait, which lets the load-error test
        // use this helper too.
        Host.await(() -> reply.answered || names().contains("onLoadError"));
        return reply;
    }

    private Map<String, Object> otpEmbedInfo(long validForMs) {
        // A negative validity gives an already expired grant; the load-error test uses -1.
        String[] otp = server.grantOtp("m1", validForMs);
        Map<String, Object> embedInfo = new HashMap<>();
        embedInfo.put("offline", false);
        embedInfo.put("otp", otp[0]);
        embedInfo.put("playbackInfo", otp[1]);
        return embedInfo;
    }

    private long position() {
        return (Long) ((Map<String, Object>) call("getPlaybackAndBufferedPositions", null).value).get("position");
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (MethodCall call : calls) {
            names.add(call.method);
        }
        return names;
    }

    @Test
    public void loadsAndPlaysThroughTheViewChannel() throws Exception {
        createView();
        Host.Reply loaded = load(otpEmbedInfo(60000));
        Map<String, Object> result = (Map<String, Object>) loaded.value;
        assertEquals(true, result.get("didLoad"));
        assertEquals("Sample m1", ((Map<String, Object>) result.get("mediaInfo")).get("title"));
        assertTrue(names().contains("onLoading") && names().contains("onLoaded"));
        assertTrue(events.contains("onTracksChanged") && events.contains("onPlayerStateChanged"));

        // Idling the main looper for 2 s advances playback to about 2000 ms, within 250.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2000, position(), 250);
        assertTrue(names().contains("onProgress") && names().contains("onBufferUpdate"));
        call("seek", 10000);
        call("setPlaybackSpeed", 2.0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Seeking to 10000 and then playing 1 s at speed 2.0 adds 2000 ms, so the position is
        // about 12000, within 500.
        assertEquals(12000, position(), 500);
        assertTrue(names().contains("onSeekTo") && events.contains("onPlaybackSpeedChanged"));
        assertEquals(60000L, call("getDuration", null).value);
        assertEquals(2.0, call("getPlaybackProperty", "playbackSpeed").value);

        events.clear();
        call("setVideoTrack", 2);
        // For the sample media, the test expects en to be accepted and fr to be refused.
        assertEquals(true, call("setSubtitleLanguage", "en").value);
        assertEquals(false, call("setSubtitleLanguage", "fr").value);
        assertTrue(events.contains("onTracksChanged"));

        call("setPlayWhenReady", false);
        assertEquals(false, call("getPlayWhenReady", null).value);
        long paused = position();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // While paused, a further second of idling must leave the position unchanged.
        assertEquals(paused, position());

        // From 59500, one second of playback passes the 60000 ms end. This must be reported both
        // as a method call and as an event.
        call("seek", 59500);
        call("setPlayWhenReady", true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(names().contains("onMediaEnded") && events.contains("onMediaEnded"));
    }

    /** The SDK player behind the view, as its host hands it out. */
    private VdoPlayer player() {
        // Each fragment in the activity has its player fragment initialized, and the listener
        // stores the player. The result stays null unless onInitializationSuccess runs before the
        // method returns. Each fragment must hold a VdoPlayerSupportFragment under that id, or the
        // cast fails.
        VdoPlayer[] player = new VdoPlayer[1];
        for (Fragment ui : activity.getSupportFragmentManager().getFragments()) {
            ((VdoPlayerSupportFragment) ui.getChildFragmentManager().findFragmentById(
                    com.ralronia.aegis.R.id.online_vdo_player_fragment)).initialize(new PlayerHost.InitializationListener() {
                @Override
                public void onInitializationSuccess(PlayerHost host, VdoPlayer vdoPlayer, boolean restored) {
                    player[0] = vdoPlayer;
                }

                @Override
                public void onInitializationFailure(PlayerHost host, ErrorDescription error) {
                }

                @Override
                public void onDeInitializationSuccess() {
                }
            });
        }
        return player[0];
    }

    @Test
    public void playbackSettingsBoundTheBufferAndKeepTheModeForDispose() throws Exception {
        Map<String, Object> settings = new HashMap<>();
        settings.put("maxBufferMs", 5000);
        settings.put("vdoPlaybackMode", "VdoPlaybackMode.continuePlaybackOnAppExit");
        // The settings go through their own channel before the view exists. They cap the buffer at
        // 5000 ms and set playback to continue after the app exits.
        dart.invokeMethodFromDart("com.ralronia.flutter.vdo_player_settings", "applyVdoPlaybackSettings", settings, new Host.Reply());
        createView();
        load(otpEmbedInfo(60000));
        Map<String, Object> positions = (Map<String, Object>) call("getPlaybackAndBufferedPositions", null).value;
        // Right after loading, with the cap at 5000 ms, the buffered position is expected to be
        // exactly 5000.
        assertEquals(5000L, positions.get("bufferedPosition"));

        VdoPlayer player = player();
        // In this mode, disposing view 1 must leave the player playing. After 1 s of idling it is
        // still set to play and is about 1000 ms in.
        activity.getFlutterEngine().disposePlatformView(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(player.getPlayWhenReady());
        assertEquals(1000, player.getCurrentTime(), 250);
    }

    @Test
    public void disposeStopsThePlayerInDefaultMode() throws Exception {
        createView();
        load(otpEmbedInfo(60000));
        VdoPlayer player = player();
        // In the default mode, disposing the view must return the player to the idle state.
        activity.getFlutterEngine().disposePlatformView(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(VdoPlayer.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void refusedCredentialsAndExpiredDownloadsGiveOnLoadError() throws Exception {
        // A download whose grant lasts 2000 ms is made first, and the 2100 ms wait lets it expire.
        Host.download(context, Host.options(context, server, "m1", 2000));
        Thread.sleep(2100);
        createView();
        load(otpEmbedInfo(-1));
        Map<String, Object> offline = new HashMap<>();
        offline.put("offline", true);
        offline.put("mediaId", "m1");
        load(offline);
        // The two errors arrive in the order of the loads. The refused online grant gives HTTP
        // 403, and the expired download gives a message containing "expired".
        Host.await(() -> calls.stream().filter(c -> c.method.equals("onLoadError")).count() == 2);
        List<Map<String, Object>> errors = new ArrayList<>();
        for (MethodCall c : calls) {
            if (c.method.equals("onLoadError")) {
                errors.add((Map<String, Object>) ((Map<String, Object>) c.arguments).get("errorDescription"));
            }
        }
        assertEquals(403, errors.get(0).get("httpStatusCode"));
        assertTrue(((String) errors.get(1).get("errorMsg")).contains("expired"));
    }

    @Test
    public void viewsMadeAfterAConfigChangeLiveInTheNewActivity() {
        ActivityController<MainActivity> old = Robolectric.buildActivity(MainActivity.class).setup();
        RalroniaFlutterPlugin plugin = new RalroniaFlutterPlugin();
        // The binding's registry lambda accepts every view factory, so the plugin attaches without
        // a running engine.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, new DartExecutor(), (type, factory) -> true));
        // The plugin attaches to an old activity and is detached for a configuration change. After
        // the old activity is destroyed, the plugin is reattached to the setUp activity. A view
        // made afterwards must put its fragment, tagged VdoPlayerUIFragment, into the new
        // activity.
        plugin.onAttachedToActivity(old::get);
        plugin.onDetachedFromActivityForConfigChanges();
        old.destroy();
        plugin.onReattachedToActivityForConfigChanges(() -> activity);
        activity.setContentView(plugin.vdoPlayerUiPlatformViewFactory.create(activity, 3, new HashMap<>()).getView());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("VdoPlayerUIFragment"));
    }

    @Test
    public void viewDisposedBeforeItWasShownClosesQuietly() {
        // Passes if disposing a view that was never attached to a window throws nothing.
        new VdoPlayerUiPlatformViewFactory(dart, activity).create(activity, 2, new HashMap<>()).dispose();
    }

    @Test
    public void plainViewTypeTakesTheActivityFromItsContext() throws Exception {
        // The plain view type is expected to load through the same channels.
        createView("com.ralronia.flutter/vdoplayerview");
        assertEquals(true, ((Map<String, Object>) load(otpEmbedInfo(60000)).value).get("didLoad"));
    }

    @Test
    public void hostThatIsNoFragmentActivityGetsPlatformException() {
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        DartExecutor messenger = new DartExecutor();
        List<MethodCall> received = Host.received(messenger, "com.ralronia.flutter.vdoplayer_7");
        // Creating the view in a plain Activity must report onPlatformException with error code
        // -101 on the channel for view 7. That channel is recorded before the view is created.
        plain.setContentView(new VdoPlayerUiPlatformViewFactory(messenger, plain).create(plain, 7, new HashMap<>()).getView());
        assertEquals("onPlatformException", received.get(0).method);
        Map<String, Object> error = (Map<String, Object>) ((Map<String, Object>) received.get(0).arguments).get("errorDescription");
        assertEquals(-101, error.get("errorCode"));
    }
}
