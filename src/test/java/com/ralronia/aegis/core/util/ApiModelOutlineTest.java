/*
 * Checks under Robolectric that ApiModelOutline forwards to the framework: an autofill setting
 * made through it reads back from the view, and each builder call returns a new object.
 */
package com.ralronia.aegis.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.android.FlutterView;

@RunWith(RobolectricTestRunner.class)
public class ApiModelOutlineTest {
    @Test
    public void passesCallsThroughToThePlatform() {
        FlutterView view = new FlutterView(RuntimeEnvironment.getApplication());
        ApiModelOutline.setImportantForAutofill(view, View.IMPORTANT_FOR_AUTOFILL_NO);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, view.getImportantForAutofill());
        // assertNotSame compares identity, so the two calls must not hand back one shared builder.
        assertNotSame(ApiModelOutline.createPictureInPictureParamsBuilder(), ApiModelOutline.createPictureInPictureParamsBuilder());
    }
}
