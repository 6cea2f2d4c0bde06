/*
 * Drives two BLE lamp services that CollApplication provides, re-read by readServices in onCreate,
 * onResume and before every click. A tile click becomes a two-byte command of flag and value,
 * built by getSendData and written through sendCommand. If either lamp is disconnected,
 * sendCommand opens SelectActivity through conBle instead. GATT broadcasts animate the status icon
 * of the lamp named by SERVER_IDX. Status replies go through displayData, which selects the
 * matching tiles. One brightness tile and one colour tile are marked selected by being disabled,
 * and lightLayout and colorLayout track them.
 */
package com.solrevio.cool.cool;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mitador.qunhaichat.activity.ErcodeScanActivity;
import com.solrevio.cool.cool.activity.ListActivity;
import com.solrevio.cool.cool.activity.SelectActivity;
import com.solrevio.cool.cool.appliacation.CollApplication;
import com.solrevio.cool.cool.services.BluetoothLeService;
import com.solrevio.cool.cool.services.BluetoothLeService2;

/**
 * Main control screen. Each command is written to two BLE services at once and only when both
 * are connected.
 */
public class MainActivity extends AppCompatActivity implements
        View.OnClickListener {
    /**
     * Loaded once in initUi, and the same instance is started and cleared on both status images.
     */
    private Animation operatingAnim;
    /**
     * Request code that onRequestPermissionsResult matches to open the scanner. It has the same
     * value as REQUEST_ENABLE_BT, but the two are checked in different callbacks.
     */
    private final int CAM_RE = 1;
    private ProgressBar progressBar;
    private ProgressBar progressBar2;
    /**
     * Set in onCreate. allConPro needs it to be non-null and enabled before it opens
     * SelectActivity.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Both services come from CollApplication through readServices and may be null until the
     * application holds them. This is why each click and resume fetches them again.
     */
    private BluetoothLeService mBluetoothLeService;
    private BluetoothLeService2 mBluetoothLeService2;
    private ImageView statusImg;
    private ImageView statusImg2;
    /**
     * Set by connect and disconnect broadcasts from either lamp, so it holds only the latest event
     * and not the state of both lamps.
     */
    private boolean mConnected = false;
    /**
     * allConPro does nothing unless both of these are true.
     */
    private boolean mCon1 = false;
    private boolean mCon2 = false;
    private View lowerLayout;
    private View middleLayout;
    private View highLayout;
    /**
     * The selected colour tile, kept disabled. It is null until the first selection.
     */
    private View colorLayout;
    /**
     * The selected brightness tile, kept disabled. It is null until the first selection.
     */
    private View lightLayout;

    /**
     * Message code 0 runs allConPro on the main thread. Other codes are ignored.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    allConPro();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered in onCreate only when an adapter exists, and unregistered in onDestroy.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String gattStatus = intent.getAction();
            if ("wzm.com.example.bluetooth.le.ACTION_GATT_CONNECTED"
                    .equals(gattStatus)) {
                mConnected = true;
                try {
                    // SERVER_IDX picks the lamp's icon. An intent without the extra reads as 0,
                    // which matches neither branch, so only mConnected changes.
                    if (intent.getIntExtra("SERVER_IDX", 0) == 1) {
                        statusImg.startAnimation(operatingAnim);
                    }
                    if (intent.getIntExtra("SERVER_IDX", 0) == 2) {
                        statusImg2.startAnimation(operatingAnim);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if ("wzm.com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
                        .equals(gattStatus)) {
                    mConnected = false;
                    try {
                        if (intent.getIntExtra("SERVER_IDX", 0) == 1) {
                            statusImg.clearAnimation();
                        }
                        if (intent.getIntExtra("SERVER_IDX", 0) == 2) {
                            statusImg2.clearAnimation();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("wzm.com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                        .equals(gattStatus)) {
                } else if ("wzm.com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
                        .equals(gattStatus)) {
                    // The raw characteristic bytes go to displayData, which accepts only status
                    // replies.
                    displayData(intent.getByteArrayExtra("wzm.com.example.bluetooth.le.EXTRA_DATA"));
                } else if ("com.example.bluetooth.le.rssi".equals(gattStatus)) {

                }
            }
        }
    };

    /**
     * A status reply starts with two zero bytes. Byte 3 is the brightness index 0 to 2, and byte 4
     * is the colour index 0 to 10, the same values onClick sends. For example, {0,0,x,1,4} selects
     * the middle brightness tile and the blue tile. Byte 2 is not read. An array shorter than 5
     * throws an index exception that the catch absorbs, so with 4 bytes only the brightness part
     * is applied.
     */
    private void displayData(byte[] datas) {
        try {
            if ((datas != null) && (datas.length > 0)) {
                if ((datas[0] == 0) && (datas[1] == 0)) {
                    View view = null;
                    switch (datas[3]) {
                        case 0:
                            view = findViewById(R.id.lowlight_layout);
                            break;
                        case 1:
                            view = findViewById(R.id.midlelight_layout);
                            break;
                        case 2:
                            view = findViewById(R.id.highlight_layout);
                            break;
                        default:
                            break;
                    }
                    // Reselecting the current tile would disable it and then re-enable it through
                    // the previous-tile step in changeTopBg. This check leaves it disabled.
                    if (view != null && view != lightLayout) {
                        changeTopBg(view);
                    }
                    View colorView = null;
                    switch (datas[4]) {
                        case 0:
                            colorView = findViewById(R.id.red_layout);
                            break;
                        case 1:
                            colorView = findViewById(R.id.yellow_layout);
                            break;
                        case 2:
                            colorView = findViewById(R.id.green_layout);
                            break;
                        case 3:
                            colorView = findViewById(R.id.lightblue_layout);
                            break;
                        case 4:
                            colorView = findViewById(R.id.blue_layout);
                            break;
                        case 5:
                            colorView = findViewById(R.id.purple_layout);
                            break;
                        case 6:
                            colorView = findViewById(R.id.white_layout);
                            break;
                        case 7:
                            colorView = findViewById(R.id.rand_layout);
                            break;
                        case 8:
                            colorView = findViewById(R.id.flick_layout);
                            break;
                        case 9:
                            colorView = findViewById(R.id.mix_layout);
                            break;
                        case 10:
                            colorView = findViewById(R.id.grad_layout);
                            break;
                        default:
                            break;
                    }
                    // Same guard as for brightness, so the selected colour tile is not re-enabled
                    // by changeBottomBg.
                    if (colorView != null && colorView != colorLayout) {
                        changeBottomBg(colorView);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists exactly the five actions mGattUpdateReceiver compares against.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("wzm.com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter
                .addAction("wzm.com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("wzm.com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter
                .addAction("wzm.com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.rssi");
        return intentFilter;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds the content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        try {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            initUi();

            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported,
                        Toast.LENGTH_SHORT).show();
                // finish only schedules the close, so execution continues to the adapter lookup
                // below.
                finish();
            }
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            this.mBluetoothAdapter = bluetoothManager.getAdapter();
            // With no adapter the receiver is never registered. The unregister call in onDestroy
            // then throws into its catch.
            if (this.mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported,
                        Toast.LENGTH_SHORT).show();
                finish();
            } else {
                registerReceiver(this.mGattUpdateReceiver,
                        makeGattUpdateIntentFilter());
                // Takes the services if the application already has them. onResume reads them
                // again later.
                readServices();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("exception=", e.getMessage());
        }
    }

    /**
     * If the cast or either getter throws, the fields keep their earlier values.
     */
    private void readServices() {
        try {
            mBluetoothLeService = ((CollApplication) getApplication())
                    .getServer1();
            mBluetoothLeService2 = ((CollApplication) getApplication())
                    .getServer2();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CON tells SelectActivity how many of the two services are connected, from 0 to 2.
     */
    private void conBle() {
        // The count passed as CON is built from the two connection states below. For example, only
        // the first lamp connected gives CON=1.
        Intent intent = new Intent(this, SelectActivity.class);
        int i = 0;
        if (mBluetoothLeService.getStateConnected() == BluetoothProfile.STATE_CONNECTED) {
            i++;
        }
        if (mBluetoothLeService2.getStateConnected() == BluetoothProfile.STATE_CONNECTED) {
            i++;
        }
        intent.putExtra("CON", i);
        startActivity(intent);
    }

    /**
     * Only the first service is null-checked. If the second is null, the exception escapes to the
     * caller's catch. Returns whether the command went to both lamps.
     */
    private boolean sendCommand(int cmd ,int content){
        // Requires the first service to be present, then both lamps to report STATE_CONNECTED. Any
        // other state routes the user to SelectActivity and returns false.
        if (mBluetoothLeService != null) {
            int status = mBluetoothLeService.getStateConnected();
            int status2 = mBluetoothLeService2.getStateConnected();
            if (status == BluetoothProfile.STATE_CONNECTED) {
                if (status2 == BluetoothProfile.STATE_CONNECTED) {
                    // For example, sendCommand(3,4) writes {3,4} to each lamp. The first write
                    // comes before the second, and a throw from the first stops the second.
                    byte[] send_data = getSendData(cmd, content);
                    mBluetoothLeService.writeRXCharacteristic(send_data);
                    mBluetoothLeService2.writeRXCharacteristic(send_data);
                    return true;
                } else {
                    conBle();
                }
            } else {
                conBle();
            }
        } else {
            // A missing first service only shows this toast and returns false, so the tile is not
            // marked.
            Toast.makeText(this, "BLE 服务错误!", Toast.LENGTH_SHORT)
                    .show();
        }
        return false;
    }

    protected void onDestroy() {
        try {
            // If the receiver was never registered this throws, and the two nulling lines below
            // are skipped. The catch keeps super.onDestroy reachable.
            unregisterReceiver(this.mGattUpdateReceiver);
            mBluetoothLeService = null;
            mBluetoothLeService2 = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Animates only the first status image, and only when passed true. False leaves the current
     * animation running.
     */
    private void animation(boolean banimation) {
        if (banimation) {
            if (statusImg != null) {
                statusImg.startAnimation(operatingAnim);
            }
        }
    }

    /**
     * Each step depends on its view existing. The first missing view throws, and every listener
     * after it stays unwired, because the catch ends setup there.
     */
    private void initUi() {
        try {
            findViewById(R.id.add_devices).setOnClickListener(this);
            findViewById(R.id.list_layout).setOnClickListener(this);
            statusImg = findViewById(R.id.status_img);
            statusImg2 = findViewById(R.id.status_img2);

            // One linear-interpolated animation is shared by both status icons.
            operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
            operatingAnim.setInterpolator(new LinearInterpolator());

            progressBar = findViewById(R.id.pb_progressbar);
            progressBar2 = findViewById(R.id.pb_progressbar2);
            // Both bars start at 0, and nothing shown here changes them later.
            progressBar.setProgress(0);
            progressBar2.setProgress(0);

            // These three are cached because displayData looks up the same IDs when it maps a
            // status reply to a tile.
            lowerLayout = findViewById(R.id.lowlight_layout);
            middleLayout = findViewById(R.id.midlelight_layout);
            highLayout = findViewById(R.id.highlight_layout);

            lowerLayout.setOnClickListener(this);
            middleLayout.setOnClickListener(this);
            highLayout.setOnClickListener(this);
            findViewById(R.id.red_layout).setOnClickListener(this);
            findViewById(R.id.yellow_layout).setOnClickListener(this);
            findViewById(R.id.green_layout).setOnClickListener(this);
            findViewById(R.id.lightblue_layout).setOnClickListener(this);
            findViewById(R.id.blue_layout).setOnClickListener(this);
            findViewById(R.id.purple_layout).setOnClickListener(this);
            findViewById(R.id.white_layout).setOnClickListener(this);
            findViewById(R.id.rand_layout).setOnClickListener(this);
            findViewById(R.id.flick_layout).setOnClickListener(this);
            findViewById(R.id.mix_layout).setOnClickListener(this);
            findViewById(R.id.grad_layout).setOnClickListener(this);

            findViewById(R.id.status_layout).setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onResume() {
        super.onResume();
        // CollApplication receives its services after this activity is created.
        readServices();
        // A status request is sent on every resume, but only when the first lamp is connected,
        // because getStatus writes only to that lamp.
        if ((this.mBluetoothLeService != null)
                && (this.mBluetoothLeService.getStateConnected() == BluetoothProfile.STATE_CONNECTED)) {
            getStatus();
        }
    }

    /**
     * A two-zero-byte write asks for status. It goes only to the first service, and the reply is
     * handled in displayData.
     */
    private synchronized void getStatus() {
        try {
            // The reply to this request is recognised in displayData by its two leading zero
            // bytes.
            byte[] data = {0, 0};
            if (this.mBluetoothLeService != null) {
                this.mBluetoothLeService.writeRXCharacteristic(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // If the user refuses to turn Bluetooth on, the activity closes after a toast. Other
        // results go to the default handling.
        if ((requestCode == REQUEST_ENABLE_BT)
                && (resultCode == Activity.RESULT_CANCELED)) {
            Toast.makeText(this, "您禁用了蓝牙，马上退出！", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed and does nothing.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Instead of closing this activity, BACK launches the home screen as a new task, so the
        // activity stays alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If launching the home screen fails, the catch falls through to the default BACK
            // handling, which closes the activity.
            try {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(homeIntent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each colour or brightness tile sends command 3 (colour 0 to 10) or command 2 (brightness 0
     * to 2). It then marks the tile as selected, only if the command was sent.
     */
    public void onClick(View v) {
        try {
            // Re-reading first lets a click use services that the application obtained after this
            // activity was created.
            readServices();
            switch (v.getId()) {
                case R.id.grad_layout:
                    // Gradient is colour value 10, the highest. The tile is marked only if the
                    // write reached both lamps.
                    if (sendCommand(3,10))
                        changeBottomBg(v);
                    break;
                case R.id.mix_layout:
                    if (sendCommand(3,9))
                        changeBottomBg(v);
                    break;
                case R.id.flick_layout:
                    if (sendCommand(3,8))
                        changeBottomBg(v);
                    break;
                case R.id.rand_layout:
                    if (sendCommand(3,7))
                        changeBottomBg(v);
                    break;
                case R.id.white_layout:
                    if (sendCommand(3,6))
                        changeBottomBg(v);
                    break;
                case R.id.purple_layout:
                    if (sendCommand(3,5))
                        changeBottomBg(v);
                    break;
                case R.id.blue_layout:
                    if (sendCommand(3,4))
                        changeBottomBg(v);
                    break;
                case R.id.lightblue_layout:
                    if (sendCommand(3,3))
                        changeBottomBg(v);
                    break;
                case R.id.green_layout:
                    if (sendCommand(3,2))
                        changeBottomBg(v);
                    break;
                case R.id.yellow_layout:
                    if (sendCommand(3,1))
                        changeBottomBg(v);
                    break;
                case R.id.red_layout:
                    if (sendCommand(3,0))
                        changeBottomBg(v);
                    break;
                case R.id.highlight_layout:
                    // Brightness uses flag 2, and high is value 2.
                    if (sendCommand(2,2))
                        changeTopBg(v);
                    break;
                case R.id.midlelight_layout:
                    if (sendCommand(2,1))
                        changeTopBg(v);
                    break;
                case R.id.lowlight_layout:
                    if (sendCommand(2,0))
                        changeTopBg(v);
                    break;

                // The list and add screens open whatever the connection state.
                case R.id.list_layout:
                    Intent intent = new Intent(this, ListActivity.class);
                    startActivity(intent);
                    break;
                case R.id.add_devices:
                    Intent intent2 = new Intent(this, SelectActivity.class);
                    startActivity(intent2);
                    break;
                case R.id.status_layout:
                    // Sends a status request whose reply updates the tile selection.
                    getStatus();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A disabled view means selected. For example, with low selected, clicking high disables high,
     * re-enables low and stores high in lightLayout.
     */
    private void changeTopBg(View view) {
        try {
            view.setEnabled(false);
            if (lightLayout != null)
                lightLayout.setEnabled(true);
            lightLayout = view;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same single-selection rule as changeTopBg, but for the colour tiles.
     */
    private void changeBottomBg(View view) {
        try {
            view.setEnabled(false);
            if (colorLayout != null)
                colorLayout.setEnabled(true);
            colorLayout = view;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This toast shows the grant count for every request code, before the code is checked.
        Toast.makeText(this,"请求摄像机"+grantResults.length,Toast.LENGTH_SHORT).show();
        switch (requestCode) {
            // The scanner opens only when the camera permission is granted; a denial only shows
            // the toast above.
            case CAM_RE:
                // An interrupted request delivers an empty array, which the length check treats as
                // not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 已授予权限
                    Intent intent = new Intent(this, ErcodeScanActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the scanner directly and does not check the camera permission first.
     */
    private void startErScan(){
        try {
            Intent intent = new Intent(this,
                    ErcodeScanActivity.class);
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Asks the PackageManager whether this package holds the camera permission.
     */
    private boolean getCamPm(){
        return getPackageManager().checkPermission(android.Manifest.permission.CAMERA, getPackageName())== PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The casts keep only the low 8 bits, so a value of 300 would be sent as 44. Values from 0 to
     * 10 pass unchanged. The result is null only if the allocation throws.
     */
    private byte[] getSendData(int flag, int value) {
        byte[] data = null;
        try {
            data = new byte[2];
            data[0] = (byte) flag;
            data[1] = (byte) value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Runs from handler message 0. It needs both flags and an enabled adapter before opening
     * SelectActivity with the connection count.
     */
    private void allConPro() {
        if ((this.mCon1) && (this.mCon2)) {
            try {
                if ((this.mBluetoothAdapter != null)
                        && (this.mBluetoothAdapter.isEnabled())) {
                    conBle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
