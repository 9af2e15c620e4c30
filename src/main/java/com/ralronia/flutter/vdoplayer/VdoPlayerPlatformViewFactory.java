package com.ralronia.flutter.vdoplayer;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * The factory of the plain player view type; it makes the same view as the UI type.
 */
public class VdoPlayerPlatformViewFactory extends VdoPlayerUiPlatformViewFactory {
    /**
     * Passes the same messenger and activity up; create is inherited unchanged.
     */
    public VdoPlayerPlatformViewFactory(BinaryMessenger messenger, Activity activity) {
        super(messenger, activity);
    }
}
