/*
 * Scans for the BLE device whose address arrives as the MAC_ID_KEY extra, connects the bound
 * BluetoothLeService to it, and shows pulsing wave rings while scanning. onCreate starts the
 * animation and the scan, registers for the service's broadcasts and binds the service. The scan
 * callback acts only once both the address has been seen and the service is bound. It then stops
 * the scan and connects the device, or closes the screen if the service is already on that address
 * and not disconnected. A connect broadcast for link 1 saves the device to "abledb" and stores its
 * address in preferences, then closes the screen. mHandler serves both the scan timeout and the
 * delayed start of the second and third wave.
 */
package com.solrevio.cool.cool.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBase;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.solrevio.cool.cool.R;
import com.solrevio.cool.cool.common.Preferences;
import com.solrevio.cool.cool.model.RecordData;
import com.solrevio.cool.cool.services.BluetoothLeService;

import java.util.ArrayList;

public class Select2Activity extends AppCompatActivity implements View.OnClickListener {
    public static final String MAC_ID_KEY = "mac_id_key";
    private static final int CLOSE = 0x04;
    /**
     * The second wave starts at OFFSET ms and the third at twice OFFSET, that is 600 and 1200 ms.
     */
    private static final int MSG_WAVE2_ANIMATION = 2;
    private static final int MSG_WAVE3_ANIMATION = 3;
    private static final int OFFSET = 600;
    /**
     * A scan with no result stops after 30000 ms, which is 30 seconds.
     */
    private static final long SCAN_PERIOD = 30000;
    private AnimationSet mAnimationSet1;
    private AnimationSet mAnimationSet2;
    private AnimationSet mAnimationSet3;
    private DataBase db;
    ImageView imgBtn;
    ImageView mWave1;
    ImageView mWave2;
    ImageView mWave3;
    private TextView txtTip;
    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * True while a scan runs; the timeout only stops a scan when this is set.
     */
    private boolean mScanning;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Local to this screen and separate from MainTabActivity's static flags.
     */
    private boolean mConnected = false;
    /**
     * If the extra is missing, this stays null, no scanned address equals it, and the scan runs
     * until the timeout.
     */
    private String macID;
    private String devName;
    /**
     * Once the service is bound, any link that is not disconnected is dropped, so the scan
     * callback starts from a disconnected service.
     */
    protected ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
            }
            if (mBluetoothLeService.getStateConnected() != BluetoothProfile.STATE_DISCONNECTED) {
                mBluetoothLeService.disconnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // While this is null, the scan callback sees the device but does not stop or connect.
            mBluetoothLeService = null;
        }

    };
    /**
     * The disconnect branch clears mConnected for either link, because it does not check
     * SERVER_IDX.
     */
    protected BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only a connect of link 1 (SERVER_IDX 1), the link this screen connects, counts.
            if ("wzm.com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)
                    && intent.getIntExtra("SERVER_IDX", 0) == 1) {
                mConnected = true;
                txtTip.setText("链接成功...");
                // devName is the name of the device whose address matched macID.
                saveOne(macID, devName);
                Preferences.putValue(Select2Activity.this, MAC_ID_KEY, macID);
                // Finishing runs onDestroy, which stops the scan, unregisters this receiver and
                // unbinds the service.
                Select2Activity.this.finish();
            } else if ("wzm.com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;

            } else if ("wzm.com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

            } else if ("wzm.com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

            } else if ("com.example.bluetooth.le.rssi".equals(action)) {

            }
        }
    };

    /**
     * There are three outcomes once the device is seen with the service bound. If the service's
     * address from getAddr equals macID and the service is disconnected, it connects. If the
     * address matches but the service is in any other state, the screen closes without saving. If
     * the address differs, any live link is dropped first and then macID is connected.
     */
    protected BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                // Logs the name and address of every device the scan reports.
                System.out.println("name=" + device.getName() + "addr=" + device.getAddress());
                if (device.getAddress().equals(macID)) {
                    devName = device.getName();
                    System.out.println("找到链接的设备");
                    // Before the service binds, the scan goes on until the lamp is seen again.
                    if (mBluetoothLeService != null) {
                        mScanning = false;
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        if (macID.equals(mBluetoothLeService.getAddr())) {
                            if (mBluetoothLeService.getStateConnected() == BluetoothProfile.STATE_DISCONNECTED) {
                                mBluetoothLeService.connect(macID);
                                System.out.println("connect ing");
                            } else {
                                Select2Activity.this.finish();
                            }
                        } else {
                            if (mBluetoothLeService.getStateConnected() != BluetoothProfile.STATE_DISCONNECTED) {
                                mBluetoothLeService.disconnect();
                                System.out.println("dis connect");
                            }
                            mBluetoothLeService.connect(macID);
                            System.out.println("connect ing2");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Lists the same five actions as MainTabActivity's filter; only the connect and disconnect
     * actions change anything here.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("wzm.com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("wzm.com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("wzm.com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("wzm.com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.rssi");
        return intentFilter;
    }

    /**
     * The animation and the scan start before the service is bound, so an early match only records
     * devName until the service arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_select);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            initUi();
            switchBtn(View.GONE, View.VISIBLE);
            showWaveAnimation();
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // With no adapter, the screen closes before the receiver is registered or the service
            // is bound; onDestroy's unregister then throws, and its catch logs it.
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // macID must be set before the scan starts, because the callback compares every
                // result against it.
                macID = getIntent().getStringExtra(MAC_ID_KEY);
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
                boolean iret = bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                System.out.println("iret=" + iret);
                scanLeDevice(true);
                // The database is first used in saveOne, after a connect broadcast, so opening it
                // after the scan starts is early enough.
                initDb();


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * On failure db stays null and nothing is logged; saveOne then throws, and its own catch logs
     * it.
     */
    private void initDb() {
        try {
            db = LiteOrm.newSingleInstance(this, "abledb");
        } catch (Exception e) {
        }
    }

    /**
     * Deletes every record with this address, then saves one new record with the current name. For
     * example, two old rows for address X become one row for X. This record's bindMac is not set
     * here.
     */
    private void saveOne(String macid, String name) {
        try {
            QueryBuilder queryBuilder = new QueryBuilder<RecordData>(RecordData.class).whereEquals("macId", macid);
            ArrayList<RecordData> tmpLists = db.query(queryBuilder);
            db.delete(tmpLists);
            RecordData record = new RecordData();
            record.setName(name);
            record.setMacId(macid);
            db.save(record);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 删除某字段相应的值
    public <T> void deleteWhere(Class<T> cla, String field, String value[]) {
        db.delete(new WhereBuilder(RecordData.class).where(field, value));
    }

    /**
     * Stopping the scan first also removes the pending timeout. Everything runs in one try block,
     * so a failure at any step skips the steps after it.
     */
    @Override
    protected void onDestroy() {
        try {
            scanLeDevice(false);
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
            mBluetoothLeService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    /**
     * Each wave gets its own AnimationSet, so the three can start at different times.
     */
    private void initUi() {
        try {
            imgBtn = findViewById(R.id.search_img);
            mWave1 = findViewById(R.id.wave1);
            mWave2 = findViewById(R.id.wave2);
            mWave3 = findViewById(R.id.wave3);
            txtTip = findViewById(R.id.show_top_txt);
            imgBtn.setOnClickListener(this);
            findViewById(R.id.wave_layout).setOnClickListener(this);
            findViewById(R.id.goback).setOnClickListener(this);
            mWave1.setOnClickListener(this);
            mWave2.setOnClickListener(this);
            mWave3.setOnClickListener(this);
            mAnimationSet1 = initAnimationSet();
            mAnimationSet2 = initAnimationSet();
            mAnimationSet3 = initAnimationSet();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every call passes opposite values, so exactly one of the search image and the wave layout is
     * visible.
     */
    private void switchBtn(int intImg, int intWave) {
        try {
            imgBtn.setVisibility(intImg);
            findViewById(R.id.wave_layout).setVisibility(intWave);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The search image is only visible while no scan runs, and a tap on it restarts the scan. A
     * tap on any wave cancels the scan.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goback:
                finish();
                break;
            case R.id.search_img:
                switchBtn(View.GONE, View.VISIBLE);
                showWaveAnimation();
                scanLeDevice(true);
                break;
            case R.id.wave1:
            case R.id.wave2:
            case R.id.wave3:
                clearWaveAnimation();
                switchBtn(View.VISIBLE, View.GONE);
                scanLeDevice(false);
                break;
        }

    }

    /**
     * A scan that finds nothing stops after SCAN_PERIOD; a match, a tap or onDestroy stops it
     * sooner. Stopping always shows the "not found" text, even when the stop follows a match.
     */
    private void scanLeDevice(final boolean enable) {
        // Clearing the old timeout first stops it from ending a new scan early. For example,
        // suppose a scan starts at 0 s and a new one starts at 12 s. The 30 s timeout from the
        // first scan would otherwise stop the second scan after only 18 s.
        mHandler.removeCallbacks(mScanTimeout);
        if (enable) {
            mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            System.out.println("开始扫描");
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            switchBtn(View.VISIBLE, View.GONE);
            clearWaveAnimation();
            txtTip.setText("未发现设备！");
        }

    }

    /**
     * Runs on mHandler after SCAN_PERIOD; the mScanning check skips a scan that has already
     * stopped.
     */
    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            if (mScanning) {
                scanLeDevice(false);
            }
        }
    };

    /**
     * Each set grows its view from 1.0 to 2.3 times about its centre and fades alpha from 1.0 to
     * 0.1 over 1800 ms. Both animations repeat forever and share one interpolator.
     */
    private AnimationSet initAnimationSet() {
        AnimationSet as = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(1.0f, 2.3f, 1.0f, 2.3f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(1800);
        sa.setRepeatCount(Animation.INFINITE);
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.1f);
        aa.setDuration(1800);
        aa.setRepeatCount(Animation.INFINITE);
        as.addAnimation(sa);
        as.addAnimation(aa);
        return as;
    }

    /**
     * A 600 ms offset is one third of the 1800 ms cycle, so the three rings stay evenly spaced as
     * they repeat.
     */
    private void showWaveAnimation() {
        mWave1.startAnimation(mAnimationSet1);
        mHandler.sendEmptyMessageDelayed(MSG_WAVE2_ANIMATION, OFFSET);
        mHandler.sendEmptyMessageDelayed(MSG_WAVE3_ANIMATION, 2 * OFFSET);
    }

    /**
     * Handles the delayed wave messages; mScanTimeout is posted to this same handler as a
     * Runnable.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WAVE2_ANIMATION:
                    mWave2.startAnimation(mAnimationSet2);
                    break;
                case MSG_WAVE3_ANIMATION:
                    mWave3.startAnimation(mAnimationSet3);
                    break;
            }
        }


    };


    /**
     * Pending wave messages are not removed here, so a wave can still start if this runs within
     * 1200 ms of showWaveAnimation.
     */
    private void clearWaveAnimation() {
        mWave1.clearAnimation();
        mWave2.clearAnimation();
        mWave3.clearAnimation();
    }
}
