/*
 * Declares string constants shared across the package. Fields of an interface are implicitly
 * public, static and final, so the modifiers here only repeat the defaults, and any class can read
 * them as Constant.NAME.
 */
package com.ralronia.flutter.vdoplayer;

public interface Constant {
    public static final String VDO_PLAYER_VIEW_TYPE = "com.ralronia.flutter/vdoplayerview";
    public static final String VDO_PLAYER_UI_VIEW_TYPE = "com.ralronia.flutter/vdoplayerui";
    public static final String VDO_FLUTTER_MAIN_CHANNEL = "com.ralronia.flutter";
    public static final String VDO_PLAYER_SETTING_CHANNEL = "com.ralronia.flutter.vdo_player_settings";
    public static final String VDO_PLAYER_PRECACHING_CHANNEL = "com.ralronia.flutter.vdo_player_precaching";
    public static final String VDO_OFFLINE_OPTION_DOWNLOADER_CHANNEL = "com.ralronia.flutter.option_downloader";
    public static final String VDO_OFFLINE_VIDEO_DOWNLOADER_CHANNEL = "com.ralronia.flutter.video_downloader";

    /**
     * These values are short key strings rather than package-style names. Each is compared by its
     * content wherever it is used, so editing a value changes behaviour for every reader of the
     * constant, while renaming the field does not.
     */
    public static final String VDO_SHARED_PREFS = "com.ralronia.flutter.sharedprefs";
    public static final String VDO_MEDIA_ID = "mediaId";
    public static final String VDO_LANGUAGE_CODE = "vdoLanguageCode";
    public static final String VDO_CUSTOM_PLAYER_ID = "vdoCustomPlayerId";
    public static final String VDO_MAX_BUFFER_MS = "maxBufferMs";
    public static final String VDO_PRECACHING_CACHE_SIZE_MB = "cacheSizeInMb";
    public static final String VDO_PLAYBACK_MODE = "vdoPlaybackMode";
}
