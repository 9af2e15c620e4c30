/*
 * Runs the usage-upload and crash-log-upload workers once each against a local platform server.
 * The tests check what the workers post and what they leave in the offline repository. Setup
 * records two usage calls and one error log before each test. A synchronous WorkManager executor
 * is installed so that enqueued work runs on the calling thread.
 */
package com.ralronia.aegis.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.core.logging.Logger;
import com.ralronia.aegis.core.storage.OfflineMediaRepository;
import com.ralronia.aegis.player.VdoPlayerSetting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class TelemetryUploadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private OfflineMediaRepository repository;
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        repository = OfflineMediaRepository.getInstance(context);
        // The two applySettings calls are counted under one function name, which gives the count
        // of 2 the usage test expects.
        new VdoPlayerSetting.Builder().build().applySettings(context);
        new VdoPlayerSetting.Builder().build().applySettings(context);
        // Logged as a handled error. The upload is expected to carry the second argument as
        // stack_trace and the first as crash_data.
        Logger.error("csbsf", "something failed");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void run(Class<? extends androidx.work.ListenableWorker> worker) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).build();
        WorkManager.getInstance(context).enqueue(request).getResult().get();
    }

    @Test
    public void usageCountsAreUploadedAndCleared() throws Exception {
        run(ApiUsageDataSyncer.class);
        assertEquals(1, server.usagePosts().size());
        JSONObject fns = new JSONObject(server.usagePosts().get(0)).getJSONObject("fns");
        assertEquals(2, fns.getInt("VdoPlayerSetting.applySettings"));
        assertTrue(repository.getApiUsageData().isEmpty());
    }

    @Test
    public void crashLogsAreUploadedAndCleared() throws Exception {
        run(CrashLogSyncer.class);
        JSONObject log = new JSONArray(server.crashPosts().get(0)).getJSONObject(0);
        assertEquals("something failed", log.getString("stack_trace"));
        assertEquals("csbsf", log.getString("crash_data"));
        assertTrue(log.getBoolean("is_handled"));
        assertTrue(repository.getCrashLogs().isEmpty());
    }

    @Test
    public void refusedUploadKeepsTheStoredRows() throws Exception {
        // Appending a path to the configured telemetry URL sends both uploads somewhere the server
        // refuses, and the stored usage row and crash log must then survive. The property is read
        // before it is changed, so it must already be set when this test runs.
        System.setProperty("aegis.telemetry.url", System.getProperty("aegis.telemetry.url") + "/elsewhere");
        run(ApiUsageDataSyncer.class);
        run(CrashLogSyncer.class);
        // The two applySettings calls stay a single usage row.
        assertEquals(1, repository.getApiUsageData().size());
        assertEquals(1, repository.getCrashLogs().size());
    }
}
