// Renderer stand-in: decoding and drawing video is a renderer's work, which this SDK part does not
// hold. In its place this clock moves the playback position with time, at the playback speed,
// while playing, and ticks on the main thread.
package com.ralronia.aegis.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Positions are in milliseconds. runningSince is -1 while stopped.
 */
class PlaybackClock {
    static final long TICK_MS = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private long positionMs;
    private long runningSince = -1;
    private float speed = 1f;

    PlaybackClock(Runnable onTick) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                onTick.run();
                // The tick only reschedules itself while the clock runs.
                if (runningSince >= 0) {
                    handler.postDelayed(this, TICK_MS);
                }
            }
        };
    }

    long position() {
        if (runningSince < 0) {
            return positionMs;
        }
        // For example, 1000 plus 2000 ms elapsed at speed 1.5 gives 4000.
        return positionMs + (long) ((SystemClock.uptimeMillis() - runningSince) * speed);
    }

    void seek(long position) {
        positionMs = position;
        if (runningSince >= 0) {
            runningSince = SystemClock.uptimeMillis();
        }
    }

    void setRunning(boolean running) {
        // Setting the same state again does nothing, so the tick is not posted twice.
        if (running == runningSince >= 0) {
            return;
        }
        // Elapsed time is folded into positionMs before the origin changes.
        positionMs = position();
        runningSince = running ? SystemClock.uptimeMillis() : -1;
        handler.removeCallbacks(tick);
        if (running) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    void setSpeed(float speed) {
        // Time elapsed at the old speed is folded in before the new speed applies.
        seek(position());
        this.speed = speed;
    }
}
