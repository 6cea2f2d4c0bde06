/*
 * An instance initializer replaces three of Select2Activity's fields before any lifecycle method
 * runs. The service connection becomes empty. The scan callback picks a link for each awaited
 * address and connects it. The receiver watches GATT connection broadcasts to set the result and
 * decide when to finish. macIds and toFind are filled in onCreate before super.onCreate, so both
 * are ready before Select2Activity's onCreate runs.
 */
package com.solrevio.cool.cool.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.solrevio.cool.cool.appliacation.CollApplication;
import com.solrevio.cool.cool.services.BluetoothLeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Select2Activity's search screen for the address in "mac_id_key", or the pair "macId,bindMac"
 * ("macId,null" is macId alone), connected on CollApplication's links: the first of a pair on
 * BluetoothLeService, the second on BluetoothLeService2, a single address on the first link not
 * yet connected. Each of its connections that comes up sets result code 2; the screen closes once
 * all its addresses are connected.
 */
public class SelectActivityOld extends Select2Activity {
    /**
     * Holds one or two addresses in intent order, with a "null" second entry removed. Index 1
     * marks the address that goes on link 2.
     */
    private List<String> macIds;
    /**
     * The addresses that no scan has found yet.
     */
    private List<String> toFind;

    {
        // Select2Activity's bind drops link 1; this screen takes the links from CollApplication as
        // they are.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };

        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String address = device.getAddress();
                // remove returns false for an unknown or already-found address. So each awaited
                // address triggers exactly one connect, and repeats or other devices are ignored.
                if (!toFind.remove(address)) {
                    return;
                }
                // Scanning stops only once every address has been seen; until then it keeps
                // running.
                if (toFind.isEmpty()) {
                    mBluetoothAdapter.stopLeScan(this);
                }
                CollApplication app = (CollApplication) getApplication();
                BluetoothLeService link = app.getServer1();
                // The second address of a pair always goes to link 2. A single address goes to
                // link 2 only when link 1 is already connected, so with link 1 busy, macIds [A]
                // puts A on link 2 and leaves link 1 alone.
                if (macIds.indexOf(address) == 1 || (macIds.size() == 1 && link.getStateConnected() == BluetoothProfile.STATE_CONNECTED)) {
                    link = app.getServer2();
                }
                // A link that is not fully disconnected is asked to disconnect first, and this
                // includes a connection still pending. connect itself also closes the previous
                // GATT.
                if (link.getStateConnected() != BluetoothProfile.STATE_DISCONNECTED) {
                    link.disconnect();
                }
                link.connect(address);
            }
        };

        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only connection broadcasts matter here; disconnects and data are ignored. The
                // action string must match the one BluetoothLeService sends.
                if ("wzm.com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(intent.getAction())) {
                    CollApplication app = (CollApplication) getApplication();
                    // A broadcast without SERVER_IDX reads as 0 and is treated as link 1.
                    BluetoothLeService link = intent.getIntExtra("SERVER_IDX", 0) == 2 ? app.getServer2() : app.getServer1();
                    // A connection to an address this screen did not ask for leaves the result
                    // untouched.
                    if (macIds.contains(link.getAddr())) {
                        SelectActivityOld.this.setResult(2);
                        // connectedTo counts each link at most once. For [A,B], the screen
                        // finishes only when both links are connected to A or B; for [A], one link
                        // on A is enough.
                        if (connectedTo(app.getServer1()) + connectedTo(app.getServer2()) == macIds.size()) {
                            finish();
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra must be present, since split is called on it. An address with no comma gives a
        // one-element list.
        macIds = new ArrayList<>(Arrays.asList(getIntent().getStringExtra(MAC_ID_KEY).split(",")));
        // ListActivity joins macId and bindMac, so a lamp saved alone comes as "macId,null"
        macIds.remove("null");
        // toFind is a separate copy, so found addresses can be removed while macIds keeps the full
        // set and its order.
        toFind = new ArrayList<>(macIds);
        super.onCreate(savedInstanceState);
    }

    /**
     * 1 when the link is connected to one of this screen's addresses, else 0.
     */
    private int connectedTo(BluetoothLeService link) {
        return link.getStateConnected() == BluetoothProfile.STATE_CONNECTED && macIds.contains(link.getAddr()) ? 1 : 0;
    }
}
