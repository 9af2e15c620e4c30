/*
 * Static forwarders that take a platform or library widget or activity and call one framework
 * method on it, returning that method's result unchanged where there is one. The exceptions are
 * noOp, which does nothing, and createPictureInPictureParamsBuilder, which only constructs a new
 * builder. No state is held, so the methods can be called in any order by any caller that already
 * owns the target object.
 */
package com.ralronia.aegis.core.util;

import android.app.PictureInPictureParams;
import android.view.ViewStructure;
import android.view.WindowInsets;
import android.view.autofill.AutofillId;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.search.SearchBar;
import com.google.android.material.textfield.TextInputLayout;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

/**
 * Declared final with only static members, so nothing needs an instance of it.
 */
public final class ApiModelOutline {
    // Material declares SnackbarBaseLayout protected, so it is taken here as its public superclass.
    public static WindowInsets getRootWindowInsets(FrameLayout snackbarBaseLayout) {
        return snackbarBaseLayout.getRootWindowInsets();
    }

    public static AutofillId getAutofillId(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(FlutterActivity flutterActivity) {
        return flutterActivity.getOnBackInvokedDispatcher();
    }

    /**
     * The raw Class parameter makes the generic Context.getSystemService(Class) return Object, so
     * callers must cast; the platform returns null for a class that is not a supported system
     * service.
     */
    public static Object getSystemService(ExpandedControllerActivity expandedControllerActivity, Class serviceClass) {
        return expandedControllerActivity.getSystemService(serviceClass);
    }

    public static void noOp() {
    }

    public static void setDefaultFocusHighlightEnabled(NavigationBarItemView navigationBarItemView, boolean enabled) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(enabled);
    }

    public static void setHandwritingBoundsOffsets(SearchBar searchBar, float left, float top, float right, float bottom) {
        searchBar.setHandwritingBoundsOffsets(left, top, right, bottom);
    }

    public static void setHandwritingDelegatorCallback(SearchBar searchBar, Runnable runnable) {
        searchBar.setHandwritingDelegatorCallback(runnable);
    }

    public static void onProvideAutofillStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillStructure(viewStructure, flags);
    }

    public static void setImportantForAutofill(FlutterView flutterView, int mode) {
        flutterView.setImportantForAutofill(mode);
    }

    /**
     * Returns the framework's boolean saying whether the activity actually entered
     * picture-in-picture mode with the given params.
     */
    public static boolean enterPictureInPictureMode(FragmentActivity fragmentActivity, PictureInPictureParams pictureInPictureParams) {
        return fragmentActivity.enterPictureInPictureMode(pictureInPictureParams);
    }

    public static void onProvideAutofillVirtualStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags);
    }

    /**
     * Each call returns a fresh builder; the caller sets its options and calls build() before
     * passing the params on.
     */
    public static PictureInPictureParams.Builder createPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

}
