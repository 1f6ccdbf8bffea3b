/*
 * Keeps one lazily created helper that owns at most one current spinner dialog. Each show call
 * dismisses the previous dialog, builds a new one with a null title that back presses and outside
 * touches cannot cancel, and shows it; cancelDialog dismisses it.
 */
package com.galtenex.plus.utils;

import android.app.ProgressDialog;
import android.content.Context;

import app.strings.NativeHelper;

public class ProgressDialogHelper {
    /**
     * Still holds the latest dialog after dismissal, because cancelDialog does not clear it.
     */
    private ProgressDialog progressDialog = null;
    private static ProgressDialogHelper progressDialogHelper = null;
    public static final String TAG = "ProgressDialogHel";

    /**
     * Created on the first call and reused afterwards, so every caller shares the same dialog
     * reference.
     */
    public static ProgressDialogHelper getInstance() {
        LogUtils.loge(NativeHelper.getString(1782), "[ProgressDialogHelper.getInstance]");
        if (progressDialogHelper == null) {
            progressDialogHelper = new ProgressDialogHelper();
        }
        return progressDialogHelper;
    }

    public void showProgressDialog(Context context, String msg) {
        LogUtils.loge(TAG, "[ProgressDialogHelper.showProgressDialog]");
        // Any earlier dialog is closed before the reference is replaced, so none is left behind.
        cancelDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(null);
        progressDialog.setMessage(msg);
        // Not cancellable, so the dialog stays on screen until cancelDialog is called.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void showNoTitleProgressDialog(Context context, String msg) {
        LogUtils.loge(TAG, "[ProgressDialogHelper.showNoTitleProgressDialog]");
        cancelDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(null);
        progressDialog.setMessage(msg);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing when no dialog was ever shown or it is already dismissed, so repeated calls
     * have no effect.
     */
    public void cancelDialog() {
        LogUtils.loge(TAG, "[ProgressDialogHelper.cancelDialog]");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
