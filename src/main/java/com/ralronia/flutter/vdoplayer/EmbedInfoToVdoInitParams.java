/*
 * Turns a string-keyed map into a VdoInitParams through its builder. It first picks one source
 * mode: offline playback by media id, a token with a video id when "otp" is absent or null, or
 * otherwise an otp with playbackInfo. It then applies optional media and license URLs, and then
 * each non-null entry of the nested "embedInfoOptions" map. The map is kept from construction and
 * read only inside convert, which starts a fresh builder on each call.
 */
package com.ralronia.flutter.vdoplayer;

import com.ralronia.aegis.player.VdoInitParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class EmbedInfoToVdoInitParams {
	private final Map<String, Object> embedInfo;
	public EmbedInfoToVdoInitParams(Map<String, Object> embedInfo) {
		this.embedInfo = embedInfo;
	}

	public VdoInitParams convert() {

		final VdoInitParams.Builder builder = new VdoInitParams.Builder();
		// "offline" must be present and hold a Boolean. A missing key yields null and unboxing
		// throws NullPointerException, and any other type throws ClassCastException.
		boolean isOfflineVideo = (boolean)embedInfo.get("offline");
		if (isOfflineVideo) {
			builder.setOfflinePlayback((String)embedInfo.get("mediaId"));
		} else if (!embedInfo.containsKey("otp") || embedInfo.get("otp") == null) {
			// token and video id
			builder.setToken((String)embedInfo.get("token"));
			builder.setVideoId((String)embedInfo.get("mediaId"));
		} else {
			// otp playbackInfo
			builder.setOtp((String)embedInfo.get("otp"));
			builder.setPlaybackInfo((String)embedInfo.get("playbackInfo"));
		}

		// When both URLs are non-null the two-argument form is used, and when only mediaUrl is
		// non-null the one-argument form is used. A licenseUrl without a mediaUrl is ignored.
		if (embedInfo.containsKey("mediaUrl") && embedInfo.containsKey("licenseUrl") &&
				embedInfo.get("mediaUrl") != null && embedInfo.get("licenseUrl") != null) {
			builder.configureMediaSource((String) embedInfo.get("mediaUrl"),
					(String) embedInfo.get("licenseUrl"));
		} else if (embedInfo.containsKey("mediaUrl") && embedInfo.get("mediaUrl") != null) {
			builder.configureMediaSource((String) embedInfo.get("mediaUrl"));
		}

		// Unchecked cast. When there are no options, every setting below is skipped and the
		// builder keeps its defaults.
		Map<String, Object> embedInfoOptions =
				(Map<String, Object>)embedInfo.get("embedInfoOptions");
		if (embedInfoOptions != null) {
			if (embedInfoOptions.get("preferredCaptionsLanguage") != null) {
				builder.setPreferredCaptionsLanguage(
						(String)embedInfoOptions.get("preferredCaptionsLanguage"));
			}
			// Either bound alone still sets a clip, and the other bound is filled in. For example,
			// endTimeMs 30000 alone gives setClips(0, 30000), and startTimeMs 5000 alone gives
			// setClips(5000, Integer.MAX_VALUE), which leaves the end open.
			if (embedInfoOptions.get("startTimeMs") != null ||
					embedInfoOptions.get("endTimeMs") != null) {
				// Casting an Object with (int) needs an Integer value, so a Long or Double here
				// throws ClassCastException. The same holds for the other int options.
				int startTimeMs = (embedInfoOptions.get("startTimeMs") != null)
						? (int)embedInfoOptions.get("startTimeMs") : 0;
				int endTimeMs = (embedInfoOptions.get("endTimeMs") != null)
						? (int)embedInfoOptions.get("endTimeMs") : Integer.MAX_VALUE;
				builder.setClips(startTimeMs, endTimeMs);
			}
			if (embedInfoOptions.get("resumeTimeMs") != null) {
				builder.setResumeTime((int)embedInfoOptions.get("resumeTimeMs"));
			}
			if (embedInfoOptions.get("maxVideoBitrateKbps") != null) {
				builder.setMaxVideoBitrateKbps(
						(int)embedInfoOptions.get("maxVideoBitrateKbps"));
			}
			if (embedInfoOptions.get("disableAnalytics") != null) {
				builder.setDisableAnalytics(
						(boolean)embedInfoOptions.get("disableAnalytics"));
			}
			if (embedInfoOptions.get("allowAdbDebugging") != null) {
				builder.setAllowAdbDebugging(
						(boolean)embedInfoOptions.get("allowAdbDebugging"));
			}
			if (embedInfoOptions.get("autoplay") != null) {
				builder.setAutoplay((boolean)embedInfoOptions.get("autoplay"));
			}
			if (embedInfoOptions.get("forceLowestBitrate") != null) {
				builder.setForceLowestBitrate((boolean)embedInfoOptions.get("forceLowestBitrate"));
			}
			if (embedInfoOptions.get("forceHighestSupportedBitrate") != null) {
				builder.setForceHighestSupportedBitrate(
						(boolean)embedInfoOptions.get("forceHighestSupportedBitrate"));
			}
			if (embedInfoOptions.get("techOverride") != null) {
				// The value must be an ArrayList. Its elements are copied into a String[] of the
				// list's size.
				ArrayList<String> techList =
						(ArrayList<String>)embedInfoOptions.get("techOverride");
				builder.setTechOverride(techList.toArray(new String[0]));
			}
			if (embedInfoOptions.get("configMap") != null) {
				builder.updateConfig((HashMap<String,Object>)embedInfoOptions.get("configMap"));
			}
			if (embedInfoOptions.get("customPlayerId") != null) {
				builder.setCustomPlayer((String)embedInfoOptions.get("customPlayerId"));
			}
			// A true value enables auto-resume. A false or absent value leaves the builder's
			// default unchanged.
			if (embedInfoOptions.get("allowAutoResume") != null && (boolean)embedInfoOptions.get("allowAutoResume")) {
				builder.enableAutoResume();
			}
		}
		return builder.build();
	}
}
