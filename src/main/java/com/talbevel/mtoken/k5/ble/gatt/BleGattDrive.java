/*
 * Link layer beneath the command set. It connects by device or address, discovers services, finds
 * services and characteristics by UUID string, writes characteristics and turns on notifications.
 * Incoming notifications go to the Receiver given to registerReceive, which MessageStack supplies.
 */
package com.talbevel.mtoken.k5.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.talbevel.mtoken.k5.calllback.CallBack;
import com.talbevel.mtoken.k5.calllback.Receiver;

import java.util.List;

/**
 * Blocking access to the key's GATT link. Connection states: 0 disconnected, 2 connecting,
 * 3 connected.
 */
public interface BleGattDrive {

    int getConnState();

    void setConnState(int state);

    void registerReceive(Receiver receive);

    boolean initialize();

    int connection(BluetoothDevice device);

    int connection(String address);

    /**
     * With this overload the caller learns through success() that the link is up; a
     * ConnectedCallBack also hears of drops.
     */
    int connection(BluetoothDevice device, CallBack callback);

    void disconnect();

    int discoverServices();

    boolean writeCharacteristic(BluetoothGattCharacteristic gattCharacteristic);

    BluetoothGattCharacteristic getCharacteristic(String uuidCharacteristic);

    List<BluetoothGattService> getSupportedGattServices();

    BluetoothGattService getService(String uuidService);

    boolean setCharacteristicNotification(String uuidCharacteristic, boolean enable);

    boolean setCharacteristicNotification(BluetoothGattCharacteristic gattCharacteristic, boolean enable);

    int readRemoteRssi();

    /**
     * GattAttributesUUID holds lower-case notify UUID lists for device versions 1 and 2.
     */
    List<String> getNotifyAttributes(int devVersion);

    int getRemoteDeviceVersion();

    BluetoothGattCharacteristic getWriteCharacteristic();
}
