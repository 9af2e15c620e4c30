/*
 * Pre-caches media on one background thread. cacheVideo fetches the media's JSON, picks the
 * tracks, copies at most START_BYTES of each into a per-media cache folder, records a row with the
 * media's details and byte count, then runs evict. evict reads the rows newest first and removes
 * the folders and rows that push the running total past the configured size. Every task runs in
 * order on the single executor, so one caching run and its eviction never overlap another.
 */
package com.ralronia.aegis.player.cache;

import android.content.ContentValues;
import android.content.Context;

import com.ralronia.aegis.core.logging.Logger;
import com.ralronia.aegis.core.net.Platform;
import com.ralronia.aegis.core.storage.OfflineMediaRepository;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the start of a media's tracks into the app's cache folder ahead of playback, evicting the
 * least recently cached media so that the cache stays within the configured size.
 */
public class VdoPreCacheManager {
    /**
     * Per-track cap of 512 KiB, or 524288 bytes; with the 64 KiB buffer a full track takes eight
     * reads.
     */
    static final int START_BYTES = 512 * 1024;

    private static VdoPreCacheManager instance;

    private final Context context;
    private final OfflineMediaRepository repository;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile Config config;

    private VdoPreCacheManager(Context context) {
        this.context = context.getApplicationContext();
        this.repository = OfflineMediaRepository.getInstance(context);
    }

    /**
     * The first call fixes the context; every call replaces the config, so the next eviction uses
     * the size limit passed last.
     */
    public static synchronized VdoPreCacheManager getInstance(Context context, Config config) {
        if (instance == null) {
            instance = new VdoPreCacheManager(context);
        }
        instance.config = config;
        return instance;
    }

    /**
     * Caches the lowest video track and, when languageCode is given, the audio track in that
     * language.
     */
    public void cacheVideo(String mediaId, String customPlayerId, String languageCode) {
        repository.incrementApiUsage("VdoPreCacheManager", "cacheVideo");
        executor.execute(() -> {
            try {
                JSONObject json = Platform.getJson("/api/media/" + Platform.encode(mediaId));
                MediaInfo mediaInfo = Platform.mediaInfo(json);
                List<Track> chosen = new ArrayList<>();
                Track lowestVideo = null;
                for (Track track : Platform.tracks(json)) {
                    // Strict less-than keeps the first of equally low-bitrate type 2 tracks; every
                    // type 1 track whose language equals languageCode is taken, and a null
                    // languageCode takes none.
                    if (track.type == 2 && (lowestVideo == null || track.bitrate < lowestVideo.bitrate)) {
                        lowestVideo = track;
                    } else if (track.type == 1 && languageCode != null && languageCode.equals(track.language)) {
                        chosen.add(track);
                    }
                }
                if (lowestVideo != null) {
                    chosen.add(lowestVideo);
                }
                File dir = emptyDir(mediaId); // caching again starts from an empty folder
                dir.mkdirs();
                long bytes = 0;
                for (Track track : chosen) {
                    String path = "/api/media/" + Platform.encode(mediaId) + "/tracks/" + track.id;
                    try (InputStream in = Platform.open(path, 0).getInputStream();
                         OutputStream out = new FileOutputStream(new File(dir, String.valueOf(track.id)))) {
                        byte[] buffer = new byte[64 * 1024];
                        long left = START_BYTES;
                        // Each read asks for at most min(65536, left) bytes, and the loop ends
                        // when left reaches zero or the stream returns 0 or -1, so a short track
                        // is copied whole. bytes sums over all tracks; for example, two full
                        // tracks give 1048576.
                        for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) {
                            out.write(buffer, 0, n);
                            bytes += n;
                        }
                    }
                }
                ContentValues row = new ContentValues();
                row.put("media_id", mediaId);
                row.put("title", mediaInfo.title);
                row.put("description", mediaInfo.description);
                row.put("duration", mediaInfo.duration);
                row.put("poster", json.optString("poster", null));
                row.put("bytes", bytes);
                row.put("cached_at", System.currentTimeMillis());
                repository.save(OfflineMediaRepository.CACHED_MEDIA, row);
                evict();
            } catch (Exception e) {
                Logger.error("VdoPreCacheManager", "Pre-caching " + mediaId + " failed: " + e.getMessage());
            }
        });
    }

    private void evict() {
        // Example: the default of 100 MB gives 104857600 bytes; the long multiplication keeps
        // sizes from 2048 MB up from overflowing int.
        long limit = config.getCacheSize() * 1024L * 1024L;
        List<ContentValues> rows = repository.getAll(OfflineMediaRepository.CACHED_MEDIA, "cached_at DESC");
        long total = 0;
        for (ContentValues row : rows) {
            total += row.getAsLong("bytes");
            // With rows newest first, the newest rows fill the budget and each later row that
            // would exceed it is dropped, including a just-saved row that alone is larger than the
            // limit. Subtracting its size lets an older, smaller row still fit.
            if (total > limit) {
                String mediaId = row.getAsString("media_id");
                emptyDir(mediaId).delete();
                repository.delete(OfflineMediaRepository.CACHED_MEDIA, mediaId);
                total -= row.getAsLong("bytes");
            }
        }
    }

    private File emptyDir(String mediaId) {
        // Deletes only the files directly inside the folder, which is all cacheVideo writes there;
        // the folder itself stays, so the delete in evict can remove it once it is empty.
        File dir = new File(context.getCacheDir(), "vdo_precache/" + mediaId);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        return dir;
    }
}
