/*
 * Tests the offline storage sheet against a local platform server holding three media. setUp
 * downloads two media, pre-caches two and ages the last-played times. The test opens the sheet
 * with m1 as the playing media, checks the counts and sizes shown, deletes everything, and checks
 * that m1 survives until its delayed deletion job is released.
 */
package com.ralronia.aegis.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.storage.OfflineMediaRepository;
import com.ralronia.aegis.player.cache.Config;
import com.ralronia.aegis.player.cache.VdoPreCacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.widget.TextView;

import java.io.File;
import java.util.List;

import platform.PlatformServer;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class OfflineStorageSheetTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();
    private PlatformServer server;
    private OfflineMediaRepository repository;

    @Before
    public void setUp() throws Exception {
        server = Host.server(Host.sampleMedia("m1"), Host.sampleMedia("m2"), Host.sampleMedia("m3"));
        // Set up before the downloads and the sheet use WorkManager, so their jobs reach the test
        // instance that the test driver later controls; the synchronous executor runs work as soon
        // as it is due.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        repository = OfflineMediaRepository.getInstance(context);
        Host.download(context, Host.options(context, server, "m1", 60000));
        Host.download(context, Host.options(context, server, "m2", 60000));
        // m1, the playing media, is pre-cached as well as downloaded, so the sheet lists it twice.
        VdoPreCacheManager.getInstance(context, new Config()).cacheVideo("m3", null, null);
        VdoPreCacheManager.getInstance(context, new Config()).cacheVideo("m1", null, null);
        // cacheVideo returns before its work is done on the manager's own thread, so the test
        // waits for both cache rows. The new Config keeps the 100 MB limit, and with no language
        // each row holds at most one 512 KiB track, so eviction removes neither.
        Host.await(() -> repository.getAll(OfflineMediaRepository.CACHED_MEDIA, null).size() == 2);
        // m1 was last played 10 days ago and m2 40 days ago, so only m2 is past the 30-day mark;
        // no time is set for m3.
        repository.setLastPlayedTime("m1", System.currentTimeMillis() - 10 * DAY);
        repository.setLastPlayedTime("m2", System.currentTimeMillis() - 40 * DAY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(OfflineStorageSheet sheet, int id) {
        return ((TextView) sheet.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void showsSavedMediaAndDefersDeletingThePlayingOne() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OfflineStorageSheet sheet = new OfflineStorageSheet();
        Bundle arguments = new Bundle();
        arguments.putString("current_playing_media_id", "m1");
        sheet.setArguments(arguments);
        sheet.show(activity.getSupportFragmentManager(), "sheet");
        // The count, two downloads plus two cache rows, is awaited before the other fields are
        // read, so every assertion sees the finished totals.
        Host.await(() -> sheet.getView() != null && text(sheet, R.id.saved_files_count_text).equals("4"));
        assertEquals("4", text(sheet, R.id.saved_files_count_text));
        assertEquals("3 videos", text(sheet, R.id.delete_unused_7_days_count_text));
        assertEquals("1 video", text(sheet, R.id.delete_unused_30_days_count_text));
        assertEquals("1.1 MB", text(sheet, R.id.used_space_size_text));
        assertEquals("878.9 KB", text(sheet, R.id.delete_unused_7_days_size_text));
        assertEquals("Clear offline videos", text(sheet, R.id.title_text));

        sheet.requireView().findViewById(R.id.delete_all_button).performClick();
        // After deleting all, m1's download stays behind along with one cache row, while m2's
        // download folder is gone from files storage.
        Host.await(() -> repository.getAll(OfflineMediaRepository.DOWNLOADS, null).size() == 1
                && repository.getAll(OfflineMediaRepository.CACHED_MEDIA, null).size() == 1);
        // The shown count drops to 0 while one download and one cache row are still stored.
        assertEquals("0", text(sheet, R.id.saved_files_count_text));
        assertEquals("m1", repository.getAll(OfflineMediaRepository.DOWNLOADS, null).get(0).getAsString("media_id"));
        assertTrue(repository.getDeletedMediaIds().contains("m1"));
        assertFalse(new File(context.getFilesDir(), "vdo_offline/m2").exists());

        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosByTag("deletingSavedMedia_m1").get();
        // Releasing the initial delay of the job tagged for m1 lets it run now; afterwards no
        // download, cache row or deleted mark is left.
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.get(0).getId());
        Host.await(() -> repository.getAll(OfflineMediaRepository.DOWNLOADS, null).isEmpty());
        assertTrue(repository.getAll(OfflineMediaRepository.DOWNLOADS, null).isEmpty());
        assertTrue(repository.getAll(OfflineMediaRepository.CACHED_MEDIA, null).isEmpty());
        assertTrue(repository.getDeletedMediaIds().isEmpty());
    }
}
