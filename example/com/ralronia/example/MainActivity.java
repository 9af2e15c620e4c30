package com.ralronia.example;

import com.ralronia.flutter.vdoplayer.RalroniaFlutterPlugin;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The host app's activity: it registers the app's plug-ins as Flutter's generated registrant does.
 */
public class MainActivity extends FlutterFragmentActivity {
    /**
     * Registers the plug-in by hand, so its channels exist before any Dart call.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new RalroniaFlutterPlugin());
    }
}
