package com.talbevel.mtoken.k5.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The radio between the phone and a K5KeyDevice under Robolectric: the key advertises to the LE
 * scans the app starts on the shadow adapter, answers connectGatt with its GATT service, takes the
 * app's characteristic writes and sends its replies as notifications. Like a phone's Bluetooth
 * stack it calls the app back on its own thread, and (as the radio round trip takes a while) only
 * once the calling thread waits for the answer, so the app's wait-then-notify handshakes meet.
 * Installed by the host (tests, RunApp); the app's code finds the key by scanning.
 */
public final class K5KeyRadio {

    private static final long WAIT_FOR_CALLER_MS = 2000;

    private final K5KeyDevice key;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ScheduledExecutorService air;
    private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    private volatile Thread airThread;
    private volatile boolean on = true;

    private K5KeyRadio(K5KeyDevice key) {
        this.key = key;
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(key.getAddress());
        shadowOf(device).setName(key.getName());
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        air = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "K5 key radio");
            t.setDaemon(true);
            airThread = t;
            return t;
        });
        air.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
    }

    /** Switches the key on: it advertises (every 100 ms) until switchOff. */
    public static K5KeyRadio switchOn(K5KeyDevice key) {
        return new K5KeyRadio(key);
    }

    /** Switches the key off: it stops advertising and answers no connection. */
    public void switchOff() {
        on = false;
        air.shutdownNow();
    }

    private void advertise() {
        if (!adapter.isEnabled()) {
            return;
        }
        List<BluetoothAdapter.LeScanCallback> scans;
        try {
            scans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        } catch (ConcurrentModificationException e) {
            return;
        }
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, -50, new byte[0]);
        }
    }

    /** connectGatt: the key offers its service and comes up once the app waits for the link. */
    private void connected(BluetoothGatt gatt) {
        if (!on) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = key.newGattService();
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(service.getCharacteristic(K5KeyDevice.NOTIFY));
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback(), service));
        later(1, () -> {
            key.linkChanged();
            shadow.notifyConnection(key.getAddress());
        });
    }

    /** Carries the shadow's callbacks to the app's callback, and the app's writes to the key. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattService service) {
            this.gatt = gatt;
            this.app = app;
            this.notify = service.getCharacteristic(K5KeyDevice.NOTIFY);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            later(1, () -> {
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    key.linkChanged();
                }
                app.onConnectionStateChange(g, status, state);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(1, () -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            later(1, () -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] reply = K5KeyDevice.WRITE.equals(c.getUuid()) ? key.write(c.getValue().clone()) : null;
            later(1, () -> app.onCharacteristicWrite(g, c, status));
            if (reply != null) {
                // after the write's completion the app waits a second time: for the reply
                later(2, () -> {
                    notify.setValue(reply);
                    app.onCharacteristicChanged(gatt, notify);
                });
            }
        }
    }

    /**
     * Runs r on the radio's thread once the calling thread has gone into its waits-th wait from
     * now (at most 2 s later); called on the radio's thread, runs r at once.
     */
    private void later(int waits, Runnable r) {
        Thread caller = Thread.currentThread();
        if (caller == airThread) {
            r.run();
            return;
        }
        if (!on) {
            return;
        }
        long target = waited(caller) + waits;
        air.execute(() -> {
            long deadline = System.currentTimeMillis() + WAIT_FOR_CALLER_MS;
            while (System.currentTimeMillis() < deadline && !waiting(caller, target)) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
            r.run();
        });
    }

    private long waited(Thread t) {
        ThreadInfo info = threads.getThreadInfo(t.getId());
        return info == null ? 0 : info.getWaitedCount();
    }

    private boolean waiting(Thread t, long target) {
        ThreadInfo info = threads.getThreadInfo(t.getId());
        if (info == null) {
            return true;
        }
        Thread.State s = info.getThreadState();
        return info.getWaitedCount() >= target && (s == Thread.State.WAITING || s == Thread.State.TIMED_WAITING);
    }
}
