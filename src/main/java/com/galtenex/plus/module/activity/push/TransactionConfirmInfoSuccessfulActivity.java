/*
 * Shows a transaction-success message in a modal dialog over this activity's layout, then closes
 * the activity when the user presses OK. onCreate reads the text from the
 * TRANSACTION_SUCCESSFUL_MSG intent extra and passes it to showRemindDialog. showRemindDialog
 * builds the themed dialog, stores it in the dialog field and shows it.
 */
package com.galtenex.plus.module.activity.push;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.galtenex.plus.R;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class TransactionConfirmInfoSuccessfulActivity extends BaseActivity {
	public static final String TAG = "TransactionConfir";

	private Context mContext;
	/**
	 * Holds the dialog created by showRemindDialog so the same instance is checked and shown.
	 */
	Dialog dialog = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[TransactionConfirmInfoSuccessfulActivity.onCreate]");
		super.onCreate(savedInstanceState);
		mContext = this;

		setContentView(R.layout.is_push_activity_successful);

		Intent Intent = getIntent();
		// If the extra is absent, getStringExtra returns null and the dialog shows no message
		// text.
		String msg = Intent
				.getStringExtra("TRANSACTION_SUCCESSFUL_MSG");
		showRemindDialog(mContext, msg);
	}

	private void showRemindDialog(Context context, String msg) {
		LogUtils.loge(NativeHelper.getString(2169),
				"[TransactionConfirmInfoSuccessfulActivity.showRemindDialog]");
		AlertDialog.Builder isDialog = new AlertDialog.Builder(new ContextThemeWrapper(
				mContext, R.style.alertdialogcustom));
		isDialog.setTitle(R.string.Message);
		isDialog.setMessage(msg);
		isDialog.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						LogUtils.loge(NativeHelper.getString(24),
								"[TransactionConfirmInfoSuccessfulActivity.onClick]");
						finish();
					}
				});
		dialog = isDialog.create();
		// With cancel disabled, the back key and outside touches do not close the dialog, so OK
		// (which calls finish) is the way out.
		dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				LogUtils.loge(NativeHelper.getString(31),
						"[TransactionConfirmInfoSuccessfulActivity.onDismiss]");
				dialog.dismiss();
			}
		});
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}
}
