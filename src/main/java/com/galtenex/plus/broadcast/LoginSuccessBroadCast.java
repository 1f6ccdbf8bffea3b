/*
 * Reacts to a broadcast by logging, setting a process-wide login flag and, when a push message is
 * stored, opening the screen that handles it.
 */
package com.galtenex.plus.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galtenex.plus.module.activity.push.HandleRPCActivity;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.TokenPlusLogUtils;

import app.strings.C;

public class LoginSuccessBroadCast extends BroadcastReceiver {
    public static final String TAG = "LoginSuccessBroad";

    /**
     * Set to true on each receive; nothing in this class resets it.
     */
    public static boolean isLoginSuccess = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        TokenPlusLogUtils.d(C.a(827));
        isLoginSuccess = true;
        if (!TextUtils.isEmpty(AndroidUtility.getPushMessage(context))) {
            Intent rpcIntent = new Intent();
            rpcIntent.setClass(context, HandleRPCActivity.class);
            // NEW_TASK is required to start an activity from a receiver's non-Activity context;
            // CLEAR_TOP reuses a running instance by removing the activities above it.
            rpcIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(rpcIntent);
        }
    }

}
