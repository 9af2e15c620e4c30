/*
 * Flattens a VdoInitParams into a map with top-level source fields and a nested "embedInfoOptions"
 * map. Clip and resume values go under startPosition, endPosition and resumePosition, and mediaUrl
 * and licenseUrl sit inside the options. EmbedInfoToVdoInitParams reads startTimeMs, endTimeMs and
 * resumeTimeMs instead, and looks for the URLs at the top level. Null fields are stored as null
 * values.
 */
package com.ralronia.flutter.vdoplayer;

import com.ralronia.aegis.player.VdoInitParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VdoInitParamsToMap {

	public static Map<String, Object> convert(VdoInitParams vdoInitParams) {
		Map<String, Object> embedInfo = new HashMap<>();
		embedInfo.put("mediaId", vdoInitParams.mediaId);
		embedInfo.put("playbackInfo", vdoInitParams.playbackInfo);
		embedInfo.put("otp", vdoInitParams.otp);
		embedInfo.put("offline", vdoInitParams.offlinePlayback);
		Map<String, Object> embedInfoOptions = new HashMap<>();
		embedInfoOptions.put("preferredCaptionsLanguage", vdoInitParams.preferredCaptionsLanguage);
		embedInfoOptions.put("startPosition", vdoInitParams.startTimeMs);
		embedInfoOptions.put("endPosition", vdoInitParams.endTimeMs);
		embedInfoOptions.put("resumePosition", vdoInitParams.resumeTimeMs);
		embedInfoOptions.put("maxVideoBitrateKbps", vdoInitParams.maxVideoBitrateKbps);
		// Arrays.asList is given a String[], so a null techOverride throws NullPointerException.
		// The list is copied into a new ArrayList.
		embedInfoOptions.put("techOverride", new ArrayList<>(Arrays.asList(vdoInitParams.techOverride)));
		embedInfoOptions.put("disableAnalytics", vdoInitParams.disableAnalytics);
		embedInfoOptions.put("autoplay", vdoInitParams.autoplay);
		embedInfoOptions.put("forceLowestBitrate", vdoInitParams.forceLowestBitrate);
		embedInfoOptions.put("forceHighestSupportedBitrate", vdoInitParams.forceHighestSupportedBitrate);
		embedInfoOptions.put("allowAutoResume", vdoInitParams.isAutoResumeEnabled);
		embedInfoOptions.put("configMap", vdoInitParams.configMap);
		embedInfoOptions.put("customPlayerId", vdoInitParams.customPlayerId);
		embedInfoOptions.put("mediaUrl", vdoInitParams.mediaUrl);
		embedInfoOptions.put("licenseUrl", vdoInitParams.licenseUrl);
		embedInfo.put("embedInfoOptions", embedInfoOptions);
		return embedInfo;
	}
}
