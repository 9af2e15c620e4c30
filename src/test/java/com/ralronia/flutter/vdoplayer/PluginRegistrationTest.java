/*
 * Checks the main plugin channel. A known method answers with the expected native library version
 * string, and an unknown method is reported as not implemented.
 */
package com.ralronia.flutter.vdoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralronia.example.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class PluginRegistrationTest {
    @Test
    public void mainChannelAnswersTheLibraryVersion() {
        DartExecutor dart = Host.dart(Host.launch());
        Host.Reply reply = new Host.Reply();
        dart.invokeMethodFromDart("com.ralronia.flutter", "getNativeAndroidLibraryVersion", null, reply);
        assertEquals("2.7.8", reply.value);
    }

    @Test
    public void unknownMethodOnMainChannelIsNotImplemented() {
        DartExecutor dart = Host.dart(Host.launch());
        Host.Reply reply = new Host.Reply();
        dart.invokeMethodFromDart("com.ralronia.flutter", "getSomethingElse", null, reply);
        // A method the main channel does not handle must answer notImplemented rather than an
        // error.
        assertTrue(reply.notImplemented);
    }
}
