/*
 * Wraps the player fragment declared in its layout and drives a small control bar from the
 * player's events. initialize must run after the view exists: it finds the child player fragment,
 * registers this fragment as a playback listener and forwards every result to the caller's
 * listener. The fullscreen button defers first to an optional FullScreenActionListener, and onStop
 * reads the current VdoPlayerSetting to decide whether to pause.
 */
package com.ralronia.aegis.ui.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;

import com.ralronia.aegis.R;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSetting;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;

import java.util.Locale;

/**
 * The SDK's player with its optional control bar (play/pause, position, fullscreen), shown when the
 * showControls argument is true. It applies the playback mode when the activity stops.
 */
public class VdoPlayerUIFragment extends Fragment implements VdoPlayer.PlaybackEventListener {
    private VdoPlayer player;
    private FullScreenActionListener fullscreenActionListener;
    private boolean fullscreen;
    private boolean backPressCalled;
    private float aspectRatio = 16 / 9f;
    private int resizeMode;
    private Button playPauseButton;
    private TextView positionText;
    private Button fullscreenButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vdo_player_ui_fragment, container, false);
        // Missing arguments count as false, so the bar stays hidden unless showControls is set;
        // the buttons are wired either way.
        boolean showControls = getArguments() != null && getArguments().getBoolean("showControls");
        view.findViewById(R.id.vdo_control_bar).setVisibility(showControls ? View.VISIBLE : View.GONE);
        playPauseButton = view.findViewById(R.id.vdo_play_pause);
        positionText = view.findViewById(R.id.vdo_position);
        fullscreenButton = view.findViewById(R.id.vdo_fullscreen);
        playPauseButton.setOnClickListener(v -> {
            if (player != null) {
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
        });
        fullscreenButton.setOnClickListener(v -> {
            // The listener gets the state being asked for, the opposite of the current one; the
            // fragment switches itself only when there is no listener or it answers false.
            if (fullscreenActionListener == null || !fullscreenActionListener.onFullscreenAction(!fullscreen)) {
                if (fullscreen) {
                    exitFullScreen();
                } else {
                    enterFullScreen();
                }
            }
        });
        return view;
    }

    public void initialize(PlayerHost.InitializationListener listener) {
        // The lookup relies on the child fragment declared in this fragment's layout, so it needs
        // the view to have been created.
        VdoPlayerSupportFragment playerFragment = (VdoPlayerSupportFragment) getChildFragmentManager()
                .findFragmentById(R.id.online_vdo_player_fragment);
        playerFragment.initialize(new PlayerHost.InitializationListener() {
            @Override
            public void onInitializationSuccess(@NonNull PlayerHost playerHost, @NonNull VdoPlayer vdoPlayer, boolean wasRestored) {
                player = vdoPlayer;
                // Registered before the caller hears of success, so events the caller triggers at
                // once already update the bar; the player fragment's onDestroy clears this
                // registration.
                player.addPlaybackEventListener(VdoPlayerUIFragment.this);
                listener.onInitializationSuccess(playerHost, vdoPlayer, wasRestored);
            }

            @Override
            public void onInitializationFailure(@NonNull PlayerHost playerHost, @NonNull ErrorDescription errorDescription) {
                listener.onInitializationFailure(playerHost, errorDescription);
            }

            @Override
            public void onDeInitializationSuccess() {
                listener.onDeInitializationSuccess();
            }
        });
    }

    public void setFullscreenActionListener(FullScreenActionListener listener) {
        this.fullscreenActionListener = listener;
    }

    /**
     * Width over height of the video; with the renderer stand-in nothing is drawn to fit it.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * 0 fit, 1 fixed width, 2 fixed height, 3 fill, 4 zoom.
     */
    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    public void enterFullScreen() {
        setFullscreen(true);
    }

    public void exitFullScreen() {
        setFullscreen(false);
    }

    private void setFullscreen(boolean enter) {
        fullscreen = enter;
        // Entering locks the screen to landscape, either way round by sensor; leaving sets
        // unspecified rather than any orientation held before entering.
        requireActivity().setRequestedOrientation(enter
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(
                requireActivity().getWindow(), requireActivity().getWindow().getDecorView());
        if (enter) {
            insets.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            insets.show(WindowInsetsCompat.Type.systemBars());
        }
        // The field is the only record of the state, so the button's next press and its label both
        // follow calls made from code as well as from the button.
        fullscreenButton.setText(enter ? R.string.vdo_exit_fullscreen : R.string.vdo_fullscreen);
    }

    /**
     * Tells the fragment that the user pressed back, for CONTINUE_PLAYBACK_ON_BACK_PRESS.
     */
    public void setBackPressCalled() {
        backPressCalled = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        VdoPlayerSetting.VdoPlaybackMode mode = VdoPlayerSetting.getCurrent().playbackMode;
        // keepPlaying is true for CONTINUE_PLAYBACK_ON_APP_EXIT, and for
        // CONTINUE_PLAYBACK_ON_BACK_PRESS only when setBackPressCalled came before this stop; in
        // every other case a present player is paused.
        boolean keepPlaying = mode == VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT
                || (mode == VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS && backPressCalled);
        // Removing the fragment is no stop of the activity: its owner decides what the player does.
        if (player != null && !keepPlaying && !isRemoving()) {
            player.setPlayWhenReady(false);
        }
        // Cleared on every stop, so a back press counts only for the one stop that follows it.
        backPressCalled = false;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        playPauseButton.setText(playWhenReady ? R.string.vdo_pause : R.string.vdo_play);
    }

    @Override
    public void onProgress(long positionMs) {
        // Minutes and zero-padded seconds: for example, 75500 ms gives 75500/60000 = 1 and
        // 75500/1000 % 60 = 15, shown as 1:15. Minutes are not wrapped into hours.
        positionText.setText(String.format(Locale.US, "%d:%02d / %d:%02d", positionMs / 60000, positionMs / 1000 % 60,
                player.getDuration() / 60000, player.getDuration() / 1000 % 60));
    }
}
