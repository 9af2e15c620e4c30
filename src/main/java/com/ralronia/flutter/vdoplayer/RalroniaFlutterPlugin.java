/*
 * Android side of a Flutter plugin that connects Dart calls to the video SDK for playback
 * settings, precaching, download options and offline downloads. When attached to the engine it
 * opens a main method channel, registers two platform view factories and sets up four further
 * channels, each with a handler that reads a map of arguments, calls the SDK, and sends results or
 * events back over that same channel. The download-event listener is created while the channels
 * are set up and removed again on engine detach. The UI view factory is given the current activity
 * whenever an activity attaches or detaches.
 */
package com.ralronia.flutter.vdoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.VdoPlayerSetting;
import com.ralronia.aegis.player.cache.Config;
import com.ralronia.aegis.player.cache.VdoPreCacheManager;
import com.ralronia.flutter.vdoplayer.offline.VdoDownloader;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the engine plugin, the handler for the main channel and an activity observer, so one
 * instance owns all channel setup for an engine.
 */
public class RalroniaFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

  /**
   * Main channel; its handler is cleared on engine detach so no more Dart calls reach this
   * instance.
   */
  private MethodChannel channel;

  FlutterPlugin.FlutterPluginBinding flutterPluginBinding;

  /**
   * Holds the current host activity; set on attach and reattach, cleared on detach.
   */
  private Activity activity = null;

  /**
   * Kept as a field, unlike the plain player view factory, so the activity callbacks can pass it
   * the current activity.
   */
  VdoPlayerUiPlatformViewFactory vdoPlayerUiPlatformViewFactory;

  /**
   * One listener instance per engine attach; the same object is added, removed, and removed again
   * on detach, so removal matches the earlier add.
   */
  private VdoDownloadManager.EventListener eventListener;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // Channel name must match the one used on the Dart side.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.ralronia.flutter");
    channel.setMethodCallHandler(this);

    this.flutterPluginBinding = flutterPluginBinding;

    // Each factory is registered under the view type string that Dart uses to create that kind of
    // platform view.
    flutterPluginBinding.getPlatformViewRegistry()
            .registerViewFactory("com.ralronia.flutter/vdoplayerview", new VdoPlayerPlatformViewFactory(flutterPluginBinding.getBinaryMessenger(), null));
    vdoPlayerUiPlatformViewFactory = new VdoPlayerUiPlatformViewFactory(flutterPluginBinding.getBinaryMessenger(), null);
    flutterPluginBinding.getPlatformViewRegistry()
            .registerViewFactory("com.ralronia.flutter/vdoplayerui", vdoPlayerUiPlatformViewFactory);

    configureOptionDownloader(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());

    // This setup assigns eventListener, which onDetachedFromEngine later depends on, so it must
    // run during attach.
    configureVdoDownloadChannels(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());

    configureVdoPlayerSetting(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());

    configureVdoPlayerPrecaching(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Only one method is handled here; any other name gets notImplemented, which Flutter reports
    // on the Dart side as a MissingPluginException.
    if (call.method.equals("getNativeAndroidLibraryVersion")) {
      result.success("2.7.8");
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    // The downloader is a singleton fetched by application context, so it can outlive this engine;
    // removing the listener stops events from being sent to a channel that is being torn down.
    VdoDownloader.getInstance(binding.getApplicationContext()).removeEventListener(eventListener);
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    this.activity = binding.getActivity();
    // The UI factory needs an activity for the views it creates, so each new activity is passed
    // on.
    this.vdoPlayerUiPlatformViewFactory.setActivity(this.activity);
  }

  @Override
  public void onDetachedFromActivity() {
    this.activity = null;
    this.vdoPlayerUiPlatformViewFactory.setActivity(null);
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    // Reuses the attach logic so that the factory receives the new activity after a configuration
    // change.
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }


  // PLAYBACK SETTINGS

  private void configureVdoPlayerSetting(Context applicationContext, BinaryMessenger binaryMessenger) {
    // Handles only applyVdoPlaybackSettings; calls with other method names are ignored.
    MethodChannel methodChannel = new MethodChannel(binaryMessenger, "com.ralronia.flutter.vdo_player_settings");
    methodChannel.setMethodCallHandler((call, result) -> {
      if (call.method.equals("applyVdoPlaybackSettings")) {
        // If the call has no arguments, nothing is applied or stored.
        HashMap<String, Object> argumentsMap = (HashMap<String, Object>) call.arguments;
        if (argumentsMap != null) {
          // The cast unboxes an Integer, so a missing maxBufferMs key throws NullPointerException.
          int maxBufferMs = (int) argumentsMap.get("maxBufferMs");
          String vdoPlaybackMode = (String) argumentsMap.get("vdoPlaybackMode");
          // Any mode string that is not recognised falls back to DEFAULT.
          VdoPlayerSetting.VdoPlaybackMode vdoPlaybackModeObj = getVdoPlaybackMode(vdoPlaybackMode);
          // Settings are built and then applied against the application context, not an activity.
          new VdoPlayerSetting.Builder()
                  .setMaxBufferMs(maxBufferMs)
                  .setPlaybackBehavior(vdoPlaybackModeObj)
                  .build()
                  .applySettings(applicationContext);

          // Stores the raw Dart-side mode string rather than the enum, so anyone reading it back
          // has to map it again through getVdoPlaybackMode.
          SharedPreferences sharedPref = applicationContext.getSharedPreferences("com.ralronia.flutter.sharedprefs", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = sharedPref.edit();
          editor.putString("vdoPlaybackMode", vdoPlaybackMode).apply();
        }
      }
    });
  }


  // VDO PLAYER PRECACHING

  private void configureVdoPlayerPrecaching(Context applicationContext, BinaryMessenger binaryMessenger) {
    MethodChannel methodChannel = new MethodChannel(binaryMessenger, "com.ralronia.flutter.vdo_player_precaching");
    methodChannel.setMethodCallHandler((call, result) -> {
      if (call.method.equals("vdoPlayerPreCaching")) {
        HashMap<String, Object> argumentsMap = (HashMap<String, Object>) call.arguments;
        // mediaId is required; without it the request is silently dropped.
        if (argumentsMap != null && argumentsMap.containsKey("mediaId")) {
          String mediaId = (String) argumentsMap.get("mediaId");
          String languageCode = argumentsMap.containsKey("vdoLanguageCode") ?
                  (String) argumentsMap.get("vdoLanguageCode"): null;
          String customPlayerId = argumentsMap.containsKey("vdoCustomPlayerId") ?
                  (String) argumentsMap.get("vdoCustomPlayerId") : null;
          // -1 marks that no cache size was given, so the Config keeps its own default; for
          // example, 200 sets a 200 MB cache.
          int cacheSizeInMb = argumentsMap.containsKey("cacheSizeInMb") ?
                  (int) argumentsMap.get("cacheSizeInMb") : -1;
          Config config = new Config();
          if (cacheSizeInMb != -1) {
            config.setCacheSize(cacheSizeInMb);
          }
          // Language and custom player id may be null when their keys are absent.
          VdoPreCacheManager.getInstance(applicationContext, config)
                  .cacheVideo(mediaId, customPlayerId, languageCode);
        }
      }
    });
  }

  /**
   * Exact, case-sensitive match on Dart enum strings: null or "VdoPlaybackMode.other" gives
   * DEFAULT, and "VdoPlaybackMode.continuePlaybackOnAppExit" gives CONTINUE_PLAYBACK_ON_APP_EXIT.
   */
  public static VdoPlayerSetting.VdoPlaybackMode getVdoPlaybackMode(String mode) {
    VdoPlayerSetting.VdoPlaybackMode vdoPlaybackMode = VdoPlayerSetting.VdoPlaybackMode.DEFAULT;
    if (mode != null && mode.equals("VdoPlaybackMode.continuePlaybackOnBackPress")) {
      vdoPlaybackMode = VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS;
    } else if (mode != null && mode.equals("VdoPlaybackMode.continuePlaybackOnAppExit")) {
      vdoPlaybackMode = VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT;
    }
    return vdoPlaybackMode;
  }


  // OPTIONS DOWNLOADER

  private void configureOptionDownloader(Context applicationContext, BinaryMessenger binaryMessenger) {
    MethodChannel methodChannel = new MethodChannel(binaryMessenger, "com.ralronia.flutter.option_downloader");

    // One callback is shared by every request on this channel; outcomes reach Dart as separate
    // invokeMethod calls, not as replies to the original call.
    OptionsDownloader.Callback cb =  new OptionsDownloader.Callback() {
      @Override
      public void onOptionsReceived(DownloadOptions options) {
        Map<String, Object> argsMap = new HashMap<>();
        // Options are turned into plain maps so the standard codec can send them.
        argsMap.put("downloadOptions", MessageUtils.downloadOptionsMap(options));
        methodChannel.invokeMethod("onOptionsReceived", argsMap);
      }
      @Override
      public void onOptionsNotReceived(ErrorDescription errorDescription) {
          Map<String, Object> argsMap = new HashMap<>();
          argsMap.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
          methodChannel.invokeMethod("onOptionsNotReceived", argsMap);
      }
    };
    // A single downloader serves both download methods, which is what lets the cancel case act on
    // a request started earlier.
    final OptionsDownloader optionsDownloader = new OptionsDownloader(applicationContext);
    methodChannel.setMethodCallHandler((call, result) -> {
      HashMap<String, Object> arguments;
      switch (call.method) {
        case "downloadOptionsWithOtp":
          arguments = (HashMap<String, Object> ) call.arguments;
          String otp = (String) arguments.get("otp");
          String playbackInfo = (String) arguments.get("playbackInfo");
          String customPlayerId = (String) arguments.get("customPlayerId");
          // otp and playbackInfo are required; customPlayerId may be null.
          if (otp != null && playbackInfo != null) {
            optionsDownloader.downloadOptionsWithOtp(otp, playbackInfo, customPlayerId, cb);
          }
          break;
        case "downloadOptionsWithToken":
          arguments = (HashMap<String, Object> ) call.arguments;
          String token = (String) arguments.get("token");
          // Dart sends the media id under the key "videoId".
          String mediaId = (String) arguments.get("videoId");
          customPlayerId = (String) arguments.get("customPlayerId");
          if (token != null && mediaId != null) {
            optionsDownloader.downloadOptionsWithToken(token, mediaId, customPlayerId, cb);
          }
          break;
        case "cancel":
          optionsDownloader.cancel();
          break;
      }
    });
  }


  // DOWNLOAD MANAGER

  private void configureVdoDownloadChannels(Context applicationContext, BinaryMessenger binaryMessenger) {
    // Channel for queued offline downloads, queries, and the download event stream.
    MethodChannel downloadMethodChannel = new MethodChannel(binaryMessenger, "com.ralronia.flutter.video_downloader");

    final VdoDownloader vdoDownloader = VdoDownloader.getInstance(applicationContext);

    // Each event sends the media id plus a status map to Dart under the same method name;
    // onDeleted sends only the media id because there is no status for it.
    eventListener = new VdoDownloadManager.EventListener() {
      @Override
      public void onQueued(String mediaId, DownloadStatus downloadStatus) {
        HashMap<String, Object> argsMap = new HashMap<>();
        argsMap.put("mediaId", mediaId);
        argsMap.put("downloadStatus", MessageUtils.downloadStatusMap(downloadStatus));
        downloadMethodChannel.invokeMethod("onQueued", argsMap);
      }
      @Override
      public void onChanged(String mediaId, DownloadStatus downloadStatus) {
        HashMap<String, Object> argsMap = new HashMap<>();
        argsMap.put("mediaId", mediaId);
        argsMap.put("downloadStatus", MessageUtils.downloadStatusMap(downloadStatus));
        downloadMethodChannel.invokeMethod("onChanged", argsMap);
      }
      @Override
      public void onCompleted(String mediaId, DownloadStatus downloadStatus) {
        HashMap<String, Object> argsMap = new HashMap<>();
        argsMap.put("mediaId", mediaId);
        argsMap.put("downloadStatus", MessageUtils.downloadStatusMap(downloadStatus));
        downloadMethodChannel.invokeMethod("onCompleted", argsMap);
      }
      @Override
      public void onFailed(String mediaId, DownloadStatus downloadStatus) {
        HashMap<String, Object> argsMap = new HashMap<>();
        argsMap.put("mediaId", mediaId);
        argsMap.put("downloadStatus", MessageUtils.downloadStatusMap(downloadStatus));
        downloadMethodChannel.invokeMethod("onFailed", argsMap);
      }
      @Override
      public void onDeleted(String mediaId) {
        HashMap<String, Object> argsMap = new HashMap<>();
        argsMap.put("mediaId", mediaId);
        downloadMethodChannel.invokeMethod("onDeleted", argsMap);
      }
    };

    downloadMethodChannel.setMethodCallHandler((call, result) -> {
      switch (call.method) {
        case "enqueue":
          HashMap<String, Object> argumentsMap = (HashMap<String, Object>) call.arguments;
          // Expected nesting is arguments → downloadSelections → downloadOptions; if any level is
          // missing, the later get calls throw NullPointerException.
          HashMap<String, Object> requestMap = (HashMap<String, Object>)
                  argumentsMap.get("arguments");
          HashMap<String, Object> downloadSelectionsMap = (HashMap<String, Object>) requestMap
                  .get("downloadSelections");
          HashMap<String, Object> downloadOptionsMap = (HashMap<String, Object>) downloadSelectionsMap
                  .get("downloadOptions");

          // Credentials for a fresh options fetch are read from the options map that Dart sent
          // back.
          String otp = (String) downloadOptionsMap.get("otp");
          String oldPlaybackToken = (String) downloadOptionsMap.get("token");
          String mediaId = (String) downloadOptionsMap.get("mediaId");
          String playbackInfo = (String) downloadOptionsMap.get("playbackInfo");
          String customPlayerId = (String) downloadOptionsMap.get("customPlayerId");

          // A separate callback is made for each enqueue call, capturing this call's requestMap
          // and result.
          OptionsDownloader.Callback callback = new OptionsDownloader.Callback() {
            @Override
            public void onOptionsReceived(DownloadOptions downloadOptions) {
              // The map is parsed against the freshly fetched options only to recover the selected
              // track indices, which are then combined with those options in a new request.
              DownloadRequest request = MessageUtils.downloadRequestFromMap(downloadOptions, requestMap);

              vdoDownloader.enqueue(new DownloadRequest.Builder(new DownloadSelections(downloadOptions, request.downloadSelections.selectedTrackIndices))
                      .build());
            }

            // A failure to fetch options answers the enqueue call with the error.
            @Override
            public void onOptionsNotReceived(ErrorDescription errorDescription) {
              // The numeric error code is sent as a string code, with the full error map as
              // details.
              result.error(String.valueOf(errorDescription.errorCode), errorDescription.errorMsg,
                      MessageUtils.errorInfoMap(errorDescription));
            }
          };

          // OTP is preferred: for example, otp "" with a token and mediaId set takes the token
          // branch, and if neither pair is usable no options are fetched.
          if (otp != null && !otp.isEmpty() && playbackInfo != null) {
            // A new downloader is made for each enqueue, separate from the option_downloader
            // channel's instance, so that channel's cancel is not called on it.
            OptionsDownloader optionsDownloader = new OptionsDownloader(applicationContext);
            optionsDownloader.downloadOptionsWithOtp(otp, playbackInfo, customPlayerId, callback);
          } else if (oldPlaybackToken != null && !oldPlaybackToken.isEmpty() && mediaId != null) {
            OptionsDownloader optionsDownloader = new OptionsDownloader(applicationContext);
            optionsDownloader.downloadOptionsWithToken(oldPlaybackToken, mediaId, customPlayerId, callback);
          }
          break;

        case "query":
          argumentsMap = (HashMap<String, Object>) call.arguments;
          List<String> mediaIds = (List<String>) argumentsMap.get("mediaIds");
          // Status filters come as integers under the key "statues", and size() is called on the
          // list without a null check.
          List<Integer> statusFilters = (List<Integer>) argumentsMap.get("statues");

          // Copied into an int array because the status filter takes primitive ints.
          int[] statusFiltersArr = new int[statusFilters.size()];
          for (int i = 0; i < statusFilters.size(); i++) {
            statusFiltersArr[i] = statusFilters.get(i);
          }
          VdoDownloadManager.Query queryObj = new VdoDownloadManager.Query();
          // Each filter is set only when it has entries.
          if (mediaIds != null && mediaIds.size() > 0) {
            queryObj.setFilterByMediaId(mediaIds.toArray(new String[0]));
          }
          if (statusFiltersArr.length > 0) {
            queryObj.setFilterByStatus(statusFiltersArr);
          }
          // The reply is sent asynchronously from the query callback as a list of status maps.
          vdoDownloader.query(queryObj, statusList -> {
            List<Map<String, Object>> statusMaps = new ArrayList<>();
            for (DownloadStatus status: statusList) {
              statusMaps.add(MessageUtils.downloadStatusMap(status));
            }
            result.success(statusMaps);
          });
          break;

        case "addEventListener":
          // Registers the same shared listener instance that onDetachedFromEngine removes.
          vdoDownloader.addEventListener(eventListener);
          break;

        case "removeEventListener":
          vdoDownloader.removeEventListener(eventListener);
          break;

        case "remove":
          // For remove, resume and stop, the call argument is the bare media id string.
          vdoDownloader.remove((String) call.arguments);
          break;

        case "resumeDownload":
          vdoDownloader.resumeDownload((String) call.arguments);
          break;

        case "stopDownload":
          vdoDownloader.stopDownload((String) call.arguments);
          break;
        case "isExpired":
          // Looks up the stored status for a single media id.
          final VdoDownloadManager.Query query = new VdoDownloadManager.Query()
                  .setFilterByMediaId((String) call.arguments);
          vdoDownloader.query(query, statusList -> {
            // A media id with no download record is reported as not expired.
            if (statusList.isEmpty()) {
              result.success(false);
            } else {
              DownloadStatus status = statusList.get(0);
              // Only the first matching status is checked; isExpired needs the application
              // context.
              result.success(status.isExpired(applicationContext));
            }
          });

          break;
      }
    });
  }
}
