/*
 * Requests and releases media audio focus, using the AudioFocusRequest API on API 26 and later and
 * the older listener-based calls below it. The constructor holds the AudioManager only weakly and
 * builds the request once, so that requestFocus and a later abandonFocus use the same request
 * object and the same listener.
 */
package com.ralronia.aegis.core.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import java.lang.ref.WeakReference;

public class AudioFocusHelper {
    /**
     * Held weakly so this helper does not keep the AudioManager alive; once it is gone,
     * requestFocus reports false and abandonFocus does nothing.
     */
    private final WeakReference<AudioManager> audioManagerRef;
    private final AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioFocusRequest focusRequest; // null for api level < 26

    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener focusListener) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.audioManagerRef = new WeakReference<>(audioManager);
        this.focusListener = focusListener;
        buildFocusRequest();
    }

    private void buildFocusRequest() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Because delayed gain is accepted, requestFocus may get AUDIOFOCUS_REQUEST_DELAYED;
            // it then returns false, and the grant arrives later through the listener as
            // AUDIOFOCUS_GAIN.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
    }

    public void abandonFocus() {
        if (audioManagerRef == null || audioManagerRef.get() == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandoning needs the same request object that was passed to requestAudioFocus, which
            // is why it is built once and kept.
            audioManagerRef.get().abandonAudioFocusRequest(focusRequest);
        } else {
            audioManagerRef.get().abandonAudioFocus(focusListener);
        }
    }

    public boolean requestFocus() {
        if (audioManagerRef == null || audioManagerRef.get() == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int focusStatus = audioManagerRef.get().requestAudioFocus(focusRequest);
            return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == focusStatus);
        } else {
            // Before API 26 the request names STREAM_MUSIC instead of audio attributes, and the
            // listener itself identifies the holder for the later abandonAudioFocus.
            int focusStatus = audioManagerRef.get().requestAudioFocus(
                    focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == focusStatus);
        }
    }

}
