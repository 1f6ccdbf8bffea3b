package com.galtenex.plus;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test-side shadow: Robolectric's ShadowActivity answers getCurrentFocus() only with a view a test
 * sets, so it is null after a field takes focus. A phone answers with the focused view of the
 * activity's window, as this does. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowFocusActivity extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected View getCurrentFocus() {
        Window window = activity.getWindow();
        return window != null ? window.getCurrentFocus() : null;
    }
}
