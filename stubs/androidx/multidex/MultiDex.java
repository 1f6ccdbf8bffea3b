// Stand-in for androidx.multidex.MultiDex (AAR not usable from Maven): on this host all classes are on one
// class path, so there are no secondary dex files to install.
package androidx.multidex;

import android.content.Context;

public class MultiDex {

    public static void install(Context context) {
    }
}
