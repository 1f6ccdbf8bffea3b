/*
 * Frames outgoing data into STX/ETX packets, pushes each one over a BLE GATT characteristic in
 * chunks, and waits for the device's reply. write builds a frame with padding, stamps a sequence
 * class and a rolling counter, sends it via bleSendApdu, then blocks on send_lock for up to
 * timeOut. onReceive appends incoming bytes to pool and wakes WorkThread. WorkThread cuts whole
 * frames out with extract, matches their counter byte and sets sendState and readBuffer before
 * notifying send_lock. init must run while connected, before any bytes arrive, so that pool and
 * the worker exist.
 */
package com.talbevel.mtoken.k5.ble.stack;

import android.bluetooth.BluetoothGattCharacteristic;

import com.talbevel.mtoken.k5.ble.gatt.BleGattDrive;
import com.talbevel.mtoken.k5.util.Int2Bytes;
import com.talbevel.mtoken.k5.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.strings.NativeHelper;

public class BleMessageStack extends MessageStack {
    private final static String TAG = "BleMessageStack";

    /**
     * Shared by all instances; ++counter wraps from 127 back to -128, so each send attempt gets a
     * fresh byte 5 that the worker compares against replies.
     */
    private static volatile byte counter = -128;

    private static final byte[] _STX = NativeHelper.getString(2181).getBytes();
    private static final byte[] _ETX = "@ETX".getBytes();

    private BleGattDrive bleDrive;
    private int timeOut;

    private ByteArrayOutputStream pool;
    private WorkThread work;
    private byte[] readBuffer;

    private static final int SEND_OK = 0;
    private static final int SEND_WAIT = 2;
    private static final int SEND_ING = 1;
    private static final int SEND_PROTOCOL = 5;
    private static final int SEND_TIMEOUT = 3;
    private static final int SEND_DATA = 4;
    /**
     * Static and shared between the sending thread and WorkThread; bleSendApdu sets SEND_WAIT and
     * the worker overwrites it when a matching reply arrives.
     */
    private static int sendState;

    private static final Object send_lock = new Object();

    @Override
    public void setGattDrive(BleGattDrive bleDrive) {
        // Registering first routes incoming notifications to onReceive.
        bleDrive.registerReceive(this);
        this.bleDrive = bleDrive;
    }

    @Override
    public int getTimeOut() {
        LogUtil.d(TAG, "getTimeOut()");
        return timeOut;
    }

    @Override
    public void setTimeOut(int timeOut) {
        LogUtil.d(TAG, "setTimeOut() timeOut:" + timeOut);
        this.timeOut = timeOut;
    }

    @Override
    public void onReceive(byte[] buffer, String random) throws IOException {
        LogUtil.d(TAG, "onReceive() - buffer:" + Byte2HexStr(buffer, buffer.length) + " random: " + random);
        // pool exists only between init and destroy, so bytes arriving outside that window are
        // rejected.
        if (pool == null) {
            throw new IllegalStateException();
        }
        synchronized (this) {
            pool.write(buffer);
        }
        synchronized (work) {
            LogUtil.d(TAG, "WorkThread.notify() - random:" + random);
            // pending lets the worker skip its wait if this notify lands while it is still
            // extracting.
            work.pending = true;
            work.notify();
        }
    }

    @Override
    public int write(byte[] data) {
        LogUtil.d(TAG, "write()");
        // Writes the whole array with sequence class 128.
        return write(data, 0, data.length, 128);
    }

    @Override
    public int write(byte[] data, int off, int len, int seq) {
        LogUtil.d(TAG, "writeEx()");
        byte[] stxData = BleMessageStack.padding(data, off, len);
        if (stxData == null) {
            return 1;
        }
        // Any class other than these six is rejected before anything is sent.
        if(seq != 0
                && seq != 128
                && seq != 255
                && seq != 240
                && seq != 241
                && seq != 242){
            return 2;
        }
        stxData[4] = (byte)seq;  // 数据封包分类码

        int conn = bleDrive.getConnState();
        // Connection state 3 is the only one that is accepted for sending.
        if (conn != 3) {
            return 2;
        }
        int cnt = 0;
        while(cnt <3)   //循环次数，暂定3次
        {
            // A new counter value per attempt means late replies to an earlier attempt no longer
            // match and are dropped by the worker.
            stxData[5] = ++counter;   // counter为包计数
            LogUtil.w(TAG, Byte2HexStr(stxData, stxData.length));
            int res = bleSendApdu(stxData);
            if (res != 0) {
                return 3;
            }
            synchronized (send_lock) {
                try {
                    LogUtil.d(TAG, "send_lock.waiting()");
                    // Checking the state under the lock skips the wait if the worker already
                    // answered, so its notify is not lost; a timeOut of 0 waits with no limit.
                    if (sendState == SEND_WAIT) {
                        send_lock.wait(timeOut);
                    }
                    LogUtil.d(TAG, "send_lock.waited()");
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "send_lock.wait()", e);
                    return 4;
                }
            }
            // SEND_WAIT after waking means no matching reply came (a timeout or an unrecognised
            // code); SEND_WAIT and SEND_DATA retry, up to three attempts.
            switch (sendState) {
                case SEND_WAIT:
                    conn = bleDrive.getConnState();
                    if (conn != 3) {
                        LogUtil.d(TAG, "The connection is not valid.");
                        return 5;
                    }
                    LogUtil.w(TAG, "Send timeout " + cnt);
                    break;
                case SEND_OK:
                    LogUtil.d(TAG, "Send success");
                    return 0;
                case SEND_DATA:
                    LogUtil.w(TAG, "Send failed");
                    break;
                case SEND_PROTOCOL:
                    LogUtil.w(TAG, "Key exchange failed");
                    return 6;
                default:
                    return 7;
            }
            cnt +=1;
        }
        return 8; //发送错误（发送APDU3次都没成功，应该是设备无法响应）
    }

    @Override
    public byte[] read() {
        LogUtil.d(TAG, "read()");
        return read(128);
    }

    @Override
    public byte[] read(int seq) {
        LogUtil.d(TAG, "readEx()");
        // seq is not used; this returns the payload of the last frame the worker accepted with
        // code 0, or null.
        return unpadding(readBuffer);
    }

    // 发送数据包
    public int bleSendApdu(final byte[] value) { // 发数据
        LogUtil.d(TAG, "bleSendApdu()  counter: " + counter);
        // Set before sending so that write can tell whether a reply changed it during the wait.
        sendState = SEND_WAIT;
        BluetoothGattCharacteristic gattCharacteristic = bleDrive.getWriteCharacteristic();
        if(gattCharacteristic == null)
            return 1;

        byte[] buffer = new byte[8]; //[8字节消息头]
        // The frame goes out as an 8-byte header, the body in 20-byte pieces, then an 8-byte
        // trailer holding the 4 code bytes and the ETX marker; value must be at least 16 bytes.
        System.arraycopy(value,0,buffer,0,8);
        gattCharacteristic.setValue(buffer);
        boolean bFlag = bleDrive.writeCharacteristic(gattCharacteristic);
        if(!bFlag){
            return 2;
        }

        // Example: a 61-byte frame has a 45-byte body, sent as 20, 20 and 5 bytes, so five writes
        // in total.
        int packLen=value.length-16;
        buffer = new byte[packLen];  // [消息体] = [消息包]-[消息头]-[消息尾]
        System.arraycopy(value,8,buffer,0,buffer.length);

        // 按BLE收发限制分包发送
        int bleSendLimit = 20;
        int sendTimes = buffer.length / bleSendLimit;
        int lastPackageLen = buffer.length % bleSendLimit;

        for (int j = 0; j < sendTimes; j++) {
            byte[] writeBytes = new byte[bleSendLimit];
            System.arraycopy(buffer, j * bleSendLimit, writeBytes, 0, writeBytes.length);
            gattCharacteristic.setValue(writeBytes);
            bFlag = bleDrive.writeCharacteristic(gattCharacteristic);
            if(!bFlag){
                return 3;
            }
        }
        if (lastPackageLen > 0) {
            byte[] writeBytes = new byte[lastPackageLen];
            System.arraycopy(buffer, sendTimes * bleSendLimit, writeBytes, 0, writeBytes.length);
            gattCharacteristic.setValue(writeBytes);
            bFlag = bleDrive.writeCharacteristic(gattCharacteristic);
            if(!bFlag){
                return 4;
            }
        }
        buffer = new byte[8];
        System.arraycopy(value,value.length - 8,buffer,0,8);
        gattCharacteristic.setValue(buffer);
        bFlag = bleDrive.writeCharacteristic(gattCharacteristic);
        if(!bFlag){
            return 5;
        }
        return 0;
    }

    @Override
    public synchronized void destroy() {
        LogUtil.d(TAG, "destroy()");
        if (work != null) {
            // Stopping the worker first keeps it from reading pool after pool is set to null.
            work.cancel();
            work = null;
        }
        pool = null;
        readBuffer = null;
    }

    /**
     * Synchronized on this, like the write in onReceive, so pool is not appended while it is being
     * split.
     */
    private synchronized byte[] extract() {
        LogUtil.d(TAG, "extract()");
        byte[] a = pool.toByteArray();
        // The first ETX ends the earliest complete frame; bytes after it stay for later calls.
        int i = indexOf(a, _ETX);
        if (i == -1) {
            return null;
        }
        int size = a.length;
        int pos = i + _ETX.length;
        int remaining = size - pos;
        // Searching backward from that ETX picks the STX nearest to it, so any junk before a frame
        // is discarded.
        int j = lastIndexOf(a, _STX, i);
        if (j == -1) {
            // With no STX before the ETX, everything up to and including that ETX is dropped, and
            // the rest is scanned again if it could still hold a frame of 16 or more bytes.
            pool.reset();
            pool.write(a, pos, remaining);
            if (remaining >= 16) {
                return extract();
            }
            return null;
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        pack.write(a, j, i - j + _ETX.length);
        pool.reset();
        pool.write(a, pos, remaining);
        // Only one frame is returned per call. Later bytes stay in pool for the next call.
        return pack.toByteArray();
    }

    private int indexOf(byte[] a, byte[] b) {
        // If a is shorter than b, max is negative and the result is -1.
        int max = a.length - b.length;
        int bl = b.length;
        for (int i = 0; i <= max; ++i) {
            if (a[i] != b[0]) {
                continue;
            }
            if (bl > 1) {
                for (int j = 1; j < bl; ++j) {
                    if (a[i+j] != b[j]) {
                        break;
                    }
                    if (j == bl - 1) {
                        return i;
                    }
                }
            } else {
                return i;
            }
        }
        return -1;
    }

    private int lastIndexOf(byte[] a, byte[] b, int index) {
        int bl = b.length;
        // Clamps the start so that the comparison a[i+j] stays inside a.
        if (index > a.length - bl) {
            index = a.length - bl;
        }
        for (int i = index; i >= 0; --i) {
            if (a[i] != b[0]) {
                continue;
            }
            if (bl > 1) {
                for (int j = 1; j < bl; ++j) {
                    if (a[i+j] != b[j]) {
                        break;
                    }
                    if (j == bl - 1) {
                        return i;
                    }
                }
            } else {
                return i;
            }
        }
        return -1;
    }

    /**
     * Layout: STX at 0..3, sequence class at 4 and counter at 5 (left zero here, filled by write),
     * length at 6..7, data from 8, four zero code bytes, then ETX.
     */
    public static byte[] padding(byte[] data, int off, int len) {
        LogUtil.d(TAG, "padding()");

        byte[] buff = Int2Bytes.int2byte(len, 2, false);

        // For a 10-byte payload the frame is _STX.length + 22 bytes.
        byte[] apdu = new byte[_STX.length + 4 + len + 4 + _ETX.length];

        /** Add _STX */
        System.arraycopy(BleMessageStack._STX, 0, apdu, 0, 4);

        /** 数据长度 */
        System.arraycopy(buff, 0, apdu, 6, 2);

        /** 数据内容 */
        System.arraycopy(data, off, apdu, 8, len);

        /** Add "@ETX" */
        System.arraycopy(BleMessageStack._ETX, 0, apdu, 8 + len + 4, 4);

        return apdu;
    }

    public static byte[] unpadding(byte[] responseApdu) {
        LogUtil.d(TAG, "unpadding()");
        if (responseApdu == null) {
            return null;
        }
        // Any frame whose code is not 0, or which is malformed, yields null, as does null input.
        int ret = getApduErrorCode(responseApdu);
        if (ret != 0) {
            return null;
        }

        int datalen = Int2Bytes.bytes2int(new byte[]{responseApdu[6], responseApdu[7]}, false);
        // The declared length must fit inside the received frame, or null is returned.
        if (datalen < 0 || datalen > responseApdu.length - 8) {
            return null;
        }

        byte[] respBuff = new byte[datalen];
        System.arraycopy(responseApdu, 8, respBuff, 0, respBuff.length);

        return respBuff;
    }

    public static int getApduErrorCode(byte[] cmd) {
        LogUtil.d(TAG, "getApduErrorCode() - cmd: " + Byte2HexStr(cmd, cmd.length));
        // The bytes are decoded with the platform charset for this prefix test; a mismatch gives
        // -6.
        if (!new String(cmd).startsWith("@STX")) {
            return -6;
        }
        if (cmd.length < _STX.length + 2 + 2) {
            return -11;
        }
        int datalen = Int2Bytes.bytes2int(new byte[]{cmd[6], cmd[7]}, false);
        // The declared length must leave room for the 4 code bytes, otherwise -11.
        if (datalen < 0 || datalen > cmd.length - (_STX.length + 2 + 2 + 4)) {
            return -11;
        }

        byte[] res = new byte[4];

        try {
            // The 4 bytes right after the data hold the status code; an index past the end is
            // caught and reported as -11.
            res[0] = cmd[_STX.length + 2 + 2 + datalen];
            res[1] = cmd[_STX.length + 2 + 2 + datalen + 1];
            res[2] = cmd[_STX.length + 2 + 2 + datalen + 2];
            res[3] = cmd[_STX.length + 2 + 2 + datalen + 3];
        } catch (Exception e) {
            return -11;
        }
        int code = Int2Bytes.bytes2int(res, false);
        return code;
    }

    /**
     * Example: {0x0A, 0xFF} with len 2 gives "0AFF"; len must not exceed src.length.
     */
    public static String Byte2HexStr(byte[] src, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            String hex = Integer.toHexString(src[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    @Override
    public void init() {
        LogUtil.d(TAG, "init()");
        int conn = bleDrive.getConnState();
        // Nothing is set up unless connected (state 3), so onReceive keeps throwing until init
        // runs while connected.
        if (conn == 3) {
            if (work != null) {
                work.cancel();
                work = null;
            }
            // Any older worker is cancelled above first, and bytes and reply from a previous
            // session are discarded.
            pool = new ByteArrayOutputStream(1024 * 4);
            readBuffer = null;
            work = new WorkThread();
            work.start();
        }
    }

    private class WorkThread extends Thread {
        private String TAG = NativeHelper.getString(1621);
        private boolean runState;
        private boolean pending;

        public WorkThread() {
            runState = true;
        }

        @Override
        public void run() {
            int cmd_code;

            LogUtil.w(TAG, "WorkThread run");
            // The worker takes frames from pool until none is whole, then waits for onReceive or cancel.
            while (runState) {
                byte[] stxData = extract();
                if (stxData != null) {
                    // Only replies that carry the counter of the current send attempt are acted
                    // on.
                    if (stxData[5] == counter) {   // counter为包计数
                        cmd_code = BleMessageStack.getApduErrorCode(stxData);
                        switch(cmd_code){
                            case 0:
                                // readBuffer keeps the whole frame, and read strips it later with
                                // unpadding.
                                readBuffer = stxData;
                                sendState = SEND_OK;
                                break;
                            case 1:
                            case 2:
                            case 3:
                                sendState = SEND_DATA;
                                break;
                            case 225:
                            case 226:
                            case 227:
                            case 228:
                            case 229:
                                sendState = SEND_PROTOCOL;
                                break;
                            case 239:
                                sendState = SEND_PROTOCOL;
                                break;
                            // Other codes leave sendState at SEND_WAIT, so the woken writer treats
                            // the attempt like a timeout.
                            default:
                                break;
                        }
                        synchronized (send_lock) {
                            LogUtil.d(TAG, "send_lock.notify()");
                            send_lock.notify();
                        }
                    } else {
                        LogUtil.w(TAG, "counter:" + stxData[5] + " do not match.");
                        LogUtil.w(TAG, Byte2HexStr(stxData, stxData.length));
                    }
                } else {
                    LogUtil.w(TAG, "extract() is null");
                }
                synchronized (this) {
                    try {
                        LogUtil.d(TAG, "WorkThread.waiting()");
                        // After a frame is found, the loop runs extract again without waiting,
                        // since pool may hold more frames.
                        while (stxData == null && !pending && runState) {
                            wait();
                        }
                        pending = false;
                        LogUtil.d(TAG, "WorkThread.waited()");
                    } catch (InterruptedException e) {
                        LogUtil.e(TAG, "WorkThread.wait()", e);
                    }
                }
            }
            LogUtil.w(TAG, "WorkThread end");
        }

        public void cancel() {
            LogUtil.d(TAG, "WorkThread cancel()");
            // Clearing runState before notify makes the woken loop exit instead of waiting again.
            runState = false;
            synchronized (work) {
                LogUtil.d(TAG, "WorkThread.notify()");
                work.notify();
            }
        }
    }
}
