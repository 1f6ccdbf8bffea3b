/*
 * Shows simple title-and-message alerts with a single OK button through a shared instance, keeping
 * the latest dialog in mdialog so that stopRemindDialog can dismiss it.
 */
package com.galtenex.plus.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galtenex.plus.R;

import app.strings.NativeHelper;

public class RemindDialog {
    private static RemindDialog remindDialog = null;
    private AlertDialog.Builder builder;
    private AlertDialog mdialog;
    public static final String TAG = "RemindDialog";

    public static RemindDialog getInstance() {
        LogUtils.loge(NativeHelper.getString(863), "[RemindDialog.getInstance]");
        if (remindDialog == null) {
            remindDialog = new RemindDialog();
        }

        return remindDialog;
    }

    /**
     * Dismisses any dialog still showing from an earlier call before building the new one, so only
     * one is on screen.
     */
    public void showRemindDialog(Context context, int title, int msg) {
        LogUtils.loge(TAG, "[RemindDialog.showRemindDialog]");
        builder = new AlertDialog.Builder(context);
        if(mdialog != null && mdialog.isShowing()) {
            mdialog.dismiss();
        }
        builder.setTitle(title);
        builder.setMessage(msg);
        // A null listener still closes the dialog when OK is pressed, since AlertDialog buttons
        // dismiss it by default.
        builder.setPositiveButton(R.string.OK, null);
        mdialog = builder.create();
        mdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                LogUtils.loge(NativeHelper.getString(2071), "[RemindDialog.onDismiss]");
                dialogInterface.dismiss();
            }
        });

        if (!mdialog.isShowing()) {
            mdialog.show();
        }
    }

    /**
     * Unlike the int overload, this one does not dismiss an earlier dialog; mdialog is simply
     * replaced, so stopRemindDialog then reaches only the newest one.
     */
    public void showRemindDialog(Context context, int title, String msg) {
        LogUtils.loge(TAG, "[RemindDialog.showRemindDialog]");
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK, null);
        mdialog = builder.create();
        mdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                LogUtils.loge(NativeHelper.getString(2099), "[RemindDialog.onDismiss]");
                dialogInterface.dismiss();
            }
        });

        if (!mdialog.isShowing()) {
            mdialog.show();
        }
    }

    /**
     * Dismisses only the dialog from the latest show call, and only if it is still visible.
     */
    public void stopRemindDialog() {
        LogUtils.loge(TAG, "[RemindDialog.stopRemindDialog]");
        if(mdialog != null && mdialog.isShowing()) {
            mdialog.dismiss();
        }
    }

}
