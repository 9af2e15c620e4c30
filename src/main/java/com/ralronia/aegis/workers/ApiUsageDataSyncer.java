/*
 * Uploads stored API call counts in the background and clears them once the server accepts them.
 * doWork reads the counts from OfflineMediaRepository, builds one JSON object with a
 * "class.method" to count map plus device and app details, and hands it to postUsageData. The
 * stored counts are cleared only when that POST returns HTTP 200; otherwise they stay for a later
 * run. Every path returns success, so WorkManager does not retry a failed upload.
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

import com.ralronia.aegis.core.logging.Logger;
import com.ralronia.aegis.core.net.Platform;
import com.ralronia.aegis.core.storage.OfflineMediaRepository;
import com.ralronia.aegis.core.telemetry.ApiUsage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUsageDataSyncer extends Worker {
    private static final String TAG = ApiUsageDataSyncer.class.getCanonicalName();

    public ApiUsageDataSyncer(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Writes the JSON body before reading the status; getOutputStream already opens the
     * connection, so the later connect call has no effect. Only 200 counts as success, so 201 or
     * 204 return false and the data is kept. The response body is read only to be logged, and
     * network errors propagate to doWork as IOException.
     */
    private boolean postUsageData(JSONObject jsonObject) throws IOException {
        String url = Platform.telemetryUrl() + "/api/usage/log/";
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");

        OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
        wr.write(jsonObject.toString());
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
        OfflineMediaRepository repository = OfflineMediaRepository.getInstance(getApplicationContext());
        List<ApiUsage> dataList = repository.getApiUsageData();

        JSONObject jsonObject = new JSONObject();
        JSONObject items = new JSONObject();

        // Entries with the same class and method share one key, so a later count replaces an
        // earlier one rather than adding to it; an entry whose put fails is logged and left out.
        for (ApiUsage usage : dataList) {
            try {
                items.put(String.format("%s.%s", usage.getClassName(), usage.getMethodName()), usage.count);
            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }
        // Checked after the loop, yet with an empty list nothing is posted or cleared.
        if (dataList.size() == 0) {
            return Result.success();
        }
        @SuppressLint("HardwareIds") String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String packageName = getApplicationContext().getPackageName();
        try {
            jsonObject.put("device_id", deviceId);
            jsonObject.put("package_name", packageName);
            jsonObject.put("sdk_version", "1.28.11");
            jsonObject.put("os", "android");
            jsonObject.put("device_type", DeviceInfo.deviceType(context));
            jsonObject.put("api_level", Build.VERSION.SDK_INT);
            jsonObject.put("fns", items);
        } catch (JSONException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
        try {
            boolean postDataSuccess = postUsageData(jsonObject);
            if (postDataSuccess) {
                repository.clearApiUsageData();
            }
            return Result.success();
        } catch (IOException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return Result.success();
        }
    }
}
