// Stand-in for androidx.fragment.app.Fragment (AAR not usable from Maven): hands on to android.app.Fragment.
// android.app.Fragment's getActivity() and getFragmentManager() are final and return the framework types, while
// the callers want FragmentActivity and androidx FragmentManager, so this class does not extend it: each fragment
// is shown through its own framework fragment (Fragment.Host), which the framework FragmentManager runs and which
// passes every lifecycle call on to this one.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    private static final String KEY_CLASS = "androidx.fragment.app.Fragment:class";
    private static final String KEY_ARGS = "androidx.fragment.app.Fragment:args";

    private Host mHost;
    private Bundle mArguments;

    public Fragment() {
    }

    /** The framework fragment that shows this one; made when the fragment first goes into a transaction. */
    Host host() {
        if (mHost == null) {
            Host host = new Host();
            Bundle wrapper = new Bundle();
            wrapper.putString(KEY_CLASS, getClass().getName());
            wrapper.putBundle(KEY_ARGS, mArguments);
            host.setArguments(wrapper);
            host.mOwner = this;
            mHost = host;
        }
        return mHost;
    }

    static Fragment ownerOf(android.app.Fragment fragment) {
        return (fragment instanceof Host) ? ((Host) fragment).mOwner : null;
    }

    private Host requireHost() {
        if (mHost == null || mHost.getActivity() == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        return mHost;
    }

    /**
     * Unlike androidx, whose setArguments throws IllegalStateException once the fragment is added
     * and its state saved, this stub takes new arguments at any time and also writes them into the
     * host's argument bundle.
     */
    public void setArguments(Bundle args) {
        mArguments = args;
        if (mHost != null) {
            mHost.getArguments().putBundle(KEY_ARGS, args);
        }
    }

    public Bundle getArguments() {
        return mArguments;
    }

    public FragmentActivity getActivity() {
        return (mHost == null) ? null : (FragmentActivity) mHost.getActivity();
    }

    public Context getContext() {
        return (mHost == null) ? null : mHost.getContext();
    }

    /**
     * Each call wraps the framework manager in a new FragmentManager, so two calls give different
     * objects, whereas androidx returns the same FragmentManager instance while the fragment stays
     * attached.
     */
    public FragmentManager getFragmentManager() {
        return (mHost == null) ? null : FragmentManager.of(mHost.getFragmentManager());
    }

    public Resources getResources() {
        return requireHost().getResources();
    }

    public String getString(int resId) {
        return getResources().getString(resId);
    }

    public View getView() {
        return (mHost == null) ? null : mHost.getView();
    }

    public void startActivity(Intent intent) {
        requireHost().startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        requireHost().startActivityForResult(intent, requestCode);
    }

    public void onAttach(Context context) {
        Activity activity = (mHost == null) ? null : mHost.getActivity();
        if (activity != null) {
            onAttach(activity);
        }
    }

    @Deprecated
    public void onAttach(Activity activity) {
    }

    /**
     * From onCreate through onDetach these bodies are empty, so a subclass that overrides one
     * without calling super goes unnoticed; androidx Fragment marks each call and its
     * FragmentManager throws SuperNotCalledException when super was skipped.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The framework fragment behind a Fragment. The framework makes it again by its no-argument constructor
     * when an activity is re-created; it then makes its Fragment again from the class name kept in its
     * arguments.
     */
    public static class Host extends android.app.Fragment {
        Fragment mOwner;

        public Host() {
        }

        private Fragment owner() {
            if (mOwner == null) {
                Bundle wrapper = getArguments();
                String className = (wrapper == null) ? null : wrapper.getString(KEY_CLASS);
                if (className == null) {
                    throw new IllegalStateException("Fragment host has no fragment");
                }
                try {
                    Fragment owner = (Fragment) Class.forName(className).newInstance();
                    Bundle args = wrapper.getBundle(KEY_ARGS);
                    if (args != null) {
                        args.setClassLoader(owner.getClass().getClassLoader());
                    }
                    owner.mArguments = args;
                    owner.mHost = this;
                    mOwner = owner;
                } catch (ReflectiveOperationException e) {
                    // A fragment class that cannot be made surfaces here as IllegalStateException,
                    // where androidx reports the same failure as Fragment.InstantiationException.
                    throw new IllegalStateException("Unable to instantiate fragment " + className, e);
                }
            }
            return mOwner;
        }

        @Override
        public void onAttach(Context context) {
            Fragment owner = owner();
            super.onAttach(context);
            owner.onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            owner().onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return owner().onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            owner().onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            owner().onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            owner().onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            owner().onPause();
        }

        @Override
        public void onStop() {
            super.onStop();
            owner().onStop();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            owner().onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            owner().onDestroy();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            owner().onDetach();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            owner().onActivityResult(requestCode, resultCode, data);
        }
    }
}
