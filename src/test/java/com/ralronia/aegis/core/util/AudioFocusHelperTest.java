/*
 * Drives AudioFocusHelper against Robolectric's shadow AudioManager, whose response is set before
 * each request. The tests check that requestFocus reports the grant or the refusal and that
 * abandonFocus passes a request to the manager.
 */
package com.ralronia.aegis.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void requestsAndAbandonsFocus() {
        AudioFocusHelper helper = new AudioFocusHelper(context, change -> { });
        // Set before requestFocus, since the shadow answers with the response queued for the next
        // request.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        assertTrue(helper.requestFocus());
        assertNotNull(shadowOf(audioManager).getLastAudioFocusRequest());
        helper.abandonFocus();
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void refusedRequestAnswersFalse() {
        AudioFocusHelper helper = new AudioFocusHelper(context, change -> { });
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // With a failed response requestFocus must answer false; the empty change callback means
        // no focus changes are observed here.
        assertFalse(helper.requestFocus());
    }
}
