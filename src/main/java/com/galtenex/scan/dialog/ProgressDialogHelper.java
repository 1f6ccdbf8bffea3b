/*
 * Keeps one shared helper that holds at most one ProgressDialog and lets callers show, dismiss and
 * query it. Every showDialog call dismisses the held dialog through cancleDialog before building
 * and showing a new one, so isShowing reports only on the most recent dialog.
 */
package com.galtenex.scan.dialog;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogHelper {
	
	/**
	 * Shared by every getInstance caller, so a cancleDialog from one task dismisses a dialog that
	 * another caller showed.
	 */
	private static ProgressDialogHelper progressDialogHelper;

	private ProgressDialog progressDialog = null;

	public static ProgressDialogHelper getInstance(){
		
		if (progressDialogHelper == null) {
			progressDialogHelper = new ProgressDialogHelper();
			return progressDialogHelper;
		}
		else {
			return progressDialogHelper;
		}
	}

	public void showDialog(Context context, String msg) {
		// Each call dismisses any current dialog and builds a new one, so cancleDialog and isShowing
		// only see the latest one.
		cancleDialog();
		progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(msg);

		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void showDialog(Context context, String msg, boolean isCancel) {
		cancleDialog();
		progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(isCancel);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(msg);

		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	public void cancleDialog()
	{
		// Any exception from dismiss is printed and swallowed, and progressDialog keeps pointing
		// at the dismissed dialog.
		try {
			if(progressDialog!=null)
				progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public boolean isShowing()
	{
		if(progressDialog!=null)
			return progressDialog.isShowing();
		else
			return false;
	}
}
