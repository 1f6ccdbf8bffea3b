/*
 * Activity base that extends BaseActivity. In onDestroy it removes itself from the application's
 * activity manager when isFinish is set, then writes a log entry, then stops the inherited home
 * watcher and drops it so it is not stopped twice.
 */
package com.galtenex.plus.module.activity.base;

import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class IsprintActivity extends com.galtenex.plus.module.activity.base.BaseActivity {
    public final static String TAG = "IsprintActivity";
    @Override
    protected void onDestroy() {
        LogUtils.loge(NativeHelper.getString(1014), "[IsprintActivity.onDestroy]");

        super.onDestroy();

        // isFinish is inherited from BaseActivity and decides whether the manager drops this
        // activity.
        if (isFinish) {
            TokenApplication.getAppManager().finishActivity(this);
        }

        AndroidUtility.writeLog(NativeHelper.getString(1014),"onDestroy");

        if (mHomeWatcher != null) {
            mHomeWatcher.stopWatch();
            mHomeWatcher = null;
        }
    }

    protected void onReStart() {
        LogUtils.loge(TAG, "[IsprintActivity.onReStart]");
    }
}
