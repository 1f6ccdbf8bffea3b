// Stand-in for androidx.fragment.app.FragmentManager (AAR not usable from Maven): hands on to the framework
// android.app.FragmentManager of the activity, which holds each Fragment through its Fragment.Host.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final android.app.FragmentManager mManager;

    private FragmentManager(android.app.FragmentManager manager) {
        mManager = manager;
    }

    static FragmentManager of(android.app.FragmentManager manager) {
        return (manager == null) ? null : new FragmentManager(manager);
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mManager.beginTransaction());
    }

    public Fragment findFragmentByTag(String tag) {
        return Fragment.ownerOf(mManager.findFragmentByTag(tag));
    }

    public int getBackStackEntryCount() {
        return mManager.getBackStackEntryCount();
    }

    /** The Fragments the manager holds, in its order; framework fragments added directly are left out. */
    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        for (android.app.Fragment fragment : mManager.getFragments()) {
            Fragment owner = Fragment.ownerOf(fragment);
            if (owner != null) {
                fragments.add(owner);
            }
        }
        return fragments;
    }

    public void popBackStack() {
        mManager.popBackStack();
    }
}
