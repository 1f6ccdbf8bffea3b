/*
 * Maps numeric result codes to string resources and shows each one either as a long toast or, for
 * codes 9, 16 and 19, as a confirmation dialog, one at a time. A static flag blocks further
 * dialogs until the open one is confirmed, and confirming can call back into a ResetFace activity.
 */
package com.galtenex.plus.module.activity.face;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.galtenex.plus.R;
import com.galtenex.plus.utils.AlertDialogHelper;
import com.galtenex.plus.utils.Constants;
import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class FaceErrorMessage {
	public static final String TAG = "FaceErrorMessage";
	/**
	 * Set before a dialog is requested and cleared only in its click handler; while it is true,
	 * every dialog-code call returns without showing anything.
	 */
	public static boolean isShow = false;

	public static void showErrorMessage(final Context mContext, int messageCode) {
		showErrorMessage(mContext, messageCode, false);
	}
	
	/**
	 * isUser sets the global Constants flag, which is never cleared here, and lets a ResetFace
	 * activity's onConfirm run when the dialog is confirmed.
	 */
	public static void showErrorMessage(final Context mContext, int messageCode, final boolean isUser) {
		if(isUser) {
			Constants.contextIsUser = true;
		}
		LogUtils.loge(TAG, NativeHelper.decode(1567) + messageCode);
		int messageId;
		switch (messageCode) {
		case 0:
			messageId = R.string.txt_error_canceled;
			break;
		case 2:
			messageId = R.string.txt_error_permission;
			break;
		case 3:
			messageId = R.string.txt_error_camera;
			break;
		case 4:
			messageId = R.string.txt_error_license_not_found;
			break;
		case 5:
			messageId = R.string.txt_error_state;
			break;
		case 6:
			// 授权文件已过期
			messageId = R.string.txt_error_license_expire;
			break;
		case 7:
			// 无效的包名
			messageId = R.string.txt_error_license_package_name;
			break;
		case 8:
		case 17:
		case 18:
			// 激活文件错误
			messageId = R.string.txt_error_license;
			break;
		case 9:
			messageId = R.string.txt_error_timeout;
			break;
		case 10:
			//未知模式
			messageId = R.string.txt_error_model;
			break;
		case 11:
			messageId = R.string.txt_error_model_not_found;
			break;
		case 12:
			messageId = R.string.error_api_key_secret;
			break;
		case 14:
			messageId = R.string.error_server;
			break;
		case 15:
			//识别失败
			messageId = R.string.txt_error_action_fail;
			break;
		case 16:
			messageId = R.string.txt_error_action_over;
			break;
		case 19:
			messageId = R.string.txt_error_face_cover_detecting;
			break;
		case 20:
			messageId = R.string.txt_error_server_timeout;
			break;
		case 21:
			messageId = R.string.invalid_arguments;
			break;
		// Unmapped codes such as 1 or 13 get -1 and end in the log-only branch.
		default:
			messageId = -1;
			break;
		}


      	// Dialog codes never toast, even though they have a message; for example, code 3 toasts a
      	// camera error while code 16 opens a dialog.
      	if(messageId > -1 && !isShowDialog(messageCode)) {
      	    Toast.makeText(mContext, messageId, Toast.LENGTH_LONG).show();
      	} else if(isShowDialog(messageCode)) {
			if (isShow)
				return;
			// In the dialog branch mContext must be an Activity or this cast throws. A finishing
			// activity is only logged, and no dialog is requested.
			if (((Activity)mContext).isFinishing()){
				LogUtils.loge(TAG, "[FaceErrorMessage.showErrorMessage](Activity)mContext).isFinishing():");
				return;
			}
			isShow = true;
			LogUtils.loge(TAG, "[FaceErrorMessage.showErrorMessage]mContext:" + mContext.getClass().getSimpleName());
      	    AlertDialogHelper.showAlertDialog(
      	    		mContext, 
      	    		null,
      	            messageId,
      	            new DialogInterface.OnClickListener() {
	      	    		public void onClick(DialogInterface dialog, int which) {
							// Only user-driven calls from an Activity that implements ResetFace
							// trigger the reset callback.
							if(isUser && mContext instanceof ResetFace) {
								((ResetFace)mContext).onConfirm();
							}
	      	    			isShow = false;
	      	    			dialog.dismiss();
	      	    		}
      	    });
      	} else {
      		LogUtils.loge(TAG, "[FaceErrorMessage.showErrorMessage]messageCode:" + messageId);
      	}
	}

	/**
	 * Each code listed here also has a case above, so the dialog never gets -1 as its message.
	 */
	public static boolean isShowDialog(int messageCode) {
		if(messageCode == 16 || messageCode == 9 || messageCode == 19) {
			return true;
		}
		return false;
	}

}
