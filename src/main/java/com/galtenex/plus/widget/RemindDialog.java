/*
 * Lazily created singleton that pops up an alert with a title, a message and an OK button. Each
 * call builds a new dialog from the caller's context and stores it in mdialog, so stopRemindDialog
 * can dismiss the most recent one. The overload taking an int message first dismisses a dialog
 * still showing. The String overload does not, and applies ModifyAlertDialogTypeface after
 * showing.
 */
package com.galtenex.plus.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galtenex.plus.R;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.ModifyAlertDialogTypeface;

import app.strings.NativeHelper;

/**
 * The Dialog class has a pop-up box
 *
 */
public class RemindDialog {
    public static final String TAG = "RemindDialog";
    // Singleton instance of this class
    private static RemindDialog remindDialog;
    private AlertDialog mdialog;
    private AlertDialog.Builder builder;

    /**
     * Created on first call using a plain null check, with no locking.
     */
    public static RemindDialog getInstance() {
        LogUtils.loge(NativeHelper.get(2476), "[RemindDialog.getInstance]");
        if (remindDialog == null)
            remindDialog = new RemindDialog();
        return remindDialog;
    }

    // Pop-up message reminders
    public void showRemindDialog(final Context context, int msgTitle, int msg) {
        LogUtils.loge(TAG, "[RemindDialog.showRemindDialog]");
        builder = new AlertDialog.Builder(context);
        // The old dialog is dismissed before mdialog is replaced, since afterwards nothing here
        // would refer to it.
        if (mdialog != null && mdialog.isShowing())
            mdialog.dismiss();

        builder.setTitle(msgTitle);
        builder.setMessage(msg);

        // A null click listener means OK only closes the dialog.
        builder.setPositiveButton(R.string.OK, null);
        mdialog = builder.create();

        mdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                LogUtils.loge(NativeHelper.get(1944), "[RemindDialog.onDismiss]");
                arg0.dismiss();
            }
        });
        // The dialog was just created and is never showing here, so it is always shown.
        if (!mdialog.isShowing()) {
            mdialog.show();
        }
    }

    public void showRemindDialog(final Context context, int title, String msg) {
        LogUtils.loge(TAG, "[RemindDialog.showRemindDialog]");
        // No earlier dialog is dismissed in this overload; only the mdialog reference is replaced.
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK, null);
        mdialog = builder.create();

        mdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                LogUtils.loge(NativeHelper.get(1938), "[RemindDialog.onDismiss]");
                arg0.dismiss();
            }
        });
        if (!mdialog.isShowing()) {
            mdialog.show();
            // Applied after show, because an AlertDialog's text and button views exist only once
            // it has been shown.
            ModifyAlertDialogTypeface.modify(mdialog);
        }
    }

    //停止dialog
    public void stopRemindDialog() {
        LogUtils.loge(TAG, "[RemindDialog.stopRemindDialog]");
        //如果dialog不为空且正在显示，则关闭
        if (mdialog != null && mdialog.isShowing()) {
            mdialog.dismiss();
        }
    }

}
