package com.ralronia.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

/**
 * Starts the host app under Robolectric and plays the Dart side, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        dart.invokeMethodFromDart("com.ralronia.flutter", "getNativeAndroidLibraryVersion", null, printer("library version"));
    }

    private static MethodChannel.Result printer(String what) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(what + ": " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println(what + " failed: " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println(what + ": not implemented");
            }
        };
    }
}
