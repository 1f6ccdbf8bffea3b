/*
 * Base fragment that logs every lifecycle step and keeps the application context in a static
 * field. It installs a HomeWatcher whose callbacks (home press, long press, screen off) set
 * BaseActivity.isStartLogin and clear LoginSuccessBroadCast.isLoginSuccess. On a later onResume,
 * if that flag is set and the "vcard.db" database exists, it starts login and clears the flag and
 * the two Constants reset flags. onDestroyView strips drawable callbacks and children from the
 * view tree, and onDestroy stops the watcher. These static flags are state shared with other
 * classes.
 */
package com.galtenex.plus.module.activity.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galtenex.plus.app.Global;
import com.galtenex.plus.app.HomeWatcher;
import com.galtenex.plus.broadcast.LoginSuccessBroadCast;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class BaseFragment extends Fragment {
    public final static String TAG = "BaseFragment";

    /**
     * Assigned in onCreate from getFragmentManager(), so it is null before that call.
     */
    public FragmentManager mFragmentManager;

    /**
     * Created in onCreate. This class never sets it back to null, so onStart only creates one if a
     * subclass cleared it.
     */
    protected        HomeWatcher mHomeWatcher = null;
    /**
     * Set in onAttach; while it is still null, getContext falls back to the global application
     * instance.
     */
    private          Activity    activity;
    /**
     * Static, so every fragment instance shares it and the last caller of newInstance or onAttach
     * wins. It is always an application context, so it does not pin an activity.
     */
    public static    Context     mContext;

    /**
     * Returns the attached activity once onAttach has run; before that it returns
     * Global.getInstance().
     */
    @Override
    public Context getContext() {
        LogUtils.loge(TAG, "[BaseFragment.getContext]");
        return (activity == null) ? Global.getInstance() : activity;
    }

    /**
     * Creates no fragment; it only stores the application context in the static mContext.
     */
    public static  void newInstance(Context context) {
        LogUtils.loge(NativeHelper.getString(1011), "[BaseFragment.newInstance]");

        mContext = context.getApplicationContext();
    }

    @Override
    public void onAttach(Context context) {
        LogUtils.loge(TAG, "[BaseFragment.onAttach]");
        super.onAttach(context);
        mContext = context.getApplicationContext();
        activity = getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[BaseFragment.onCreate]");
        // Read before super.onCreate, so it comes from the fragment's current attachment.
        mFragmentManager = getFragmentManager();
        super.onCreate(savedInstanceState);

        // The null check keeps a repeat onCreate on the same instance from registering a second
        // watcher.
        if (mHomeWatcher == null) {
            mHomeWatcher = new HomeWatcher(mContext);
            // Each callback marks that the login screen must be shown on the next resume and that
            // the earlier login no longer counts.
            mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
                @Override
                public void onHomePressed() {
                    LogUtils.loge(TAG, "[BaseFragment.onHomePressed]");
                    AndroidUtility.writeLog("UserList","[onHomePressed]");
                    BaseActivity.isStartLogin = true;
                    LoginSuccessBroadCast.isLoginSuccess = false;
                }

                @Override
                public void onHomeLongPressed() {
                    LogUtils.loge(NativeHelper.getString(2535), "[BaseFragment.onHomeLongPressed]");
                    AndroidUtility.writeLog("UserList","[onHomeLongPressed]");
                    BaseActivity.isStartLogin = true;
                    LoginSuccessBroadCast.isLoginSuccess = false;
                }

                @Override
                public void onScreenOff() {
                    LogUtils.loge(TAG, "[BaseFragment.onScreenOff]");
                    AndroidUtility.writeLog("UserList","[onScreenOff]");
                    BaseActivity.isStartLogin = true;
                    LoginSuccessBroadCast.isLoginSuccess = false;
                }
            });
            // Callbacks arrive only after startWatch; onDestroy calls stopWatch.
            mHomeWatcher.startWatch();
        }
        LogUtils.logd(TAG, "onCreate------");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[BaseFragment.onCreateView]");

        LogUtils.logd(TAG, "onCreateView-------");
        return super.onCreateView(inflater, container, savedInstanceState) ;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[BaseFragment.onActivityCreated]");

        super.onActivityCreated(savedInstanceState);

        LogUtils.logd(TAG, "onActivityCreated------");
    }

    @Override
    public void onStart() {
        LogUtils.loge(TAG, "[BaseFragment.onStart]");

        super.onStart();

        LogUtils.logd(TAG, "onStart------");

        // Same listener as in onCreate, rebuilt only when the watcher field is null at start.
        if (mHomeWatcher == null) {
            mHomeWatcher = new HomeWatcher(mContext);
            mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
                @Override
                public void onHomePressed() {
                    LogUtils.loge(TAG, "[BaseFragment.onHomePressed]");
                    AndroidUtility.writeLog("UserList","[onHomePressed]");
                    BaseActivity.isStartLogin = true;
                    LoginSuccessBroadCast.isLoginSuccess = false;
                }

                @Override
                public void onHomeLongPressed() {
                    LogUtils.loge(NativeHelper.getString(2540), "[BaseFragment.onHomeLongPressed]");
                    AndroidUtility.writeLog("UserList","[onHomeLongPressed]");
                    BaseActivity.isStartLogin = true;
                    LoginSuccessBroadCast.isLoginSuccess = false;
                }

                @Override
                public void onScreenOff() {
                    LogUtils.loge(TAG, "[BaseFragment.onScreenOff]");
                    AndroidUtility.writeLog("UserList","[onScreenOff]");
                    BaseActivity.isStartLogin = true;
                    LoginSuccessBroadCast.isLoginSuccess = false;
                }
            });
            mHomeWatcher.startWatch();
        }
    }

    @Override
    public void onResume() {
        LogUtils.loge(TAG, "[BaseFragment.onResume]");

        super.onResume();

        LogUtils.logd(TAG, "onResume------");

        // Example: home is pressed, so isStartLogin becomes true; on return, if vcard.db exists,
        // login starts and the flag becomes false. If the file is missing, the flag stays true and
        // every later resume checks again.
        if (BaseActivity.isStartLogin) {
            // getDatabasePath resolves the name against the application's database directory; only
            // the file's existence is tested.
            if (mContext.getDatabasePath("vcard.db").exists()) {

                ActivityUtils.startLogin(getContext());

                // Cleared only after login has been started, so the reset flags from an earlier
                // flow do not carry into the new login.
                Constants.RESET_PASS = false;
                Constants.RESET_GESTUREPASSWORD = false;
                BaseActivity.isStartLogin = false;
            }
        }
    }

    @Override
    public void onPause() {
        LogUtils.loge(TAG, "[BaseFragment.onPause]");

        super.onPause();

        LogUtils.logd(TAG, "onPause------");
    }

    @Override
    public void onStop() {
        LogUtils.loge(TAG, "[BaseFragment.onStop]");

        super.onStop();

        LogUtils.logd(TAG, "onStop------");
    }

    @Override
    public void onDestroyView() {
        LogUtils.loge(TAG, "[BaseFragment.onDestroyView]");

        super.onDestroyView();

        LogUtils.logd(TAG, "onDestroyView------");
        // Walks the whole view tree from the fragment's root view.
        unbindDrawables(getView());
    }

    @Override
    public void onDestroy() {
        LogUtils.loge(TAG, "[BaseFragment.onDestroy]");

        super.onDestroy();

        LogUtils.logd(TAG, "onDestroy------");

        // Stops the callbacks registered in onCreate or onStart.
        if (mHomeWatcher != null) {
            mHomeWatcher.stopWatch();
        }
    }

    @Override
    public void onDetach() {
        LogUtils.loge(TAG, "[BaseFragment.onDetach]");

        super.onDetach();

        LogUtils.logd(TAG, "onDetach------");
    }

    /**
     * Not a Fragment framework callback; it runs only when some caller invokes it, and here it
     * only logs.
     */
    public void onBackPressed(){
        LogUtils.loge(TAG, "[BaseFragment.onBackPressed]");

    }

    /**
     * Recursive: it clears each background's drawable callback so the drawable stops referring to
     * its view. For ViewGroups it first recurses into every child and then removes all children.
     * AdapterView is skipped because it does not support removeAllViews. Example: a LinearLayout
     * holding two TextViews gets both TextView backgrounds cleared, and then both TextViews are
     * removed.
     */
    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView))
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
