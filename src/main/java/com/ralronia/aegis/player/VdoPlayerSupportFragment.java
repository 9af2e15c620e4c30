/*
 * Gives the SDK a fragment whose view is a plain black frame and which owns one player for its
 * lifetime. initialize makes the player on its first call and reuses it afterwards, queues the two
 * telemetry upload jobs and reports back through the listener. onDestroy detaches the listeners
 * but leaves the player's playback as it is.
 */
package com.ralronia.aegis.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralronia.aegis.workers.ApiUsageDataSyncer;
import com.ralronia.aegis.workers.CrashLogSyncer;

/**
 * Hosts the SDK's player; its view is the video surface.
 */
public class VdoPlayerSupportFragment extends Fragment implements PlayerHost {
    private VdoPlayerImpl player;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(inflater.getContext());
        surface.setBackgroundColor(Color.BLACK);
        return surface;
    }

    @Override
    public void initialize(InitializationListener listener) {
        // Read before the player is made, so wasRestored is true only on a second or later
        // initialize of the same fragment.
        boolean restored = player != null;
        if (player == null) {
            player = new VdoPlayerImpl(requireContext());
        }
        scheduleTelemetryUploads(requireContext());
        listener.onInitializationSuccess(this, player, restored);
    }

    /**
     * The views that listened are gone with the host; the player itself goes on as its owner left it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.clearPlaybackEventListeners();
        }
    }

    private static void scheduleTelemetryUploads(Context context) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        WorkManager workManager = WorkManager.getInstance(context);
        // KEEP turns each call into a no-op while a job of that name is still queued or running,
        // so repeated initialize calls do not stack uploads; both jobs wait for a connected
        // network.
        workManager.enqueueUniqueWork("ApiUsageDataSyncer", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(ApiUsageDataSyncer.class).setConstraints(constraints).build());
        workManager.enqueueUniqueWork("CrashLogSyncer", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(CrashLogSyncer.class).setConstraints(constraints).build());
    }
}
