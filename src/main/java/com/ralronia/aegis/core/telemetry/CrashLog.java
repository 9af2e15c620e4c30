/*
 * Holds one crash_logs row unchanged. The constructor's parameters come in the same order as that
 * table's columns. Logger puts the error message in stackTrace and the log tag in crashData.
 */
package com.ralronia.aegis.core.telemetry;

/**
 * One error the SDK recorded for upload.
 */
public class CrashLog {
    private final String sdkVersion;
    private final String stackTrace;
    private final String crashTime;
    private final String crashData;
    /**
     * This is stored in the database as 1 or 0.
     */
    private final boolean handled;

    public CrashLog(String sdkVersion, String stackTrace, String crashTime, String crashData, boolean handled) {
        this.sdkVersion = sdkVersion;
        this.stackTrace = stackTrace;
        this.crashTime = crashTime;
        this.crashData = crashData;
        this.handled = handled;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public String getCrashTime() {
        return crashTime;
    }

    public String getCrashData() {
        return crashData;
    }

    public boolean isHandled() {
        return handled;
    }
}
