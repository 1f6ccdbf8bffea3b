/*
 * Drives one Bluetooth LE GATT link and turns the platform's asynchronous GATT callbacks into
 * blocking calls. connection(device, callback) opens the link, and connection-state events update
 * connState and tell the caller's CallBack about success or disconnect. discoverServices,
 * writeCharacteristic, setCharacteristicNotification and readRemoteRssi each start a GATT request.
 * Each then waits up to ten seconds on its own lock until the matching callback sets a flag and
 * notifies. Service discovery sets the device version from the first known service UUID and caches
 * that service's characteristics, which the lookup methods then read. Incoming notifications go to
 * the registered Receiver together with a random command ID.
 */
package com.talbevel.mtoken.k5.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.talbevel.mtoken.k5.GattAttributesUUID;
import com.talbevel.mtoken.k5.calllback.CallBack;
import com.talbevel.mtoken.k5.calllback.ConnectedCallBack;
import com.talbevel.mtoken.k5.calllback.Receiver;
import com.talbevel.mtoken.k5.util.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.strings.NativeHelper;

public class BleGattDriveService implements BleGattDrive {

	private static final String TAG = BleGattDriveService.class.getSimpleName();
	// Own connection states: 0 disconnected, 2 connecting, 3 connected
	private int connState = 0;
	/**
	 * Completion flags, one per blocking operation. The waiting side clears its flag and the
	 * matching callback sets it before notify, so a wait that ends by timeout still sees false.
	 * Being static, they are shared by every instance.
	 */
	private static boolean isWriteDescriptor = false;
	private static boolean isCharacteristicWrite = false;
	private static boolean isReadRemoteRssi = false;
	private static boolean isOnServicesDiscovered = false;
	/**
	 * Monitors for the four blocking waits, each paired with one flag above.
	 */
	private static final Object writeDescriptor_lock = new Object();
	private static final Object characteristicWrite_lock = new Object();
	private static final Object readRemoteRssi_lock = new Object();
	private static final Object onServicesDiscovered_lock = new Object();
	private CallBack callback;
	private Receiver receive;
	private BluetoothGatt serverGatt;
	/**
	 * Last value delivered by onReadRemoteRssi, which readRemoteRssi returns after a successful
	 * wait.
	 */
	private int rssi;
	/**
	 * Characteristics of the matched service, keyed by UUID.toString() (lowercase). Stays null
	 * until a discovery matches a known service.
	 */
	private Map<String, BluetoothGattCharacteristic> gattCharacteristicGroup;
	/**
	 * 0 means unknown, and 1 or 2 follows the matched service UUID. It selects the write
	 * characteristic.
	 */
	private int devVersion = 0;

	@Override
	public synchronized int getConnState() {
		LogUtil.d(TAG, "getConnState() - state:" + connState);
		return connState;
	}

	@Override
	public synchronized void setConnState(int state) {
		LogUtil.d(TAG, "setConnState() - state:" + state);
		this.connState = state;
	}

	/**
	 * Platform GATT events land here. Handlers set completion flags and notify blocked callers, or
	 * forward events to callback and receive.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {

			LogUtil.w(TAG, "onConnectionStateChange()" + " - status:" + status
					+ " newState:" + newState);

			switch (newState) {

			// On disconnect the Gatt is closed and state returns to 0, so connection() may open a
			// new link. Only a ConnectedCallBack hears about the disconnect.
			case BluetoothProfile.STATE_DISCONNECTED: {
				if (null != serverGatt) {
					serverGatt.close();
				}
				setConnState(0);
				// 连接断开
				if (null != callback && callback instanceof ConnectedCallBack) {
					((ConnectedCallBack) callback).disconnect();
				}
				break;
			}

			case BluetoothProfile.STATE_CONNECTING:
				// Connecting only records state 2. Only the connected case reports success, and
				// disconnecting changes nothing.
				setConnState(2);
				break;

			case BluetoothProfile.STATE_CONNECTED: {
				setConnState(3);
				// 连接成功
				if (null != callback) {
					callback.success();
				}
				break;
			}

			case BluetoothProfile.STATE_DISCONNECTING:
				break;

			default:
				break;
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			LogUtil.d(TAG, "onServicesDiscovered()");

			// Reset first, so a discovery that matches no known service leaves version 0.
			// getWriteCharacteristic maps 0 to null.
			devVersion = 0;

			List<BluetoothGattService> gattServices = getSupportedGattServices();
			// onServicesDiscovered_lock.notify 通知在这里

			if (null == gattServices || gattServices.size() == 0) {
				// With no services the waiter is woken with the flag false, so discoverServices
				// returns 1 at once instead of waiting out the timeout.
				synchronized (onServicesDiscovered_lock) {
					isOnServicesDiscovered = false;
					LogUtil.d(TAG,
							"onServicesDiscovered_lock.notify() Services is null");
					onServicesDiscovered_lock.notify();
				}
				return;
			}

			// The first service whose UUID equals one of the two known values decides the version.
			// Its characteristics are cached and the loop stops.
			for (BluetoothGattService gattService : gattServices) {

				String uuid = gattService.getUuid().toString();

				if (uuid.equals("0000cc01-0000-1000-8000-00805f9b34fb")) {
					devVersion = 1;
				} else if (uuid.equals("0000fee9-0000-1000-8000-00805f9b34fb")) {
					devVersion = 2;
				} else {
					continue;
				}

				gattCharacteristicGroup = getSupportedGattCharacteristics(gattService);
				break;
			}

			// Reached even when no known service matched, so discovery still reports success, with
			// devVersion 0.
			synchronized (onServicesDiscovered_lock) {
				isOnServicesDiscovered = true;
				LogUtil.d(TAG, "onServicesDiscovered_lock.notify()");
				onServicesDiscovered_lock.notify();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			// Times the receiver's handling and logs it in whole milliseconds. For example, a
			// difference of 2,500,000 ns logs as 2.
			long oldTime = System.nanoTime();
			// Each notification gets a fresh random ID, which is logged and handed to the receiver
			// with the data.
			String cmdID = UUID.randomUUID().toString();
			LogUtil.d(TAG, NativeHelper.getString(660) + cmdID);

			if (null != receive) {
				byte[] data = characteristic.getValue();

				try {
					// An IOException from the receiver is logged and dropped, so the callback
					// still returns normally.
					receive.onReceive(data, cmdID);
				} catch (IOException e) {
					LogUtil.e(TAG, "onReceive() pool.write()", e);
				}
			} else {
				LogUtil.d(TAG, "receive is null");
			}

			long newTime = System.nanoTime();
			long diffTime = newTime - oldTime;

			LogUtil.e(TAG, "end - " + (diffTime / 1000000L));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			LogUtil.d(TAG, "onCharacteristicRead()");

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			LogUtil.d(TAG, "onCharacteristicWrite()");
			// The flag is set under the lock, before notify, so writeCharacteristic reads true
			// after waking. Any status counts as completion.
			synchronized (characteristicWrite_lock) {
				isCharacteristicWrite = true;
				LogUtil.d(TAG, "characteristicWrite_lock.notify()");
				characteristicWrite_lock.notify();
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			LogUtil.d(TAG, "onDescriptorRead()");

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			LogUtil.d(TAG, "onDescriptorWrite()");
			// Completion is signalled from a separate short-lived thread, which takes
			// writeDescriptor_lock, sets the flag and notifies. The status is not examined.
			class descriptorWriteThread implements Runnable {
				@Override
				public void run() {
					synchronized (writeDescriptor_lock) {
						isWriteDescriptor = true;
						LogUtil.d(TAG, NativeHelper.getString(286));
						writeDescriptor_lock.notify();
					}
				}
			}
			new Thread(new descriptorWriteThread()).start();

		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			LogUtil.d(TAG, "onReadRemoteRssi()" + " - rssi:" + rssi
					+ " status:" + status);

			// The value is stored under the lock, so readRemoteRssi, which returns the field after
			// waking, sees the new reading.
			synchronized (readRemoteRssi_lock) {
				BleGattDriveService.this.rssi = rssi;
				isReadRemoteRssi = true;

				LogUtil.d(TAG, "readRemoteRssi_lock.notify()");
				readRemoteRssi_lock.notify();
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			LogUtil.d(TAG, "onReliableWriteCompleted()");
		}

	};

	/**
	 * Maps each characteristic of the service by its UUID string, and a repeated UUID keeps the
	 * last one. A null service gives null.
	 */
	private Map<String, BluetoothGattCharacteristic> getSupportedGattCharacteristics(
			BluetoothGattService gattService) {

		if (gattService == null) {
			return null;
		}

		Map<String, BluetoothGattCharacteristic> characteristicsByUuid = new HashMap<String, BluetoothGattCharacteristic>();

		List<BluetoothGattCharacteristic> characteristics = gattService
				.getCharacteristics();
		for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {

			String uuidCharacteristic = gattCharacteristic.getUuid().toString();

			characteristicsByUuid.put(uuidCharacteristic, gattCharacteristic);
		}

		return characteristicsByUuid;
	}

	@Override
	public void registerReceive(Receiver receive) {
		this.receive = receive;
	}

	@Override
	public boolean initialize() {
		return false;
	}

	@Override
	public int connection(BluetoothDevice device) {
		return 1;
	}

	@Override
	public int connection(String address) {
		return 1;
	}

	@Override
	public int connection(BluetoothDevice device, CallBack callback) {
		LogUtil.d(TAG, NativeHelper.getString(977));

		// Any state but 0 (connecting or connected) refuses a second link with 1. 0 only means the
		// connect request was issued.
		if (getConnState() != 0) {
			return 1;
		}

		this.callback = callback;
		// autoConnect is false, so a direct connection is attempted. The outcome arrives later in
		// onConnectionStateChange.
		serverGatt = device.connectGatt(null, false, gattCallback);

		return 0;
	}

	@Override
	public void disconnect() {
		LogUtil.d(TAG, "disconnect()");

		if (null != serverGatt) {
			// Only requests disconnection. Closing the Gatt and resetting state happen in the
			// STATE_DISCONNECTED callback.
			serverGatt.disconnect();
		}
	}

	@Override
	public int discoverServices() {
		LogUtil.d(TAG, "discoverServices()");

		// The request is issued while holding the lock, so the callback cannot notify before
		// wait() releases it. Returns 0 when signalled with services, 1 on timeout or no services,
		// and 2 if interrupted.
		synchronized (onServicesDiscovered_lock) {
			isOnServicesDiscovered = false;
			serverGatt.discoverServices();
			try {
				LogUtil.d(TAG, "onServicesDiscovered_lock.waiting()");
				onServicesDiscovered_lock.wait(10000L);
				LogUtil.d(TAG, "onServicesDiscovered_lock.waited()");

				if (isOnServicesDiscovered) {
					return 0;
				} else {
					LogUtil.e(TAG, "onServicesDiscovered_lock timeout");
					return 1;
				}
			} catch (InterruptedException e) {
				LogUtil.e(TAG, "onServicesDiscovered_lock.wait()", e);
				return 2;
			}
		}
	}

	@Override
	public boolean writeCharacteristic(
			BluetoothGattCharacteristic gattCharacteristic) {
		LogUtil.d(TAG, "writeCharacteristic()");
		// Returns false at once if the platform refuses the write. Otherwise it returns true only
		// when onCharacteristicWrite fires within 10 s.
		isCharacteristicWrite = false;

		synchronized (characteristicWrite_lock) {
			// Issuing the write inside the synchronized block makes onCharacteristicWrite block on
			// the lock until wait() releases it, so its notify is not missed.
			if (!serverGatt.writeCharacteristic(gattCharacteristic)) {
				return false;
			}

			try {
				LogUtil.d(TAG, "characteristicWrite_lock.waiting()");
				characteristicWrite_lock.wait(10000L);
				LogUtil.d(TAG, "characteristicWrite_lock.waited()");

				if (!isCharacteristicWrite) {
					LogUtil.w(TAG, "characteristicWrite timeout");
				}

				return isCharacteristicWrite;
			} catch (InterruptedException e) {
				LogUtil.e(TAG, "characteristicWrite_lock.wait()", e);
				return false;
			}
		}
	}

	@Override
	public BluetoothGattCharacteristic getCharacteristic(String uuidCharacteristic) {
		// Needs a prior discovery that matched a service. The key must be in UUID.toString() form.
		return gattCharacteristicGroup.get(uuidCharacteristic);
	}

	@Override
	public List<BluetoothGattService> getSupportedGattServices() {
		LogUtil.d(TAG, "getSupportedGattServices()");
		if (null == serverGatt) {
			return null;
		}

		return serverGatt.getServices();
	}

	@Override
	public BluetoothGattService getService(String uuidService) {
		LogUtil.d(TAG, "getService()");

		if (null == serverGatt) {
			return null;
		}

		return serverGatt.getService(UUID.fromString(uuidService));
	}

	@Override
	public boolean setCharacteristicNotification(String uuidCharacteristic,
			boolean enable) {
		LogUtil.d(TAG, "setCharacteristicNotification()");

		// An unknown UUID returns false without touching the Gatt. The map must already be filled
		// by discovery.
		BluetoothGattCharacteristic gattCharacteristic = gattCharacteristicGroup
				.get(uuidCharacteristic);

		if (gattCharacteristic == null) {
			return false;
		} else {
			return setCharacteristicNotification(gattCharacteristic, enable);
		}

	}

	@Override
	public boolean setCharacteristicNotification(
			BluetoothGattCharacteristic gattCharacteristic, boolean enable) {
		LogUtil.d(TAG, "setCharacteristicNotification()");
		// Local notification must be enabled first. A false from it, or from the descriptor write,
		// is returned straight away.
		isWriteDescriptor = false;

		boolean isEnSuccess = serverGatt.setCharacteristicNotification(
				gattCharacteristic, enable);
		if (!isEnSuccess)
			return isEnSuccess;

		// Writes the Client Characteristic Configuration descriptor (0x2902) so that the
		// peripheral starts or stops sending notifications, then waits for onDescriptorWrite.
		BluetoothGattDescriptor descriptor = gattCharacteristic
				.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

		descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

		// Uses the same lock pattern as writeCharacteristic. Returns true only if the
		// onDescriptorWrite thread signals within 10 s.
		synchronized (writeDescriptor_lock) {
			boolean isWriteSuccess = serverGatt.writeDescriptor(descriptor);
			if (!isWriteSuccess)
				return isWriteSuccess;

			try {
				LogUtil.d(TAG, "writeDescriptor_lock.waiting()");
				writeDescriptor_lock.wait(10000L);
				LogUtil.d(TAG, "writeDescriptor_lock.waited()");

				if (!isWriteDescriptor) {
					LogUtil.w(TAG, "writeDescriptor timeout");
				}

				return isWriteDescriptor;
			} catch (InterruptedException e) {
				LogUtil.e(TAG, "writeDescriptor_lock.wait()", e);
				return false;
			}
		}
	}

	@Override
	public int readRemoteRssi() {
		LogUtil.d(TAG, "readRemoteRssi()");
		// Return codes are -1 when the request is refused, -2 with no callback within 10 s, and -3
		// when interrupted. Otherwise the RSSI value is returned.
		isReadRemoteRssi = false;

		synchronized (readRemoteRssi_lock) {
			if (!serverGatt.readRemoteRssi()) {
				return -1;
			}

			try {
				LogUtil.d(TAG, "readRemoteRssi_lock.waiting()");
				readRemoteRssi_lock.wait(10000L);
				LogUtil.d(TAG, "readRemoteRssi_lock.waited()");

				if (!isReadRemoteRssi) {
					LogUtil.w(TAG, "readRemoteRssi timeout");

					return -2;
				}
			} catch (InterruptedException e) {
				LogUtil.e(TAG, "writeDescriptor_lock.wait()", e);
				return -3;
			}
		}

		return rssi;
	}

	@Override
	public List<String> getNotifyAttributes(int devVersion) {
		LogUtil.d(TAG, "getNotifyAttributes()" + " - version:" + devVersion);

		// Uses the parameter, not the field. Any version other than 1 or 2 yields null.
		switch (devVersion) {
		case 1:
			return GattAttributesUUID.notifyAttributes_V1;
		case 2:
			return GattAttributesUUID.notifyAttributes_V2;
		default:
			return null;
		}
	}

	@Override
	public int getRemoteDeviceVersion() {
		LogUtil.d(TAG, "getRemoteDeviceVersion()");

		// Returns -1 unless connected (state 3), so a version kept from an earlier link is not
		// reported after a disconnect.
		if (getConnState() != 3) {
			return -1;
		}

		return devVersion;
	}

	@Override
	public BluetoothGattCharacteristic getWriteCharacteristic() {
		// 0000cd20-0000-1000-8000-00805f9b34fb
		// d44bc439-abfd-45a2-b575-925416129600

		switch (devVersion) {
		// Version 1 and version 2 devices use different write characteristics. Each is looked up
		// in the cached map, so discovery must have run first.
		case 1:
			return getCharacteristic("0000cd20-0000-1000-8000-00805f9b34fb");
		case 2:
			return getCharacteristic("d44bc439-abfd-45a2-b575-925416129600");
		default:
			return null;
		}
	}

}
