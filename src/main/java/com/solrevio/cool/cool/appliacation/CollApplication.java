/*
 * Starts two Bluetooth LE services when the app process is created by binding to each with its own
 * ServerCon. Each connection stores its service in mServer1 or mServer2 and calls initialize on
 * it, and clears the field on disconnect. Until a connection arrives the getters return null. The
 * app object also holds a process-wide map from message type to a string value.
 */
package com.solrevio.cool.cool.appliacation;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.solrevio.cool.cool.services.BluetoothLeService;
import com.solrevio.cool.cool.services.BluetoothLeService2;

import java.util.HashMap;

public class CollApplication extends Application {

    public BluetoothLeService getServer1() {
        return mServer1;
    }

    public BluetoothLeService2 getServer2() {
        return mServer2;
    }

    /**
     * Shared by all callers through the Application; a later put under the same type replaces the
     * earlier value.
     */
    private HashMap<Integer, String> dataMap = new HashMap<>();

    public void putMapValue(int msgType, String value) {
        dataMap.put(msgType, value);

    }

    public String getKeyValue(int key) {
        // Returns null for a type that was never stored.
        return dataMap.get(key);

    }


    @Override
    public void onCreate() {
        super.onCreate();
        bindServer();
    }

    @Override
    public void onTerminate() {
        try {
            // Each unbind is inside the try, so a failure is only logged.
            unbindService(con1);
            unbindService(con2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onTerminate();
    }

    class ServerCon implements ServiceConnection {
        /**
         * 1 selects the first service and field, 2 the second; any other value does nothing.
         */
        private int idx;

        ServerCon(int idx) {
            this.idx = idx;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (idx == 1) {
                // The binder is cast to the matching service's LocalBinder, so each idx must be
                // bound to its own service class.
                mServer1 = ((BluetoothLeService.LocalBinder) iBinder)
                        .getService();
                if (!mServer1.initialize()) {

                }
            }
            if (idx == 2) {
                mServer2 = ((BluetoothLeService2.LocalBinder) iBinder)
                        .getService();
                if (!mServer2.initialize()) {

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (idx == 1) {
                // Clearing the field makes the getter report null until the service reconnects.
                mServer1 = null;
            }
            if (idx == 2) {
                mServer2 = null;
            }
        }
    }

    public void bindServer() {
        try {
            con1 = new ServerCon(1);
            con2 = new ServerCon(2);
            Intent i1 = new Intent(CollApplication.this, BluetoothLeService.class);
            // BIND_AUTO_CREATE starts the service if it is not running; r and r2 only tell whether
            // the bind request was accepted.
            boolean r = bindService(i1, con1, BIND_AUTO_CREATE);
            Intent i2 = new Intent(CollApplication.this, BluetoothLeService2.class);
            boolean r2 = bindService(i2, con2, BIND_AUTO_CREATE);
            Log.e("APP", "r=" + r + "r2=" + r2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ServerCon con1, con2;
    private BluetoothLeService mServer1;
    private BluetoothLeService2 mServer2;
}
