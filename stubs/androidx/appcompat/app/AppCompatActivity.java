// Stand-in for androidx.appcompat.app.AppCompatActivity (AAR not usable from Maven): a FragmentActivity whose
// support action bar is the framework android.app.ActionBar.
package androidx.appcompat.app;

import android.app.ActionBar;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
