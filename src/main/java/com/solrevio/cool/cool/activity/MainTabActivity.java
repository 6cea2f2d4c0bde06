/*
 * Hosts two tabs and a middle light button that drives two BLE services obtained from
 * CollApplication. A receiver for the services' broadcasts keeps the static flags mConnected and
 * mConnected2 in step with links 1 and 2, and turns incoming status packets into the button image.
 * A tap on the button reads lightImgId to choose the command: the start image sends 1 and the stop
 * image sends 0. The command goes to both services only when both report connected; otherwise
 * SelectActivity opens to connect. The static fields persist across instances of this activity and
 * are read by other screens such as ListActivity.
 */
package com.solrevio.cool.cool.activity;

import android.app.TabActivity;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;

import com.solrevio.cool.cool.MainActivity;
import com.solrevio.cool.cool.R;
import com.solrevio.cool.cool.appliacation.CollApplication;
import com.solrevio.cool.cool.services.BluetoothLeService;
import com.solrevio.cool.cool.services.BluetoothLeService2;

@SuppressWarnings("deprecation")
public class MainTabActivity extends TabActivity implements OnClickListener {

    /**
     * Set and cleared only by mGattUpdateReceiver: mConnected follows SERVER_IDX 1 and mConnected2
     * follows SERVER_IDX 2.
     */
    public static boolean mConnected = false;
    public static boolean mConnected2 = false;
    /**
     * Drawable id last put on the light button, which doubles as the on/off state. Shown code only
     * sets it to R.drawable.start or R.drawable.stop, and with any other value ctlClick sends
     * nothing.
     */
    public static int lightImgId = R.drawable.start;
    // 保存TabHost对象
    private TabHost mTabHost;
    private final String FIRST_TAB = "FIRST_TAB";
    private final String SECOND_TAB = "SECOND_TAB";
    private final String THREE_TAB = "THREE_TAB";
    private final String FOUR_TAB = "FOUR_TAB";
    private ImageView lightOpen;

    private BluetoothLeService mBluetoothLeService;
    private BluetoothLeService2 mBluetoothLeService2;

    /**
     * Only a packet whose bytes 0 and 1 are both 0 changes the image, and then byte 2 picks it: 0
     * shows start and 1 shows stop. For example, {0,0,1} shows stop, while {0,0,5} or {1,0,0}
     * change nothing. A one- or two-byte packet that starts with 0 makes the index check throw,
     * and the catch only logs it.
     */
    private void displayData(byte status[]) {
        try {
            if (status != null) {
                if (status.length > 0) {
                    if (status[0] == 0 && status[1] == 0) {
                        switch (status[2]) {
                            case 0:
                                changeLightBtn(R.drawable.start);
                                break;
                            case 1:
                                changeLightBtn(R.drawable.stop);
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lists the same five actions that Select2Activity registers for; they must match the action
     * strings the services broadcast.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, 0);
        setContentView(R.layout.activity_main_tab);
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        } catch (Exception e) {
            e.printStackTrace();
        }
        initUi();
        // Sets the starting state: first tab selected with its pressed image.
        switchBtn(FIRST_TAB, R.drawable.main_p, R.drawable.main_p, R.drawable.person_n, R.drawable.main_n);
    }

    private void initUi() {
        try {

            mTabHost = this.getTabHost();
            addTab(FIRST_TAB, MainActivity.class);
            addTab(SECOND_TAB, SecondActivity.class);
            findViewById(R.id.first_btn).setOnClickListener(this);
            findViewById(R.id.first_layout).setOnClickListener(this);
            findViewById(R.id.second_btn).setOnClickListener(this);
            findViewById(R.id.second_layout).setOnClickListener(this);
            findViewById(R.id.three_btn).setOnClickListener(this);
            findViewById(R.id.three_layout).setOnClickListener(this);
            // This registration is paired with the unregister in onDestroy.
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            readServices();
            // The light image is the second_btn view, the same view whose tap runs ctlClick.
            lightOpen = findViewById(R.id.second_btn);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * If the application holds no services yet, the fields are left null, and later calls on them
     * throw into their callers' catch blocks.
     */
    private void readServices() {
        try {
            mBluetoothLeService = ((CollApplication) getApplication()).getServer1();
            mBluetoothLeService2 = ((CollApplication) getApplication()).getServer2();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void startSearchAndConnect() {
        try {
            int iCon = 0;
            Intent intent = new Intent(this, SelectActivity.class);
            // The count of connected services, 0 to 2, goes to SelectActivity as "CON".
            if (mBluetoothLeService.getStateConnected() == BluetoothProfile.STATE_CONNECTED) {
                iCon++;
            }
            if (mBluetoothLeService2.getStateConnected() == BluetoothProfile.STATE_CONNECTED) {
                iCon++;
            }
            intent.putExtra("CON", iCon);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All image changes go through here, which keeps the button image and lightImgId in step.
     */
    private void changeLightBtn(int resId) {

        lightOpen.setImageResource(resId);
        lightImgId = resId;
    }

    /**
     * Builds a two-byte packet of 0x01 followed by the command; command 1 gives {0x01, 0x01}. The
     * image changes right after both writes and does not wait for a status packet. If the first
     * write throws, the second write and the image change are skipped.
     */
    private void sendCommand(int command) {
        try {
            byte send[] = new byte[2];
            send[0] = 0x01;
            send[1] = (byte) command;
            mBluetoothLeService.writeRXCharacteristic(send);
            mBluetoothLeService2.writeRXCharacteristic(send);
            switch (command) {
                case 0:
                    changeLightBtn(R.drawable.start);
                    break;
                case 1:
                    changeLightBtn(R.drawable.stop);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processCtl(int command) {
        try {
            int status = mBluetoothLeService.getStateConnected();
            int status2 = mBluetoothLeService2.getStateConnected();
            // Commands go out only when both services are connected; otherwise the user is sent
            // to connect.
            if (status == BluetoothProfile.STATE_CONNECTED && status2 == BluetoothProfile.STATE_CONNECTED) {
                sendCommand(command);
            } else {
                startSearchAndConnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Worked case: with lightImgId at start, processCtl(1) runs. If both links are connected,
     * sendCommand(1) writes the packet and switches the image to stop, so the next tap sends 0.
     */
    private void ctlClick() {
        try {
            // CollApplication receives its services after this activity is created.
            readServices();
            switch (lightImgId) {
                case R.drawable.start:
                    processCtl(1);
                    break;
                case R.drawable.stop:
                    processCtl(0);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing SERVER_IDX reads as 0, which changes neither flag.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("wzm.com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                if (intent.getIntExtra("SERVER_IDX", 0) == 1) {
                    mConnected = true;
                }
                if (intent.getIntExtra("SERVER_IDX", 0) == 2) {
                    mConnected2 = true;
                }
            } else if ("wzm.com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                if (intent.getIntExtra("SERVER_IDX", 0) == 1) {
                    mConnected = false;
                }
                if (intent.getIntExtra("SERVER_IDX", 0) == 2) {
                    mConnected2 = false;
                }
            } else if ("wzm.com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

            } else if ("wzm.com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Status packets arrive under EXTRA_DATA, and displayData handles a null array.
                displayData(intent.getByteArrayExtra("wzm.com.example.bluetooth.le.EXTRA_DATA"));
            } else if ("com.example.bluetooth.le.rssi".equals(action)) {

            }

        }
    };

    /**
     * Neither the static connection flags nor lightImgId is reset here, so the next instance
     * starts with their last values.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(mGattUpdateReceiver);
            mBluetoothLeService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The tag and the indicator label are both tabName, and the tab's content is the activity that
     * the intent starts.
     */
    private void addTab(String tabName, Class<?> cls) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabName);
        tabSpec.setIndicator(tabName, null);
        tabSpec.setContent(intent);
        mTabHost.addTab(tabSpec);
    }

    /**
     * Selects the tab by tag and sets only the first and three button images; the light button
     * image is left as it was.
     */
    private void switchBtn(String stringTab, int firstRes, int secondRes, int threeRes, int fourRes) {
        mTabHost.setCurrentTabByTag(stringTab);
        ImageView firstView = findViewById(R.id.first_btn);
        ImageView threeView = findViewById(R.id.three_btn);
        firstView.setImageResource(firstRes);
        threeView.setImageResource(threeRes);
    }

    /**
     * Each button and its surrounding layout lead to the same action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_btn:
            case R.id.first_layout:
                switchBtn(FIRST_TAB, R.drawable.main_p, R.drawable.main_p, R.drawable.person_n, R.drawable.main_n);
                break;
            case R.id.second_btn:
            case R.id.second_layout:
                ctlClick();
                break;
            case R.id.three_btn:
            case R.id.three_layout:
                switchBtn(SECOND_TAB, R.drawable.main_n, R.drawable.main_p, R.drawable.person_p,
                        R.drawable.person_p);
                break;
        }
    }

    /**
     * Back goes to the home screen instead of finishing, so this activity and its receiver stay
     * alive. Returning true consumes the key. If startActivity throws, the key falls through to
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return super.onKeyDown(keyCode, event);
    }
}
