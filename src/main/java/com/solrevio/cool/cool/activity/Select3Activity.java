/*
 * Finds and connects one BLE device whose address arrives as the MAC_ID_KEY intent extra. onCreate
 * registers a GATT broadcast receiver, binds BluetoothLeService and starts a 30-second LE scan
 * while three staggered ring animations play. Each scan result is compared with the target
 * address. A match while the service is bound stops the scan and asks the service to connect. The
 * service's connected broadcast for link 1 then stores the device's name and address in the
 * LiteOrm database and in Preferences and closes the page. A timeout, a ring tap or onDestroy ends
 * the scan and brings back the search button.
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

/**
 *
 * 搜索蓝牙页面
 */
public class Select3Activity extends AppCompatActivity implements
        View.OnClickListener {
    /**
     * LiteOrm database opened by initDb. If opening throws, it stays null, and saveOne then fails
     * inside its own catch without saving anything.
     */
    private DataBase db;

    private boolean mConnected = false;

    /**
     * Scan length in milliseconds (30 s), after which mScanTimeout ends a scan that has found
     * nothing.
     */
    private static final long SCAN_PERIOD = 30000;
    private static final int OFFSET = 600; // 每个波纹之间的时间
    private static final int MSG_WAVE2_ANIMATION = 2;
    private static final int MSG_WAVE3_ANIMATION = 3;
    private static final int CLOSE = 4;
    ImageView imgBtn;
    ImageView mWave1;
    ImageView mWave2;
    ImageView mWave3;
    private TextView txtTip;
    private AnimationSet mAnimationSet1;
    private AnimationSet mAnimationSet2;
    private AnimationSet mAnimationSet3;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeService mBluetoothLeService;
    /**
     * True while a scan runs. mScanTimeout reads it, so a timeout that fires after a match-driven
     * stop leaves the screen alone.
     */
    private boolean mScanning;
    /**
     * Target address from the launching intent. If the extra is absent it stays null,
     * String.equals on each scan address then returns false, and no device ever matches.
     */
    private String macID;
    /**
     * Name of the matched device. It is set in onLeScan before connecting and saved when the
     * connected broadcast arrives.
     */
    private String devName;
    /**
     * Used both as the intent extra name read in onCreate and as the Preferences key written on
     * connect.
     */
    public static final String MAC_ID_KEY = "mac_id_key";

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            if (!mBluetoothLeService.initialize()) {
            }
            // Drops any link the service already holds when it binds, so the connect decision is
            // left to the scan callback.
            if (mBluetoothLeService.getStateConnected() != BluetoothProfile.STATE_DISCONNECTED) {
                mBluetoothLeService.disconnect();
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            // With the reference null, onLeScan keeps scanning instead of connecting until the
            // service binds again.
            mBluetoothLeService = null;
        }
    };

    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // The action strings here must match makeGattUpdateIntentFilter exactly, or the
            // broadcast is never delivered to this receiver. Only a connect of link 1
            // (SERVER_IDX 1), the link this page connects, counts.
            if ("wzm.com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)
                    && intent.getIntExtra("SERVER_IDX", 0) == 1) {
                mConnected = true;
                txtTip.setText("链接成功...");
                // devName came from the scan match. saveOne replaces any earlier row for this
                // address, and the address goes to Preferences under the same key the page reads
                // as its intent extra.
                saveOne(macID, devName);
                Preferences.putValue(Select3Activity.this, MAC_ID_KEY, macID);
                finish();
            } else if ("wzm.com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                mConnected = false;

            } else if ("wzm.com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {

            } else if ("wzm.com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

            } else if ("com.example.bluetooth.le.rssi".equals(action)) {
            }
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            try {
                System.out.println("name=" + device.getName() + "addr="
                        + device.getAddress());
                // Only the target address acts, and its name is kept even while the service is
                // still unbound.
                if (device.getAddress().equals(macID)) {
                    // the name saved once connected is this device's own
                    devName = device.getName();

                    System.out.println("找到链接的设备");
                    // Before the service binds, the scan goes on until the lamp is seen again.
                    if (mBluetoothLeService != null) {
                        // Clearing mScanning here makes the pending mScanTimeout do nothing when
                        // it fires.
                        mScanning = false;
                        // Scanning stops once the target address is seen with the service bound,
                        // so later results cannot trigger a second connect.
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        // When the service's getAddr equals macID, only the link state decides
                        // between connecting and closing the page.
                        if (macID.equals(mBluetoothLeService.getAddr())) {
                            if (mBluetoothLeService.getStateConnected() == BluetoothProfile.STATE_DISCONNECTED) {
                                mBluetoothLeService.connect(macID);
                                System.out.println("connect ing");
                            } else {
                                // 已经连接，取消重试

                                finish();
                            }
                        } else {
                            // For a service last used with another device, any open link is
                            // dropped first and then the target is connected.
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
     * Registers five actions. onReceive acts only on connect and disconnect and ignores the other
     * three.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("wzm.com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("wzm.com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("wzm.com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("wzm.com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.rssi");
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // requestWindowFeature must come before setContentView. initUi must run before
            // switchBtn and showWaveAnimation, which use the views it finds.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_select);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            initUi();
            switchBtn(View.GONE, View.VISIBLE);
            showWaveAnimation();
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // Without an adapter the page shows a toast and closes before reading macID,
            // registering the receiver or binding the service.
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported,
                        Toast.LENGTH_SHORT).show();

                finish();
            } else {

                macID = getIntent().getStringExtra(MAC_ID_KEY);

                // The receiver is registered before binding and scanning so that a connect started
                // from a scan result is not missed.
                registerReceiver(mGattUpdateReceiver,
                        makeGattUpdateIntentFilter());
                Intent gattServiceIntent = new Intent(this,
                        BluetoothLeService.class);
                boolean iret = bindService(gattServiceIntent,
                        mServiceConnection, BIND_AUTO_CREATE);
                System.out.println("iret=" + iret);
                // Besides starting the scan, this arms the 30 s timeout.
                scanLeDevice(true);
                initDb();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initDb() {
        try {
            // Opens the database named abledb. Any exception here is dropped, and db stays null.
            db = LiteOrm.newSingleInstance(this, "abledb");
        } catch (Exception e) {
        }

    }

    private void saveOne(String macid, String name) {
        try {
            // Finds rows with this address, deletes them, then saves one fresh row, so repeated
            // connects leave one record per address written here. An exception at any step is
            // printed and skips the steps after it.
            QueryBuilder<RecordData> queryBuilder = new QueryBuilder<RecordData>(
                    RecordData.class).whereEquals("macId", macid);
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

    /**
     * Deletes RecordData rows where field matches value, using db directly, so initDb must have
     * succeeded.
     */
    public <T> void deleteWhere(Class<T> cla, String field, String[] value) {
        db.delete(new WhereBuilder(RecordData.class).where(field, value));
    }

    @Override
    protected void onDestroy() {
        try {
            // Stops the scan and removes the pending timeout before the page goes away. Nulling
            // the service afterwards makes any late scan result skip the connect branch.
            scanLeDevice(false);
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
            mBluetoothLeService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();

    }

    private void initUi() {
        try {
            imgBtn = findViewById(R.id.search_img);
            mWave1 = findViewById(R.id.wave1);
            mWave2 = findViewById(R.id.wave2);
            mWave3 = findViewById(R.id.wave3);
            txtTip = findViewById(R.id.show_top_txt);
            // The search image, the wave layout, the back button and each ring all route to
            // onClick.
            imgBtn.setOnClickListener(this);
            findViewById(R.id.wave_layout).setOnClickListener(this);
            findViewById(R.id.goback).setOnClickListener(this);
            mWave1.setOnClickListener(this);
            mWave2.setOnClickListener(this);
            mWave3.setOnClickListener(this);
            // Each ring gets its own AnimationSet. One Animation object keeps a single start time,
            // so sharing it would put the rings in step and lose the stagger.
            mAnimationSet1 = initAnimationSet();
            mAnimationSet2 = initAnimationSet();
            mAnimationSet3 = initAnimationSet();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换按钮显示
     */
    private void switchBtn(int intImg, int intWave) {
        try {
            // Callers pass opposite values: GONE/VISIBLE while searching and VISIBLE/GONE when
            // idle.
            imgBtn.setVisibility(intImg);
            findViewById(R.id.wave_layout).setVisibility(intWave);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // search_img restarts a scan with fresh rings and a new 30 s timeout. Tapping any ring
        // stops searching.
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

            default:
                break;
        }
    }

    /**
     * A scan that finds nothing stops after SCAN_PERIOD; a match, a wave tap, or onDestroy stops
     * it sooner.
     */
    private void scanLeDevice(final boolean enable) {
        // Removing the pending timeout first means a restarted scan gets a full 30 s and a stopped
        // scan gets no timeout.
        mHandler.removeCallbacks(mScanTimeout);
        if (enable) {
            mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            System.out.println("开始扫描");
        } else {
            // Every stop path, including a ring tap or onDestroy, shows the not-found tip, brings
            // back the search button and clears the rings.
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            switchBtn(View.VISIBLE, View.GONE);
            clearWaveAnimation();
            txtTip.setText("未发现设备！");
        }

    }

    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            // A scan ended by a match cleared mScanning without removing this callback, so this
            // check keeps the screen from reverting after that stop.
            if (mScanning) {
                scanLeDevice(false);
            }
        }
    };

    private AnimationSet initAnimationSet() {
        AnimationSet as = new AnimationSet(true);
        // Grows each ring from 1.0 to 2.3 times its size about its centre while fading from 1.0 to
        // 0.1 alpha. Both run over 1800 ms and repeat forever, and AnimationSet(true) gives them
        // one shared interpolator.
        ScaleAnimation sa = new ScaleAnimation(1.0f, 2.3f, 1.0f, 2.3f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        sa.setDuration(1800);
        sa.setRepeatCount(Animation.INFINITE);
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.1f);
        aa.setDuration(1800);
        aa.setRepeatCount(Animation.INFINITE);
        as.addAnimation(sa);
        as.addAnimation(aa);
        return as;
    }

    private void showWaveAnimation() {
        // Rings start at 0, 600 and 1200 ms (OFFSET << 1 is 1200). With an 1800 ms cycle, they sit
        // a third of a cycle apart.
        mWave1.startAnimation(mAnimationSet1);
        mHandler.sendEmptyMessageDelayed(MSG_WAVE2_ANIMATION, OFFSET);
        mHandler.sendEmptyMessageDelayed(MSG_WAVE3_ANIMATION, OFFSET << 1);

    }

    private void clearWaveAnimation() {
        mWave1.clearAnimation();
        mWave2.clearAnimation();
        mWave3.clearAnimation();
    }

    /**
     * Created on the main thread with the no-argument constructor, so it runs on that thread's
     * Looper. It starts rings 2 and 3 for showWaveAnimation and also runs mScanTimeout.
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

                default:
                    break;
            }
        }
    };

}
