/*
 * Shows the settings screen, where each row opens another screen through ActivityUtils except the
 * certificate row, which downloads a certificate archive and unpacks it. Two retry limits are read
 * from the Global application object at start. They are read again when a matching broadcast
 * arrives, so their labels change while this screen stays open. The certificate update runs in
 * order: onClick shows a spinner, UpdateCert fetches on a worker thread, downFile saves cert.zip,
 * decompression unpacks it into sslCert, and mHandler reports the result on the main thread and
 * closes the spinner.
 */
package com.galtenex.plus.module.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.service.settingimpl.SettingActivityImpl;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.FileUtils;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.net.NetWorkUtil;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.calnoro.bean.ErrorInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.strings.C;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener ,SettingActivityImpl {

	public static final String TAG = "SettingActivity";
	private RelativeLayout layout_lockpwdmaxnum;//lock Pwd Max Number
	private RelativeLayout layout_startlockmaxpwdnum;//start lock Pwd Max Number
	private RelativeLayout layout_changepwd;//change password
    private RelativeLayout layout_modifypkipin;//modify pki pin
	private RelativeLayout layout_updatecert;
	private RelativeLayout layout_about;
	private TextView tv_lockpwdmaxnum;
	private TextView tv_startlockpwdmaxnum;
	/**
	 * Tag values stored on each row in initUI and matched in onClick; they must stay distinct
	 * constant ints so they can serve as switch cases.
	 */
	private final int click_layout_lockpwdmaxnum_Tab = 1;
	private final int click_layout_startlockpwdmaxnum_Tab = 2;
	private final int click_layout_changepwd_Tab = 3;
	private final int click_layout_updatecert_Tab = 4;
    private final int click_layout_modifypkipin_Tab = 5;

	private final int click_layout_about_Tab = 6;
	/**
	 * Cached copies of the two limits shown in the labels, refreshed in onCreate and by pwdNumBR.
	 */
	private int lockPwdMaxNum;
	private int startLockPwdMaxNum;
	private NavigationBar mNavigationBar;
	private Context mContext;

	/**
	 * Created anew on each certificate-row click; mHandler dismisses it after handling any
	 * message, so it is expected to exist before UpdateCert starts.
	 */
	ProgressDialog mPD;

	/**
	 * Re-reads one limit from the application object for each of the two actions registered in
	 * registerReceiver and rewrites only that label; any other action falls through untouched.
	 */
	BroadcastReceiver pwdNumBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.loge(C.a(1579),"[SettingActivity.onReceive]");
			if (null != intent) {
				String action = intent.getAction();
				if (action.equals("BROADCAST_LOCKPWDMAXNUM")) {
					lockPwdMaxNum = getLockPwdMaxNum();
					// A lock limit of 0 is shown as tv_null; any other value, say 3, reads as 3
					// followed by txt_times.
					if (lockPwdMaxNum == 0) {
						tv_lockpwdmaxnum.setText(R.string.tv_null);
					} else {
						tv_lockpwdmaxnum.setText(lockPwdMaxNum+getString(R.string.txt_times));
					}
				} else if (action.equals("BROADCAST_STARTLOCKPWDMAXNUM")) {
					startLockPwdMaxNum = getStartLockPwdMaxNum();
					// Integer.MAX_VALUE means no limit and shows tv_null; 1 uses the singular
					// txt_time, while 5 reads as 5 followed by txt_times.
					if (startLockPwdMaxNum == Integer.MAX_VALUE) {
						tv_startlockpwdmaxnum.setText(getString(R.string.tv_null));
					} else if (startLockPwdMaxNum == 1) {
						tv_startlockpwdmaxnum.setText(startLockPwdMaxNum+getString(R.string.txt_time));
					} else {
						tv_startlockpwdmaxnum.setText(startLockPwdMaxNum+getString(R.string.txt_times));
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG,"[SettingActivity.onCreate]");
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.is_activity_setting);

		mContext = this;
		// The limits are read before initUI builds the labels from them, and the receiver is
		// registered before either so later broadcasts also reach the labels.
		lockPwdMaxNum = getLockPwdMaxNum();
		startLockPwdMaxNum = getStartLockPwdMaxNum();
		registerReceiver();
		setHead();
		initUI();

	}

	void setHead(){
		mNavigationBar = (NavigationBar) this.findViewById(R.id.navigation_layout);
		mNavigationBar.getRightLayout().setVisibility(View.GONE);
		mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
		mNavigationBar.setBarTitle(getResources().getString(R.string.settings));
		mNavigationBar.setNavigationBarListener(new NavigationBar.NavigationBarListener() {

			@Override
			public void OnNavigationButtonClick(int which) {
				LogUtils.loge(C.a(1570),"[SettingActivity.OnNavigationButtonClick]");
				// Index 0 goes back to the user list and closes this screen, the same path as
				// onBackPressed; other indexes are ignored.
				switch (which) {
				case 0:
					ActivityUtils.startUserListActivity(mContext);
					finish();
					break;

				default:
					break;
				}
			}
		});
	}

	void initUI() {
		layout_lockpwdmaxnum = (RelativeLayout) findViewById(R.id.layout_lockpwdmaxnum);
		layout_lockpwdmaxnum.setTag(click_layout_lockpwdmaxnum_Tab);
		layout_lockpwdmaxnum.setOnClickListener(this);
		layout_startlockmaxpwdnum = (RelativeLayout) findViewById(R.id.layout_startlockpwdmaxnum);
		layout_startlockmaxpwdnum.setTag(click_layout_startlockpwdmaxnum_Tab);
		layout_startlockmaxpwdnum.setOnClickListener(this);
		layout_changepwd = (RelativeLayout) findViewById(R.id.layout_changepwd);
		layout_changepwd.setTag(click_layout_changepwd_Tab);
		layout_changepwd.setOnClickListener(this);

        layout_modifypkipin = (RelativeLayout) findViewById(R.id.layout_modifypkipin);
        layout_modifypkipin.setTag(click_layout_modifypkipin_Tab);
        layout_modifypkipin.setOnClickListener(this);

		layout_updatecert = (RelativeLayout) findViewById(R.id.layout_updatecert);
		layout_updatecert.setTag(click_layout_updatecert_Tab);
		layout_updatecert.setOnClickListener(this);

		layout_about = (RelativeLayout) findViewById(R.id.layout_about);
		layout_about.setTag(click_layout_about_Tab);
		layout_about.setOnClickListener(this);

		tv_lockpwdmaxnum = (TextView) findViewById(R.id.tv_lockpwdmaxnum);
		tv_startlockpwdmaxnum = (TextView) findViewById(R.id.tv_startlockpwdmaxnum);
		tv_lockpwdmaxnum.setText(lockPwdMaxNum+getString(R.string.txt_times));
		// Same start-lock formatting as in pwdNumBR, so the label reads alike whether set here or
		// by a broadcast.
		if (startLockPwdMaxNum == Integer.MAX_VALUE) {
			tv_startlockpwdmaxnum.setText(getString(R.string.tv_null));
		} else if (startLockPwdMaxNum == 1) {
			tv_startlockpwdmaxnum.setText(startLockPwdMaxNum+getString(R.string.txt_time));
		} else {
			tv_startlockpwdmaxnum.setText(startLockPwdMaxNum+getString(R.string.txt_times));
		}
	}

	private void registerReceiver() {
		LogUtils.loge(TAG,"[SettingActivity.registerReceiver]");
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROADCAST_LOCKPWDMAXNUM");
		filter.addAction("BROADCAST_STARTLOCKPWDMAXNUM");
		// Paired with unregisterReceiver in onDestroy.
		this.registerReceiver(pwdNumBR, filter);
	}

	@Override
	protected void onResume() {
		LogUtils.loge(TAG,"[SettingActivity.onResume]");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		LogUtils.loge(TAG,"[SettingActivity.onDestroy]");
		super.onDestroy();
		// Also drops this activity from the application's activity manager after unregistering.
		this.unregisterReceiver(pwdNumBR);
		TokenApplication.getAppManager().finishActivity(this);
	}

	@Override
	public void onClick(View v) {
		LogUtils.loge(TAG,"[SettingActivity.onClick]");
		// Unboxes the Integer tag set in initUI; only the six rows registered there use this
		// listener.
		switch ((Integer) (v.getTag())) {
		case click_layout_lockpwdmaxnum_Tab:
			ActivityUtils.startLockPwdMaxNumActivity(mContext);
			break;
		case click_layout_startlockpwdmaxnum_Tab:
			ActivityUtils.startStartLockPwdMaxNumActivity(mContext);
			break;
		case click_layout_changepwd_Tab:
			ActivityUtils.startChangePasswordActivity(mContext);
			break;
		case click_layout_updatecert_Tab:
			// The spinner stays up until mHandler handles a message, or until coninternet finds no
			// network and shows its notice.
			mPD = new ProgressDialog(this);
			mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mPD.setTitle(null);
			mPD.setMessage(getResources().getString(R.string.loadingonlymsg));
			mPD.setCanceledOnTouchOutside(false);
			mPD.show();

			// Without a network the spinner is closed at once and no request is made.
			if (!AndroidUtility.coninternet(mContext)) {
				mPD.dismiss();
				return;
			}
			// The server base comes from the token.server system property when it is set,
			// otherwise from the built-in default.
			UpdateCert(System.getProperty("token.server", "https://token-server.example:18082") + "/YESsafeToken3Server/download?act=getCerts");

			break;
        case click_layout_modifypkipin_Tab:
            // Below API level 18 a notice dialog is shown instead of opening the PIN screen.
            if (Build.VERSION.SDK_INT < 18) {
                new AlertDialog.Builder(SettingActivity.this)
                        .setTitle(R.string.Message)
                        .setMessage(getResources().getString(R.string.nonsupport_android))
                        .setPositiveButton(R.string.OK,null).create().show();
            }else{
                ActivityUtils.startPkiModifyPinActivity(mContext);
            }
            break;
		case click_layout_about_Tab:
			ActivityUtils.startAboutActivity(mContext);
			break;
		default:
			break;
		}
	}
	
	@Override
	public int getLockPwdMaxNum() {
		LogUtils.loge(TAG,"[SettingActivity.getLockPwdMaxNum]");
		// Casts the application to Global, so the app must run with Global as its Application
		// class or this throws ClassCastException.
		return ((Global) getApplication()).getPwdmaximum();
	}

	@Override
	public int getStartLockPwdMaxNum() {
		LogUtils.loge(TAG,"[SettingActivity.getStartLockPwdMaxNum]");
		return ((Global) getApplication()).getStartLockpwdmaxnum();
	}

    /**
     * Deletes only the direct children of the directory; a null, missing or non-directory
     * argument, or a null listing, leaves everything as it was.
     */
    private static void deleteFilesByDirectory(File directory) {
    	LogUtils.loge(C.a(276),"[SettingActivity.deleteFilesByDirectory]");
		if (directory != null && directory.exists() && directory.isDirectory()) {
			File[] files = directory.listFiles();
			if(files == null) return;
			for (File item : files) {
				item.delete();
			}
		}
	}

   /**
    * Saves the stream to SDPATH/filepath/file_name and returns true only when the copy reports
    * bytes written; any exception yields false.
    */
   private static boolean downFile(InputStream in, String filepath, Activity mContext,String file_name) {
	   LogUtils.loge(TAG,"[SettingActivity.downFile]");
	FileOutputStream fos = null;
	   try{
		   // Falls back to the app's internal files directory when no storage path is set yet.
		   if (TextUtils.isEmpty(FileUtils.SDPATH)) {
			   FileUtils.SDPATH = mContext.getApplicationContext().getFilesDir().getAbsolutePath();
		   }
		   String path = FileUtils.SDPATH + "/yessafeCert";
		   File file = new File(path);
		   // An existing yessafeCert directory is emptied so old files do not mix with the new
		   // archive; a missing one is created.
		   if (file.exists()) {
			   if (file.isDirectory()) {
				   deleteFilesByDirectory(file);
			   } else {
					file.delete();
			   }
		   } else if (!file.exists()) {
			   file.mkdirs();
		   }

		   fos = new FileOutputStream(FileUtils.SDPATH + "/" + filepath+ "/" + file_name);

		   int bytesum = FileUtils.copy(in, fos);
		   // FileUtils.copy results of 0 and -1 both count as failure, so an empty download makes
		   // UpdateCert send 20001.
		   return bytesum != 0 && bytesum != -1;
	   }catch(Exception e){
			   e.printStackTrace();
		   return false;
	   } finally {
		   // Closes the caller's input stream as well, so the caller must not reuse it after this
		   // call.
		   if (in != null) {
			   try {
				   in.close();
			   } catch (IOException e) {
				   e.printStackTrace();
			   }
		   }
		   if (fos != null) {
			   try {
				   fos.close();
			   } catch (IOException e) {
				   e.printStackTrace();
			   }
		   }
	   }
   }

	@Override
	public void UpdateCert(final String mSSLCertPath){

        LogUtils.loge(TAG,"[SettingActivity.UpdateCert]");
		// The network call and the unpacking run off the main thread. Results reach the UI only
		// through mHandler: 20010 for success, 20001 for a refused certificate or a download that
		// could not be saved or unpacked, and 100008 for any other exception.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String logTag = C.a(1553);
				LogUtils.loge(logTag,"[SettingActivity.run]");
				try {
					// Runs on the worker thread because the network request must not block the
					// main thread.
					InputStream is = NetWorkUtil.requestHTTPClientToServer(mContext,  mSSLCertPath);

					// Success here does not send a message itself; decompression sends 20010 or
					// 20001 after unpacking.
					if (downFile(is, "yessafeCert", SettingActivity.this,"cert.zip")) {
						LogUtils.loge(logTag,"SSL下载成功");
						decompression();
					} else {
						mHandler.sendEmptyMessage(20001);
					}
				} catch (Exception e) {
					Message message = new Message();
					// Only an exception whose message is exactly DOWNLOAD_HTTPS_CERT_REFUSED maps
					// to 20001; any other exception, including one with a null message, maps to
					// 100008.
					if ("DOWNLOAD_HTTPS_CERT_REFUSED".equals(e.getMessage())) {
						message.what = 20001;
						mHandler.sendMessage(message);
					}else{
						message.what = 100008;
						mHandler.sendMessage(message);
					}
				}
			}
		}).start();
	}

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * handleMessage runs there and may touch views and dialogs.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			LogUtils.loge(C.a(1565),"[SettingActivity.handleMessage]");
			super.handleMessage(msg);
			switch (msg.what) {
			case 100008:
                new AlertDialog.Builder(mContext).setTitle(R.string.Message).setMessage(R.string.SERVER_ERROR).setPositiveButton(R.string.OK, null).create().show();
				break;
			case 20001:
				new AlertDialog.Builder(mContext).setTitle(R.string.Message).setMessage(R.string.ssl_update_failed).setPositiveButton(R.string.OK, null).create().show();
				break;
		case 20010:
			// Logs each unpacked certificate file name when the sslCert entry exists and has a
			// nonzero length, then shows the success dialog in either case.
			File file = new File(FileUtils.SDPATH + "/yessafeCert/sslCert");
			if (file.exists()&& file.length() != 0) {
				File[] files = new File(FileUtils.SDPATH	+ "/yessafeCert/sslCert").listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].getName().toString() != null) {
						LogUtils.loge("SSL证书",
								files[i].getName().toString());
					}
				}
			}
			showMessageDialog(getString(R.string.ssl_update_success));
			break;

			default:
				// Codes without a case show no dialog; an ErrorInfo payload is written to the log
				// file.
				if (msg.obj instanceof ErrorInfo) {
					AndroidUtility.writeLog(((ErrorInfo)msg.obj).toString());
				}
				break;
			}

			// Runs after every case, including default, so each message closes the spinner.
			mPD.dismiss();
		}

	};

	/**
	 * 显示消息框
	 */
	void showMessageDialog(String msg) {
		// The OK button only logs; the dialog closes through the builder's default button
		// behaviour.
		new AlertDialog.Builder(SettingActivity.this)
		.setTitle(getResources().getString(R.string.Message))
		.setMessage(msg)
		.setPositiveButton(getResources().getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogUtils.loge(C.a(1559),"[SettingActivity.onClick]");
					}
				}).show();
	}

	/**
	 * 解压
	 */
	public void decompression() {
		LogUtils.loge(TAG,"[SettingActivity.decompression]");
			// Resets SDPATH to the internal files directory on every call, so the paths below
			// match where downFile wrote when it fell back to that directory.
			FileUtils.SDPATH = mContext.getFilesDir().getAbsolutePath();
			File sdcard_file = new File(FileUtils.SDPATH
					+ "/yessafeCert/cert.zip");
			// When cert.zip is absent nothing is unpacked and no message is sent.
			if (sdcard_file.exists()) {
				try {

					File cert_file = new File(FileUtils.SDPATH + "/yessafeCert/sslCert");
					// The sslCert target is created when missing or emptied when it is a
					// directory, so only files from this archive remain after unpacking.
					if (!cert_file.exists()) {
						cert_file.mkdirs();
					} else if (cert_file.isDirectory()) {
						deleteFilesByDirectory(cert_file);
					} else {
						cert_file.delete();
					}
					YESsafeTokenSDK.unPackageToken(FileUtils.SDPATH
							+ "/yessafeCert/cert.zip", FileUtils.SDPATH
							+ "/yessafeCert/sslCert/");
					LogUtils.loge("lgSSLlg", "解压成功");

					// 释放完成
					Message message = new Message();
					// Sent only after unPackageToken returns without throwing. A failure sends
					// 20001 instead.
					message.what = 20010;
					mHandler.sendMessage(message);

				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.loge(TAG, "decompression Error");
					mHandler.sendEmptyMessage(20001);
				}
			}
	}

	@Override
	public void onBackPressed() {
		LogUtils.loge(TAG,"[SettingActivity.onBackPressed]");
		super.onBackPressed();
		// After the default back handling finishes this screen, the user list is started
		// explicitly, as with navigation index 0.
		ActivityUtils.startUserListActivity(mContext);
		finish();
	}
}
