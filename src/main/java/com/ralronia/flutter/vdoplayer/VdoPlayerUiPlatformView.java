/*
 * Hosts a native video player inside a Flutter platform view and bridges it to Dart. The
 * constructor builds a LinearLayout wrapping a FrameLayout and opens a method channel and an event
 * channel for this view's id. When the frame is attached to a window, a player fragment is placed
 * in it and initialized. Once the player arrives through onInitializationSuccess, Dart method
 * calls are routed to it, and its playback callbacks go back to Dart either as method-channel
 * invocations or as maps with a "name" key on the event sink. When controls are hidden, a media
 * session and audio focus are kept in step with the player state, and dispose undoes the fragment,
 * focus, session and listener registrations.
 */
package com.ralronia.flutter.vdoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSetting;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.ui.view.FullScreenActionListener;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.platform.PlatformView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Receives the player through PlayerHost.InitializationListener, its events through
 * PlaybackEventListener, and the fragment's fullscreen button through FullScreenActionListener.
 * Each instance is kept apart from others by its id, which appears in both channel names and the
 * frame layout id.
 */
class VdoPlayerUiPlatformView implements PlatformView, MethodCallHandler,
        PlayerHost.InitializationListener, VdoPlayer.PlaybackEventListener, FullScreenActionListener {

    /**
     * Three action bits OR-ed into one mask, so the media session advertises toggle, play and
     * pause. It is applied only with the first playback state, set in initializeMediaSession.
     */
    public static final long MEDIA_ACTIONS_PLAY_PAUSE = PlaybackStateCompat.ACTION_PLAY_PAUSE |
            PlaybackStateCompat.ACTION_PLAY |
            PlaybackStateCompat.ACTION_PAUSE;

    private final Activity activity;
    private final Context context;
    private final LinearLayout linearLayout;
    private final int id;
    /**
     * Looked up once in the constructor from the activity's base context, then read through get()
     * when focus is requested or abandoned.
     */
    private final WeakReference<AudioManager> audioManager;
    /**
     * Read once from the creation params. When true, the fragment shows its own controls and this
     * class creates no media session and manages no audio focus.
     */
    private final boolean showControls;
    private final double aspectRatio;

    /**
     * Set to null in dispose, which is why the methods below check it before use.
     */
    VdoFlutterPlayerUiFragment vdoPlayerUIFragment;
    /**
     * Computed as FRAME_LAYOUT_OFFSET plus id and used as the fragment container id, so each
     * view's fragment lands in its own frame. Example: id 5 gives 35.
     */
    final int frameLayoutId;
    private MethodChannel methodChannel;

    /**
     * Created in onInitializationSuccess only when controls are hidden, and kept across
     * re-attaches.
     */
    private MediaSessionCompat mSession;
    private VdoPlayer vdoPlayer;
    /**
     * Pending reply for the last load call, answered and cleared by onLoaded.
     */
    private Result loadResult;
    /**
     * Non-null only while Dart listens on the event channel; every event send checks it first.
     */
    private EventChannel.EventSink playerEventSink;

    private static final String TAG = "VdoPlayerUiPlatformView";
    private static final int IMPLEMENTATION_ERROR = -101;
    private static int FRAME_LAYOUT_OFFSET = 30;

    /**
     * Forwards picture-in-picture changes to Dart as a boolean. It is registered on the activity
     * during fragment setup and removed in dispose.
     */
    Consumer<PictureInPictureModeChangedInfo> pictureModeChangedInfoConsumer = info -> {
        if (methodChannel != null) {
            methodChannel.invokeMethod("onPictureInPictureModeChanged", info.isInPictureInPictureMode());
        }
    };

    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a permanent loss pauses and only a full gain resumes. Transient losses and the
            // other focus codes fall through without changing playback.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (vdoPlayer != null) {
                        vdoPlayer.setPlayWhenReady(false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (vdoPlayer != null) {
                        vdoPlayer.setPlayWhenReady(true);
                    }
            }
        }
    };

    /**
     * Constructor that initializes the native view.
     * @param context A flutter plugin context.
     * @param id Integer id of the player instance.
     * @param binaryMessenger A flutter plugin binary messenger.
     * @param params Parameter map for the player implementation.
     * @param activity The host activity
     */
    VdoPlayerUiPlatformView(Context context, int id, BinaryMessenger binaryMessenger, Map<String, Object> params, Activity activity) {
        this.activity = activity;
        this.context = context;
        this.id = id;
        // Missing params or a missing key give false. A present value must be a Boolean, or the
        // cast throws.
        this.showControls = params != null && params.containsKey("showControls") ? (boolean) params.get("showControls") : false;
        // Defaults to 16/9f, about 1.778, widened to double. A present value must arrive as a
        // Double.
        this.aspectRatio = params != null && params.containsKey("aspectRatio") ? (double)params.get("aspectRatio") : 16/9f;

        linearLayout = new LinearLayout(context);
        linearLayout.setClickable(false);
        linearLayout.setGravity(Gravity.CENTER);
        this.vdoPlayerUIFragment = new VdoFlutterPlayerUiFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("showControls", this.showControls);
        this.vdoPlayerUIFragment.setArguments(bundle);
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setKeepScreenOn(true); // avoid turning screen off during playback
        // Example: view id 2 gives container id 32.
        this.frameLayoutId = FRAME_LAYOUT_OFFSET + id;
        frameLayout.setId(this.frameLayoutId);
        linearLayout.addView(frameLayout);
        // Fragment setup waits until the frame is in a window, so the container with frameLayoutId
        // is present in the activity's views when the transaction runs. Every re-attach runs the
        // setup again.
        frameLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(@NonNull View v) {
                initializePlayerFragment();
            }
            @Override
            public void onViewDetachedFromWindow(@NonNull View v) {}
        });

        // method channel
        String methodChannelName = "com.ralronia.flutter.vdoplayer_" + id;
        // Both channel names end in the id. Id 2 uses "com.ralronia.flutter.vdoplayer_2" and
        // "com.ralronia.flutter.vdoplayer.events_2", so several views never share a channel.
        methodChannel = new MethodChannel(binaryMessenger, methodChannelName);
        methodChannel.setMethodCallHandler(this);
        // event channel
        String eventChannelName = "com.ralronia.flutter.vdoplayer.events_" + id;
        EventChannel eventChannel = new EventChannel(binaryMessenger, eventChannelName);
        // The sink is stored on listen and cleared on cancel, so events are dropped whenever no
        // Dart listener exists.
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink sink) {
                playerEventSink = sink;
            }

            @Override
            public void onCancel(Object arguments) {
                playerEventSink = null;
            }
        });

        AudioManager am = (AudioManager) activity.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager = new WeakReference<>(am);
    }

    /**
     * Returns true only when focus is granted at once. onPlayerStateChanged calls this each time
     * playback becomes active and only logs a refusal.
     */
    private boolean requestAudioFocus(AudioManager audioManager) {

        // Request audio focus for playback, this registers the audioFocusChangeListener
        int result = audioManager.requestAudioFocus(audioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * Must run after vdoPlayer is set, because the callback captures the player here and the
     * initial state is read from it. The session is activated and installed as the activity's
     * media controller before any state is published.
     */
    private void initializeMediaSession() {
        mSession = new MediaSessionCompat(activity, "VdoPlayerUiPlatformView");
        mSession.setActive(true);
        MediaControllerCompat.setMediaController(activity, mSession.getController());

        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().build();
        mSession.setMetadata(metadata);

        MediaSessionCallback callback = new MediaSessionCallback(vdoPlayer);
        mSession.setCallback(callback);

        // Example: playWhenReady true in any state other than idle or ended gives PLAYING.
        // playWhenReady true with STATE_ENDED stays PAUSED.
        int state = PlaybackStateCompat.STATE_PAUSED;
        if (vdoPlayer != null) {
            // The idle and ended states are reported as paused even when play is requested.
            if (vdoPlayer.getPlaybackState() != VdoPlayer.STATE_IDLE && vdoPlayer.getPlaybackState() != VdoPlayer.STATE_ENDED && vdoPlayer.getPlayWhenReady()) {
                state = PlaybackStateCompat.STATE_PLAYING;
            }
        }

        // This first state sets the action mask that the three-argument updatePlaybackState later
        // copies.
        if (vdoPlayer != null && !showControls) {
            updatePlaybackState(state, MEDIA_ACTIONS_PLAY_PAUSE, vdoPlayer.getCurrentTime(), vdoPlayer.getPlaybackSpeed());
        }

    }

    /**
     * Copies the actions from the session's current playback state, so initializeMediaSession must
     * already have set one before this runs.
     */
    private void updatePlaybackState(@PlaybackStateCompat.State int state, long position, float playbackSpeed) {
        // Reuse the actions already set on the session's playback state
        updatePlaybackState(state, mSession.getController().getPlaybackState().getActions(), position, playbackSpeed);
    }

    @SuppressLint("RestrictedApi")
    private void updatePlaybackState(@PlaybackStateCompat.State int state,
                             long playbackActions,
                             long position,
                             float playbackSpeed) {
        // Each update builds a fresh state that replaces the whole previous one, which is why the
        // actions are passed in every time.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(playbackActions)
                .setState(state, position, playbackSpeed);
        mSession.setPlaybackState(builder.build());
    }

    /**
     * Notifies the Flutter side that the player starts out of full screen.
     */
    void checkCurrentOrientationNotify() {
        // Called from initializePlayerFragment right after the fragment is committed, so Dart
        // starts each setup in the non-fullscreen state.
        if (vdoPlayerUIFragment != null) {
            methodChannel.invokeMethod("onFullscreenAction", false);
        }
    }

    private boolean setSubtitleLanguage(String language) {
        // Returns false when there is no player or no track matches. A null language selects
        // DISABLE_CAPTIONS and returns true.
        if (vdoPlayer == null) return false;
        if (language == null) {
            vdoPlayer.setSelectedTracks(new Track[] {Track.DISABLE_CAPTIONS});
            return true;
        }
        // Only tracks whose type equals 3 are checked. The first one whose language string equals
        // the argument becomes the sole selected track.
        for (Track track : vdoPlayer.getAvailableTracks()) {
            if (track.type == 3) {
                if (language.equals(track.language)) {
                    vdoPlayer.setSelectedTracks(new Track[] {track});
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Linear search by id, used for both video and audio track calls. The first match becomes the
     * only selected track; an unknown id leaves the selection as it was.
     */
    private void setTrack(int trackId) {
        if (vdoPlayer == null) return;
        Track track = null;
        for (Track t : vdoPlayer.getAvailableTracks()) {
            if (t.id == trackId) {
                track = t;
                break;
            }
        }
        if (track != null) {
            vdoPlayer.setSelectedTracks(new Track[]{track});
        }
    }

    /**
     * Maps the Dart enum string to a number. "ResizeMode.fill" gives 3, and any unlisted string
     * gives 0. A null string makes the switch throw NullPointerException.
     */
    private int mapResizeMode(String resizeMode) {
        int mode = 0;
        switch (resizeMode) {
            case "ResizeMode.fixedWidth":
                mode = 1;
                break;
            case "ResizeMode.fixedHeight":
                mode = 2;
                break;
            case "ResizeMode.fill":
                mode = 3;
                break;
            case "ResizeMode.zoom":
                mode = 4;
                break;
        }
        return mode;
    }

    private void initializePlayerFragment() {
        if (activity instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            // commitNow runs the transaction synchronously, so the fragment is attached before the
            // calls below configure it.
            fragmentManager.beginTransaction()
                .replace(this.frameLayoutId, vdoPlayerUIFragment, "VdoPlayerUIFragment")
                .commitNow();

            checkCurrentOrientationNotify();
            vdoPlayerUIFragment.initialize(this);
            vdoPlayerUIFragment.setFullscreenActionListener(this);
            vdoPlayerUIFragment.setAspectRatio((float)aspectRatio); // narrowing cast, loses precision
            // Taken off first, so that a re-attach leaves one registration for dispose to remove.
            ((FragmentActivity)activity).removeOnPictureInPictureModeChangedListener(pictureModeChangedInfoConsumer);
            ((FragmentActivity)activity).addOnPictureInPictureModeChangedListener(pictureModeChangedInfoConsumer);
        } else {
            // Error path for an activity without a support fragment manager. The expected class
            // name is resolved by reflection for its simple name, with a literal fallback when the
            // class is absent. The message goes to Dart as onPlatformException with code
            // IMPLEMENTATION_ERROR.
            String subClassName = "io.flutter.embedding.android.FlutterFragmentActivity";
            try {
                Class<?> subclass = Class.forName(subClassName);
                subClassName = subclass.getSimpleName();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                subClassName = "FlutterFragmentActivity";
            }
            String errorMessage = activity.getClass().getSimpleName()
                    + " is not a subclass of " + subClassName
                    + ", try extending from " + subClassName
                    + " instead";
            Log.e(TAG, errorMessage);
            ErrorDescription errorDescription = new ErrorDescription(IMPLEMENTATION_ERROR, errorMessage, -1);
            Map<String, Object> map = new HashMap<>();
            map.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
            methodChannel.invokeMethod("onPlatformException", map);
        }
    }

    @Nullable
    @Override
    public View getView() {
        return linearLayout;
    }

    @Override
    public void dispose() {
        // The stored playback mode decides the stop. The player is stopped only when the mode maps
        // to DEFAULT; in other modes it is left as is.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ralronia.flutter.sharedprefs", Context.MODE_PRIVATE);
        String vdoPlaybackMode = sharedPreferences.getString("vdoPlaybackMode", null);
        if (vdoPlayerUIFragment != null) {
            if (vdoPlayer != null && VdoPlayerSetting.VdoPlaybackMode.DEFAULT == RalroniaFlutterPlugin.getVdoPlaybackMode(vdoPlaybackMode)) {
                vdoPlayer.stop();
            }

            if (activity instanceof FragmentActivity) {
                FragmentManager fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();

                // The fragment transaction is skipped once the manager is destroyed, or when the view
                // was never shown and the fragment never added. State loss is allowed because
                // dispose can run after the activity has saved its state.
                if (!fragmentManager.isDestroyed() && vdoPlayerUIFragment.isAdded()) {
                    fragmentManager.beginTransaction()
                            .remove(Objects.requireNonNull(fragmentManager.findFragmentById(vdoPlayerUIFragment.getId())))
                            .commitAllowingStateLoss();
                }
            }
            // Cleared so later onMethodCall branches and checkCurrentOrientationNotify skip the
            // fragment.
            vdoPlayerUIFragment = null;
        }

        // Focus and session exist only when controls are hidden, so cleanup uses the same
        // condition.
        if (audioManager != null && !showControls) {
            audioManager.get().abandonAudioFocus(audioFocusChangeListener);
        }

        if (mSession != null && !showControls) {
            mSession.release();
        }

        if(activity instanceof FragmentActivity) {
            ((FragmentActivity)activity).removeOnPictureInPictureModeChangedListener(pictureModeChangedInfoConsumer);
        }
        // Detaches the handler so Dart calls on this channel no longer reach a disposed view.
        methodChannel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Every call is ignored until onInitializationSuccess stores the player. Only calls made
        // after onPlatformPlayerCreated is sent are handled.
        if(vdoPlayer == null) return;
        switch (call.method) {
            case "onBackPressed":
                if (vdoPlayerUIFragment != null) vdoPlayerUIFragment.setBackPressCalled();
                break;
            case "packUp":
                result.success(null);
                break;
            case "setSubtitleLanguage":
                boolean status = setSubtitleLanguage(call.<String>arguments());
                result.success(status);
                break;
            case "setVideoTrack":
                setTrack(call.<Integer>arguments());
                result.success(null);
                break;
            case "setResizeMode":
                if (vdoPlayerUIFragment != null) {
                    final String mode = call.<String>arguments();
                    vdoPlayerUIFragment.setResizeMode(mapResizeMode(mode));
                }
                break;
            // Not answered here: the Result is stored and completed by onLoaded. With restore true
            // nothing is loaded, so the reply waits for the next onLoaded from the existing
            // player.
            case "load":
                // handle load result manually
                Map<String, Object> map = call.arguments();
                boolean restore = (boolean) map.get("restore");
                if (!restore) {
                    Map<String, Object> embedInfo = (Map<String, Object>) map.get("embedInfo");
                    VdoInitParams params = new EmbedInfoToVdoInitParams(embedInfo).convert();
                    vdoPlayer.load(params);
                }
                loadResult = result;
                break;
            case "enterFullScreen":
                if (vdoPlayerUIFragment != null) {
                    vdoPlayerUIFragment.enterFullScreen();
                    result.success(null);
                }
                break;

            case "exitFullScreen":
                if (vdoPlayerUIFragment != null) {
                    vdoPlayerUIFragment.exitFullScreen();
                    result.success(null);
                }
                break;
            case "setAudioTrack":
                setTrack(call.<Integer>arguments());
                result.success(null);
                break;
            case "setAdaptive":
                vdoPlayer.setSelectedTracks(new Track[] {Track.SET_ADAPTIVE});
                result.success(null);
                break;
            case "seek":
                int position = call.<Integer>arguments();
                vdoPlayer.seekTo(position);
                result.success(null);
                break;
            case "setPlayWhenReady":
                boolean playWhenReady = call.<Boolean>arguments();
                vdoPlayer.setPlayWhenReady(playWhenReady);
                break;
            case "getPlayWhenReady":
                result.success(vdoPlayer.getPlayWhenReady());
                break;
            case "getDuration":
                result.success(vdoPlayer.getDuration());
                break;
            case "getPlaybackAndBufferedPositions":
                // Negative times are clamped to zero. Example: a current time of -1 is reported as
                // position 0.
                Map<String, Long> positionMap = new HashMap<>();
                long cPosition = vdoPlayer.getCurrentTime();
                long bPosition = vdoPlayer.getBufferedTime();
                positionMap.put("position", cPosition < 0 ? 0 : cPosition);
                positionMap.put("bufferedPosition", bPosition < 0 ? 0: bPosition);
                result.success(positionMap);
                break;
            case "setPlaybackSpeed":
                // Dart doubles arrive as Double and are narrowed to float. Example: 1.25 stays
                // exact, while 1.1 is rounded to the nearest float.
                double speedArgument = call.<Double>arguments();
                float speed = (float) speedArgument;
                vdoPlayer.setPlaybackSpeed(speed);
                result.success(null);
                break;
            case "stop":
                result.success(null);
                break;

            case "getPlaybackProperty":
                String property = call.<String>arguments();
                result.success(vdoPlayer.getPlaybackProperty(property));
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onInitializationSuccess(@NonNull PlayerHost playerHost, @NonNull VdoPlayer vdoPlayer, boolean wasRestored) {
        // Stored first, because the method-call branches and initializeMediaSession read this
        // field.
        this.vdoPlayer = vdoPlayer;
        vdoPlayer.addPlaybackEventListener(this);
        // send platform player created
        methodChannel.invokeMethod("onPlatformPlayerCreated", id);

        // A re-attach initializes again; the session made the first time stays in use.
        if (!showControls && mSession == null) {
            // The media session also copies the player's current time and speed into its first
            // state.
            initializeMediaSession();
        }
    }

    @Override
    public void onDeInitializationSuccess() {
    }

    @Override
    public void onInitializationFailure(@NonNull PlayerHost playerHost, @NonNull ErrorDescription errorDescription) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // State changes reach Dart only through the event sink, with the state number turned into
        // a name by MessageUtils.
        if (playerEventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onPlayerStateChanged");
            map.put("playWhenReady", playWhenReady);
            map.put("playbackState", MessageUtils.playerStateName(playbackState));
            playerEventSink.success(map);
        }

        // Playback counts as active only when play is requested and the state is neither idle nor
        // ended. The same test appears in initializeMediaSession, so the media session and audio
        // focus agree with each other.
        boolean isPlaying = (playbackState != VdoPlayer.STATE_IDLE && playbackState != VdoPlayer.STATE_ENDED && playWhenReady);
        // Example: playWhenReady true with STATE_ENDED gives PAUSED here, and focus is abandoned
        // below.
        int state = PlaybackStateCompat.STATE_PAUSED;
        if (isPlaying) {
            state = PlaybackStateCompat.STATE_PLAYING;
        }

        if (vdoPlayer != null && !showControls) {
            updatePlaybackState(state, vdoPlayer.getCurrentTime(), vdoPlayer.getPlaybackSpeed());
        }

        // Audio focus is managed only when the plugin hides its own controls. It is requested each
        // time playback becomes active and given up only when it ends. Other non-playing states,
        // such as a pause, keep the focus.
        if (!showControls) {
            if (isPlaying) {
                if (!requestAudioFocus(audioManager.get())) {
                    Log.i(TAG, "Audio focus not granted");
                }
            } else if (playbackState == VdoPlayer.STATE_ENDED) {
                audioManager.get().abandonAudioFocus(audioFocusChangeListener);
            }
        }
    }

    @Override
    public void onMetaDataLoaded(@NonNull PlayerOption playerOption) {
    }

    @Override
    public void onTimelineChanged(@NonNull VdoTimeLine vdoTimeLine, int reason) {
    }

    @Override
    public void onLoading(VdoInitParams vdoInitParams) {
        Log.i(TAG, "onLoading");
        methodChannel.invokeMethod("onLoading", VdoInitParamsToMap.convert(vdoInitParams));
    }

    @Override
    public void onLoaded(VdoInitParams vdoInitParams) {
        Log.i(TAG, "onLoaded");
        methodChannel.invokeMethod("onLoaded", VdoInitParamsToMap.convert(vdoInitParams));
        // Answers the stored load reply once and clears it, since a Result may be answered only
        // once. Later onLoaded calls only send events.
        if (loadResult != null && vdoPlayer != null) {
            loadResult.success(MessageUtils.loadResultMap(vdoPlayer.getCurrentMedia()));
            loadResult = null;
        }
        // Also pushes the current track lists as an onTracksChanged event, in the same shape that
        // onTracksChanged sends.
        if (playerEventSink != null && vdoPlayer != null) {
            Track[] available = vdoPlayer.getAvailableTracks();
            Track[] selected = vdoPlayer.getSelectedTracks();
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onTracksChanged");
            map.put("available", MessageUtils.trackMapList(available));
            map.put("selected", MessageUtils.trackMapList(selected));
            playerEventSink.success(map);
        }
    }

    @Override
    public void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
        // Reported twice: on the method channel together with the init params, and on the event
        // sink as onError without them.
        Log.e(TAG, "onLoadError "+ errorDescription);
        Map<String, Object> map = new HashMap<>();
        map.put("embedInfo", VdoInitParamsToMap.convert(vdoInitParams));
        map.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
        methodChannel.invokeMethod("onLoadError", map);

        if (playerEventSink != null) {
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("name", "onError");
            errorMap.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
            playerEventSink.success(errorMap);
        }
    }

    @Override
    public void onMediaEnded(VdoInitParams vdoInitParams) {
        Log.i(TAG, "onMediaEnded");
        methodChannel.invokeMethod("onMediaEnded", VdoInitParamsToMap.convert(vdoInitParams));
        if (playerEventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onMediaEnded");
            playerEventSink.success(map);
        }
    }

    @Override
    public void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
        // The same two-way report as onLoadError, under the method name onError. Dart listeners on
        // the event sink cannot tell the two apart by name.
        Map<String, Object> map = new HashMap<>();
        map.put("embedInfo", VdoInitParamsToMap.convert(vdoInitParams));
        map.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
        methodChannel.invokeMethod("onError", map);
        if (playerEventSink != null) {
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("name", "onError");
            errorMap.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
            playerEventSink.success(errorMap);
        }
    }

    @Override
    public void onSeekTo(long offset) {
        // Position updates for seek, progress and buffer go only over the method channel, never
        // the event sink.
        methodChannel.invokeMethod("onSeekTo", offset);
    }

    @Override
    public void onProgress(long offset) {
        methodChannel.invokeMethod("onProgress", offset);
    }

    @Override
    public void onBufferUpdate(long offset) {
        methodChannel.invokeMethod("onBufferUpdate", offset);
    }

    @Override
    public void onPlaybackSpeedChanged(float speed) {
        // The float speed is boxed into the map as a Float.
        if (playerEventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onPlaybackSpeedChanged");
            map.put("value", speed);
            playerEventSink.success(map);
        }
    }

    @Override
    public void onTracksChanged(Track[] available, Track[] selected) {
        if (playerEventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onTracksChanged");
            map.put("available", MessageUtils.trackMapList(available));
            map.put("selected", MessageUtils.trackMapList(selected));
            playerEventSink.success(map);
        }
    }

    // fullscreen button handler
    @Override
    public boolean onFullscreenAction(boolean enterFullscreen) {
        // Forwards the requested direction from the fragment's button to Dart.
        methodChannel.invokeMethod("onFullscreenAction", enterFullscreen);
        return false;
    }


    /**
     * Holds the player given when the session was created. Play and pause set playWhenReady; skip
     * to next and skip to previous call only the base class and leave the player untouched.
     */
    private static class MediaSessionCallback extends MediaSessionCompat.Callback {
        private final VdoPlayer player;
        public MediaSessionCallback(VdoPlayer player) {
            this.player = player;
        }

        @Override
        public void onPlay() {
            super.onPlay();
            player.setPlayWhenReady(true);
        }

        @Override
        public void onPause() {
            super.onPause();
            player.setPlayWhenReady(false);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
        }
    }
}
