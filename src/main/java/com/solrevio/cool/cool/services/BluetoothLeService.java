/*
 * Runs one GATT link as a hand-kept state machine. connect sets STATE_CONNECTING and opens the
 * connection. The callback then moves mState to connected or disconnected and broadcasts the
 * change. On connect it starts service discovery, and a successful discovery turns on TX
 * notifications and broadcasts. After that, writes go to RX and each TX notification is broadcast
 * with its bytes. initialize must succeed before connect does anything.
 */
package com.solrevio.cool.cool.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * The link to one lamp: a GATT connection to the lamp's Nordic UART service. Commands are written
 * to its RX characteristic and the lamp's replies arrive as TX notifications. Every change is
 * broadcast with the int extra "SERVER_IDX", 1 here; BluetoothLeService2, the second link, sends 2.
 */
public class BluetoothLeService extends Service {
    /**
     * Receivers compare these action strings literally, so changing one here stops that receiver
     * from matching.
     */
    private static final String ACTION_GATT_CONNECTED = "wzm.com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "wzm.com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "wzm.com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "wzm.com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    private static final String EXTRA_DATA = "wzm.com.example.bluetooth.le.EXTRA_DATA";
    private static final String SERVER_IDX = "SERVER_IDX";

    public static final UUID UART_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * The standard Client Characteristic Configuration descriptor; writing it on the lamp switches
     * notifications on.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The current connection, replaced by each connect; null before the first one.
     */
    private BluetoothGatt mBluetoothGatt;
    private String mAddress;
    /**
     * Only connect (setting connecting) and the callback (setting connected or disconnected)
     * change this. disconnect leaves it as it is until the callback reports the drop.
     */
    private int mState = BluetoothProfile.STATE_DISCONNECTED;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and every binder returns this same service.
        return new LocalBinder();
    }

    /**
     * The SERVER_IDX this link broadcasts.
     */
    protected int getServerIdx() {
        return 1;
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // getSystemService may return null, so a missing manager counts as having no adapter.
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Opens a GATT connection to the lamp at address, dropping the connection this link held.
     */
    public boolean connect(String address) {
        // A null adapter means initialize was not called or returned false; in that case nothing
        // changes.
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        if (mBluetoothGatt != null) {
            // The old GATT is closed first so each link holds one connection. mState is set below
            // whatever the old connection last reported.
            mBluetoothGatt.close();
        }
        mAddress = address;
        mState = BluetoothProfile.STATE_CONNECTING;
        // autoConnect false asks for a direct connection. The result arrives later through
        // mGattCallback.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Only requests the disconnect. The GATT object is kept, and the next connect closes
            // it.
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED.
     */
    public int getStateConnected() {
        return mState;
    }

    /**
     * The address of the last connect, or null.
     */
    public String getAddr() {
        return mAddress;
    }

    /**
     * Sends bytes to the lamp; nothing is sent before its UART service is discovered.
     */
    public void writeRXCharacteristic(byte[] value) {
        // With no connection yet, mBluetoothGatt is null, the lookup returns null and the bytes
        // are dropped.
        BluetoothGattCharacteristic rx = getUartCharacteristic(mBluetoothGatt, RX_CHAR_UUID);
        if (rx != null) {
            rx.setValue(value);
            mBluetoothGatt.writeCharacteristic(rx);
        }
    }

    private static BluetoothGattCharacteristic getUartCharacteristic(BluetoothGatt gatt, UUID uuid) {
        // Returns null when there is no GATT, no UART service or no such characteristic, so
        // callers need only one check.
        BluetoothGattService service = gatt == null ? null : gatt.getService(UART_SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    private void broadcast(String action, byte[] data) {
        Intent intent = new Intent(action);
        // Every broadcast carries the link index, so a receiver can tell which link sent the same
        // action.
        intent.putExtra(SERVER_IDX, getServerIdx());
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states, such as disconnecting, neither change mState nor broadcast.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mState = newState;
                // Connected is broadcast before discovery, so a receiver can see it while writes
                // are still dropped.
                broadcast(ACTION_GATT_CONNECTED, null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mState = newState;
                broadcast(ACTION_GATT_DISCONNECTED, null);
            }
        }

        /**
         * Turns on TX notifications, so that the lamp's replies arrive.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic tx = getUartCharacteristic(gatt, TX_CHAR_UUID);
            // If discovery fails or the lamp has no UART TX characteristic, nothing is broadcast
            // and the link stays connected without notifications.
            if (status == BluetoothGatt.GATT_SUCCESS && tx != null) {
                // This only enables delivery on the phone; the descriptor write below asks the
                // lamp to send notifications.
                gatt.setCharacteristicNotification(tx, true);
                BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD_UUID);
                if (cccd != null) {
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(cccd);
                }
                // Sent as soon as the descriptor write is queued, not when that write completes.
                broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only TX changes are forwarded, with the notification's bytes under EXTRA_DATA.
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcast(ACTION_DATA_AVAILABLE, characteristic.getValue());
            }
        }
    };
}
