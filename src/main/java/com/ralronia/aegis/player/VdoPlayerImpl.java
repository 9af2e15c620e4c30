/*
 * Plays one media at a time. load clears the previous media, reports loading and buffering, and
 * resolves the media JSON on a shared background pool; the result is posted back to the main
 * thread and applied only if no later load has started. onMediaResolved picks the tracks, fixes
 * the clip bounds and starts the PlaybackClock, whose ticks report progress and end playback at
 * the clip end. Listeners are called directly on the thread that causes each change; the resolve
 * answer and clock ticks run on the main thread.
 */
package com.ralronia.aegis.player;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.ralronia.aegis.core.net.Platform;
import com.ralronia.aegis.core.storage.OfflineMediaRepository;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.VdoDownloadManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's player: finds the media on the platform, in the download store or at a media URL,
 * chooses its tracks and plays it on the renderer stand-in (PlaybackClock).
 */
class VdoPlayerImpl implements VdoPlayer {
    /**
     * Error codes for load failures raised in this class; other codes come from Platform.
     */
    static final int ERROR_OFFLINE_UNAVAILABLE = 5001;
    static final int ERROR_ADB_DEBUGGING = 5002;

    /**
     * Shared by all players; each load submits one resolve task.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Context context;
    private final OfflineMediaRepository repository;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<PlaybackEventListener> listeners = new CopyOnWriteArrayList<>();
    private final PlaybackClock clock = new PlaybackClock(this::onTick);
    private final List<Track> selected = new ArrayList<>();
    private VdoInitParams params;
    private MediaInfo media;
    private Track[] available = new Track[0];
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private float speed = 1f;
    private long startMs;
    private long endMs;
    /**
     * Counts loads; an answer carries the count of its load and is dropped if a newer load
     * started. Loading A then B gives A count 1 and B count 2, so A's late answer is ignored.
     */
    private int loadGeneration;

    VdoPlayerImpl(Context context) {
        this.context = context.getApplicationContext();
        this.repository = OfflineMediaRepository.getInstance(context);
    }

    @Override
    public void addPlaybackEventListener(PlaybackEventListener listener) {
        if (!listeners.contains(listener)) { // a host re-attached hands the same listener again
            listeners.add(listener);
        }
    }

    void clearPlaybackEventListeners() {
        listeners.clear();
    }

    @Override
    public void load(VdoInitParams params) {
        repository.incrementApiUsage("VdoPlayer", "load");
        // Stops the clock first so the old media's position no longer advances or ticks against
        // the cleared state.
        clock.setRunning(false);
        this.params = params;
        this.media = null;
        this.available = new Track[0];
        this.selected.clear();
        int generation = ++loadGeneration;
        for (PlaybackEventListener l : listeners) {
            l.onLoading(params);
        }
        setState(STATE_BUFFERING);
        // An enabled ADB setting (value 1) fails the load at once on this thread unless
        // allowAdbDebugging is set; the bumped count still discards any earlier pending answer.
        if (!params.allowAdbDebugging
                && Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
            loadError(new ErrorDescription(ERROR_ADB_DEBUGGING, "Playback is not allowed while ADB debugging is on", -1));
            return;
        }
        EXECUTOR.execute(() -> {
            Runnable answer;
            try {
                // Network and database work runs here, off the main thread; failures become load
                // errors instead of escaping the pool.
                JSONObject json = resolve(params);
                MediaInfo mediaInfo = Platform.mediaInfo(json);
                Track[] tracks = Platform.tracks(json);
                answer = () -> onMediaResolved(mediaInfo, tracks);
            } catch (Platform.PlatformException e) {
                answer = () -> loadError(e.errorDescription);
            } catch (JSONException e) {
                answer = () -> loadError(new ErrorDescription(Platform.ERROR_BAD_REPLY, "Unreadable media: " + e.getMessage(), -1));
            }
            Runnable deliver = answer;
            mainHandler.post(() -> {
                // Checked on the main thread just before applying, so an answer arriving after
                // another load call is discarded.
                if (generation == loadGeneration) {
                    deliver.run();
                }
            });
        });
    }

    private JSONObject resolve(VdoInitParams p) throws Platform.PlatformException, JSONException {
        if (p.offlinePlayback) {
            for (ContentValues row : repository.getAll(OfflineMediaRepository.DOWNLOADS, null)) {
                // The first download row with the media id decides; a null mediaId matches no row
                // and reports no download.
                if (!row.getAsString("media_id").equals(p.mediaId)) {
                    continue;
                }
                if (row.getAsInteger("status") != VdoDownloadManager.STATUS_COMPLETED) {
                    throw unavailable("The download of " + p.mediaId + " is not complete");
                }
                // expiry is compared with the current wall-clock time in milliseconds; a value at
                // or before now counts as expired.
                if (row.getAsLong("expiry") <= System.currentTimeMillis()) {
                    throw unavailable("The licence of the download of " + p.mediaId + " has expired");
                }
                repository.setLastPlayedTime(p.mediaId, System.currentTimeMillis());
                // Rebuilds the media JSON from the stored row so Platform.mediaInfo and
                // Platform.tracks read it the same way as a platform reply.
                return new JSONObject().put("mediaId", p.mediaId).put("title", row.getAsString("title"))
                        .put("description", row.getAsString("description")).put("duration", row.getAsInteger("duration"))
                        .put("tracks", new JSONArray(row.getAsString("tracks")));
            }
            throw unavailable("No download of " + p.mediaId);
        }
        if (p.mediaUrl != null) {
            if (p.licenseUrl != null) {
                // The licence URL is opened and closed without reading; a failure there stops the
                // load.
                Platform.open(p.licenseUrl, 0).disconnect();
            }
            return Platform.getJson(p.mediaUrl);
        }
        return Platform.getJson("/api/options?" + (p.otp != null
                ? "otp=" + Platform.encode(p.otp) + "&playbackInfo=" + Platform.encode(p.playbackInfo)
                : "token=" + Platform.encode(p.token) + "&videoId=" + Platform.encode(p.mediaId)));
    }

    private static Platform.PlatformException unavailable(String message) {
        return new Platform.PlatformException(new ErrorDescription(ERROR_OFFLINE_UNAVAILABLE, message, -1));
    }

    private void loadError(ErrorDescription error) {
        setState(STATE_IDLE);
        for (PlaybackEventListener l : listeners) {
            l.onLoadError(params, error);
        }
    }

    private void onMediaResolved(MediaInfo mediaInfo, Track[] tracks) {
        media = mediaInfo;
        available = tracks;
        // One video track from pickVideo, then the first track of type 1, then the first type 3
        // track whose language equals preferredCaptionsLanguage; a null preference selects no
        // captions.
        Track video = pickVideo();
        if (video != null) {
            selected.add(video);
        }
        for (Track track : tracks) {
            if (track.type == 1) {
                selected.add(track);
                break;
            }
        }
        for (Track track : tracks) {
            if (track.type == 3 && track.language != null && track.language.equals(params.preferredCaptionsLanguage)) {
                selected.add(track);
                break;
            }
        }
        // For a 60000 ms media: start -5 becomes 0, the default end becomes 60000, and resume
        // 90000 seeks to 60000, so the first tick ends playback; resume 0 seeks to the clip start.
        startMs = Math.max(0, params.startTimeMs);
        endMs = Math.min(mediaInfo.duration, params.endTimeMs);
        clock.seek(Math.min(Math.max(startMs, params.resumeTimeMs), endMs));
        playWhenReady = params.autoplay;
        for (PlaybackEventListener l : listeners) {
            l.onLoaded(params);
            l.onMetaDataLoaded(new PlayerOption(mediaInfo));
            l.onTimelineChanged(new VdoTimeLine(startMs, endMs), 0);
            l.onTracksChanged(available, getSelectedTracks());
        }
        // Ready is reported after listeners got the media, and the clock runs only when autoplay
        // is on.
        setState(STATE_READY);
        clock.setRunning(playWhenReady);
    }

    /**
     * forceLowestBitrate takes the lowest video track, forceHighestSupportedBitrate the highest;
     * otherwise the highest within maxVideoBitrateKbps, or the lowest when none is within it.
     */
    private Track pickVideo() {
        Track lowest = null;
        Track highest = null;
        Track highestWithin = null;
        // kbps to bits per second in long arithmetic. With video bitrates 400000, 800000 and
        // 1500000 and a 1000 kbps limit, 800000 is chosen; with 300 kbps none fits and 400000 is
        // chosen. Equal bitrates keep the first track, and forceLowestBitrate wins over
        // forceHighestSupportedBitrate.
        long limit = params.maxVideoBitrateKbps * 1000L;
        for (Track track : available) {
            if (track.type != 2) {
                continue;
            }
            if (lowest == null || track.bitrate < lowest.bitrate) {
                lowest = track;
            }
            if (highest == null || track.bitrate > highest.bitrate) {
                highest = track;
            }
            if (track.bitrate <= limit && (highestWithin == null || track.bitrate > highestWithin.bitrate)) {
                highestWithin = track;
            }
        }
        if (params.forceLowestBitrate) {
            return lowest;
        }
        if (params.forceHighestSupportedBitrate) {
            return highest;
        }
        return highestWithin != null ? highestWithin : lowest;
    }

    private void onTick() {
        long position = clock.position();
        // Reaching the clip end stops the clock and pins the position there, so onMediaEnded is
        // sent once per end.
        if (position >= endMs) {
            clock.setRunning(false);
            clock.seek(endMs);
            setState(STATE_ENDED);
            for (PlaybackEventListener l : listeners) {
                l.onMediaEnded(params);
            }
            return;
        }
        for (PlaybackEventListener l : listeners) {
            l.onProgress(position);
            l.onBufferUpdate(getBufferedTime());
        }
    }

    private void setState(int newState) {
        state = newState;
        for (PlaybackEventListener l : listeners) {
            l.onPlayerStateChanged(playWhenReady, state);
        }
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        // The clock runs only in the ready state; re-reporting the same state lets listeners see
        // the new playWhenReady.
        clock.setRunning(playWhenReady && state == STATE_READY);
        setState(state);
    }

    @Override
    public long getCurrentTime() {
        // Capped at endMs because the clock keeps moving between the clip end and the next tick.
        return media == null ? 0 : Math.min(clock.position(), endMs);
    }

    @Override
    public long getDuration() {
        return media == null ? 0 : media.duration;
    }

    @Override
    public long getBufferedTime() {
        // A computed figure: current time plus maxBufferMs from the current VdoPlayerSetting,
        // capped at the clip end.
        return media == null ? 0 : Math.min(endMs, getCurrentTime() + VdoPlayerSetting.getCurrent().maxBufferMs);
    }

    @Override
    public float getPlaybackSpeed() {
        return speed;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        this.speed = speed;
        // The clock re-anchors its position before the new speed applies, so time already played
        // keeps the old rate.
        clock.setSpeed(speed);
        for (PlaybackEventListener l : listeners) {
            l.onPlaybackSpeedChanged(speed);
        }
    }

    @Override
    public void seekTo(long positionMs) {
        // Ignored until media has been resolved.
        if (media == null) {
            return;
        }
        long position = Math.max(startMs, Math.min(positionMs, endMs));
        clock.seek(position);
        for (PlaybackEventListener l : listeners) {
            l.onSeekTo(position);
        }
        // Seeking back from the end makes the player ready again and restarts the clock if
        // playWhenReady is set.
        if (state == STATE_ENDED && position < endMs) {
            setState(STATE_READY);
            clock.setRunning(playWhenReady);
        }
    }

    @Override
    public Track[] getAvailableTracks() {
        return available;
    }

    @Override
    public Track[] getSelectedTracks() {
        return selected.toArray(new Track[0]);
    }

    @Override
    public void setSelectedTracks(Track[] tracks) {
        // DISABLE_CAPTIONS and SET_ADAPTIVE are compared by identity; any other track replaces the
        // selected track of its type, so within one call a later track of the same type wins.
        for (Track track : tracks) {
            if (track == Track.DISABLE_CAPTIONS) {
                selected.removeIf(t -> t.type == 3);
            } else if (track == Track.SET_ADAPTIVE) {
                selected.removeIf(t -> t.type == 2);
                Track video = pickVideo();
                if (video != null) {
                    selected.add(video);
                }
            } else {
                selected.removeIf(t -> t.type == track.type);
                selected.add(track);
            }
        }
        for (PlaybackEventListener l : listeners) {
            l.onTracksChanged(available, getSelectedTracks());
        }
    }

    @Override
    public Object getPlaybackProperty(String name) {
        switch (name) {
            case "currentTime":
                return getCurrentTime();
            case "duration":
                return getDuration();
            case "bufferedTime":
                return getBufferedTime();
            case "playbackSpeed":
                // Speed is widened to double for this property.
                return (double) speed;
            default:
                return null;
        }
    }

    @Override
    public MediaInfo getCurrentMedia() {
        return media;
    }

    @Override
    public void stop() {
        // Media, tracks and position stay; while the state is idle, setPlayWhenReady does not
        // start the clock again, and a new load starts afresh.
        clock.setRunning(false);
        playWhenReady = false;
        setState(STATE_IDLE);
    }
}
