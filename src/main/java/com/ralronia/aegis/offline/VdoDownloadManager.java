/*
 * Keeps a record per media id in the repository's downloads table and fills it from one background
 * thread. enqueueV2 writes a pending row with the chosen tracks and queues download. download
 * fetches each track into files under vdo_offline/<mediaId> and saves the row after every chunk. A
 * stop request is an id in a shared set that the download loop consumes between chunks, turning
 * the row paused; resumeDownloads sets a paused or failed row back to pending and queues it again.
 * Every status change is posted to the listeners on the main thread, and queries read the
 * downloads or pre-cache table into DownloadStatus values.
 */
package com.ralronia.aegis.offline;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralronia.aegis.core.logging.Logger;
import com.ralronia.aegis.core.net.Platform;
import com.ralronia.aegis.core.storage.OfflineMediaRepository;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads media for offline playback into app storage, one at a time, keeping its records in
 * OfflineMediaRepository. Listener and query answers arrive on the main thread.
 */
public class VdoDownloadManager {
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_COMPLETED = 8;
    public static final int STATUS_FAILED = 16;

    /**
     * Reasons for a failed row; download may also store an HTTP status code as the reason, as the
     * PlatformException catch shows.
     */
    public static final int REASON_NONE = 0;
    public static final int REASON_NETWORK_ERROR = 1;
    public static final int REASON_FILE_ERROR = 2;

    private static VdoDownloadManager instance;

    private final Context context;
    private final OfflineMediaRepository repository;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs every download and removal in submission order, so at most one download
     * transfers at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Media ids asked to stop or being removed; the download loop removes an id when it acts on
     * it.
     */
    private final Set<String> stopRequested = ConcurrentHashMap.newKeySet();

    private VdoDownloadManager(Context context) {
        // Only the application context is kept, since the instance lives in a static field.
        this.context = context.getApplicationContext();
        this.repository = OfflineMediaRepository.getInstance(context);
    }

    /**
     * Synchronized so concurrent first calls build one instance; later calls ignore their context
     * argument.
     */
    public static synchronized VdoDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new VdoDownloadManager(context);
        }
        return instance;
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void enqueueV2(DownloadRequest request) {
        repository.incrementApiUsage("VdoDownloadManager", "enqueue");
        DownloadOptions options = request.downloadSelections.downloadOptions;
        JSONArray tracks = new JSONArray();
        long totalBytes = 0;
        try {
            // Each selected index must lie within availableTracks, or the array access throws
            // before any row is saved.
            for (int index : request.downloadSelections.selectedTrackIndices) {
                Track track = options.availableTracks[index];
                // A track with no byteSize counts as 0 bytes, which download treats as size
                // unknown and learns from the response; for sizes 400 and unknown, totalBytes
                // starts at 400.
                long size = track.byteSize != null ? track.byteSize : 0;
                tracks.put(Platform.toJson(track).put("size", size));
                totalBytes += size;
            }
        } catch (JSONException e) {
            // Wrapped as unchecked since enqueueV2 declares no exceptions.
            throw new IllegalStateException(e);
        }
        ContentValues row = new ContentValues();
        row.put("media_id", options.mediaId);
        row.put("title", options.mediaInfo.title);
        row.put("description", options.mediaInfo.description);
        row.put("duration", options.mediaInfo.duration);
        row.put("poster", options.poster);
        row.put("total_bytes", totalBytes);
        row.put("expiry", options.expiry);
        row.put("grant_key", options.grant);
        row.put("tracks", tracks.toString());
        // Clears an earlier stop for this id so the new download is not paused at its first chunk.
        stopRequested.remove(options.mediaId);
        // The row starts pending at 0 percent, with a bytes count of 0 set by update.
        DownloadStatus status = update(row, STATUS_PENDING, REASON_NONE, null, 0);
        notifyListeners(l -> l.onQueued(options.mediaId, status));
        // Queued behind any running download; download returns at once if the row is no longer
        // pending when its turn comes.
        executor.execute(() -> download(options.mediaId));
    }

    public void query(Query query, QueryResultListener listener) {
        // The table is read on the calling thread; only the answer is posted to the main thread.
        List<DownloadStatus> result = select(OfflineMediaRepository.DOWNLOADS, query);
        mainHandler.post(() -> listener.onQueryResult(result));
    }

    /**
     * The media the pre-cache keeps on the device; bytesDownloaded is what is cached.
     */
    public void getSavedMediaItems(Query query, QueryResultListener listener) {
        List<DownloadStatus> result = select(OfflineMediaRepository.CACHED_MEDIA, query);
        mainHandler.post(() -> listener.onQueryResult(result));
    }

    public Map<String, Date> getMediaIdLastPlayedTimeMap(String[] mediaIds) {
        return repository.getLastPlayedTimes(mediaIds);
    }

    /**
     * Deletes the downloads and pre-cached copies of these media, files and records.
     */
    public void remove(String... mediaIds) {
        repository.incrementApiUsage("VdoDownloadManager", "remove");
        // Flagging the ids first makes a download of them in progress pause at its next chunk, so
        // the removal task queued behind it on the single thread then deletes its files.
        stopRequested.addAll(Arrays.asList(mediaIds));
        for (String mediaId : mediaIds) {
            executor.execute(() -> {
                deleteDir(new File(context.getFilesDir(), "vdo_offline/" + mediaId));
                deleteDir(new File(context.getCacheDir(), "vdo_precache/" + mediaId));
                repository.delete(OfflineMediaRepository.DOWNLOADS, mediaId);
                repository.delete(OfflineMediaRepository.CACHED_MEDIA, mediaId);
                // Cleared once the files and rows are gone so a later enqueue or resume of this id
                // is not stopped.
                stopRequested.remove(mediaId);
                notifyListeners(l -> l.onDeleted(mediaId));
            });
        }
    }

    public void stopDownload(String mediaId) {
        stopDownloads(mediaId);
    }

    public void stopDownloads(String... mediaIds) {
        // Only marks the ids; download notices a mark only between chunks, and a mark for an id
        // not downloading stays until that id is enqueued, resumed or removed.
        stopRequested.addAll(Arrays.asList(mediaIds));
    }

    public void resumeDownload(String mediaId) {
        resumeDownloads(mediaId);
    }

    /**
     * Continues paused or failed downloads from the bytes already on disk.
     */
    public void resumeDownloads(String... mediaIds) {
        for (String mediaId : mediaIds) {
            stopRequested.remove(mediaId);
            // Rows in any other status, or a missing row, are skipped; their stop mark is still
            // cleared.
            ContentValues row = row(mediaId);
            if (row != null && (row.getAsInteger("status") == STATUS_PAUSED || row.getAsInteger("status") == STATUS_FAILED)) {
                // The last percent is kept so listeners do not see progress drop to 0 before the
                // transfer restarts.
                DownloadStatus status = update(row, STATUS_PENDING, REASON_NONE, null, row.getAsInteger("percent"));
                notifyListeners(l -> l.onChanged(mediaId, status));
                executor.execute(() -> download(mediaId));
            }
        }
    }

    private void download(String mediaId) {
        ContentValues row = row(mediaId);
        // Only a pending row is fetched; a removed row, or one already handled by an earlier
        // queued task such as after two quick resumes, makes this call return.
        if (row == null || row.getAsInteger("status") != STATUS_PENDING) {
            return;
        }
        File dir = new File(context.getFilesDir(), "vdo_offline/" + mediaId);
        dir.mkdirs();
        try {
            JSONArray tracks = new JSONArray(row.getAsString("tracks"));
            // total starts from the known track sizes and grows for tracks of unknown size as
            // their responses arrive.
            long total = row.getAsLong("total_bytes");
            long done = 0;
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Each track goes to a file named by its track id directly in the media's
                // directory.
                File file = new File(dir, String.valueOf(track.getInt("id")));
                long size = track.getLong("size");
                // A track of known size whose file is already that long counts as done without a
                // request, which lets a resume skip finished tracks.
                if (size > 0 && file.length() >= size) {
                    done += file.length();
                    continue;
                }
                long onDisk = file.length();
                // The byte count already on disk is passed to Platform.open with the track URL and
                // grant key.
                HttpURLConnection connection = Platform.open("/api/media/" + Platform.encode(mediaId) + "/tracks/"
                        + track.getInt("id") + "?grant=" + Platform.encode(row.getAsString("grant_key")), onDisk);
                // HTTP 206 Partial Content means the server answered from that offset, so the file
                // is appended to; any other code rewrites the file from its start and the old
                // bytes are not counted.
                boolean append = connection.getResponseCode() == 206;
                if (size <= 0) {
                    // For an unknown size the track's length is the response length plus any kept
                    // bytes: 300 bytes on disk and a 206 of 700 bytes add 1000 to total.
                    total += connection.getContentLengthLong() + (append ? onDisk : 0);
                }
                done += append ? onDisk : 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // remove both tests and consumes the stop mark, so the paused row can be
                        // resumed without stopping again; the partial file stays for that resume.
                        if (stopRequested.remove(mediaId)) {
                            DownloadStatus status = update(row, STATUS_PAUSED, REASON_NONE, null, percent(done, total));
                            notifyListeners(l -> l.onChanged(mediaId, status));
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        row.put("bytes", done);
                        // The row is saved and a change event posted after every chunk of up to 64
                        // KiB.
                        DownloadStatus status = update(row, STATUS_DOWNLOADING, REASON_NONE, null, percent(done, total));
                        notifyListeners(l -> l.onChanged(mediaId, status));
                    }
                }
            }
            // Set here as well because when every track was skipped the loop never wrote bytes.
            row.put("bytes", done);
            DownloadStatus status = update(row, STATUS_COMPLETED, REASON_NONE, null, 100);
            notifyListeners(l -> l.onCompleted(mediaId, status));
        } catch (Platform.PlatformException e) {
            // An HTTP status above 0 becomes the failure reason as is, for example 404; otherwise
            // the reason is REASON_NETWORK_ERROR.
            int reason = e.errorDescription.httpStatusCode > 0 ? e.errorDescription.httpStatusCode : REASON_NETWORK_ERROR;
            fail(row, reason, e.errorDescription.errorMsg);
        } catch (IOException | JSONException e) {
            Logger.error("VdoDownloadManager", String.valueOf(e));
            // File and stream errors give REASON_FILE_ERROR; an unreadable tracks column fails
            // with REASON_NONE.
            fail(row, e instanceof IOException ? REASON_FILE_ERROR : REASON_NONE, String.valueOf(e.getMessage()));
        }
    }

    private void fail(ContentValues row, int reason, String description) {
        // The percent from the last saved update is kept for the failed row.
        DownloadStatus status = update(row, STATUS_FAILED, reason, description, row.getAsInteger("percent"));
        notifyListeners(l -> l.onFailed(row.getAsString("media_id"), status));
    }

    private static int percent(long done, long total) {
        // Integer percent, capped at 100 since done can pass total when a track's real length
        // exceeds its listed size; 150 of 600 bytes gives 25, and a total of 0 gives 0.
        return total <= 0 ? 0 : (int) Math.min(100, done * 100 / total);
    }

    private DownloadStatus update(ContentValues row, int status, int reason, String description, int percent) {
        row.put("status", status);
        row.put("reason", reason);
        row.put("reason_description", description);
        row.put("percent", percent);
        // A row that never got a bytes count saves 0, so toStatus finds one for each download row.
        if (!row.containsKey("bytes")) {
            row.put("bytes", 0L);
        }
        repository.save(OfflineMediaRepository.DOWNLOADS, row);
        return toStatus(row);
    }

    private ContentValues row(String mediaId) {
        // A linear scan over every download row; the first row with this media id wins.
        for (ContentValues row : repository.getAll(OfflineMediaRepository.DOWNLOADS, null)) {
            if (mediaId.equals(row.getAsString("media_id"))) {
                return row;
            }
        }
        return null;
    }

    private List<DownloadStatus> select(String table, Query query) {
        List<DownloadStatus> result = new ArrayList<>();
        for (ContentValues row : repository.getAll(table, null)) {
            // Rows without a status are treated as completed for the status filter, matching what
            // toStatus reports for them.
            if (query.matches(row.getAsString("media_id"), row.containsKey("status") ? row.getAsInteger("status") : STATUS_COMPLETED)) {
                result.add(toStatus(row));
            }
        }
        return result;
    }

    private static DownloadStatus toStatus(ContentValues row) {
        MediaInfo mediaInfo = new MediaInfo(1, row.getAsString("media_id"), row.getAsString("title"),
                row.getAsString("description"), row.getAsInteger("duration"));
        // A row with no status key, as in the pre-cache table, reports completed, no reason, 100
        // percent and expiry 0; its bytes and poster come from the row as stored.
        boolean download = row.containsKey("status");
        return new DownloadStatus(mediaInfo, download ? row.getAsInteger("status") : STATUS_COMPLETED,
                download ? row.getAsInteger("reason") : REASON_NONE, row.getAsString("reason_description"),
                download ? row.getAsInteger("percent") : 100, row.getAsString("poster"), row.getAsLong("bytes"),
                download ? row.getAsLong("expiry") : 0);
    }

    private static void deleteDir(File dir) {
        // listFiles gives null for a missing directory, so nothing is deleted; only direct
        // children are removed, which matches the flat track files download writes.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    private void notifyListeners(ListenerCall call) {
        // Callbacks run later on the main thread in listener order; the copy-on-write list lets a
        // callback add or remove listeners during the loop.
        mainHandler.post(() -> {
            for (EventListener listener : listeners) {
                call.on(listener);
            }
        });
    }

    private interface ListenerCall {
        void on(EventListener listener);
    }

    /**
     * Each callback does nothing unless overridden.
     */
    public interface EventListener {
        default void onQueued(String mediaId, DownloadStatus downloadStatus) {}

        default void onChanged(String mediaId, DownloadStatus downloadStatus) {}

        default void onCompleted(String mediaId, DownloadStatus downloadStatus) {}

        default void onFailed(String mediaId, DownloadStatus downloadStatus) {}

        default void onDeleted(String mediaId) {}
    }

    public interface QueryResultListener {
        void onQueryResult(List<DownloadStatus> statusList);
    }

    /**
     * Which downloads a query answers; an unset filter matches all.
     */
    public static class Query {
        private String[] mediaIds;
        private int[] statuses;

        public Query setFilterByMediaId(String... mediaIds) {
            this.mediaIds = mediaIds;
            return this;
        }

        public Query setFilterByStatus(int... statuses) {
            this.statuses = statuses;
            return this;
        }

        boolean matches(String mediaId, int status) {
            // A null filter matches everything, while an empty array matches nothing; with
            // statuses {2, 4} a completed row (8) is left out.
            boolean idMatches = mediaIds == null || Arrays.asList(mediaIds).contains(mediaId);
            boolean statusMatches = statuses == null || Arrays.stream(statuses).anyMatch(s -> s == status);
            return idMatches && statusMatches;
        }
    }
}
