package com.ralronia.aegis.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.storage.OfflineMediaRepository;
import com.ralronia.aegis.offline.VdoDownloadManager;

/**
 * Deferred deletion of a media that was playing when it was deleted: removes it and clears its
 * deleted mark.
 */
public class DeleteOfflineMediaWorker extends Worker {

    public DeleteOfflineMediaWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String mediaId = getInputData().getString("media_id");
        // Without a media_id the work fails and is not retried.
        if (mediaId == null) {
            return Result.failure();
        }
        // Removal comes first, so the deleted mark is cleared only once remove has returned.
        VdoDownloadManager.getInstance(getApplicationContext()).remove(mediaId);
        OfflineMediaRepository.getInstance(getApplicationContext()).setMediaDeleted(mediaId, false);
        return Result.success();
    }
}
