package com.ralronia.aegis.player;

import androidx.annotation.NonNull;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;

/**
 * The SDK's player. Playback states: 1 idle, 2 buffering, 3 ready, 4 ended. Times are in
 * milliseconds.
 */
public interface VdoPlayer {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /**
     * Loading again drops the previous media; the result arrives as onLoaded or onLoadError.
     */
    void load(VdoInitParams params);

    int getPlaybackState();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    long getCurrentTime();

    long getDuration();

    long getBufferedTime();

    float getPlaybackSpeed();

    void setPlaybackSpeed(float speed);

    /**
     * The position is clamped into the clip, and listeners get the clamped value.
     */
    void seekTo(long positionMs);

    Track[] getAvailableTracks();

    Track[] getSelectedTracks();

    void setSelectedTracks(Track[] tracks);

    /**
     * A named figure of the current playback, or null for a name it does not know.
     */
    Object getPlaybackProperty(String name);

    MediaInfo getCurrentMedia();

    void stop();

    void addPlaybackEventListener(PlaybackEventListener listener);

    /**
     * Every callback arrives on the main thread; each does nothing unless overridden.
     */
    interface PlaybackEventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

        default void onMetaDataLoaded(@NonNull PlayerOption playerOption) {}

        /**
         * Carries the clip's start and end times.
         */
        default void onTimelineChanged(@NonNull VdoTimeLine timeLine, int reason) {}

        default void onLoading(VdoInitParams params) {}

        default void onLoaded(VdoInitParams params) {}

        default void onLoadError(VdoInitParams params, ErrorDescription errorDescription) {}

        default void onMediaEnded(VdoInitParams params) {}

        default void onError(VdoInitParams params, ErrorDescription errorDescription) {}

        default void onSeekTo(long positionMs) {}

        default void onProgress(long positionMs) {}

        default void onBufferUpdate(long bufferedMs) {}

        default void onPlaybackSpeedChanged(float speed) {}

        default void onTracksChanged(Track[] available, Track[] selected) {}
    }
}
