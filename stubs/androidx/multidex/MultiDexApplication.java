// Stand-in for androidx.multidex.MultiDexApplication (AAR not usable from Maven): a plain android.app.Application
// (the app's Global calls MultiDex.install itself).
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
