/*
 * Uploads stored crash logs in the background as one JSON array and clears them once the server
 * answers HTTP 200. doWork turns each log into an object that joins the log's own fields with
 * device facts from DeviceInfo, the session id and, when available, localized strings;
 * postCrashLogs then sends the array in a single POST. Every path returns success, so WorkManager
 * does not retry; when the POST fails or gets another code, the logs stay stored for a later run.
 */
package com.ralronia.aegis.workers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.localization.LocalizedStrings;
import com.ralronia.aegis.core.session.SessionManager;
import com.ralronia.aegis.core.net.Platform;
import com.ralronia.aegis.core.storage.OfflineMediaRepository;
import com.ralronia.aegis.core.telemetry.CrashLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashLogSyncer extends Worker {
    private static final String TAG = CrashLogSyncer.class.getCanonicalName();


    public CrashLogSyncer(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Follows the same request flow as the usage upload, against the crash endpoint: the body is
     * written before the status is read, only 200 returns true, and IOExceptions pass up to
     * doWork.
     */
    private boolean postCrashLogs(JSONArray jsonArray) throws IOException {
        String url = Platform.telemetryUrl() + "/api/crash/log";
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");

        OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
        wr.write(jsonArray.toString());
        wr.flush();
        wr.close();

        urlConnection.connect();
        int responseCode = urlConnection.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream response = urlConnection.getInputStream();

            BufferedReader in = new BufferedReader(new InputStreamReader(response));
            String inputLine;
            StringBuilder buffer = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                buffer.append(inputLine);
            }
            in.close();
            String responseString = buffer.toString();
            Log.i(TAG, "response: " + responseString);
            return true;
        } else {
            Log.e(TAG, "error response code = " + responseCode);
        }
        return false;
    }
    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        OfflineMediaRepository repository = OfflineMediaRepository.getInstance(context);
        List<CrashLog> dataList = repository.getCrashLogs();
        @SuppressLint("HardwareIds") String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String packageName = getApplicationContext().getPackageName();
        JSONArray jsonArray = new JSONArray();
        // One upload timestamp is shared by the whole batch; the zone is set to UTC so the literal
        // Z in the pattern holds.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedDate = df.format(new Date());
        JSONObject localizedStrings = null;
        // try to fetch localized strings
        // if strings are not available and exception is raised other log data is preserved
        try {
            localizedStrings = LocalizedStrings.INSTANCE.toJson();
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // Device facts, session id and upload time describe this run, while sdk_version, stack
        // trace, crash time, crash data and the handled flag come from the stored log.
        for (CrashLog crashLog : dataList) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("device_id", deviceId);
                jsonObject.put("package_name", packageName);
                jsonObject.put("sdk_version", crashLog.getSdkVersion());
                jsonObject.put("dev", DeviceInfo.DEVICE);
                jsonObject.put("man", DeviceInfo.MANUFACTURER);
                jsonObject.put("model", DeviceInfo.MODEL);
                jsonObject.put("brand", DeviceInfo.BRAND);
                jsonObject.put("prod", DeviceInfo.PRODUCT);
                jsonObject.put("type", DeviceInfo.deviceType(context));
                jsonObject.put("primary_abi", DeviceInfo.primaryAbi());
                jsonObject.put("secondary_abi", DeviceInfo.secondaryAbi());
                jsonObject.put("is_debug", DeviceInfo.isDebug(context));
                jsonObject.put("is_signed", DeviceInfo.isSigned(context));
                jsonObject.put("vendor", DeviceInfo.installerName(context));
                jsonObject.put("api_level", Build.VERSION.SDK_INT);
                jsonObject.put("stack_trace", crashLog.getStackTrace());
                jsonObject.put("crash_time", crashLog.getCrashTime());
                jsonObject.put("crash_data", crashLog.getCrashData());
                jsonObject.put("upload_time", formattedDate);
                jsonObject.put("is_handled", crashLog.isHandled());
                jsonObject.put("sdkSessionId", SessionManager.getInstance().getSessionId());
                if(localizedStrings != null){
                    // The same localized-strings object is attached to every log in the batch and
                    // omitted entirely when fetching it failed.
                    jsonObject.put("toolkit", localizedStrings);
                }
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        // Reached when nothing is stored or every object failed to build; nothing is posted or
        // cleared.
        if (jsonArray.length() == 0) {
            return Result.success();
        }
        try {
            boolean postDataSuccess = postCrashLogs(jsonArray);
            if (postDataSuccess) {
                repository.clearCrashLogs();
            }
            return Result.success();
        } catch (IOException e) {
            // An IOException leaves the stored logs in place for a later run.
            Log.e(TAG, e.getLocalizedMessage());
            return Result.success();
        }
    }
}
