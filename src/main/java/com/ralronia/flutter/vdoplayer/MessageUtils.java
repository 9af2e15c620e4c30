/*
 * Static helpers that convert player-library objects into HashMaps with string keys and rebuild
 * some of those objects from maps. They cover media info, tracks, errors, download options and
 * status, and player-state names. The map-reading methods cast values directly, so a missing key
 * or a wrong type throws. downloadRequestFromMap relies on downloadSelectionsFromMap to turn
 * chosen track ids into indices within availableTracks.
 */
package com.ralronia.flutter.vdoplayer;

import androidx.annotation.NonNull;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.player.VdoPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageUtils {

	/**
	 * A null mediaInfo yields a map holding only didLoad=false. Otherwise the map also carries the
	 * media-info map, and playWhenReady is always true.
	 */
	@NonNull
	public static HashMap<String, Object> loadResultMap(MediaInfo mediaInfo) {
		HashMap<String, Object> map = new HashMap<>();
		if (mediaInfo == null) {
			map.put("didLoad", false);
		} else {
			map.put("didLoad", true);
			map.put("mediaInfo", mediaInfoMap(mediaInfo));
			map.put("playWhenReady", true);
		}
		return map;
	}

	public static HashMap<String, Object> mediaInfoMap(@NonNull MediaInfo mediaInfo) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("mediaId", mediaInfo.mediaId);
		map.put("title", mediaInfo.title);
		map.put("duration", mediaInfo.duration);
		map.put("description", mediaInfo.description);
		return map;
	}

	/**
	 * duration must be stored as an Integer, or the cast throws. The leading 3 is passed to the
	 * constructor unchanged.
	 */
	public static MediaInfo mediaInfoFromMap(@NonNull HashMap<String, Object> mediaInfoMap) {
		String mediaId = (String)mediaInfoMap.get("mediaId");
		String title = (String)mediaInfoMap.get("title");
		String description = (String)mediaInfoMap.get("description");
		int duration = (int)mediaInfoMap.get("duration");
		return new MediaInfo(3, mediaId, title, description, duration);
	}

	/**
	 * Output order matches the array, and an empty array gives an empty list.
	 */
	public static ArrayList<HashMap<String, Object>> trackMapList(@NonNull Track[] tracks) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		for (Track t: tracks) {
			list.add(trackMap(t));
		}
		return list;
	}

	public static HashMap<String, Object> trackMap(@NonNull Track track) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("id", track.id);
		// track types: 1 audio, 2 video, 3 subtitle
		switch (track.type) {
			// Video tracks carry bitrate and size, audio tracks carry language and bitrate,
			// subtitles carry only language, and any other type code gets only "id".
			case 2:
				map.put("type", "video");
				map.put("bitrate", track.bitrate);
				map.put("width", track.width);
				map.put("height", track.height);
				break;
			case 1:
				map.put("type", "audio");
				map.put("language", track.language);
				map.put("bitrate", track.bitrate);
				break;
			case 3:
				map.put("type", "subtitle");
				map.put("language", track.language);
		}
		return map;
	}

	/**
	 * Only "video" and "audio" build a track. "subtitle" or any other type returns null, and a
	 * null type throws NullPointerException at the String switch.
	 */
	public static Track trackFromMap(@NonNull HashMap<String, Object> trackMap) {
		Track track = null;
		String type = (String)trackMap.get("type");
		switch (type) {
			case "video":
				int bitrate = (int)trackMap.get("bitrate");
				int height = (int)trackMap.get("height");
				int width = (int)trackMap.get("width");
				int id = (int)trackMap.get("id");
				// Height is passed before width. For audio tracks below, both dimensions are 0.
				track = new Track(id, 2, height, width, bitrate, null, null, null, null);
				break;
			case "audio":
				String language = (String)trackMap.get("language");
				int audioBitrate = (int)trackMap.get("bitrate");
				int audioId = (int)trackMap.get("id");
				track = new Track(audioId, 1, 0, 0, audioBitrate, language, null, null, null);
				break;
		}
		return track;
	}

	/**
	 * errorInfo is not null-checked, so a null argument throws NullPointerException.
	 */
	public static HashMap<String, Object> errorInfoMap(ErrorDescription errorInfo) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("errorCode", errorInfo.errorCode);
		map.put("errorMsg", errorInfo.errorMsg);
		map.put("httpStatusCode", errorInfo.httpStatusCode);
		return map;
	}

	public static HashMap<String, Object> downloadOptionsMap(@NonNull DownloadOptions downloadOptions) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("mediaId", downloadOptions.mediaId);
		map.put("mediaInfo", mediaInfoMap(downloadOptions.mediaInfo));
		map.put("availableTracks", trackMapList(downloadOptions.availableTracks));
		return map;
	}

	public static HashMap<String, Object> downloadStatusMap(@NonNull DownloadStatus downloadStatus) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("mediaInfo", mediaInfoMap(downloadStatus.mediaInfo));
		map.put("status", downloadStatus.status);
		map.put("reason", downloadStatus.reason);
		map.put("reasonDescription", downloadStatus.reasonDescription);
		// The key "percentDownloaded" is filled from the downloadPercent field.
		map.put("percentDownloaded", downloadStatus.downloadPercent);
		map.put("poster", downloadStatus.poster);
		return map;
	}

	/**
	 * The four player states map to names, and every other value maps to "unknown".
	 */
	public static String playerStateName(int playbackState) {
		switch (playbackState) {
			case VdoPlayer.STATE_IDLE:
				return "idle";
			case VdoPlayer.STATE_BUFFERING:
				return "buffering";
			case VdoPlayer.STATE_READY:
				return "ready";
			case VdoPlayer.STATE_ENDED:
				return "ended";
			default:
				return "unknown";
		}
	}

	/**
	 * The selections must sit under "downloadSelections". The request is built with no other
	 * settings.
	 */
	public static DownloadRequest downloadRequestFromMap(@NonNull DownloadOptions downloadOptions, @NonNull HashMap<String, Object> requestMap) {
		HashMap<String, Object> selectionsMap = (HashMap<String, Object>)requestMap.get("downloadSelections");
		DownloadSelections downloadSelections = downloadSelectionsFromMap(downloadOptions, selectionsMap);
		return new DownloadRequest.Builder(downloadSelections).build();
	}

	static DownloadSelections downloadSelectionsFromMap(@NonNull DownloadOptions downloadOptions, @NonNull HashMap<String, Object> selectionsMap) {
		// An audio id of -1 marks "no audio selected" when the key is absent.
		int videoId = (int)selectionsMap.get("selectedVideoTrackId");
		int audioId = -1;
		if (selectionsMap.containsKey("selectedAudioTrackId")) {
			audioId = (int)selectionsMap.get("selectedAudioTrackId");
		}
		int index = 0;
		int videoTrackIndex = 0;
		int audioTrackIndex = 0;
		// Ids are resolved to positions in availableTracks, and with duplicate ids the last match
		// wins. An id that is not found leaves its index at 0, which selects the first track.
		// Example: ids [10, 20, 30] with video 20 and audio 30 give videoTrackIndex 1 and
		// audioTrackIndex 2.
		for (Track track: downloadOptions.availableTracks) {
			if (track.id == videoId) {
				videoTrackIndex = index;
			}
			if (track.id == audioId) {
				audioTrackIndex = index;
			}
			index++;
		}
		DownloadSelections downloadSelections = null;
		if (audioId != -1) {
			// The audio index comes before the video index, so the example above passes {2, 1}.
			downloadSelections = new DownloadSelections(downloadOptions, new int[]{audioTrackIndex, videoTrackIndex});
		} else {
			downloadSelections = new DownloadSelections(downloadOptions, new int[]{videoTrackIndex});
		}

		return downloadSelections;
	}

	/**
	 * "allVideo" and "allAudio" must both be non-null lists, or the loops throw. Tracks keep the
	 * order of all video first and then all audio, and a subtitle entry adds a null track.
	 */
	static DownloadOptions downloadOptionsFromMap(@NonNull HashMap<String, Object> optionsMap) {
		String mediaId = (String)optionsMap.get("mediaId");
		MediaInfo mediaInfo = mediaInfoFromMap((HashMap<String, Object>)optionsMap.get("mediaInfo"));
		List<HashMap<String, Object>> videoTracksMap = (List<HashMap<String, Object>>)optionsMap.get("allVideo");
		List<HashMap<String, Object>> audioTracksMap = (List<HashMap<String, Object>>)optionsMap.get("allAudio");
		List<Track> tracks = new ArrayList<>();
		for (HashMap<String, Object> videoTrackMap: videoTracksMap) {
			tracks.add(trackFromMap(videoTrackMap));
		}
		for (HashMap<String, Object> audioTrackMap: audioTracksMap) {
			tracks.add(trackFromMap(audioTrackMap));
		}
		Track[] availableTracks = tracks.toArray(new Track[tracks.size()]);
		return new DownloadOptions(mediaId, mediaInfo, availableTracks);
	}

}
