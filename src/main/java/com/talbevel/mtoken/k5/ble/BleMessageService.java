/*
 * Drives a Bluetooth LE security token through the BleLib interface. A caller first injects a
 * BleGattDrive and a MessageStack, then calls BLE_Connect, which connects, discovers services,
 * enables notifications, picks the APDU mode from the device version and, in mode 128, derives a
 * session key. After that, each BLE_ command method follows the same path: it packs a request with
 * the SKF packer, sends it through send() to the MessageStack, and hands the reply to the matching
 * packer parser. Results come back through caller-supplied arrays. Failures are reported as a step
 * number plus a detail code kept in lastErrorCode. The static apduMode is shared by every instance
 * and sets the default framing that send() passes to the stack.
 */
package com.talbevel.mtoken.k5.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talbevel.mtoken.k5.ble.gatt.BleGattDrive;
import com.talbevel.mtoken.k5.ble.stack.MessageStack;
import com.talbevel.mtoken.k5.calllback.ConnectedCallBack;
import com.talbevel.mtoken.k5.skf.SKF_CMDPacker;
import com.talbevel.mtoken.k5.skf.ndk.SKF_BleCMDPackerService;
import com.talbevel.mtoken.k5.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

import app.strings.C;

/**
 * Most BLE_ command methods signal failure by the step that failed. They return 1 when the link is
 * not in state 3 (error -10) and 2 when the packer produces no request (error -14). They return 3
 * when send() fails, leaving send's own error code, and 4 when the parser returns nonzero, storing
 * that code. They return 5 when the status word is not 0x9000, storing the status word. Methods
 * with an extra input-length check shift these numbers up by one.
 */
public class BleMessageService implements BleLib {
    private static final String TAG = "BleMessageService";
    /**
     * Monitor guarding lastErrorCode in setLastError, BLE_SetLastError and BLE_GetLastError. It is
     * held only for the single read or write, not for a whole command.
     */
    private Object errorCodeLock = new Object();
    /**
     * BLE_Connect waits on this monitor for up to 10000 ms, and the connection-success callback
     * notifies it.
     */
    private Object notifyConnLock = new Object();
    /**
     * BLE_Disconnect waits on this monitor for up to 100 ms, and the disconnect callback notifies
     * it.
     */
    private Object notifyDisConnLock = new Object();

    /**
     * Link layer used for connecting, discovery, characteristic setup and the connection state.
     * Nearly every public method reads its state first, so it must be set before any of them is
     * called.
     */
    private BleGattDrive bleGattDrive;
    /**
     * Transport used by send(). The success callback initialises it on connect and the disconnect
     * callback destroys it, so it is only usable between those two events.
     */
    private MessageStack messageStack;
    /**
     * Builds request bytes into a caller-provided buffer, returning the packed length or a value
     * of 0 or less on failure. It also parses replies into status and out-parameter arrays.
     * SKF_Init is called on it during init, and setApduMode forwards the mode to it.
     */
    private SKF_CMDPacker packer = new SKF_BleCMDPackerService();
    /**
     * Holds 0 after a method clears it and succeeds. After a failure it holds a negative code set
     * in this class, a nonzero parser result, or the raw status word returned by the device.
     */
    private int lastErrorCode;

    /**
     * Only stored and returned through setWorkState/getWorkState; nothing else in this class reads
     * it.
     */
    private int workState;

    /**
     * Static, so one value is shared by all instances. init sets it to 0 for device version 1 and
     * to 128 for version 2, and setApduMode can overwrite it. send(data, timeout) passes it to the
     * stack as the framing mode.
     */
    private static int apduMode = 0;

    /**
     * Injects the link driver; must be called before BLE_Connect or any command method.
     */
    @Override
    public void setBleGattDrive(BleGattDrive bleGattDrive) {
        LogUtil.d(TAG, "setBleGattDrive()");
        this.bleGattDrive = bleGattDrive;
    }

    /**
     * Injects the transport; must be called before BLE_Connect, because the connection callbacks
     * and send() use it.
     */
    @Override
    public void setMessageStack(MessageStack messageStack) {
        LogUtil.d(TAG, "setMessageStack()");
        this.messageStack = messageStack;
    }

    /**
     * Opens the link and runs init on it. Returns 0 on success, 1 for a null device, 2 if the
     * connection cannot start, 3 if the link is not in state 3 after the wait, and 4 if init
     * fails. data is passed to init and, for version 2 devices, used to derive the session key.
     */
    @Override
    public int BLE_Connect(BluetoothDevice device, byte[] data) {
        LogUtil.d(TAG, "BLE_Connect()");
        // The error is cleared before the null check, so a null device returns 1 with lastError
        // still 0.
        setLastError(0);
        if (device == null) {
            return 1;
        }
        // The success callback initialises the stack before waking the waiting thread, so the
        // stack is ready by the time init sends its first frame. The disconnect callback destroys
        // the stack and wakes BLE_Disconnect.
        int ret = bleGattDrive.connection(device, new ConnectedCallBack() {
            @Override
            public void success() {
                messageStack.init();
                notifyConn();
            }

            @Override
            public void disconnect() {
                messageStack.destroy();
                notifyDisConn();
            }
        });
        // A nonzero result means the attempt never started, so there is nothing to wait for; error
        // -3 and return 2.
        if (ret != 0) {
            setLastError(-3);
            return 2;
        }
        // Waits at most 10000 ms; a notify from the success callback ends the wait early. Timing
        // out is not treated as an error here, because the state check below decides the outcome.
        // An interruption records -11 but still falls through to that check, which replaces it
        // with -3 if the link is not up.
        try {
            synchronized (notifyConnLock) {
                notifyConnLock.wait(10000);
            }
        } catch (InterruptedException e) {
            setLastError(-11);
            LogUtil.e(TAG, "BLE_Connect() InterruptedException", e);
        }
        // connection state 3 means connected
        if (bleGattDrive.getConnState() != 3) {
            // Uses the same -3 detail as a failed connection start, so the return value (2 or 3)
            // tells the two cases apart.
            setLastError(-3);
            return 3;
        }

        // init records its own error code. On failure the link is disconnected, so a
        // half-initialised session is not left connected.
        if (init(data) != 0) {
            bleGattDrive.disconnect();
            return 4;
        }
        return 0;
    }


    /**
     * Prepares a freshly connected link. It discovers services, chooses the APDU mode from the
     * reported device version, enables notifications on the version's attributes and initialises
     * the packer. For version 2 it also runs a one-byte handshake, and in mode 128 it derives the
     * session key. It returns 0, or a step number from 1 to 7 after setting lastError.
     */
    private int init(byte[] data) {
        // Discovery has to finish before getCharacteristic can find anything, so a failure here
        // stops everything with -3.
        int ret = bleGattDrive.discoverServices();
        if (ret != 0) {
            setLastError(-3);
            return 1;
        }
        // The version picks the framing: 1 gives mode 0 and 2 gives mode 128. Any other value is
        // rejected with -13 before any notification is enabled.
        int version = bleGattDrive.getRemoteDeviceVersion();
        switch (version) {
            case 1:
                apduMode = 0;
                break;
            case 2:
                apduMode = 128;
                break;
            default:
                setLastError(-13);
                return 2;
        }
        // The attributes to subscribe depend on the version. The loop stops at the first missing
        // characteristic (-13, return 3) or the first failed subscription (-11, return 4), and
        // characteristics enabled before that point stay enabled.
        Iterator<String> iterator = bleGattDrive.getNotifyAttributes(version).iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            BluetoothGattCharacteristic characteristic = bleGattDrive.getCharacteristic(key);
            if (characteristic == null) {
                LogUtil.w(TAG, "No find Characteristic " + key);
                setLastError(-13);
                return 3;
            }
            if (!bleGattDrive.setCharacteristicNotification(characteristic, true)) {
                LogUtil.w(TAG, "set Characteristic " + key + " failure");
                setLastError(-11);
                return 4;
            }
        }
        // The packer is initialised only after notifications are on, and before the first command
        // is exchanged below.
        packer.SKF_Init();
        // Version 2 devices must echo a single 0x01 byte. The frame is sent with explicit mode 255
        // and a 5000 ms timeout rather than apduMode. A missing reply replaces send's error with
        // -13 (return 5), and a reply whose first byte is not 0x01 also gives -13 (return 6).
        if (version == 2) {
            byte[] data0 = new byte[]{0x01};
            byte[] recv0 = send(data0, 5000, 255);
            if (recv0 == null) {
                LogUtil.w(TAG, C.a(1253));
                setLastError(-13);
                return 5;
            }
            if (recv0[0] != 0x01) {
                setLastError(-13);
                return 6;
            }
        }
        // Runs only when apduMode is 128, which here means a version 2 device. data must then be
        // non-null because data.length is read. A failure keeps the error set by
        // BLE_DeriveCommSessionKey and returns 7.
        if (apduMode == 128) {
            if (BLE_DeriveCommSessionKey(data, data.length) != 0) {
                return 7;
            }
        }
        return 0;
    }

    /**
     * notify wakes the BLE_Connect waiter if one is blocked. If the callback fires before the wait
     * starts, the wait simply runs to its 10000 ms timeout, and the connection-state check still
     * decides the result.
     */
    private void notifyConn() {
        LogUtil.d(TAG, "notifyConn()");
        synchronized (notifyConnLock) {
            notifyConnLock.notify();
        }
    }

    /**
     * Wakes BLE_Disconnect if it is inside its 100 ms wait; otherwise the notify has no effect and
     * that wait runs to its timeout.
     */
    private void notifyDisConn() {
        LogUtil.d(TAG, "notifyDisConn()");
        synchronized (notifyDisConnLock) {
            LogUtil.d(TAG, "notifyDisConnLock.notify");
            notifyDisConnLock.notify();
        }
    }

    /**
     * Picks the timeout from the command length: under 512 bytes waits 5000 ms, and 512 or more
     * waits 10000 ms. For example, a 300-byte request gets 5 s, while requests of 512 or 600 bytes
     * get 10 s.
     */
    private byte[] send(byte[] data) {
        if (data.length < 512) {
            return send(data, 5000);
        }
        return send(data, 10000);
    }

    /**
     * Uses whatever apduMode holds at call time, so a later setApduMode changes the framing of
     * every following command.
     */
    private byte[] send(byte[] data, int timeout) {
        return send(data, timeout, apduMode);
    }

    /**
     * Performs one blocking exchange: set the timeout, write the whole array, then read one reply
     * in the same mode. A write result of 6 records -20, any other nonzero write result records
     * -1, and a null read records -2. It returns null on every failure, and callers then return
     * their step number without changing the recorded code.
     */
    private byte[] send(byte[] data, int timeout, int mode) {
        byte[] recv;
        messageStack.setTimeOut(timeout);
        int ret = messageStack.write(data, 0, data.length, mode);
        if (ret != 0) {
            if (ret == 6) {
                setLastError(-20);
            } else {
                setLastError(-1);
            }
            return null;
        }
        recv = messageStack.read(mode);
        if (recv == null) {
            setLastError(-2);
            return null;
        }
        return recv;
    }

    /**
     * Acts only when the link is in state 3 and returns 0 otherwise, without touching lastError.
     * After asking the driver to disconnect, it waits up to 100 ms for the callback and then
     * requires state 0. If the state is still nonzero it records -9 and returns 1.
     */
    @Override
    public int BLE_Disconnect() {
        LogUtil.d(TAG, "BLE_Disconnect()");
        if (bleGattDrive.getConnState() == 3) {
            bleGattDrive.disconnect();
            // An interruption records -11 and then falls through to the state check, which may
            // overwrite it with -9.
            try {
                LogUtil.d(TAG, "notifyDisConnLock.wait");
                synchronized (notifyDisConnLock) {
                    notifyDisConnLock.wait(100);
                }
                LogUtil.d(TAG, "notifyDisConnLock.waited");
            } catch (InterruptedException e) {
                setLastError(-11);
                LogUtil.e(TAG, "BLE_Connect() InterruptedException", e);
            }
            if (bleGattDrive.getConnState() != 0) {
                setLastError(-9);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Sends the session-key derivation request built from the first length bytes of data. It
     * always uses explicit mode 240 and a 5000 ms timeout, whatever apduMode holds. init calls it
     * with the bytes given to BLE_Connect.
     */
    @Override
    public int BLE_DeriveCommSessionKey(byte[] data, int length) {
        LogUtil.d(TAG, "BLE_DeriveCommSessionKey()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        // The request must fit this 512-byte buffer. Only the first cmdLen bytes are copied out,
        // so the stack sends exactly the packed request, and send's length-based timeout in other
        // methods sees the true size.
        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_DeriveCommSessionKey_Request(data, length, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd, 5000, 240);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_DeriveCommSessionKey_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        // 0x9000 is the only status word treated as success; any other word becomes the error code
        // and the method returns 5.
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Runs the device internal-authentication exchange, which takes no inputs. It uses the
     * standard flow, with a 512-byte request buffer and a length-based timeout.
     */
    @Override
    public int BLE_DeviceInternalAuth() {
        LogUtil.d(TAG, "BLE_DeviceInternalAuth()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_DeviceInternalAuth_Request(cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_DeviceInternalAuth_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Opens the application named by appName. The response parser writes the application handle
     * into appHandle[0], and later container, PIN and file calls take that handle.
     */
    @Override
    public int BLE_OpenApp(byte[] appName, int[] appHandle) {
        LogUtil.d(TAG, "BLE_OpenApp()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_OpenApplication_Request(appName, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_OpenApplication_Response(recv, status, appHandle);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Asks the device for length random bytes, which the parser writes into outData. The argument
     * check comes before lastError is cleared, so a bad buffer throws and leaves the previous
     * error untouched.
     */
    @Override
    public int BLE_GenRandom(int length, byte[] outData) {
        LogUtil.d(TAG, "BLE_GenRandom() - length:" + length);
        // outData must hold at least length bytes. For example, length 16 with an 8-byte array
        // throws IllegalArgumentException.
        if (outData == null || outData.length < length) {
            throw new IllegalArgumentException();
        }
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_GenRandom_Request(length, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int[] outLen = new int[1];
        int ret = packer.SKF_GenRandom_Response(recv, status, outData, outLen);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Delegates to the five-argument overload with pinType 1.
     */
    @Override
    public int BLE_Login(int appHandle, byte[] seed, byte[] pin, int[] tryCount) {
        LogUtil.d(TAG, "BLE_Login()");
        return BLE_Login(appHandle, 1, seed, pin, tryCount);
    }

    /**
     * Verifies a PIN for the application handle, using seed and pin to build the request. The
     * parser writes the device's retry count into tryCount. A wrong PIN shows up as return 5, with
     * the status word kept in lastError.
     */
    @Override
    public int BLE_Login(int appHandle, int pinType, byte[] seed, byte[] pin, int[] tryCount) {
        LogUtil.d(TAG, "BLE_Login()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_VerifyPIN_Request(appHandle, pinType, seed, pin, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_VerifyPIN_Response(recv, status, tryCount);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Sends the clear-secure-state command for one application handle; only the status word is
     * checked in the reply.
     */
    @Override
    public int BLE_ClearSecureState(int appHandle) {
        LogUtil.d(TAG, "BLE_ClearSecureState()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_ClearSecureState_Request(appHandle, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_ClearSecureState_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Delegates to the six-argument overload with pinType 1.
     */
    @Override
    public int BLE_ChangePin(int appHandle, byte[] seed, byte[] oldPin, byte[] newPin, int[] tryCount) {
        LogUtil.d(TAG, "BLE_ChangePin()");
        return BLE_ChangePin(appHandle, 1, seed, oldPin, newPin, tryCount);
    }

    /**
     * Changes the PIN for the given type from oldPin to newPin, with seed passed to the packer. As
     * with login, the parser fills tryCount and a rejected change returns 5 with the status word.
     */
    @Override
    public int BLE_ChangePin(int appHandle, int pinType, byte[] seed, byte[] oldPin, byte[] newPin, int[] tryCount) {
        LogUtil.d(TAG, "BLE_ChangePin()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_ChangePIN_Request(appHandle, pinType, seed, oldPin, newPin, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_ChangePIN_Response(recv, status, tryCount);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Appends each container name reported by the device to list; existing entries are kept,
     * because the list is never cleared. flag is passed through to the request.
     */
    @Override
    public int BLE_EnumContainers(int flag, List<String> list) {
        LogUtil.d(TAG, "BLE_EnumContainers()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_EnumContainer_Request(flag, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        // The name buffer is as long as the whole reply, so the parser has at least as many bytes
        // available as were received.
        byte[] containerName = new byte[recv.length];
        int[] nameLen = new int[1];
        int ret = packer.SKF_EnumContainer_Response(recv, status, containerName, nameLen);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        // names are separated by zero bytes
        int lastIndex = 0;
        // Scans only the first nameLen[0] bytes and adds a name when its terminating zero byte is
        // reached, so text after the last zero is dropped. For example, 'A','B',0,'C','D',0 with
        // nameLen 6 adds "AB" at i=2 (lastIndex becomes 3) and "CD" at i=5. The bytes are decoded
        // with the platform default charset.
        for (int i = 0; i < nameLen[0]; i++) {
            if (containerName[i] == 0x00) {
                if (lastIndex != i) {
                    byte[] temp = new byte[i - lastIndex];
                    System.arraycopy(containerName, lastIndex, temp, 0, temp.length);
                    String name = new String(temp);
                    list.add(name);
                    lastIndex = i + 1;
                }
            }
        }
        return 0;
    }

    /**
     * Opens a container by name within an application. The parser writes the new handle into
     * containerHandle[0], which the key, certificate and cipher calls then use.
     */
    @Override
    public int BLE_OpenContainer(int appHandle, byte[] containerName, int[] containerHandle) {
        LogUtil.d(TAG, "BLE_OpenContainer()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_OpenContainer_Request(appHandle, containerName, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_OpenContainer_Response(recv, status, containerHandle);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Closes one container handle; only the status word comes back.
     */
    @Override
    public int BLE_CloseContainer(int appHandle, int containerHandle) {
        LogUtil.d(TAG, "BLE_CloseContainer()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_CloseContainer_Request(appHandle, containerHandle, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_CloseContainer_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Queries a container under an application, identified by content. The parser fills five
     * single-element arrays: Type, keyType, len1, len2 and len3.
     */
    @Override
    public int BLE_GetContainerType(int appHandle, byte[] content, int[] Type, int[] keyType, int[] len1,
                                    int[] len2, int[] len3) {
        LogUtil.d(TAG, "BLE_GetContainerType()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_GetContainerType_Request(appHandle, content, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_GetContainerType_Response(recv, status, Type, keyType, len1, len2, len3);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Reads a certificate that may arrive in several replies. The same request is re-sent while
     * the device answers 0x6A9E, and each chunk is appended to a buffer. When 0x9000 arrives, the
     * whole certificate is copied into cert and its length is stored in certLen[0]. Any other
     * status word returns 5.
     */
    @Override
    public int BLE_ExportCertificate(int appHandle, int containerHandle, int type, byte[] cert, int[] certLen)
            throws IllegalArgumentException {
        LogUtil.d(TAG, "BLE_ExportCertificate()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        // Tells the parser whether it is decoding the first reply (1) or a continuation (0), since
        // the request bytes themselves do not change between rounds.
        int isFirst = 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        do {
            byte[] cmdPacker = new byte[512];
            int cmdLen = packer.SKF_ExportCertificate_Request(appHandle, containerHandle, type, cmdPacker);
            if (cmdLen <= 0) {
                setLastError(-14);
                return 2;
            }
            byte[] cmd = new byte[cmdLen];
            System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
            // Each round uses a fixed 10000 ms timeout instead of the length-based choice.
            byte[] recv = send(cmd, 10000);
            if (recv == null) {
                return 3;
            }
            int[] status = new int[1];
            int[] outLen = new int[1];
            // The chunk buffer is as long as the raw reply, and only outLen[0] bytes of it are
            // kept.
            byte[] temp = new byte[recv.length];
            int ret = packer.SKF_ExportCertificate_Response(recv, isFirst, status, temp, outLen);
            if (ret != 0) {
                setLastError(ret);
                return 4;
            }
            // more certificate data follows
            if (status[0] == 0x6A9E) {
                // Keeps this chunk and switches the parser to continuation mode; the loop then
                // sends the same request again.
                out.write(temp, 0, outLen[0]);
                isFirst = 0;
            } else if (status[0] == 0x9000) {
                out.write(temp, 0, outLen[0]);
                // The size check happens only after the last chunk, and it throws rather than
                // returning a code, so lastError stays 0. For example, chunks of 200 and 150 bytes
                // give 350, which fits a 400-byte cert but throws for a 300-byte one.
                if (out.size() > cert.length) {
                    throw new IllegalArgumentException();
                }
                System.arraycopy(out.toByteArray(), 0, cert, 0, out.size());
                certLen[0] = out.size();
                break;
            } else {
                // Any status other than the two handled above ends the loop, and the chunks
                // gathered so far are discarded.
                setLastError(status[0]);
                return 5;
            }
        } while (true);
        return 0;
    }

    /**
     * Signs inDataLen bytes of inData with the container's RSA key, selected by type and
     * hashHandle. The parser writes the signature into sign and its length into signLen[0].
     */
    @Override
    public int BLE_RSASignData(int appHandle, int containerHandle, int type, int hashHandle, byte[] inData,
                               int inDataLen, byte[] sign, int[] signLen) throws NoSuchAlgorithmException {
        LogUtil.d(TAG, "BLE_RSASignData()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_RSASignData_Request(appHandle, containerHandle, type, hashHandle, inData, inDataLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_RSASignData_Response(recv, status, sign, signLen);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Asks the device to verify an RSA signature; the outcome is carried entirely by the status
     * word. A valid signature returns 0, and any other status word returns 5.
     */
    @Override
    public int BLE_RSAVerify(int appHandle, int containerHandle, int type, int hashHandle, byte[] inData, int inDataLen,
                             byte[] sign, int signLen) throws NoSuchAlgorithmException {
        LogUtil.d(TAG, "BLE_RSAVerify()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_RSAVerify_Request(appHandle, containerHandle, type, hashHandle, inData, inDataLen, sign, signLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_RSAVerify_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Loads a symmetric key from inDataLen bytes of inData under the application. The parser
     * writes the resulting key handle into keyHandle[0], which the encrypt and decrypt calls take.
     */
    @Override
    public int BLE_SetSymtricKey(int appHandle, int type, int hashHandle, byte[] inData, int inDataLen, int[] keyHandle) {
        LogUtil.d(TAG, "BLE_SetSymtricKey()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_SetSymtricKey_Request(appHandle, type, hashHandle, inData, inDataLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];

        int ret = packer.SKF_SetSymtricKey_Response(recv, status, keyHandle);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Destroys a session key handle; only the status word is checked in the reply.
     */
    @Override
    public int BLE_DestroySymtricKey(int appHandle, int containerHandle, int sessionKeyHandle) {
        LogUtil.d(TAG, "BLE_DestroySymtricKey()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_DestroySymtricKey_Request(appHandle, containerHandle, sessionKeyHandle, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_DestroySymtricKey_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Starts an encryption session for a key handle with the given mode and parameter bytes; it
     * must precede EncryptUpdate and EncryptFinal.
     */
    @Override
    public int BLE_EncryptInit(int appHandle, int containerHandle, int encryptHandle, byte[] encrypt, int encryptLen,
                               int encryptMode) {
        LogUtil.d(TAG, "BLE_EncryptInit()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_EncryptInit_Request(appHandle, containerHandle, encryptHandle, encrypt, encryptLen, encryptMode, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_EncryptInit_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Encrypts one block of input and writes the output into outData and outDataLen[0]. The
     * 2048-byte request buffer allows larger payloads, and requests of 512 bytes or more get the
     * 10 s timeout.
     */
    @Override
    public int BLE_EncryptUpdate(int appHandle, int containerHandle, int type, byte[] inData, int inDataLen, byte[] outData,
                                 int[] outDataLen) {
        LogUtil.d(TAG, "BLE_EncryptUpdate()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_EncryptUpdate_Request(appHandle, containerHandle, type, inData, inDataLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_EncryptUpdate_Response(recv, status, outData, outDataLen);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Encrypts the last block and ends the session started by BLE_EncryptInit; the output is
     * written like EncryptUpdate's.
     */
    @Override
    public int BLE_EncryptFinal(int appHandle, int containerHandle, int encryptHandle, byte[] inData, int inDataLen,
                                byte[] outData, int[] outDataLen) {
        LogUtil.d(TAG, "BLE_EncryptFinal()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_EncryptFinal_Request(appHandle, containerHandle, encryptHandle, inData, inDataLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_EncryptFinal_Response(recv, status, outData, outDataLen);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Starts a decryption session for a key handle, mirroring BLE_EncryptInit, with a 512-byte
     * request buffer.
     */
    @Override
    public int BLE_DecryptInit(int appHandle, int containerHandle, int decryptHandle, byte[] decrypt, int decryptLen,
                               int decryptMode) {
        LogUtil.d(TAG, "BLE_DecryptInit()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_DecryptInit_Request(appHandle, containerHandle, decryptHandle, decrypt, decryptLen, decryptMode, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_DecryptInit_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Decrypts one block into outData and outDataLen[0], using a 2048-byte request buffer.
     */
    @Override
    public int BLE_DecryptUpdate(int appHandle, int containerHandle, int type, byte[] inData, int inDataLen, byte[] outData,
                                 int[] outDataLen) {
        LogUtil.d(TAG, "BLE_DecryptUpdate()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_DecryptUpdate_Request(appHandle, containerHandle, type, inData, inDataLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_DecryptUpdate_Response(recv, status, outData, outDataLen);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Decrypts the final block and ends the decryption session.
     */
    @Override
    public int BLE_DecryptFinal(int appHandle, int containerHandle, int decryptHandle, byte[] inData, int inDataLen,
                                byte[] outData, int[] outDataLen) {
        LogUtil.d(TAG, "BLE_DecryptFinal()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_DecryptFinal_Request(appHandle, containerHandle, decryptHandle, inData, inDataLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_DecryptFinal_Response(recv, status, outData, outDataLen);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Starts a hash computation on the device for the algorithm identified by appid; DigestUpdate
     * and DigestFinal continue it.
     */
    @Override
    public int BLE_DigestInit(int appid) {
        LogUtil.d(TAG, "BLE_DigestInit()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_DigestInit_Request(appid, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_DigestInit_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Feeds length bytes of data into the running hash; the reply carries only a status word.
     */
    @Override
    public int BLE_DigestUpdate(byte[] data, int length) {
        LogUtil.d(TAG, "BLE_DigestUpdate()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_DigestUpdate_Request(data, length, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_DigestUpdate_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Sends the last length bytes of data and receives the digest into hashData, with its length
     * in hashLength[0].
     */
    @Override
    public int BLE_DigestFinal(byte[] data, int length, byte[] hashData, int[] hashLength) {
        LogUtil.d(TAG, "BLE_DigestFinal()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_DigestFinal_Request(data, length, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_DigestFinal_Response(recv, status, hashData, hashLength);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Reads device information into out1 and out2, with the length the parser reports in len. The
     * timeout is fixed at 5000 ms whatever the request size.
     */
    @Override
    public int BLE_GetDevInfo(byte[] out1, byte[] out2, int[] len) {
        LogUtil.d(TAG, "BLE_GetDevInfo()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_GetDevInfo_Request(cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        // Explicit 5000 ms here, rather than send(cmd), so the wait stays at 5 s even if the
        // request reaches 512 bytes.
        byte[] recv = send(cmd, 5000);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_GetDevInfo_Response(recv, status, out1, out2, len);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Exports the container's RSA public key of the given keyType into key, with its length in
     * len[0].
     */
    @Override
    public int BLE_RSAExportPublicKey(int appHandle, int containerHandle, int keyType, byte[] key, int[] len) {
        LogUtil.d(TAG, "BLE_RSAExportPublicKey()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_RSAExportPublicKey_Request(appHandle, containerHandle, keyType, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_RSAExportPublicKey_Response(recv, status, key, len);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Encrypts with a caller-supplied RSA key, so no application or container handle is involved.
     * An inDataLen over 512 is rejected with -6 before anything is sent, which shifts every later
     * return code up by one (3 to 6).
     */
    @Override
    public int BLE_ExtRSAEncrypt(byte[] key, int keyLen, byte[] inData, int inDataLen, byte[] outData, int[] outDataLen) {
        LogUtil.d(TAG, "BLE_ExtRSAEncrypt()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        if (inDataLen > 512) {
            setLastError(-6);
            return 2;
        }
        // Only the first keyLen bytes of key reach the packer; a key array shorter than keyLen
        // makes arraycopy throw.
        byte[] temp = new byte[keyLen];
        System.arraycopy(key, 0, temp, 0, keyLen);
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_ExtRSAEncrypt_Request(temp, inData, inDataLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 3;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 4;
        }
        int[] status = new int[1];
        int ret = packer.SKF_ExtRSAEncrypt_Response(recv, status, outData, outDataLen);
        if (ret != 0) {
            setLastError(ret);
            return 5;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 6;
        }
        return 0;
    }

    @Override
    public int BLE_RSADecrypt(int appHandle, int containerHandle, int type, byte[] inData, int inDataLen,
                              byte[] outData, int[] outDataLen) {
        LogUtil.d(TAG, "BLE_RSADecrypt()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_RSADecrypt_Request(appHandle, containerHandle, type, inData, inDataLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_RSADecrypt_Response(recv, status, outData, outDataLen);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Verifies a signature against a caller-supplied RSA key, whose first keyLen bytes are copied.
     * It has no input-length pre-check, so it uses the standard codes 1 to 5.
     */
    @Override
    public int BLE_ExtRSAVerify(byte[] key, int keyLen, int dwDigestAlgId, byte[] inData, int inDataLen,
                                byte[] sign, int signLen) throws NoSuchAlgorithmException {
        LogUtil.d(TAG, "BLE_ExtRSAVerify()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] temp = new byte[keyLen];
        System.arraycopy(key, 0, temp, 0, keyLen);
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_ExtRSAVerify_Request(temp, dwDigestAlgId, inData, inDataLen, sign, signLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_ExtRSAVerify_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Signs with the container's ECC key. An inDataLen over 1024 is rejected with -6 (return 2),
     * and the later codes run from 3 to 6.
     */
    @Override
    public int BLE_ECCSignData(int appHandle, int containerHandle, int dwDigestAlgId, int dwDigestHandle, byte[] inData,
                               byte[] sn, int inDataLen, byte[] sign, int[] signLen) {
        LogUtil.d(TAG, "BLE_ECCSignData()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        if (inDataLen > 1024) {
            setLastError(-6);
            return 2;
        }
        byte[] cmdPacker = new byte[2048];
        // Passes both the array's full length and inDataLen, so the packer gets the whole inData
        // array and sn, along with the separate inDataLen value.
        int cmdLen = packer.SKF_ECCSignData_Request(appHandle, containerHandle, dwDigestAlgId, dwDigestHandle, inData, inData.length, sn, inDataLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 3;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 4;
        }
        int[] status = new int[1];
        int ret = packer.SKF_ECCSignData_Response(recv, status, sign, signLen);
        if (ret != 0) {
            setLastError(ret);
            return 5;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 6;
        }
        return 0;
    }

    /**
     * Verifies an ECC signature against the first len bytes of sn, supplied by the caller. Inputs
     * over 1024 bytes return 2 with -6, and the result is carried by the status word (return 6 on
     * mismatch).
     */
    @Override
    public int BLE_ECCVerify(byte[] sn, int len, byte[] inData, int inDataLen, byte[] sign, int signLen) {
        LogUtil.d(TAG, "BLE_ECCVerify()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        if (inDataLen > 1024) {
            setLastError(-6);
            return 2;
        }
        byte[] temp = new byte[len];
        System.arraycopy(sn, 0, temp, 0, len);
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_ECCVerify_Request(temp, inData, inDataLen, sign, signLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 3;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 4;
        }
        int[] status = new int[1];
        int ret = packer.SKF_ECCVerify_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 5;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 6;
        }
        return 0;
    }

    /**
     * Encrypts inData under the first len bytes of sn. The parser writes the ciphertext into ecc
     * and its length into eccLen[0], and inputs over 1024 bytes are refused before sending.
     */
    @Override
    public int BLE_ExtECCEncrypt(byte[] sn, int len, byte[] inData, int inDataLen, byte[] ecc, int[] eccLen) {
        LogUtil.d(TAG, "BLE_ExtECCEncrypt()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        if (inDataLen > 1024) {
            setLastError(-6);
            return 2;
        }
        byte[] temp = new byte[len];
        System.arraycopy(sn, 0, temp, 0, len);
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_ExtECCEncrypt_Request(temp, inData, inDataLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 3;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 4;
        }
        int[] status = new int[1];
        int ret = packer.SKF_ExtECCEncrypt_Response(recv, status, ecc, eccLen);
        if (ret != 0) {
            setLastError(ret);
            return 5;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 6;
        }
        return 0;
    }

    /**
     * Decrypts eccLen bytes of ecc with the container's ECC private key, writing the plaintext
     * into outData and outDataLen[0].
     */
    @Override
    public int BLE_ECCPrivateDecrypt(int appHandle, int containerHandle, int type, byte[] ecc, int eccLen,
                                     byte[] outData, int[] outDataLen) {
        LogUtil.d(TAG, "BLE_ECCPrivateDecrypt()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_ECCPrivateDecrypt_Request(appHandle, containerHandle, type, ecc, eccLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_ECCPrivateDecrypt_Response(recv, status, outData, outDataLen);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Appends the names of all files under the application to names, using the same zero-separated
     * decoding as BLE_EnumContainers.
     */
    @Override
    public int BLE_EnumFiles(int appHandle, List<String> names) {
        LogUtil.d(TAG, "BLE_EnumFiles()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_EnumFiles_Request(appHandle, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        byte[] filesName = new byte[recv.length];
        int[] fileNameLen = new int[1];
        int ret = packer.SKF_EnumFiles_Response(recv, status, filesName, fileNameLen);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        // names are separated by zero bytes
        int lastIndex = 0;
        // As with container names, a name is added only when its zero terminator is reached within
        // fileNameLen[0] bytes. For example, 'F','1',0 yields "F1", while a trailing 'F','2' with
        // no zero after it is dropped.
        for (int i = 0; i < fileNameLen[0]; i++) {
            if (filesName[i] == 0x00) {
                if (lastIndex != i) {
                    byte[] temp = new byte[i - lastIndex];
                    System.arraycopy(filesName, lastIndex, temp, 0, temp.length);
                    String name = new String(temp);
                    names.add(name);
                    lastIndex = i + 1;
                }
            }
        }
        return 0;
    }

    /**
     * Looks up one file under the application. The parser writes its size and its two attribute
     * values into the single-element arrays.
     */
    @Override
    public int BLE_GetFileInfo(int appHandle, byte[] fileName, int[] fileSize, int[] createAttr, int[] readAttr) {
        LogUtil.d(TAG, "BLE_GetFileInfo()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_GetFileInfo_Request(appHandle, fileName, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_GetFileInfo_Response(recv, status, fileSize, createAttr, readAttr);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Reads length bytes from offset of the named file into outData, with the count read in
     * outLength[0]. The timeout is fixed at 10000 ms even for short requests.
     */
    @Override
    public int BLE_ReadFile(int appHandle, byte[] fileName, int offset, int length, byte[] outData, int[] outLength) {
        LogUtil.d(TAG, "BLE_ReadFile()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_ReadFile_Request(appHandle, fileName, offset, length, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd, 10000);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_ReadFile_Response(recv, status, outData, outLength);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Writes length bytes of data at offset into the named file. The 2048-byte request buffer sets
     * the limit on how much one request can carry.
     */
    @Override
    public int BLE_WriteFile(int appHandle, byte[] fileName, int offset, byte[] data, int length) {
        LogUtil.d(TAG, "BLE_WriteFile()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }

        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_WriteFile_Request(appHandle, fileName, offset, data, length, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_WriteFile_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Returns the detail code left by the most recent method that set one; it is read under
     * errorCodeLock.
     */
    @Override
    public int BLE_GetLastError() {
        LogUtil.d(TAG, "BLE_GetLastError()");
        synchronized (errorCodeLock) {
            return lastErrorCode;
        }
    }

    /**
     * Interface setter that does the same store as setLastError under the same lock; only the log
     * text differs.
     */
    @Override
    public void BLE_SetLastError(int errorCode) {
        LogUtil.d(TAG, "BLE_SetLastError() - errorCode:" + errorCode);
        synchronized (errorCodeLock) {
            lastErrorCode = errorCode;
        }
    }

    /**
     * Plain field accessors with no lock; the value is not used elsewhere in this class.
     */
    @Override
    public int getWorkState() {
        LogUtil.d(TAG, "getWorkState()");
        return workState;
    }

    @Override
    public void setWorkState(int workState) {
        LogUtil.d(TAG, "setWorkState()");
        this.workState = workState;
    }

    /**
     * Public helper used by every failure path in this class; it stores the code under
     * errorCodeLock.
     */
    public void setLastError(int errorCode) {
        LogUtil.d(TAG, "setLastError() errorCode:" + errorCode);
        synchronized (errorCodeLock) {
            lastErrorCode = errorCode;
        }
    }


    /**
     * Creates a file under the application with the given size and read/write rights; the reply
     * carries only a status word.
     */
    @Override
    public int BLE_CreaterFile(int appHandle, byte[] fileName, int fileSize, int readRight, int writeRight) {
        LogUtil.d(TAG, "BLE_CreaterFile()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_CreaterFile_Request(appHandle, fileName, fileSize, readRight, writeRight, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_CreaterFile_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }


    /**
     * Deletes the named file from the application; standard flow with a 2048-byte request buffer.
     */
    @Override
    public int BLE_DeleteFile(int appHandle, byte[] fileName) {
        LogUtil.d(TAG, "BLE_DeleteFile()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_DeleteFile_Request(appHandle, fileName, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_DeleteFile_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Writes a device label; the reply is checked only for the status word.
     */
    @Override
    public int BLE_SetLabel(byte[] label) {
        LogUtil.d(TAG, "BLE_SetLabel()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_SetLabel_Request(label, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_SetLabel_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Reads PIN information for one PIN type. The parser fills the maximum retry count, the
     * remaining retries and the admin flag.
     */
    @Override
    public int BLE_GetPINInfo(int appHandle, int pinType, int[] maxRetryCount, int[] remainRetryCount, int[] pinIsAdmin) {
        LogUtil.d(TAG, "BLE_GetPINInfo()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_GetPINInfo_Request(appHandle, pinType, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_GetPINInfo_Response(recv, status, maxRetryCount, remainRetryCount, pinIsAdmin);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }


    /**
     * Resets the user PIN to newUserPin using adminPin and seed. The parser writes the retry count
     * into retryCount, so it is available after a rejected admin PIN too.
     */
    @Override
    public int BLE_UnblockPIN(int appHandle, byte[] seed, byte[] adminPin, byte[] newUserPin, int[] retryCount) {
        LogUtil.d(TAG, "BLE_UnblockPIN()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_UnblockPIN_Request(appHandle, seed, adminPin, newUserPin, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_UnblockPIN_Response(recv, status, retryCount);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Creates a container by name and receives its handle in containerHandle[0], just as
     * BLE_OpenContainer does for an existing one.
     */
    @Override
    public int BLE_CreateContainer(int appHandle, byte[] containerName, int[] containerHandle) {
        LogUtil.d(TAG, "BLE_CreateContainer()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_CreateContainer_Request(appHandle, containerName, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_CreateContainer_Response(recv, status, containerHandle);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Deletes the container named deleteName from the application; standard flow.
     */
    @Override
    public int BLE_DeleteContainer(int appHandle, byte[] deleteName) {
        LogUtil.d(TAG, "BLE_DeleteContainer()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_DeleteContainer_Request(appHandle, deleteName, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_DeleteContainer_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Stores certcodeLen bytes of certcode into the container. keyType and isSign are passed to
     * the packer with it. The request must fit the 2048-byte buffer.
     */
    @Override
    public int BLE_ImportCertificate(int appHandle, int containerHandle, int keyType, int isSign, byte[] certcode, int certcodeLen) {
        LogUtil.d(TAG, "BLE_ImportCertificate()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_ImportCertificate_Request(appHandle, containerHandle, keyType, isSign, certcode, certcodeLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_ImportCertificate_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Generates an RSA key pair inside the container and receives the public key blob in pubB,
     * with its length in pubBLen[0].
     */
    @Override
    public int BLE_GenRSAKeyPair(int appHandle, int containerHandle, int keyType, int bitsLen, byte[] pubB, int[] pubBLen) {
        LogUtil.d(TAG, "BLE_GenRSAKeyPair()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_GenRSAKeyPair_Request(appHandle, containerHandle, keyType, bitsLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv;
        // Longer keys get more time. For example, bitsLen 1024 waits 10000 ms and bitsLen 2048
        // waits 30000 ms; the 1025 boundary puts any key above 1024 bits on the long timeout.
        if (bitsLen < 1025) {
            recv = send(cmd, 10000);
        } else {
            recv = send(cmd, 30000);
        }
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_GenRSAKeyPair_Response(recv, status, pubB, pubBLen);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Imports an RSA key pair from public and private key blobs of the given lengths into the
     * container; only the status word comes back.
     */
    @Override
    public int BLE_ImportRSAKeyPair(int appHandle, int containerHandle, int keyPairType, int keyPairTypeLen, int bitsLen, byte[] pubkeyBlob, int pubkeyBlobLen, byte[] privkeyBlob, int privkeyBlobLen) {
        LogUtil.d(TAG, "BLE_ImportRSAKeyPair()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_ImportRSAKeyPair_Request(appHandle, containerHandle, keyPairType, keyPairTypeLen, bitsLen, pubkeyBlob, pubkeyBlobLen, privkeyBlob, privkeyBlobLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_ImportRSAKeyPair_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Generates an ECC key pair in the container, with the public key written to pubB and
     * pubBLen[0]. Unlike BLE_GenRSAKeyPair, it uses the length-based timeout from send(cmd).
     */
    @Override
    public int BLE_GenECCKeyPair(int appHandle, int containerHandle, int keyType, int bitsLen, byte[] pubB, int[] pubBLen) {
        LogUtil.d(TAG, "BLE_GenECCKeyPair()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_GenECCKeyPair_Request(appHandle, containerHandle, keyType, bitsLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_GenECCKeyPair_Response(recv, status, pubB, pubBLen);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Imports keyInfoLen bytes of ECC key material into the container; standard flow.
     */
    @Override
    public int BLE_ImportECCKeyPair(int appHandle, int containerHandle, byte[] keyInfo, int keyInfoLen) {
        LogUtil.d(TAG, "BLE_ImportECCKeyPair()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_ImportECCKeyPair_Request(appHandle, containerHandle, keyInfo, keyInfoLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_ImportECCKeyPair_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Imports an external RSA key pair described by keyInfo, with keyPairtype and keyLen passed to
     * the packer.
     */
    @Override
    public int BLE_ImportExtRSAKeyPair(int appHandle, int containerHandle, int keyPairtype, int keyLen, byte[] keyInfo, int keyInfoLen) {
        LogUtil.d(TAG, "BLE_ImportExtRSAKeyPair()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_ImportExtRSAKeyPair_Request(appHandle, containerHandle, keyPairtype, keyLen, keyInfo, keyInfoLen, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_ImportExtRSAKeyPair_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Sends an LED control command carrying state and interval; only the status word is checked.
     */
    @Override
    public int BLE_LedControl(int state, int interval) {
        LogUtil.d(TAG, "BLE_LedControl() - state:" + state + " interval:" + interval);
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_LedControl_Request(state, interval, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_LedControl_Response(recv, status);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Exports the container's ECC public key of the given type into key and len[0], using a
     * 512-byte request buffer.
     */
    @Override
    public int BLE_ECCExportPublicKey(int appHandle, int containerHandle, int keyType, byte[] key, int[] len) {
        LogUtil.d(TAG, "BLE_ECCExportPublicKey()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[512];
        int cmdLen = packer.SKF_ECCExportPublicKey_Request(appHandle, containerHandle, keyType, cmdPacker);
        if (cmdLen <= 0) {
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker, 0, cmd, 0, cmd.length);
        byte[] recv = send(cmd);
        if (recv == null) {
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_ECCExportPublicKey_Response(recv, status, key, len);
        if (ret != 0) {
            setLastError(ret);
            return 4;
        }
        if (status[0] != 0x9000) {
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Computed by the packer alone: no connection check, no message exchange and no reset of
     * lastError. The packer's result is returned unchanged as this method's return value.
     */
    @Override
    public int BLE_SM3Digest(byte[] userID, int userIDLen, byte[] pubKey, int[] pubKeyLen) {
        LogUtil.d(TAG, "BLE_SM3Digest()");
        return packer.SKF_SM3Digest(userID, userIDLen, pubKey, pubKeyLen);
    }

    /**
     * Encrypts encryptDataLen bytes with the container key selected by symmetricKeyType, writing
     * the result into outData and outDataLen[0].
     */
    @Override
    public int BLE_RSAEncrypt(int appHandle, int containerHandle, int symmetricKeyType,
                              byte[] encryptData, int encryptDataLen, byte[] outData, int[] outDataLen) {
        LogUtil.d(TAG, "BLE_RSAEncrypt()");
        setLastError(0);
        if (bleGattDrive.getConnState() != 3) {
            setLastError(-10);
            return 1;
        }
        byte[] cmdPacker = new byte[2048];
        int cmdLen = packer.SKF_RSAEncrypt_Request(appHandle, containerHandle, symmetricKeyType, encryptData, encryptDataLen, cmdPacker);
        if(cmdLen <= 0){
            setLastError(-14);
            return 2;
        }
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdPacker,0,cmd,0,cmd.length);
        byte[] recv = send(cmd);
        if(recv == null){
            return 3;
        }
        int[] status = new int[1];
        int ret = packer.SKF_RSAEncrypt_Response(recv,status,outData,outDataLen);
        if(ret != 0){
            setLastError(ret);
            return 4;
        }
        if(status[0] != 0x9000){
            setLastError(status[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Updates the shared static mode and the packer's mode together. Because the field is static,
     * the change also affects commands sent by any other instance.
     */
    @Override
    public void setApduMode(int mode) {
        apduMode = mode;
        packer.SKF_SetApduMode(mode);
    }

    /**
     * Returns the shared static mode set by init or setApduMode; it is 0 until one of them runs.
     */
    @Override
    public int getApduMode() {
        return apduMode;
    }
}
