/*
 * Finds, connects to and opens apps on a K5 token over Bluetooth LE, through one process-wide BLE
 * stack built in the static initializer. Every public method shares that single bleLib, the
 * devices map and the app cache. Callers scan with SOF_EnumDevices, which fills devices, and then
 * SOF_Connect looks a device up by the same key. SOF_GetInstance opens and caches app handles, and
 * SOF_Disconnect empties that cache. Most methods return small local result codes and store a
 * finer code with BLE_SetLastError, which SOF_GetLastError reads back.
 */
package com.talbevel.mtoken.k5.sof;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.talbevel.mtoken.k5.ble.BleLib;
import com.talbevel.mtoken.k5.ble.BleMessageService;
import com.talbevel.mtoken.k5.ble.gatt.BleGattDrive;
import com.talbevel.mtoken.k5.ble.gatt.BleGattDriveService;
import com.talbevel.mtoken.k5.ble.stack.BleMessageStack;
import com.talbevel.mtoken.k5.ble.stack.MessageStack;
import com.talbevel.mtoken.k5.calllback.ScanCallBack;
import com.talbevel.mtoken.k5.util.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.strings.NativeHelper;

/**
 * SOF_K5DeviceLib用来管理设备和蓝牙的操作，负责打开应用，
 * 通过返回的{@code SOF_K5AppLib}对象才能对应用内的文件、容器和密码等数据进行读写操作。
 */
public class SOF_K5DeviceLib {
    private static final String TAG = SOF_K5DeviceLib.class.getSimpleName();
    /**
     * Read once at class load. Every entry point that checks it rejects levels below
     * JELLY_BEAN_MR2 (API 18), where the startLeScan API used here first appears.
     */
    private static final int currentapiVersion = Build.VERSION.SDK_INT;
    private static final String VERSION = "2.0.1";
    /**
     * Written by both SOF_EnumDevices and SOF_WaitForDevEvent, each from its own Context, so the
     * later call decides which adapter a running scan thread holds.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * At most one event scan is kept. Enumerating, connecting and waiting each cancel it and null
     * it first.
     */
    private static LeScanThread scanThread;
    private static final int RSII = -85;

    /** 扫描到的设备，以设备名称（无名称时为MAC地址）为Key */
    private static Map<String, BluetoothDevice> devices = new ConcurrentHashMap<String, BluetoothDevice>();
    /** 所连接MTK设备中的App，每个Key都唯一对应着一个App */
    private static Map<String, SOF_K5AppLib> Apps = new ConcurrentHashMap<String, SOF_K5AppLib>();
    /**
     * Policy name used by SOF_GetInstance when it is given a null or empty one.
     */
    private static final String APPNAME = "K5RSA";

    /** 文件、容器和应用的安全账户。 */
    public static final int SECURE_NEVER_ACCOUNT = 0x00000000;
    /**
     * As bit patterns, 0xFF contains both the user bit 0x10 and the admin bit 0x01.
     */
    public static final int SECURE_USER_ACCOUNT = 0x00000010;
    public static final int SECURE_ADM_ACCOUNT = 0x00000001;
    public static final int SECURE_EVERYONE_ACCOUNT = 0x000000FF;
    /** 打开App时,身份类型：管理员 */
    public static final int ADMIN_TYPE = 0x00000000;
    /** 打开App时,身份类型：用户 */
    public static final int USER_TYPE = 0x00000001;



    private static final BleLib bleLib;
    private static final BleGattDrive bleGattDrive;
    private static final MessageStack messageStack;

    static {
        bleLib = new BleMessageService();
        bleGattDrive = new BleGattDriveService();
        messageStack = new BleMessageStack();
        // The message stack and bleLib are given the same GATT drive, so the state read by
        // SOF_GetDevState and the traffic bleLib sends refer to one link.
        messageStack.setGattDrive(bleGattDrive);
        messageStack.setTimeOut(6000);
        bleLib.setBleGattDrive(bleGattDrive);
        bleLib.setMessageStack(messageStack);
    }

    /** LE扫描的回调处理 */
    private static BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            LogUtil.d(TAG, NativeHelper.getString(2515) + device.getName() + " mac: "+device.getAddress());
            // The key is the advertised name, or the MAC when the name is null. Devices that share
            // a name overwrite each other, so only the last one seen can be connected by name. A
            // repeat advertisement of the same device just replaces its entry.
            String key = device.getName();
                if ( key == null ) {
                    key = device.getAddress();
                }
                devices.put(key, device);
        }
    };

    /** ===========================导出函数的实现============================== */

    /**
     * 获取SDK版本号
     * @return SDK的版本号
     */
    public static String SOF_GetVersion() {
        LogUtil.d(TAG, "SOF_GetVersion()");
        return VERSION;
    }

    /** 获取连接状态 */
    public static int SOF_GetDevState() {
        LogUtil.d(TAG, "SOF_GetDevState()");
        // Returns the drive state unchanged. SOF_Connect refuses to connect when this value is 3.
        return bleGattDrive.getConnState();
    }

    /**
     * 搜索蓝牙设备, 搜索时长3000ms.
     * @param context - 应用程序上下文
     * @param pDeviceName - 缓冲区，用来获取搜索到的设备名称
     * @return 成功返回0,失败返回非0值
     */
    public static int SOF_EnumDevices(Context context, List<String> pDeviceName) {
        return SOF_EnumDevices(context, pDeviceName, 3000);
    }

    /**
     * 搜索蓝牙设备.
     * @param context - 应用程序上下文
     * @param pDeviceName - 缓冲区，用来获取搜索到的设备名称
     * @param timeOut - 搜索蓝牙的时长
     * @return 成功返回0,失败返回非0值
     */
    public static int SOF_EnumDevices(Context context, List<String> pDeviceName, int timeOut) {
        LogUtil.d(TAG, "SOF_EnumDevices() - timeOut:" + timeOut);
        // Stops any event scan first, so its callback and mLeScanCallback never run on the adapter
        // at the same time.
        if (null != scanThread) {
            scanThread.cancel();
            scanThread = null;
        }

        // The first failing check decides the result: 1 for the API level, 2 for a null context, 3
        // for a null list, 4 for a timeout below 100. Only result 1 records an error code; results
        // 2 to 4 leave the last error unchanged.
        if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleLib.BLE_SetLastError(-19);
            return 1;
        } else if (null == context) {   // 没有应用程序上下文
            return 2;
        } else if (pDeviceName == null) {
            return 3;
        } else if (timeOut < 100) {    // 当小于指定的扫描时间时
            return 4;
        }
        // 清除之前待连接的设备
        devices.clear();

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // 检查手机是否支持BLE蓝牙功能
        if (null == mBluetoothAdapter) {
            bleLib.BLE_SetLastError(-15);
            return 5;
        }

        // 检查蓝牙功能是否处于可用状态
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            bleLib.BLE_SetLastError(-16);
            return 6;
        }
        // Blocks the calling thread for timeOut ms while the scan callback writes into the
        // concurrent devices map from another thread.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        try {
            Thread.sleep(timeOut);
        } catch (InterruptedException e) {
            // On interrupt the scan is stopped and the interrupt flag restored, and 7 is returned
            // with nothing added to the list.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            Thread.currentThread().interrupt();
            return 7;
        }
        mBluetoothAdapter.stopLeScan(mLeScanCallback);

        // Names are appended, and entries already in the caller's list stay. A scan that finds
        // nothing still returns 0. Example: one device named "K5" and one unnamed device add "K5"
        // and that device's MAC.
        int devCount = devices.size();
        if (devCount > 0) {
            pDeviceName.addAll(devices.keySet());
        }

        return 0;
    }

    /**
     * 按设备名称连接已扫描到的蓝牙设备
     * @param devName - 需要连接的设备名
     * @return 成功返回0,失败返回非0值
     */
    public static int SOF_Connect(String devName, String keyInfo) {
        LogUtil.d(TAG, "SOF_Connect() - devName:" + devName);
        // A null or empty key becomes an empty byte array. The BluetoothDevice overload instead
        // substitutes a string from NativeHelper.
        if (TextUtils.isEmpty(keyInfo)) {
            keyInfo="";
        }
        return SOF_Connect(devName,keyInfo.getBytes());
    }

    /**
     * 按设备名称连接已扫描到的蓝牙设备
     * @param devName - 需要连接的设备名
     * @return 成功返回0,失败返回非0值
     */
    public static int SOF_Connect(String devName, byte[] keyInfo) {
        LogUtil.d(TAG, "SOF_Connect() - devName:" + devName);
        // Both an empty name and an unknown name record -13, but return 5 and 6, so the caller can
        // tell them apart. Only devices from the latest SOF_EnumDevices can be found, because it
        // clears the map.
        if (TextUtils.isEmpty(devName)) {
            bleLib.BLE_SetLastError(-13);
            return 5;
        }

        BluetoothDevice bleDevice = devices.get(devName);
        if (bleDevice == null) {
            bleLib.BLE_SetLastError(-13);
            return 6;
        }

        return SOF_Connect(bleDevice, keyInfo);
    }
    /**
     * 连接蓝牙设备
     * @param bleDevice - 已经扫描到的蓝牙设备
     * @return 成功返回0,失败返回非0值
     */
    public static int SOF_Connect(BluetoothDevice bleDevice, String keyInfo) {
        if (TextUtils.isEmpty(keyInfo)) {
            // An empty key is replaced before encoding, and getBytes uses the platform default
            // charset.
            keyInfo=NativeHelper.getString(679);
        }
        return SOF_Connect(bleDevice, keyInfo.getBytes());
    }

    /**
     * 连接蓝牙设备
     * @param bleDevice - 已经扫描到的蓝牙设备
     * @return 成功返回0,失败返回非0值
     */
    public static int SOF_Connect(BluetoothDevice bleDevice, byte[] keyInfo) {
        LogUtil.d(TAG, "SOF_Connect()");
        // Stops any event scan before connecting.
        if (null != scanThread) {
            scanThread.cancel();
            scanThread = null;
        }
        if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleLib.BLE_SetLastError(-19);
            return 1;
        }

        if (bleDevice == null) {
            bleLib.BLE_SetLastError(-13);
            return 2;
        }

        // A null key becomes an empty array, so BLE_Connect never receives null from here.
        if( keyInfo==null )
        {
            keyInfo = new byte[]{};
        }

        // Only state 3 is rejected here (error -10, result 3). Every other state goes on to
        // BLE_Connect.
        if(bleGattDrive.getConnState() == 3 ){
            bleLib.BLE_SetLastError(-10);
            return 3;
        }

        // Any nonzero value from BLE_Connect becomes 4. Its own value is not passed back.
        int ret = bleLib.BLE_Connect(bleDevice, keyInfo);
        if( ret !=0 ) {
            return 4;
        }
        return 0;
    }

    /*
     *
	 * 获取设备应用实例对象
     * @param policyName - 指定App的名称
     * @return 成功返回AppLib 对象,失败返回null
     */
    public static SOF_K5AppLib SOF_GetInstance(String policyName) {
        LogUtil.d(TAG, "SOF_GetInstance() - policyName:" + policyName);
        if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleLib.BLE_SetLastError(-19);
            return null;
        }

        if (TextUtils.isEmpty(policyName)) {
            policyName = APPNAME;
            LogUtil.d(TAG, "SOF_GetInstance() - " + APPNAME);
        }

        int ret=0;
        int[] pAppLibID= new int[1];
        // The cache is keyed by policy name. A second call with the same name returns the same
        // object without reopening, until SOF_Disconnect clears the cache.
        SOF_K5AppLib app = Apps.get(policyName);
        if( app==null ){
            LogUtil.d(TAG,"Apps.get() - app: " + app);
            // pAppLibID is a one-element out parameter. BLE_OpenApp fills it, and its value is
            // handed to the new SOF_K5AppLib.
            ret = bleLib.BLE_OpenApp(policyName.getBytes(), pAppLibID);
            if(ret!=0) {
                LogUtil.d(TAG,"BLE_OpenApp() - return: " + ret);
                return null;
            }
            app = new SOF_K5AppLib(bleLib,policyName,pAppLibID[0]);
            Apps.put(policyName,app);
        }

        return app;
    }

    /**
     * 获取设备最新错误码
     * @return 非0返回值
     */
    public static int SOF_GetLastError() {
        LogUtil.d(TAG, "SOF_GetLastError()");
        return bleLib.BLE_GetLastError();
    }

    /**
     * 生成一串随机数
     * @param length - 随机数长度
     * @param random - 随机数缓冲区
     * @return 成功返回0,失败返回非0值
     */
    public static int SOF_GenRandom(int length, byte[] random) {
        LogUtil.d(TAG, "SOF_GenRandom() - length:" + length);
        if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleLib.BLE_SetLastError(-19);
            return 1;
        }
        // length and random are passed on with no null or size check here.
        int ret = bleLib.BLE_GenRandom(length, random);
        if( ret !=0 ) {
            return 2;
        }
        return 0;
    }

	/**
	 *
	 * 获取标签和设备信息
	 * @return 成功返回0,失败返回非0值
	 */
	public static int SOF_GetDeviceInfo(byte[] cmd, byte[] mac, int[] pDevInfo ) {
        LogUtil.d(TAG, "SOF_GetDeviceInfo()");
        if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleLib.BLE_SetLastError(-19);
            return 1;
        }

        // cmd, mac and pDevInfo are forwarded unchanged. pDevInfo serves as the output buffer.
        int ret = bleLib.BLE_GetDevInfo(cmd, mac, pDevInfo);
        if( ret !=0 ) {
            return 2;
        }
        return 0;
    }

	/**
     * 设置标签
     * @param emptyLabel - 标签信息
     * @return 成功返回0,失败返回非0值
     */
    public int SOF_SetLabel(byte[] emptyLabel) {
        LogUtil.d(TAG, "SOF_SetLabel()");
        if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleLib.BLE_SetLastError(-19);
            return 1;
        }

        int ret = bleLib.BLE_SetLabel(emptyLabel);
        if( ret !=0 ) {
            return 2;
        }

        return 0;
    }

    public static int SOF_Disconnect()
    {
        LogUtil.d(TAG, "SOF_Disconnect()");
        if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleLib.BLE_SetLastError(-19);
            return 1;
        }

        // The cache is cleared before BLE_Disconnect, whatever its outcome. After a result of 2,
        // later SOF_GetInstance calls still reopen their apps.
        Apps.clear();
        int ret = bleLib.BLE_Disconnect();
        if( ret != 0 ){
            return 2;
        }
        return 0;
    }

    /*
     *  LED控制指令
     *  @param status - LED状态
     *  @param timeout - 闪烁间隔
     *  @return 状态为0成功，其他失败
     */
    public static int SOF_LedControl(int status, int timeout)
    {
        LogUtil.d(TAG, "SOF_LedControl() - state:"+status+" interval:"+timeout);
        if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleLib.BLE_SetLastError(-19);
            return 1;
        }

        // status and timeout are passed through with no range check.
        int ret = bleLib.BLE_LedControl(status, timeout);
        if(ret != 0){
            return 2;
        }
        return 0;
    }

    /**
     * 等待设备事件
     * @param context - 应用程序上下文
     * @param callBack - 回调
     * @return 成功返回0,失败返回非0值
     */
    public static int SOF_WaitForDevEvent(Context context, ScanCallBack callBack) {
        if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleLib.BLE_SetLastError(-19);
            return 1;
        } else if (null == context) {
            return 2;
        }

        // Same adapter checks and codes (5, 6) as SOF_EnumDevices. callBack is not checked for
        // null here.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // 检查手机是否支持BLE蓝牙功能
        if (null == mBluetoothAdapter) {
            bleLib.BLE_SetLastError(-15);
            return 5;
        }

        // 检查蓝牙功能是否处于可用状态
        if (!mBluetoothAdapter.isEnabled()) {
            bleLib.BLE_SetLastError(-16);
            return 6;
        }

        // Replaces any running event scan. The new thread only starts the scan, which keeps
        // running until it is cancelled.
        if (null != scanThread) {
            scanThread.cancel();
            scanThread = null;
        }
        scanThread = new LeScanThread(mBluetoothAdapter, callBack);
        scanThread.start();

        return 0;
    }

    /**
     * 取消等待设备事件
     * @return 成功返回0,失败返回非0值
     */
    public static int SOF_CancelWaitForDevEvent() {
        // Returns 0 even when no scan is running.
        if (null != scanThread) {
            scanThread.cancel();
            scanThread = null;
        }
        return 0;
    }

    /**
     * Starts an LE scan on run and reports every advertisement's name, which may be null, to
     * callBack with 0 as the second argument. There is no de-duplication. The scan keeps running
     * after run returns, until cancel stops it.
     */
    static class LeScanThread extends Thread {
        private BluetoothAdapter adapter;
        /**
         * Read and written only inside the synchronized run and cancel. If cancel wins the lock
         * first, run never starts the scan.
         */
        private boolean cancelled;
        ScanCallBack callBack;
        private BluetoothAdapter.LeScanCallback leScan = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                callBack.onReceive(device.getName(), 0);
            }
        };

        public LeScanThread(BluetoothAdapter adapter, ScanCallBack callBack) {
            this.adapter = adapter;
            this.callBack = callBack;
        }

        @Override
        public synchronized void run() {
            if (!cancelled) {
                adapter.startLeScan(leScan);
            }
        }

        public synchronized void cancel() {
            cancelled = true;
            // stopLeScan is called even if run never started the scan.
            adapter.stopLeScan(leScan);
        }
    }

}
