// Stand-in for androidx.fragment.app.FragmentActivity (AAR not usable from Maven): an android.app.Activity whose
// support FragmentManager hands on to the framework FragmentManager.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private FragmentManager mSupportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (mSupportFragmentManager == null) {
            mSupportFragmentManager = FragmentManager.of(getFragmentManager());
        }
        return mSupportFragmentManager;
    }
}
