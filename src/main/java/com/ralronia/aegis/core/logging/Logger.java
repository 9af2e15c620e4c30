/*
 * Sends each error to Android's log and, once the SDK's SQLite store exists, also saves it there
 * as a handled CrashLog with a UTC timestamp.
 */
package com.ralronia.aegis.core.logging;

import android.util.Log;

import com.ralronia.aegis.core.storage.OfflineMediaRepository;
import com.ralronia.aegis.core.telemetry.CrashLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The SDK's log: errors go to Android's log and are kept as handled crash logs for upload.
 */
public final class Logger {
    public static final String SDK_VERSION = "1.28.11";

    public static void error(String tag, String message) {
        Log.e(tag, message);
        // The no-argument getInstance never opens the store. Errors logged before any SDK call has
        // created it reach only logcat.
        OfflineMediaRepository repository = OfflineMediaRepository.getInstance();
        if (repository != null) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // The 'Z' is a literal, and it is correct only because the zone is set to UTC.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The message goes in the stack-trace slot and the tag in the crash-data slot, and the
            // log is always marked handled.
            repository.addCrashLog(new CrashLog(SDK_VERSION, message, df.format(new Date()), tag, true));
        }
    }
}
