/*
 * Stands in for the K5 device's native command packer as bound for Bluetooth LE (a JNI class in
 * the device SDK). Frames for BLE use the SKF_CMDPacker format unchanged.
 */
package com.talbevel.mtoken.k5.skf.ndk;

import com.talbevel.mtoken.k5.skf.SKF_CMDPacker;

public class SKF_BleCMDPackerService extends SKF_CMDPacker {
}
