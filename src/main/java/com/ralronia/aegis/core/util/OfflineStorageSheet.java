/*
 * Shows a bottom sheet that totals downloaded media and lets the user delete items unused for over
 * 7 days, over 30 days, or all of them. On view creation it fills the labels and calls
 * loadSavedMedia, which runs two download-manager queries in sequence, merges their ids and
 * statuses, and hands them to refreshStorageViews. That method drops ids the repository reports as
 * deleted, stores the rest in the mediaIds and downloadStatuses fields, and builds a
 * StorageSummary whose lists and byte totals feed both the labels and the delete buttons. Deleting
 * passes ids to the download manager at once, except the media currently playing, which is marked
 * deleted and handed to a delayed background worker.
 */
package com.ralronia.aegis.core.util;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.databinding.OfflineSheetBinding;
import com.ralronia.aegis.core.storage.OfflineMediaRepository;
import com.ralronia.aegis.core.logging.Logger;
import com.ralronia.aegis.core.localization.LocalizedStrings;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.workers.DeleteOfflineMediaWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OfflineStorageSheet extends BottomSheetDialogFragment {
    private OfflineSheetBinding binding;
    private VdoDownloadManager downloadManager;
    /**
     * Id of the media open in the player, read from the arguments; it may be null, and then no
     * item is held back from immediate removal.
     */
    private String playingMediaId;

    /**
     * Ids and statuses from the last refresh; deleteSelectedMedia rebuilds the view from copies of
     * these without querying the download manager again.
     */
    private final List<String> mediaIds = new ArrayList<>();
    private final List<DownloadStatus> downloadStatuses = new ArrayList<>();
    /**
     * Null until the first refresh completes, which is why each delete button checks it before
     * use.
     */
    private StorageSummary summary;

    @Override
    public int getTheme() {
        return R.style.NoBackgroundDialogTheme;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireContext(), getTheme());
        // Starting expanded shows the whole sheet at once rather than stopping at the collapsed
        // peek height.
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        return bottomSheetDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = OfflineSheetBinding.inflate(inflater, container, false);

        // Copies the host window's layout direction so the sheet mirrors right-to-left layouts the
        // same way as the activity.
        int direction = requireActivity().getWindow().getDecorView().getLayoutDirection();
        binding.getRoot().setBackgroundResource(R.drawable.vdo_rounded_dialog);
        binding.getRoot().setLayoutDirection(direction);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Thrown from view setup, so opening this sheet below API 21 crashes instead of showing
        // an empty list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new RuntimeException("Downloads not supported below Lollipop (API level 21)");
        }

        this.downloadManager = VdoDownloadManager.getInstance(requireContext());
        binding.closeButton.setOnClickListener(v-> this.dismiss());

        // requireArguments throws if the sheet was shown without an arguments bundle; a missing
        // media-id key only leaves playingMediaId null.
        Bundle arguments = requireArguments();
        playingMediaId = arguments.getString("current_playing_media_id");

        String clearOfflineVideosText = LocalizedStrings.INSTANCE.getString(requireContext(), "CLEAR_OFFLINE_VIDEOS", R.string.vdo_clear_storage);
        binding.titleText.setText(
                clearOfflineVideosText
        );
        String manageYourSavedVideoFiles = LocalizedStrings.INSTANCE.getString(requireContext(), "MANAGE_YOUR_SAVED_VIDEO_FILES", R.string.vdo_manage_your_saved_video_files);
        binding.manageFilesText.setText(manageYourSavedVideoFiles);

        String deleteVideosUnusedFromLast7Days = LocalizedStrings.INSTANCE.getString(requireContext(), "DELETE_VIDEOS_UNUSED_FROM_LAST_7_DAYS", R.string.vdo_delete_videos_unused_from_last_7_days);
        binding.deleteUnused7DaysText.setText(deleteVideosUnusedFromLast7Days);
        String savedFiles = LocalizedStrings.INSTANCE.getString(requireContext(), "SAVED_FILES", R.string.vdo_saved_file_s);
        binding.savedFilesText.setText(savedFiles);
        String usedSpace = LocalizedStrings.INSTANCE.getString(requireContext(), "USED_SPACE", R.string.vdo_used_space);
        binding.usedSpaceText.setText(usedSpace);
        String deleteVideosUnusedFromLast30Days = LocalizedStrings.INSTANCE.getString(requireContext(), "DELETE_VIDEOS_UNUSED_FROM_LAST_ONE_MONTH", R.string.vdo_delete_videos_unused_from_last_one_month);
        binding.deleteUnused30DaysText.setText(deleteVideosUnusedFromLast30Days);
        String deleteAllSavedVideos = LocalizedStrings.INSTANCE.getString(requireContext(), "DELETE_ALL_SAVED_VIDEOS", R.string.vdo_delete_all_saved_videos);
        binding.deleteAllText.setText(deleteAllSavedVideos);
        loadSavedMedia();
    }

    public void loadSavedMedia() {
        // The second query starts inside the first one's callback, so both result lists are
        // available together; the first list is then extended in place with the second before both
        // go to refreshStorageViews.
        downloadManager.getSavedMediaItems(new VdoDownloadManager.Query(), savedStatuses ->
                downloadManager.query(new VdoDownloadManager.Query(), queriedStatuses -> {
                    List<String> loadedMediaIds = new ArrayList<>();
                    for (DownloadStatus status : savedStatuses) {
                        loadedMediaIds.add(status.mediaInfo.mediaId);
                    }
                    for (DownloadStatus status : queriedStatuses) {
                        loadedMediaIds.add(status.mediaInfo.mediaId);
                    }

                    savedStatuses.addAll(queriedStatuses);
                    refreshStorageViews(loadedMediaIds, savedStatuses);

                    // Rebinding after every load is harmless because the listeners read the
                    // summary field at click time, not when bound.
                    bindActionButtons();
                }));
    }

    /**
     * Returns the ids the repository has marked deleted, so media queued for delayed deletion drop
     * out of the counts at once.
     */
    private List<String> getProtectedMediaIds() {
        OfflineMediaRepository offlineMediaRepository = OfflineMediaRepository.getInstance(requireContext());
        return offlineMediaRepository.getDeletedMediaIds();
    }

    /**
     * Schedules deletion of media after a time lag.
     *
     * @param mediaId mediaId
     */
    public void scheduleMediaDeletion(String mediaId) {
        // Marking first hides the media from the next refresh even though the worker is delayed by
        // 30 minutes.
        markMediaDeleted(mediaId);
        Constraints constraints = new Constraints.Builder().build();
        Data inputData = new Data.Builder()
                .putString("media_id", mediaId)
                .build();

        // The tag carries the media id so this item's work can be found by tag, empty constraints
        // let it run without waiting for network or charging, and linear backoff adds 30 minutes
        // per retry attempt, giving about 30, 60, then 90 minutes.
        OneTimeWorkRequest deletionRequest = new OneTimeWorkRequest.Builder(DeleteOfflineMediaWorker.class)
                .addTag(String.format("deletingSavedMedia_%s", mediaId))
                .setConstraints(constraints)
                .setInputData(inputData)
                .setInitialDelay(30, TimeUnit.MINUTES)
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        30, // same as initial delay
                        TimeUnit.MINUTES
                )
                .build();

        // Plain enqueue, not unique work: calling this twice for one id queues two requests.
        WorkManager workManager = WorkManager.getInstance(requireContext());
        workManager.enqueue(deletionRequest);
    }

    public void markMediaDeleted(String mediaId) {
        OfflineMediaRepository offlineMediaRepository = OfflineMediaRepository.getInstance(requireContext());
        offlineMediaRepository.setMediaDeleted(mediaId, true);
    }

    public void bindActionButtons() {
        // Each handler passes the summary's own list, so deleteSelectedMedia edits that list
        // directly; the refresh that follows replaces the summary anyway.
        binding.deleteUnused7DaysButton.setOnClickListener(v -> {
            if (summary != null) {
                deleteSelectedMedia(summary.getUnusedOver7DaysIds());
            }
        });
        binding.deleteUnused30DaysButton.setOnClickListener(v -> {
            if (summary != null) {
                deleteSelectedMedia(summary.getUnusedOver30DaysIds());
            }
        });
        binding.deleteAllButton.setOnClickListener(v -> {
            if (summary != null) {
                deleteSelectedMedia(summary.getAllMediaIds());
            }
        });
    }

    /**
     * Here mediaIds is the parameter and this.mediaIds the field. Example: field [A, B], playing
     * A, delete all: the parameter becomes [B], A is marked deleted and queued, B is removed now,
     * the field keeps [A], and the refresh then drops A as deleted, leaving zero videos.
     */
    public void deleteSelectedMedia(List<String> mediaIds) {
        if (playingMediaId != null && mediaIds.contains(playingMediaId)) {
            // removeAll with a singleton list strips every occurrence of the playing id, not just
            // the first.
            mediaIds.removeAll(Collections.singletonList(playingMediaId));
            scheduleMediaDeletion(playingMediaId);
        }
        downloadManager.remove(mediaIds.toArray(new String[]{}));
        this.mediaIds.removeAll(mediaIds);
        // Fresh copies are passed because refreshStorageViews removes from its list argument and
        // then clears and refills both fields.
        refreshStorageViews(new ArrayList<>(this.mediaIds), new ArrayList<>(downloadStatuses));
    }

    public void refreshStorageViews(List<String> mediaIds, List<DownloadStatus> downloadStatusList) {
        // This edits the caller's list in place; both callers pass a list they do not use again.
        mediaIds.removeAll(getProtectedMediaIds());

        this.mediaIds.clear();
        this.mediaIds.addAll(mediaIds);

        this.downloadStatuses.clear();
        this.downloadStatuses.addAll(downloadStatusList);
        // Last-played times are fetched only for the ids that survived the filter; an id with no
        // entry still counts toward the total but never toward either unused bucket.
        Map<String, Date> lastPlayedTimeMap = downloadManager.getMediaIdLastPlayedTimeMap(this.mediaIds.toArray(new String[]{}));
        summary = new StorageSummary(lastPlayedTimeMap);
        summary.accumulate(downloadStatusList, this.mediaIds);

        this.binding.deleteUnused7DaysSizeText.setText(summary.unusedOver7DaysSizeText());
        this.binding.deleteUnused30DaysSizeText.setText(summary.unusedOver30DaysSizeText());
        this.binding.deleteAllSizeText.setText(summary.totalSizeText());
        this.binding.usedSpaceSizeText.setText(summary.totalSizeText());

        String singularVideo = LocalizedStrings.INSTANCE.getString(requireContext(), "VIDEO", R.string.vdo_video);
        String pluralVideos = LocalizedStrings.INSTANCE.getString(requireContext(), "VIDEOS", R.string.vdo_videos);

        // The saved-files count is a bare number, while the other counts add the singular word for
        // exactly 1 and the plural otherwise, including 0.
        binding.savedFilesCountText.setText(String.format("%s", summary.allMediaIds.size()));

        int unused7 = summary.unusedOver7DaysIds.size();
        binding.deleteUnused7DaysCountText.setText(String.format("%s %s", unused7, unused7 == 1 ? singularVideo : pluralVideos));

        int unused30 = summary.unusedOver30DaysIds.size();

        binding.deleteUnused30DaysCountText.setText(String.format("%s %s", unused30, unused30 == 1 ? singularVideo : pluralVideos));
        int allMedias = summary.allMediaIds.size();

        binding.deleteAllCountText.setText(String.format("%s %s", allMedias, allMedias == 1 ? singularVideo : pluralVideos));
    }

    /**
     * Built fresh on each refresh; accumulate fills it once, and the lists it exposes are the ones
     * the delete buttons act on.
     */
    private static class StorageSummary {
        private final Map<String, Date> lastPlayedTimes;
        private final List<String> allMediaIds = new ArrayList<>();
        private final List<String> unusedOver7DaysIds = new ArrayList<>();
        private final List<String> unusedOver30DaysIds = new ArrayList<>();
        private long totalBytes = 0;
        private long unusedOver7DaysBytes = 0;
        private long unusedOver30DaysBytes = 0;

        public StorageSummary(Map<String, Date> lastPlayedTimes) {
            this.lastPlayedTimes = lastPlayedTimes;
        }

        public String totalSizeText() {
            return formatSize(totalBytes);
        }

        public String unusedOver7DaysSizeText() {
            return formatSize(unusedOver7DaysBytes);
        }

        public String unusedOver30DaysSizeText() {
            return formatSize(unusedOver30DaysBytes);
        }

        public void accumulate(List<DownloadStatus> downloadStatuses, List<String> validMediaIds) {
            for (DownloadStatus ds : downloadStatuses) {
                // Statuses whose id was filtered out, such as media marked deleted, are skipped
                // entirely and add neither bytes nor ids.
                if (validMediaIds.contains(ds.mediaInfo.mediaId)) {
                    Date lastPlayedTime = lastPlayedTimes.get(ds.mediaInfo.mediaId);
                    if (lastPlayedTime != null) {
                        long daysSince = daysSince(lastPlayedTime);
                        // The buckets nest, since anything over 30 days is also over 7: played 10
                        // days ago lands only in the 7-day list, 45 days ago lands in both, and
                        // its bytes count in both totals.
                        if (daysSince > 7) {
                            unusedOver7DaysBytes += ds.bytesDownloaded;
                            unusedOver7DaysIds.add(ds.mediaInfo.mediaId);
                        }
                        if (daysSince > 30) {
                            unusedOver30DaysBytes += ds.bytesDownloaded;
                            unusedOver30DaysIds.add(ds.mediaInfo.mediaId);
                        }
                    }
                    totalBytes += ds.bytesDownloaded;
                    allMediaIds.add(ds.mediaInfo.mediaId);
                }
            }
        }

        public List<String> getAllMediaIds() {
            return allMediaIds;
        }

        public List<String> getUnusedOver7DaysIds() {
            return unusedOver7DaysIds;
        }

        public List<String> getUnusedOver30DaysIds() {
            return unusedOver30DaysIds;
        }

        // if the current time is not parsable, returns Integer.MAX_VALUE
        private long daysSince(Date date) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date parsedCurrentDate = null;
            try {
                // Formatting the current time to whole seconds and parsing it back drops the
                // milliseconds before the difference is taken.
                parsedCurrentDate = sdf.parse(sdf.format(calendar.getTime()));
            } catch (ParseException e) {
                Logger.error("csbsf", Log.getStackTraceString(e));
            }
            if (parsedCurrentDate == null) {
                // That value exceeds both thresholds, so on this path any media with a last-played
                // time falls into both unused lists.
                return Integer.MAX_VALUE;
            }

            long diff = parsedCurrentDate.getTime() - date.getTime();
            // Integer division truncates: 7 days and 23 hours gives 7, which is not over 7, so
            // that media stays out of the 7-day list. A last-played time in the future gives a
            // negative value and counts in neither bucket.
            diff = diff / 1000 / 60 / 60 / 24;
            return diff;
        }

        /**
         * Each unit is rounded to one decimal, and the largest unit that reaches 1 wins. 1,600,000
         * bytes gives 1562.5 KB and 1.5 MB, so it shows "1.5 MB". 500 bytes gives "0.5 KB".
         */
        public String formatSize(long bytes) {
            // Each unit rounds separately, so rounding can promote a value: 1,048,000 bytes is
            // 1023.4 KB but rounds to 1.0 MB, and the double prints as "1.0 MB".
            double bytesInKB = Math.round(bytes / 1024.0 * 10) / 10.0;
            double bytesInMB = Math.round(bytes / 1024.0 / 1024.0 * 10) / 10.0;
            double bytesInGB = Math.round(bytes / 1024.0 / 1024.0 / 1024.0 * 10) / 10.0;
            return bytesInGB >= 1 ? bytesInGB + " GB" :
                    bytesInMB >= 1 ? bytesInMB + " MB" :
                            bytesInKB + " KB";
        }
    }
}
