/*
 * The second link inherits all GATT handling and overrides only the broadcast index and the
 * binder. Its binder's getService returns the subclass type, so both links can be bound side by
 * side.
 */
package com.solrevio.cool.cool.services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The link to the second lamp of a pair: BluetoothLeService with SERVER_IDX 2 and its own binder.
 */
public class BluetoothLeService2 extends BluetoothLeService {

    public class LocalBinder extends Binder {
        public BluetoothLeService2 getService() {
            return BluetoothLeService2.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    protected int getServerIdx() {
        return 2;
    }
}
