/*
 * Lets the user switch on a search for K5 hardware tokens over Bluetooth, lists the device names
 * found, and opens a keypad screen for the tapped device. Turning the switch on shows the list
 * area and calls onScan. If Bluetooth is off, onScan asks the system to enable it and scans again
 * when onActivityResult gets request 2 with RESULT_OK. Otherwise it shows a spinner and enumerates
 * devices on a worker thread, which hands the names to the UI thread and sends MSG_NOTITY. The
 * handler closes the spinner and refreshes PkiAdapter. The adapter rows and the item-click handler
 * both read the shared dataList by position.
 */
package com.galtenex.plus.module.activity.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.widget.NavigationBar;
import com.talbevel.mtoken.k5.sof.SOF_K5DeviceLib;

import java.util.ArrayList;

import app.strings.NativeHelper;

public class PkiModifyPinActivity extends BaseActivity {
    public static final String TAG = "PkiModifyPinActiv";
    Context mContext;

    /**
     * Codes for the handler. MSG_ERROR expects a String in obj. MSG_CONNECT_OK only closes the
     * spinner. The shown code sends only MSG_NOTITY.
     */
    private static final int MSG_NOTITY = 0;
    private static final int MSG_ERROR = 1;
    private static final int MSG_CONNECT_OK = 2;
    /**
     * Device names from the latest enumeration. Row i in the list view is dataList.get(i).
     */
    ArrayList<String> dataList;

    /**
     * 顶部导航栏
     */
    private NavigationBar mNavigationBar;
    BluetoothAdapter mBluetoothAdapter;
    Switch switch_search_pki;
    RelativeLayout layout_pki_search;
    TextView tv_pin_code;
    ListView lv_pki_search;
    PkiAdapter adapter;
    /**
     * Created on the first showLoading call and reused for later scans.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[" + "PkiModifyPinActivity" + "." + "onCreate" +
                "]");
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.is_activity_pki_modifypin);
        mContext = this;
        dataList = new ArrayList<String>();
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth. onScan checks for null before
        // using it and requests enabling instead.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        adapter = new PkiAdapter();
        setHead();
        initUI();
    }

    void setHead() {
        mNavigationBar = findViewById(R.id.navigation_layout);
        mNavigationBar.getRightLayout().setVisibility(View.GONE);
        mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
        mNavigationBar.setBarTitle(getResources().getString(R.string.setting_pki));
        NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int which) {
                LogUtils.loge(NativeHelper.lookup(1628), "[" + "PkiModifyPinActivity" + "." + "OnNavigationButtonClick" + "]");
                // 0: 左侧返回按钮
                if (which == 0) {
                    // Leaving through the back button ends in onDestroy, which also removes the
                    // activity from the application's manager.
                    finish();
                }
            }
        };
        mNavigationBar.setNavigationBarListener(listener);
    }


    //搜索K5设备
    public void onScan() {
        LogUtils.loge(TAG, "[" + "PkiModifyPinActivity" + "." + "onScan" +
                "]");

        // 蓝牙可用时搜索设备, 否则请求开启蓝牙
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // The visible rows are not redrawn until MSG_NOTITY arrives. Until then the adapter
            // may still hold a stale count while the spinner blocks input.
            dataList.clear();
            //扫描前弹出一个提示框
            showLoading();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.loge(NativeHelper.lookup(1635), "[" + "PkiModifyPinActivity" + "." + "run" + "]");
                    final ArrayList<String> list = new ArrayList<String>();
                    // Runs off the UI thread because enumeration blocks. Found names are copied
                    // into dataList on the UI thread, ahead of the MSG_NOTITY sent below.
                    int ret = SOF_K5DeviceLib.SOF_EnumDevices(PkiModifyPinActivity.this, list);
                    // The local list is final so this runnable can capture it. Both this post and
                    // the later message go to the same main-thread queue, so the copy runs before
                    // the refresh.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (String s : list) {
                                dataList.add(s);
                            }
                        }
                    });
                    // An empty result still sends MSG_NOTITY so the list is redrawn empty, and a
                    // failed enumeration sends it too, so the search dialog always closes.
                    if (ret == 0) {
                        if (list.size() > 0) {
                            handler.sendEmptyMessage(MSG_NOTITY);
                        } else {
                            dataList.clear();
                            handler.sendEmptyMessage(MSG_NOTITY);
                        }
                    } else {
                        handler.sendEmptyMessage(MSG_NOTITY);
                    }
                }
            }).start();

        } else {
            // 为了确保设备上蓝牙能使用, 如果当前蓝牙设备没启用,弹出对话框向用户要求授予权限来启用
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The request code 2 must match the check in onActivityResult, or the scan would not
            // restart after Bluetooth is enabled.
            startActivityForResult(enableBtIntent, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 2 with RESULT_OK restarts the scan. If the user declines, nothing is
        // scanned and the switch stays on over an empty list.
        LogUtils.loge(TAG, "[" + "PkiModifyPinActivity" + "." + "onActivityResult" +
                "]");
        super.onActivityResult(requestCode, resultCode, data);

        // 当我们用intent发起设置activity时, 返回result
        if (resultCode == RESULT_OK && requestCode == 2) {
            //开启搜索
            onScan();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the UI can be changed here. Every message closes the spinner first, whatever its
     * code.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.loge(NativeHelper.lookup(1620), "[" + "PkiModifyPinActivity" + "." + "handleMessage" + "]");
            dismissLoading();
            switch (msg.what) {
                case MSG_NOTITY:
                    //刷新数据
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_ERROR:
                    showErrorDialog((String) msg.obj);
                    break;
                case MSG_CONNECT_OK:
                    break;
            }
        }
    };

    /**
     * The K5 connection is closed right after the dialog is shown, without waiting for the user to
     * press OK.
     */
    private void showErrorDialog(String error) {
        LogUtils.loge(TAG, "[" + "PkiModifyPinActivity" + "." + "showErrorDialog" +
                "]");
        new AlertDialog.Builder(this)
                .setTitle(R.string.Message)
                .setMessage(error)
                .setPositiveButton(R.string.OK, null)
                .create().show();
        SOF_K5DeviceLib.SOF_Disconnect();
    }


    /**
     * 搜索设备时显示的等待框
     */
    private void showLoading() {
        LogUtils.loge(TAG, "[" + "PkiModifyPinActivity" + "." + "showLoading" +
                "]");
        // A single dialog instance is kept. Calling showLoading again on a new scan re-shows the
        // same spinner instead of stacking a new one.
        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setTitle(null);
            pd.setMessage(getResources().getString(R.string.find_device_msg));
            // With both cancel paths off, the spinner can only be closed by dismissLoading, which
            // only runs when the handler receives a message.
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
        }
        pd.show();
    }

    /**
     * 搜索设备结束时等待框消失
     */
    private void dismissLoading() {
        LogUtils.loge(NativeHelper.lookup(2153), "[" + "PkiModifyPinActivity" + "." + "dismissLoading" + "]");
        // Calling this when no dialog exists or it is already hidden does nothing, so any message
        // code can call it safely.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    void initUI() {
        tv_pin_code = findViewById(R.id.tv_pin_code);
        lv_pki_search = findViewById(R.id.lv_pki_search);
        lv_pki_search.setAdapter(adapter);
        layout_pki_search = findViewById(R.id.layout_pki_search);
        lv_pki_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                LogUtils.loge(NativeHelper.lookup(1587), "[" + "PkiModifyPinActivity" + "." + "onItemClick" + "]");
                // Position i indexes dataList directly. For example, tapping the second row passes
                // dataList.get(1) as the device name. Appending "" turns the entry into a String.
                ActivityUtils.startPkiKeyBoardActivity(PkiModifyPinActivity.this, dataList.get(i) + "");
            }
        });
        switch_search_pki = findViewById(R.id.switch_search_pki);
        switch_search_pki.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                LogUtils.loge(NativeHelper.lookup(1595), "[" + "PkiModifyPinActivity" + "." + "onCheckedChanged" + "]");
                // Each time the switch is turned on, the list is cleared and a fresh scan runs.
                // Turning it off only hides the views and keeps dataList as it is.
                if (b) {
                    tv_pin_code.setVisibility(View.VISIBLE);
                    layout_pki_search.setVisibility(View.VISIBLE);
                    lv_pki_search.setVisibility(View.VISIBLE);
                    onScan();
                } else {
                    tv_pin_code.setVisibility(View.GONE);
                    layout_pki_search.setVisibility(View.GONE);
                    lv_pki_search.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // remove this activity from the activity stack.
        TokenApplication.getAppManager().finishActivity(this);
    }

    /**
     * Exposes dataList to the list view. The row count follows dataList.size(), so new data shows
     * only after notifyDataSetChanged.
     */
    class PkiAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            LogUtils.loge(NativeHelper.lookup(1818), "[" + "PkiModifyPinActivity" + "." + "getCount" + "]");
            return dataList.size();
        }

        @Override
        public Object getItem(int i) {
            LogUtils.loge(TAG, "[" + "PkiModifyPinActivity" + "." + "getItem" +
                    "]");
            // Returns the position boxed as an Integer, not the device name. The click handler
            // reads names from dataList instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            LogUtils.loge(TAG, "[" + "PkiModifyPinActivity" + "." + "getItemId" +
                    "]");
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LogUtils.loge(TAG, "[" + "PkiModifyPinActivity" + "." + "getView" +
                    "]");
            ViewHolder mHolder;
            // A null view means no recycled row is available. A new row is inflated and its child
            // views are cached in a ViewHolder stored as the tag. Recycled rows reuse that holder.
            if (view == null) {
                view = getLayoutInflater()
                        .inflate(R.layout.is_activity_pki_hard_device_item, null);
                mHolder = new ViewHolder();
                mHolder.nameTxt = (TextView) view.findViewById(R.id.name);
                mHolder.nameIv = (ImageView) view.findViewById(R.id.more);
                view.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) view.getTag();
            }
            mHolder.nameTxt.setText(dataList.get(position));
            // Every row gets the same arrow icon. Only the name text varies with position.
            mHolder.nameIv.setImageResource(R.drawable.arrow);
            return view;
        }

        /**
         * Caches a row's child views so that scrolling does not repeat the findViewById lookups.
         */
        class ViewHolder {
            TextView nameTxt;
            ImageView nameIv;
        }
    }
}
