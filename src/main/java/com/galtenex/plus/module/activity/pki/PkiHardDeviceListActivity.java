/*
 * Lets the user scan for PKI hard token devices over Bluetooth, pick one, and then either change
 * its PIN or connect and open the certificate list screen. The intent extras "action" and "sn"
 * choose the flow. "modify_pin" goes through a chain of dialogs that connect, log in and change
 * the password. Other actions connect directly and start PkiHardCertListActivity with a request
 * code chosen by action. A worker thread fills dataList through the device library, and the
 * handler refreshes the adapter and drives the single ProgressDialog in pd; results from the
 * certificate screen are passed on to this activity's caller, which then finishes.
 */
package com.galtenex.plus.module.activity.pki;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.module.activity.base.IsprintActivity;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.ModifyAlertDialogTypeface;
import com.galtenex.plus.utils.ProgressDialogHelper;
import com.galtenex.plus.utils.RemindDialog;
import com.galtenex.plus.widget.NavigationBar;
import com.talbevel.mtoken.k5.sof.SOF_K5AppLib;
import com.talbevel.mtoken.k5.sof.SOF_K5DeviceLib;

import java.util.ArrayList;

import app.strings.NativeHelper;

/**
 * @describe PKI证书硬设备列表页面
 */
public class PkiHardDeviceListActivity extends IsprintActivity {

    public static final String TAG = "PkiHardDeviceList";
    /**
     * Handler message codes: MSG_NOTITY refreshes the device list and MSG_ERROR carries an error
     * string in msg.obj. They share the handler's switch with CONNECT_PKI_DEVICE, LOGIN_PKI and
     * DISMISS_DIALOG below, so the values must stay distinct from 101, 102 and -1.
     */
    private static final int MSG_NOTITY = 0;
    private static final int MSG_ERROR = 1;
    private static final int MSG_CONNECT_OK = 2;
    ListView listView;
    PkiAdapter adapter;
    /**
     * Rows shown by PkiAdapter, one per device name from the last scan; onScan clears it before
     * each new scan.
     */
    ArrayList<Data> dataList;
    /**
     * The one spinner shared by both showLoading overloads and dismissLoading; the handler
     * dismisses it before acting on any message.
     */
    ProgressDialog pd;
    NavigationBar mNavigationBar;
    private Context mContext;
    private ProgressDialogHelper progressDialogHelper;

    private static final int REQUST_BOOLUETOOTH = 1;
    /**
     * In onActivityResult a RESULT_OK for this request code is ignored like the Bluetooth-enable
     * request (code 2) rather than relayed to the caller.
     */
    private static final int REQUST_CERT = 0;

    /**
     * Stays null when the system has no Bluetooth adapter or the API level is below 18, because
     * onCreate returns before assigning it; onScan then asks to enable Bluetooth instead of
     * scanning.
     */
    BluetoothAdapter mBluetoothAdapter;
    private RemindDialog reminddialog;

    /**
     * Initial values only: onCreate overwrites sn and action from the intent extras, and
     * onClickDevice replaces code with the "code" extra for the login and trans actions.
     * getStringExtra returns null when an extra is absent.
     */
    String sn = NativeHelper.getString(829);
    String action = sn;
    String code = sn;
    /**
     * Application name handed to SOF_GetInstance to get the app-level object used for login and
     * PIN change.
     */
    public static final String APP_NAME = "K5RSA";
    /**
     * Handler codes for showing the connecting and logging-in spinners and for closing the
     * spinner; they are queued from the main thread and handled only after the method that posts
     * them returns.
     */
    protected static final int CONNECT_PKI_DEVICE = 101;
    protected static final int LOGIN_PKI = 102;
    protected static final int DISMISS_DIALOG = -1;

    /**
     * Builds the list and title bar before reading the intent, so the list is wired up even when
     * the API or Bluetooth check below stops setup. The dialog shown on those failures finishes
     * the activity when OK is pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.onCreate]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.is_activity_pki_device_list);
        mNavigationBar = (NavigationBar) findViewById(R.id.navigationBar1);
        setHead();
        mContext = this;
        progressDialogHelper = ProgressDialogHelper.getInstance();
        listView = (ListView) findViewById(R.id.listView);
        adapter = new PkiAdapter();
        dataList = new ArrayList<Data>();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                LogUtils.loge(NativeHelper.getString(1352), "[PkiHardDeviceListActivity.onItemClick]");
                // Rows map one to one onto dataList positions, so the click position indexes it
                // directly.
                Data data = dataList.get(position);
                onClickDevice(data.name);
            }
        });
        sn = getIntent().getStringExtra("sn");
        action = getIntent().getStringExtra("action");

        // BluetoothManager is available from API level 18, so older systems get the not-supported
        // dialog and setup stops here.
        if (Build.VERSION.SDK_INT < 18) {
            showNotSupportDialog(getResources().getString(R.string.nonsupport_android));
            return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter means the system reports no Bluetooth hardware.
        if (mBluetoothAdapter == null) {
            showNotSupportDialog(getResources().getString(R.string.nonsupport_bluetooth));
        }
    }

    /**
     * Every message first dismisses the visible spinner; the connect and login cases then show a
     * fresh one with their own text, so one spinner replaces another instead of stacking.
     * MSG_ERROR also disconnects the device, through showErrorDialog.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            LogUtils.loge(NativeHelper.getString(1343), "[PkiHardDeviceListActivity.handleMessage]");
            dismissLoading();
            switch (msg.what) {
                case MSG_ERROR:
                    showErrorDialog((String) msg.obj);
                    break;
                case MSG_NOTITY:
                    adapter.notifyDataSetChanged();
                    break;
                case CONNECT_PKI_DEVICE:
                    String connecting_device = getResources().getString(R.string.connect_pki_device);
                    showLoading(connecting_device);
                    break;
                case LOGIN_PKI:
                    String loging_device = getResources().getString(R.string.login_pki_device);
                    showLoading(loging_device);
                    break;
                case DISMISS_DIALOG:
                    dismissLoading();
                    break;
            }
        }
    };


    /**
     * Sets the left arrow image and the find-device title and hides the right layout. A navigation
     * click with which equal to 0 finishes the activity; other values do nothing.
     */
    public void setHead() {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.setHead]");
        if (null == mNavigationBar)
            return;
        mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
        mNavigationBar.setBarTitle(getString(R.string.find_device));
        mNavigationBar.getRightLayout().setVisibility(View.GONE);
        NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int which) {
                LogUtils.loge(NativeHelper.getString(1296), "[PkiHardDeviceListActivity.OnNavigationButtonClick]");
                switch (which) {
                    case 0:
                        finish();
                        break;
                }
            }
        };
        mNavigationBar.setNavigationBarListener(mNavigationBarListener);
    }


    /**
     * When Bluetooth is missing or off, asks the system to enable it with request code 2 and does
     * not scan. onActivityResult ignores that result, so the scan has to be started again after
     * enabling. Otherwise empties the list, shows the find-device spinner and enumerates on a
     * worker thread.
     */
    public void onScan(View view) {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.onScan]");
        if (null == mBluetoothAdapter || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 2);
        } else {
            // Cleared before the spinner shows, so names from a previous scan are gone when
            // MSG_NOTITY redraws.
            dataList.clear();
            showLoading();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    LogUtils.loge(NativeHelper.getString(1305), "[PkiHardDeviceListActivity.run]");
                    // Filled by SOF_EnumDevices; final so the runnable posted to the handler can
                    // read it after the worker thread hands it over.
                    final ArrayList<String> devices = new ArrayList<String>();

                    // Enumeration blocks, so it runs on its own thread. Names are appended to
                    // dataList on the UI thread, ahead of the MSG_NOTITY that shows them.
                    int ret = SOF_K5DeviceLib.SOF_EnumDevices(PkiHardDeviceListActivity.this, devices);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (String name : devices) {

                                Data data = new Data(name);
                                dataList.add(data);
                            }
                        }
                    });


                    // MSG_NOTITY both refreshes the list and dismisses the scan spinner, and it is
                    // posted whatever ret is. An empty result still posts it, so the list redraws
                    // as empty.
                    if (ret == 0) {
                        if (devices.size() > 0) {
                            handler.sendEmptyMessage(MSG_NOTITY);
                        } else {
                            // devices is empty on this path, so the posted runnable adds nothing
                            // and the list stays empty.
                            dataList.clear();
                            handler.sendEmptyMessage(MSG_NOTITY);
                        }
                    } else {
                        // A nonzero ret still shows whatever names devices holds, because the
                        // posted runnable adds them without looking at ret.
                        handler.sendEmptyMessage(MSG_NOTITY);
                    }

                }
            }).start();
        }
    }

    /**
     * 获取应用程序名称
     */
    public String getApplicationName() {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.getApplicationName]");
        String applicationName = "";
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            applicationName = (String) packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {

        }
        return applicationName;
    }

    /**
     * Shows the helper's loading dialog, then branches on the "action" extra. For "modify_pin" it
     * closes that dialog and asks for the current PIN. For every other action it connects
     * synchronously; on success it starts PkiHardCertListActivity, and on failure it disconnects
     * and shows a remind dialog.
     */
    private void onClickDevice(final String name) {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.onClickDevice]");
        // This local hides the field of the same name; both are read from the same extra.
        String action = getIntent().getStringExtra("action");
        progressDialogHelper.showProgressDialog(mContext,
                getResources().getString(R.string.loadingonlymsg));

        if ("modify_pin".equals(action)) {
            progressDialogHelper.cancelDialog();
            String current_pin = getResources().getString(R.string.input_current_pin);
            showModifyPinDialog(current_pin, name);
        } else {
            handler.sendEmptyMessage(CONNECT_PKI_DEVICE);
            // A return of 0 means connected; any other value takes the failure branch at the end.
            int connResult = SOF_K5DeviceLib.SOF_Connect(name, "12345678");
            if (connResult == 0) {
                // Records the connected device name in YESsafeTokenSDK's static field before the
                // certificate screen opens.
                YESsafeTokenSDK.deviceName = name;
                LogUtils.loge(TAG, "connResult success");
                Intent intent = new Intent(PkiHardDeviceListActivity.this, PkiHardCertListActivity.class);
                // Login and trans forward the caller's "code"; delete forwards "index" and
                // "position", each 0 when missing. Other actions pass neither.
                if (action.equals("login") || action.equals("trans")) {
                    code = getIntent().getStringExtra("code");
                    intent.putExtra("code", code);
                } else if (action.equals("delete")) {
                    int index = getIntent().getIntExtra("index", 0);
                    int position = getIntent().getIntExtra("position", 0);
                    intent.putExtra("index", index);
                    intent.putExtra("position", position);
                }
                // sn, action and the chosen device name are forwarded for every action.
                intent.putExtra("sn", sn);
                intent.putExtra("action", action);
                intent.putExtra("pkiDeviceName", name);

                LogUtils.loge(TAG, action);

                // Request codes are 14 for login and trans, 17 for delete and 13 otherwise.
                // onActivityResult relays a RESULT_OK from any of them, since none equals 2 or
                // REQUST_CERT.
                if (action.equals("login") || action.equals("trans")) {
                    progressDialogHelper.cancelDialog();
                    startActivityForResult(intent, 14);
                } else if (action.equals("delete")) {
                    progressDialogHelper.cancelDialog();
                    startActivityForResult(intent, 17);
                } else {
                    progressDialogHelper.cancelDialog();
                    startActivityForResult(intent, 13);

                }
                // Queued after CONNECT_PKI_DEVICE, so once this method returns the handler shows
                // the connecting spinner and then closes it.
                handler.sendEmptyMessage(DISMISS_DIALOG);
            } else {
                handler.sendEmptyMessage(DISMISS_DIALOG);
                progressDialogHelper.cancelDialog();
                SOF_K5DeviceLib.SOF_Disconnect();
                String errorMsg = getResources().getString(R.string.connection_device_failed);
                reminddialog = RemindDialog.getInstance();
                reminddialog.showRemindDialog(mContext, R.string.Message, errorMsg);
            }
        }
    }

    /**
     * Hides the keyboard for whichever view holds focus; does nothing when no view is focused.
     */
    public void closeInput() {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.closeInput]");
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);//获取输入法管理器
        if (imm != null && this.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows the given title with one OK button that finishes the activity, ending the PIN change
     * flow.
     */
    private void changePinSuccess(final String title) {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.changePinSuccess]");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtils.loge(NativeHelper.getString(1312), "[PkiHardDeviceListActivity.onClick]");
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Second step of the PIN change. In this layout the old_pin field takes the new PIN and the
     * new_pin field, hinted as confirmation, must repeat it; oldPin is the current PIN already
     * accepted by login. An empty title selects the default new-PIN prompt, while a non-empty one
     * carries the reason the last attempt failed. Each failure opens a fresh copy of this dialog
     * with the same oldPin.
     */
    private void changePinDialog(final String title, final String oldPin) {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.changePinDialog]");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.is_activity_pki_dialog_modify_pin, null);
        final EditText newEdit = (EditText) view.findViewById(R.id.new_pin);
        final EditText oldEdit = (EditText) view.findViewById(R.id.old_pin);
        String new_pin_dia = null;
        if (title.equals("")) {
            new_pin_dia = getResources().getString(R.string.input_new_pin);
        } else {
            new_pin_dia = title;
        }
        String confirm_pin = getResources().getString(R.string.confirm_pin);
        newEdit.setHint(confirm_pin);
        builder.setTitle(new_pin_dia);
        builder.setView(view);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtils.loge(NativeHelper.getString(1321), "[PkiHardDeviceListActivity.onClick]");
                String pin = newEdit.getText().toString();
                // Needs at least 4 characters, which also excludes the empty string. For example
                // "123" fails here and reopens the dialog with the modify-pin-fail title.
                if (!("").equals(pin) && pin.length() >= 4) {
                    if (pin.equals(oldEdit.getText().toString())) {
                        closeInput();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(newEdit.getWindowToken(), 0);
                        try {
                            SOF_K5AppLib appLib = SOF_K5DeviceLib.SOF_GetInstance(APP_NAME);
                            int[] retryCnt = new int[1];
                            int chang_pin = appLib.SOF_ChanegPassWd(oldPin, pin, retryCnt);
                            // 0 means the password changed; the device is then disconnected before
                            // the success dialog.
                            if (chang_pin == 0) {
                                SOF_K5DeviceLib.SOF_Disconnect();
                                String modify_pin_success = getResources().getString(R.string.modify_pin_success);
                                changePinSuccess(modify_pin_success);
                            } else {
                                String modify_pin_fail = getResources().getString(R.string.modify_pin_fail);
                                changePinDialog(modify_pin_fail, oldPin);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            String modify_pin_fail = getResources().getString(R.string.modify_pin_fail);
                            changePinDialog(modify_pin_fail, oldPin);
                        }
                    } else {
                        String not_same_twopin = getResources().getString(R.string.not_same_twopin);
                        changePinDialog(not_same_twopin, oldPin);
                    }
                } else {
                    String modify_pin_fail = getResources().getString(R.string.modify_pin_fail);
                    changePinDialog(modify_pin_fail, oldPin);
                }
            }

        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();

        ModifyAlertDialogTypeface.modify(dialog);
        Button PositiveButton = ModifyAlertDialogTypeface.getButtonPositive();
        // OK starts disabled unless both fields already hold 4 or more characters; the two
        // watchers below recheck this on every edit of either field, and the click handler repeats
        // the same length rule.
        if (newEdit.getText().toString().length() < 4 || oldEdit.getText().toString().length() < 4) {
            PositiveButton.setEnabled(false);
        } else {
            PositiveButton.setEnabled(true);
        }
        newEdit.addTextChangedListener(new TextWatcher() {

            // Captured when the watcher is created, right after modify(dialog) ran for this
            // dialog.
            Button PositiveButton = ModifyAlertDialogTypeface.getButtonPositive();


            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                LogUtils.loge(TAG, "[PkiHardDeviceListActivity.onTextChanged]");
                if (newEdit.getText().toString().length() < 4 || oldEdit.getText().toString().length() < 4) {
                    PositiveButton.setEnabled(false);
                } else {
                    PositiveButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                LogUtils.loge(TAG, "[PkiHardDeviceListActivity.beforeTextChanged]");

            }

            @Override
            public void afterTextChanged(Editable s) {
                LogUtils.loge(NativeHelper.getString(1385), "[PkiHardDeviceListActivity.afterTextChanged]");

            }
        });

        oldEdit.addTextChangedListener(new TextWatcher() {

            Button PositiveButton = ModifyAlertDialogTypeface.getButtonPositive();


            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                LogUtils.loge(TAG, "[PkiHardDeviceListActivity.onTextChanged]");
                if (newEdit.getText().toString().length() < 4 || oldEdit.getText().toString().length() < 4) {
                    PositiveButton.setEnabled(false);
                } else {
                    PositiveButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                LogUtils.loge(TAG, "[PkiHardDeviceListActivity.beforeTextChanged]");

            }

            @Override
            public void afterTextChanged(Editable s) {
                LogUtils.loge(NativeHelper.getString(1394), "[PkiHardDeviceListActivity.afterTextChanged]");

            }
        });
    }

    /**
     * First step of the PIN change: only the old_pin field is shown, for the current PIN. On OK it
     * connects to the chosen device with that PIN, logs in through the K5RSA app object and, on
     * success, moves to changePinDialog with the PIN as oldPin. A failed login disconnects and
     * reopens this dialog with the wrong-PIN title; a failed connect disconnects and shows a
     * remind dialog; an exception shows an error dialog, which also disconnects.
     */
    private void showModifyPinDialog(final String title, final String name) {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.showModifyPinDialog]");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.is_activity_pki_dialog_modify_pin, null);
        final EditText oldEdit = (EditText) view.findViewById(R.id.old_pin);
        final EditText newEdit = (EditText) view.findViewById(R.id.new_pin);
        newEdit.setVisibility(View.GONE);
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtils.loge(NativeHelper.getString(1398), "[PkiHardDeviceListActivity.onClick]");
                String pin = oldEdit.getText().toString();
                if (!("").equals(pin) && pin.length() >= 4) {
                    try {
                        handler.sendEmptyMessage(CONNECT_PKI_DEVICE);
                        // SOF_Connect and SOF_Login run on the main thread. The CONNECT_PKI_DEVICE
                        // and LOGIN_PKI spinners are handled only after this click handler
                        // returns, and the DISMISS_DIALOG posted after them closes them.
                        int connResult = SOF_K5DeviceLib.SOF_Connect(name, pin);
                        if (connResult == 0) {
                            SOF_K5AppLib appLib = SOF_K5DeviceLib.SOF_GetInstance(APP_NAME);
                            handler.sendEmptyMessage(LOGIN_PKI);
                            int[] retryCnt = new int[1];
                            int loginResult = appLib.SOF_Login(pin, retryCnt);
                            if (loginResult == 0) {
                                changePinDialog("", pin);
                            } else {
                                SOF_K5DeviceLib.SOF_Disconnect();
                                String current_pin_error = getResources().getString(R.string.error_current_pin);
                                showModifyPinDialog(current_pin_error, name);
                            }
                        } else {
                            SOF_K5DeviceLib.SOF_Disconnect();
                            String errorMsg = getResources().getString(R.string.connection_device_failed);
                            reminddialog = RemindDialog.getInstance();
                            reminddialog.showRemindDialog(mContext, R.string.Message, errorMsg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        String current_pin_error = getResources().getString(R.string.error_current_pin);
                        showErrorDialog(current_pin_error);
                    }
                    // Sent whatever the outcome above, including after an exception.
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                } else {
                    // Fewer than 4 characters reopens the prompt with the wrong-PIN title without
                    // touching the device.
                    String current_pin = getResources().getString(R.string.error_current_pin);
                    showModifyPinDialog(current_pin, name);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();

        ModifyAlertDialogTypeface.modify(dialog);
        Button PositiveButton = ModifyAlertDialogTypeface.getButtonPositive();
        // Same enablement rule as changePinDialog, but only the single visible field is checked.
        if (oldEdit.getText().toString().length() < 4) {
            PositiveButton.setEnabled(false);
        } else {
            PositiveButton.setEnabled(true);
        }
        oldEdit.addTextChangedListener(new TextWatcher() {

            Button PositiveButton = ModifyAlertDialogTypeface.getButtonPositive();


            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                LogUtils.loge(TAG, "[PkiHardDeviceListActivity.onTextChanged]");
                if (oldEdit.getText().toString().length() < 4) {
                    PositiveButton.setEnabled(false);
                } else {
                    PositiveButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                LogUtils.loge(TAG, "[PkiHardDeviceListActivity.beforeTextChanged]");

            }

            @Override
            public void afterTextChanged(Editable s) {
                LogUtils.loge(NativeHelper.getString(2469), "[PkiHardDeviceListActivity.afterTextChanged]");

            }
        });
    }


    /**
     * For RESULT_OK, requests 2 and REQUST_CERT are ignored and any other request passes the data
     * to the caller and finishes. Result code 18 from any request is passed on the same way. Any
     * other result, such as a cancel, leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.onActivityResult]");
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 2 || requestCode == REQUST_CERT) {

            } else {
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (resultCode == 18) {
            setResult(18, data);
            finish();
        }
    }

    /**
     * Besides showing the message, disconnects the device, so every error shown here also ends the
     * connection.
     */
    private void showErrorDialog(String error) {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.showErrorDialog]");
        new AlertDialog.Builder(this)
                .setTitle(R.string.Message)
                .setMessage(error)
                .setPositiveButton(R.string.OK, null)
                .create()
                .show();
        SOF_K5DeviceLib.SOF_Disconnect();
    }

    /**
     * The OK button finishes the activity, since this screen needs Bluetooth support to do
     * anything.
     */
    private void showNotSupportDialog(final String error) {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.showNotSupportDialog]");
        new AlertDialog.Builder(this)
                .setTitle(R.string.Message)
                .setMessage(error)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.loge(NativeHelper.getString(2432), "[PkiHardDeviceListActivity.onClick]");
                        finish();
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onDestroy() {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.onDestroy]");
        super.onDestroy();
    }

    /**
     * Builds the non-cancelable find-device spinner only when pd is null; otherwise shows the
     * existing pd again as it is.
     */
    private void showLoading() {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.showLoading]");
        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setTitle(null);
            pd.setMessage(getResources().getString(R.string.find_device_msg));
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
        }
        pd.show();
    }

    /**
     * Always dismisses and replaces any existing spinner so the new message appears; the
     * replacement cannot be canceled by touch or back.
     */
    private void showLoading(String conn) {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.showLoading]");
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setTitle(null);
            pd.setMessage(conn);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
        }
        pd.show();
    }

    /**
     * Hides but keeps pd, so showLoading() can show it again later.
     */
    private void dismissLoading() {
        LogUtils.loge(TAG, "[PkiHardDeviceListActivity.dismissLoading]");
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }


    /**
     * One list row: the device name as reported by enumeration, which is also the name
     * onClickDevice passes to SOF_Connect.
     */
    class Data {
        String name;

        public Data(String name) {
            LogUtils.loge(NativeHelper.getString(1981), "[PkiHardDeviceListActivity.Data]");
            this.name = name;
        }
    }

    /**
     * Reads dataList directly, so the list on screen catches up only when notifyDataSetChanged
     * runs, which the handler does on MSG_NOTITY.
     */
    class PkiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            LogUtils.loge(NativeHelper.getString(5), "[PkiHardDeviceListActivity.getCount]");
            return dataList.size();
        }

        /**
         * Returns the position, not the Data row; the click listener reads dataList itself.
         */
        @Override
        public Object getItem(int position) {
            LogUtils.loge(TAG, "[PkiHardDeviceListActivity.getItem]");
            return position;
        }

        @Override
        public long getItemId(int position) {
            LogUtils.loge(TAG, "[PkiHardDeviceListActivity.getItemId]");
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogUtils.loge(TAG, "[PkiHardDeviceListActivity.getView]");
            ViewHolder holder;
            // Inflates a row only when no view is recycled, storing the holder in the tag so later
            // calls skip findViewById.
            if (convertView == null) {
                convertView = PkiHardDeviceListActivity.this.getLayoutInflater().inflate(R.layout.is_activity_pki_hard_device_item, null);
                holder = new ViewHolder();
                holder.nameTxt = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameTxt.setText(dataList.get(position).name);
            return convertView;
        }

        class ViewHolder {
            TextView nameTxt;
        }

    }

}
