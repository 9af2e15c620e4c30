/*
 * Holds one immutable settings object per process: a Builder collects the buffer length and
 * playback mode, build copies them into final fields, and applySettings publishes that object as
 * the current one, which getCurrent returns to readers such as the UI fragment.
 */
package com.ralronia.aegis.player;

import android.content.Context;

import com.ralronia.aegis.core.storage.OfflineMediaRepository;

/**
 * Player settings for the process: how far ahead to buffer and what playback does when the user
 * leaves the player. The last applied setting is in force.
 */
public class VdoPlayerSetting {
    public enum VdoPlaybackMode {
        DEFAULT,
        CONTINUE_PLAYBACK_ON_BACK_PRESS,
        CONTINUE_PLAYBACK_ON_APP_EXIT
    }

    /**
     * Volatile, so a setting applied on one thread is seen by the next getCurrent on any other
     * thread; until an apply it holds the builder defaults, 50000 ms and DEFAULT.
     */
    private static volatile VdoPlayerSetting current = new Builder().build();

    public final int maxBufferMs;
    public final VdoPlaybackMode playbackMode;

    private VdoPlayerSetting(Builder builder) {
        this.maxBufferMs = builder.maxBufferMs;
        this.playbackMode = builder.playbackMode;
    }

    public static VdoPlayerSetting getCurrent() {
        return current;
    }

    public void applySettings(Context context) {
        OfflineMediaRepository.getInstance(context).incrementApiUsage("VdoPlayerSetting", "applySettings");
        current = this;
    }

    public static class Builder {
        private int maxBufferMs = 50000;
        private VdoPlaybackMode playbackMode = VdoPlaybackMode.DEFAULT;

        public Builder setMaxBufferMs(int maxBufferMs) {
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        public Builder setPlaybackBehavior(VdoPlaybackMode playbackMode) {
            this.playbackMode = playbackMode;
            return this;
        }

        public VdoPlayerSetting build() {
            return new VdoPlayerSetting(this);
        }
    }
}
