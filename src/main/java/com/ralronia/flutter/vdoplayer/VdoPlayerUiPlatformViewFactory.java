/*
 * Builds player platform views for Flutter, each bound to an activity. The activity set at
 * construction or by setActivity is used when present; otherwise create unwraps the given context
 * through its base contexts until it reaches an Activity.
 */
package com.ralronia.flutter.vdoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * Creates the player views Dart asks for, with their creation arguments. Without an activity of
 * its own it takes the one behind the context Flutter passes.
 */
public class VdoPlayerUiPlatformViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private Activity activity;

    public VdoPlayerUiPlatformViewFactory(BinaryMessenger messenger, Activity activity) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.activity = activity;
    }

    /**
     * Takes effect for views made afterwards; views already made keep the activity they were
     * given.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PlatformView create(Context context, int viewId, Object args) {
        Context host = context;
        while (activity == null && host instanceof ContextWrapper && !(host instanceof Activity)) {
            host = ((ContextWrapper) host).getBaseContext();
        }
        // The args are cast to the map that the standard codec decodes, and the context Flutter
        // passed goes to the view unchanged.
        Activity viewActivity = activity != null ? activity : (Activity) host;
        return new VdoPlayerUiPlatformView(context, viewId, messenger, (Map<String, Object>) args, viewActivity);
    }
}
