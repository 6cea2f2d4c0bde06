/*
 * Plays a lamp using Robolectric's Bluetooth shadows. advertise delivers the lamp to every running
 * LE scan. Once the app has connected, accept installs a UART service on the app's newest GATT and
 * reports the connection. After that, written returns the app's last write, reply delivers TX
 * notifications as the lamp's answer, and drop reports a disconnection. Each step idles the main
 * looper so broadcasts and posted work run before the test asserts.
 */
package com.solrevio.cool.cool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.solrevio.cool.cool.services.BluetoothLeService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A lamp, played with Robolectric's Bluetooth shadows: it advertises, takes the GATT connection
 * the app opens to it, offers the UART service, records what is written to it and replies.
 */
public class Lamp {
    public final String address;
    private BluetoothGatt gatt;
    /**
     * Set by accept, so written, reply and drop need accept to have run first.
     */
    private BluetoothGattCharacteristic tx;

    public Lamp(String address, String name) {
        this.address = address;
        shadowOf(device()).setName(name);
    }

    /**
     * The phone: Bluetooth LE present and switched on.
     */
    public static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        // Marks LE as supported and switches the adapter on before returning it, so app code that
        // checks either one goes ahead.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    public BluetoothDevice device() {
        return adapter().getRemoteDevice(address);
    }

    /**
     * Shows the lamp to every scan running.
     */
    public void advertise() {
        // Iterates over a copy so a callback can stop its scan, which removes it from the
        // adapter's list, without breaking the loop. SelectActivityOld, for one, stops scanning
        // once its last address is found.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device(), -50, new byte[0]);
        }
        idle();
    }

    /**
     * Whether the app has opened a GATT connection to the lamp.
     */
    public boolean isAsked() {
        return !shadowOf(device()).getBluetoothGatts().isEmpty();
    }

    /**
     * Takes the newest GATT connection the app opened to the lamp.
     */
    public void accept() {
        List<BluetoothGatt> gatts = shadowOf(device()).getBluetoothGatts();
        // The newest GATT is taken because BluetoothLeService.connect closes the old one and opens
        // another on every call.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UART_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx = new BluetoothGattCharacteristic(BluetoothLeService.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The descriptor lets onServicesDiscovered write ENABLE_NOTIFICATION_VALUE; without it,
        // the app skips that write.
        tx.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        // Drives the app's onConnectionStateChange to connected, which broadcasts and starts
        // discovery of the service added above. idle lets the resulting broadcasts run.
        shadow.notifyConnection(address);
        idle();
    }

    public void drop() {
        shadowOf(gatt).notifyDisconnection(address);
        idle();
    }

    /**
     * The bytes last written to the lamp.
     */
    public byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    public void reply(int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Each int is cut to its low 8 bits: 255 gives the byte -1, and 256 gives 0.
            bytes[i] = (byte) data[i];
        }
        tx.setValue(bytes);
        // Calls the app's GATT callback directly, as the stack would for a notification, so
        // onCharacteristicChanged broadcasts the bytes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        idle();
    }

    /**
     * Lets the main thread run ten frames.
     */
    public static void idle() {
        for (int frame = 0; frame < 10; frame++) {
            // 17 ms is about one 60 Hz frame, so ten of them run anything posted with a delay of
            // up to 170 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        }
    }
}
