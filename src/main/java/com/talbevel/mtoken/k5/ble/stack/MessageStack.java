package com.talbevel.mtoken.k5.ble.stack;

import com.talbevel.mtoken.k5.ble.gatt.BleGattDrive;
import com.talbevel.mtoken.k5.calllback.Receiver;

/**
 * Frames commands for the key and collects its replies: write sends one command, read returns the
 * data of the last good reply. The stack registers itself with the drive as the Receiver of
 * incoming notifications.
 */
public abstract class MessageStack implements Receiver {

    public abstract void setGattDrive(BleGattDrive bleDrive);

    public abstract int getTimeOut();

    public abstract void setTimeOut(int timeOut);

    public abstract int write(byte[] data);

    public abstract int write(byte[] data, int off, int len, int seq);

    public abstract byte[] read();

    public abstract byte[] read(int seq);

    public abstract void init();

    public abstract void destroy();
}
