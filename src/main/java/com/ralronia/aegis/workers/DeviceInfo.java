/*
 * Static helpers that gather device and app facts for the telemetry uploads. The Build strings are
 * read once at class load and, like the installer name, pass through nullToDefault, so a missing
 * or empty value shows as a marker string instead of null or "". ABI lookups fall back to marker
 * strings on failure, while isDebug, isSigned, deviceType and installerName read the given
 * Context.
 */
package com.ralronia.aegis.workers;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;

abstract class DeviceInfo {

    /**
     * Fixed when the class loads and unchanged for the life of the process.
     */
    public static final String MANUFACTURER = nullToDefault(Build.MANUFACTURER);
    public static final String BRAND = nullToDefault(Build.BRAND);
    public static final String MODEL = nullToDefault(Build.MODEL);
    public static final String DEVICE = nullToDefault(Build.DEVICE);
    public static final String PRODUCT = nullToDefault(Build.PRODUCT);


    private static String nullToDefault(String str) {
        if (str == null) {
            str = "NULLSTR";
        } else if (str.isEmpty()) {
            str = "EMPTYSTR";
        }
        return str;
    }

    /**
     * Caps a value at endIndex characters: "arm64-v8a" with 20 stays whole, while a 25-character
     * name keeps its first 20. A null value gives "NULLSTR" and a non-positive index
     * "INVALIDINDEX".
     */
    private static String truncate(String str, int endIndex) {
        if (str == null) return "NULLSTR";
        if (endIndex <= 0) return "INVALIDINDEX";
        return str.substring(0, Math.min(str.length(), endIndex));
    }

    static String primaryAbi() {
        String abi = null;
        try {
            // API 22 and above read SUPPORTED_ABIS, older releases the CPU_ABI field; any
            // exception leaves abi null, which truncate turns into "NULLSTR".
            abi = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        } catch (Exception ignored) {
        }
        return truncate(abi, 20);
    }

    static String secondaryAbi() {
        String abi = null;
        try {
            // On a device listing only one ABI, SUPPORTED_ABIS[1] throws, so the secondary ABI
            // reports "NULLSTR".
            abi = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) ? Build.SUPPORTED_ABIS[1] : Build.CPU_ABI2;
        } catch (Exception ignored) {
        }
        return truncate(abi, 20);
    }

    static boolean isDebug(Context context) {
        if (context == null) {
            return true;
        }

        try {
            // Reads the DEBUG flag of the app's generated BuildConfig class by reflection; a null
            // context, a missing class or field, or any other failure reports true.
            Class<?> buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
            return buildConfig.getField("DEBUG").getBoolean(null);
        } catch (Exception ignored) {
        }
        return true;
    }

    private static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    static boolean isSigned(Context context) {
        if (context == null) {
            return false;
        }
        // Reports signed when the app's debuggable flag is clear; a null context gives false.
        return !((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    static String deviceType(Context context) {
        String type = "mobile";
        // Only the television UI mode is told apart; every other mode, watches and cars included,
        // is reported as mobile.
        if (isTelevision(context)) {
            type = "television";
        }
        return type;
    }


    static String installerName(Context context) {
        String installerPackage;
        try {
            String myPackageName = context.getPackageName();
            // A null installer becomes "NULLSTR", and any exception gives "NA".
            installerPackage = context.getPackageManager().getInstallerPackageName(myPackageName);
            installerPackage = nullToDefault(installerPackage);
        } catch (Exception ignored) {
            installerPackage = "NA";
        }
        return installerPackage;
    }

}
