/*
 * Lists nearby Bluetooth LE lamps and lets the user rename, pair or unpair them before opening
 * SelectActivityOld. onCreate builds the list and loads stored pairs from a LiteOrm database into
 * bindDatas. onResume starts a timed LE scan whose callback appends unseen devices, or their
 * stored pair rows, to datas, the list behind the adapter. The adapter's status callback either
 * opens SelectPicPopupWindow to pair two rows or splits a pair. Pairing stores the two MACs,
 * comma-joined, under the mac_id_key preference, and unpairing clears it.
 */
package com.solrevio.cool.cool.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBase;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.solrevio.cool.cool.R;
import com.solrevio.cool.cool.adapter.ItemListAdapter;
import com.solrevio.cool.cool.adapter.PairItemAdapter;
import com.solrevio.cool.cool.appliacation.CollApplication;
import com.solrevio.cool.cool.common.Preferences;
import com.solrevio.cool.cool.model.RecordData;

import java.util.ArrayList;

public class SelectActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Rows shown in the list; the adapter holds this same list, so every change here is followed
     * by notifyDataSetChanged.
     */
    private ArrayList<RecordData> datas = new ArrayList<>();
    /**
     * Pair rows read from the database in initDb; stays null if the query throws, which isInBinder
     * tolerates.
     */
    private ArrayList<RecordData> bindDatas;
    private BaseAdapter adapter;
    private ListView listView;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True between a scan start and its stop, so onPause only stops a scan that is still running.
     */
    private boolean mScanning;
    /**
     * Delay in milliseconds passed to postDelayed, so each scan stops itself after ten seconds.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Row last opened from an item click; onActivityResult marks it connected.
     */
    private RecordData dataTmp;
    private DataBase db;
    private String devName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_scan_list);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            initUi();

            // The Bluetooth adapter is fetched after initUi, and a device without one closes the
            // activity before any database work.
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else {
                initDb();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initDb() {
        try {
            // Stored pairs come from the "abledb" database opened here; a failure is swallowed and
            // leaves db and bindDatas as they were.
            db = LiteOrm.newSingleInstance(this, "abledb");
            bindDatas = db.query(RecordData.class);
        } catch (Exception e) {
        }
    }

    /**
     * Removes every stored row with this macId before saving a fresh one, so this path leaves at
     * most one row per MAC.
     */
    private void saveOne(String macid, String name) {
        try {
            QueryBuilder queryBuilder = new QueryBuilder(RecordData.class).whereEquals("macId", macid);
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
     * Deletes RecordData rows whose field matches the given values, using the database opened in
     * initDb.
     */
    public <T> void deleteWhere(final Class<T> cla, final String field,
                                String[] value) {
        db.delete(new WhereBuilder(RecordData.class).where(field, value));
    }

    @Override
    protected void onResume() {
        // Each return to the screen starts a new scan, which also cancels any stop still pending
        // from the last one.
        scanLeDevice(true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mScanning) {
            scanLeDevice(false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initUi() {
        try {
            findViewById(R.id.goback).setOnClickListener(this);
            listView = findViewById(R.id.mac_data_list);
            adapter = new ItemListAdapter(this, datas);
            listView.setAdapter(adapter);
            ((ItemListAdapter) adapter).setOnStatusCallBack(new ItemListAdapter.OnStatus() {

                @Override
                public void onClick(int type, int pos) {
                    //点击配对
                    Log.v("Sel", "type=" + type);
                    // Type 1 opens the pairing sheet for the tapped row.
                    if (type == 1) {
                        SelectPicPopupWindow selWin = new SelectPicPopupWindow(SelectActivity.this, pos);
                        selWin.showAtLocation(listView, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                    }
                    // Type 2 splits a pair. The stored row is deleted from the database and from
                    // bindDatas, and the partner comes back as a new list row built from the bind
                    // fields. The first row then loses its bind fields.
                    if (type == 2) {
                        RecordData r2 = new RecordData();
                        RecordData r1 = datas.get(pos);
                        db.delete(r1);
                        bindDatas.remove(r1);
                        r2.setName(r1.getBindName());
                        r2.setMacId(r1.getBindMac());
                        r1.setBindMac(null);
                        r1.setBindName(null);
                        datas.add(r2);
                        adapter.notifyDataSetChanged();
                        String strMacid=Preferences.getStrValue(SelectActivity.this,"mac_id_key");
                        // The saved pair string is cleared if it contains either MAC, matched as a
                        // substring.
                        if(strMacid!=null && (strMacid.contains(r1.getMacId()) || strMacid.contains(r2.getMacId()))){
                            Preferences.putValue(SelectActivity.this,"mac_id_key","");
                        }

                    }
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(SelectActivity.this, SelectActivityOld.class);
                    RecordData data = datas.get(position);
                    // Rows already marked connected ignore taps.
                    if (data.isCon) return;
                    dataTmp = data;
                    intent.putExtra("mac_id_key", data.getMacId());
                    // dataTmp remembers the tapped row so that onActivityResult can flag it when
                    // the result code is 2.
                    startActivityForResult(intent, 1);
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
                    final EditText editText = new EditText(SelectActivity.this);
                    final RecordData data = datas.get(position);
                    final int itemIdx = position;
                    // A name saved earlier under this MAC takes precedence over the advertised
                    // name.
                    String strName = Preferences.getStrValue(SelectActivity.this, data.getMacId());
                    if (strName == null || strName.length() <= 0) {
                        strName = data.getName();
                    }
                    // devices without an advertised name have no name to edit
                    if (strName == null) {
                        strName = "";
                    }
                    editText.setText(strName);
                    Editable etext = editText.getText();
                    // Puts the cursor after the last character of the current name.
                    Selection.setSelection(etext, strName.length());
                    AlertDialog.Builder inputDialog = new AlertDialog.Builder(SelectActivity.this);
                    inputDialog.setTitle("新名称").setView(editText);
                    inputDialog.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        String macName = editText.getText().toString();
                                        macName = macName.trim();
                                        // The row is read again by index when the dialog is
                                        // confirmed, not taken from the captured data.
                                        RecordData data = datas.get(itemIdx);
                                        data.setName(macName);
                                        // The preference keyed by MAC is what onLeScan reads to
                                        // name a newly found device, so the new name also applies
                                        // to later scans.
                                        Preferences.putValue(SelectActivity.this, data.getMacId(), macName);
                                        adapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setNegativeButton("取消", null).show();

                    // Returning true consumes the long press, so the item click listener does not
                    // also run.
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 2 from SelectActivityOld marks the row saved in dataTmp as connected.
        if (resultCode == 2) {
            dataTmp.isCon = true;
            adapter.notifyDataSetChanged();
        }
        int connectedRows = 0;
        for (RecordData record : datas) {
            if (record.isCon) connectedRows++;
        }
        CollApplication collApplication = (CollApplication) getApplication();
        int connectedLinks = 0;
        // Counts how many of the application's two servers report STATE_CONNECTED.
        if (collApplication.getServer1().getStateConnected() == BluetoothProfile.STATE_CONNECTED) connectedLinks++;
        if (collApplication.getServer2().getStateConnected() == BluetoothProfile.STATE_CONNECTED) connectedLinks++;
        // Close the picker once two listed devices are marked connected, once every listed device
        // is connected, or once both application servers are connected. Otherwise the user stays
        // here to pick another device.
        if (connectedRows >= 2 || datas.size() == connectedRows || connectedLinks == 2)
            finish();
        // Example: with three rows, one connected, and one server connected, none of the three
        // conditions hold and the activity stays open. An empty list gives 0 == 0 and finishes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goback:
                finish();
                break;
            default:
                break;
        }

    }


    private void scanLeDevice(final boolean enable) {
        // A stop or a new scan drops the stop that an earlier scan left pending.
        mHandler.removeCallbacksAndMessages(null);
        if (enable) {
            // The delayed stop hides the progress indicator and clears mScanning after
            // SCAN_PERIOD, unless a later call removes it first.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    findViewById(R.id.right_progress).setVisibility(View.GONE);
                }
            }, SCAN_PERIOD);
            mScanning = true;

            mBluetoothAdapter.startLeScan(mLeScanCallback);
            System.out.println("开始扫描");

        } else {
            // A manual stop also hides the progress indicator.
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);

            findViewById(R.id.right_progress).setVisibility(View.GONE);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            try {
                String devName = device.getName();
                String devMac = device.getAddress();

                // Only the lamps (names starting "CL16") and devices without a name are listed.
                if (devName != null
                        && (devName.indexOf("CL16") != 0)) return;

                // A MAC counts as already listed when it is a row's own MAC or the MAC bound to a
                // row, so a paired partner is never added as a second row.
                boolean iret = isInListData(devMac);
                // A stored pair joins the list as it was saved, so it can be unbound.
                int bindIdx = isInBinder(devMac);
                // A device found in a stored pair adds that pair row itself, with its bind fields
                // intact.
                if (!iret && bindIdx >= 0) {
                    datas.add(bindDatas.get(bindIdx));
                    adapter.notifyDataSetChanged();
                } else if (!iret) {
                    String macName = Preferences.getStrValue(SelectActivity.this, devMac);
                    RecordData data = new RecordData();
                    // A name saved through the rename dialog replaces the advertised one; an empty
                    // saved name is ignored.
                    if (macName != null && macName.length() > 0) {
                        devName = macName;
                    }
                    data.setName(devName);
                    data.setMacId(devMac);
                    datas.add(data);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Handler with no message handling, used only to post and cancel the delayed scan stop.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * False when either string is null, so two rows with no MAC never match.
     */
    private boolean isEqual(String first, String second) {
        if (first != null && second != null && first.equals(second)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the index of the first stored pair whose own or bound MAC equals macid, or -1 if
     * none does, including when bindDatas is null or empty.
     */
    private int isInBinder(String macid) {
        int ret = -1;
        try {
            if (bindDatas != null && bindDatas.size() > 0) {
                for (int i = 0; i < bindDatas.size(); i++) {
                    RecordData data = bindDatas.get(i);
                    if (isEqual(data.getMacId(), macid) || isEqual(data.getBindMac(), macid)) {
                        ret = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same two-sided MAC match as isInBinder, but over the shown rows and returning only a flag.
     */
    private boolean isInListData(String macid) {
        boolean bRet = false;
        try {
            for (RecordData data : datas) {
                if (isEqual(data.getMacId(), macid) || isEqual(data.getBindMac(), macid)) {
                    bRet = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 配对界面
     */
    public class SelectPicPopupWindow extends PopupWindow {


        private Button btn_cancel;

        private View mMenuView;

        private ListView pairList;
        private ArrayList<RecordData> pairDatas = new ArrayList<>();
        /**
         * Index in datas of the row being paired; getPairDatas skips it and the item click binds
         * to it.
         */
        private int mPos;


        public SelectPicPopupWindow(Activity context, int pos) {
            super(context);
            this.mPos = pos;
            try {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mMenuView = inflater.inflate(R.layout.alert_dialog, null);

                btn_cancel = mMenuView.findViewById(R.id.cancel_btn);
                pairList = mMenuView.findViewById(R.id.pare_lis);

                //取消按钮
                btn_cancel.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        //销毁弹出框
                        dismiss();
                    }
                });

                // Candidates must be gathered before the adapter is created, because the adapter
                // receives pairDatas.
                getPairDatas();

                pairList.setAdapter(new PairItemAdapter(SelectActivity.this, pairDatas));

                //设置SelectPicPopupWindow的View
                this.setContentView(mMenuView);
                //设置SelectPicPopupWindow弹出窗体的宽
                this.setWidth(LayoutParams.FILL_PARENT);
                //设置SelectPicPopupWindow弹出窗体的高
                this.setHeight(LayoutParams.FILL_PARENT);
                //设置SelectPicPopupWindow弹出窗体可点击
                this.setFocusable(true);
                //设置SelectPicPopupWindow弹出窗体动画效果
                this.setAnimationStyle(R.style.ani_bottom);
                //实例化一个ColorDrawable颜色为半透明
                ColorDrawable dw = new ColorDrawable(0xb0000000);
                //设置SelectPicPopupWindow弹出窗体的背景
                this.setBackgroundDrawable(dw);


                pairList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        try {
                            // The chosen partner's MAC and name are copied into the row at mPos.
                            // The partner is then removed from the list because the bound row now
                            // stands for both.
                            RecordData r1 = datas.get(mPos);
                            RecordData r2 = pairDatas.get(i);
                            r1.setBindMac(r2.getMacId());
                            r1.setBindName(r2.getName());
                            datas.remove(r2);
                            adapter.notifyDataSetChanged();
                            db.save(r1);

                            dismiss();
                            // For rows A and B this stores "A,B", the string the unpair step later
                            // searches.
                            String strMac=r1.getMacId()+","+r1.getBindMac();
                            Preferences.putValue(SelectActivity.this,"mac_id_key",strMac);
                            Intent intent = new Intent(SelectActivity.this, SelectActivityOld.class);
                            intent.putExtra("mac_id_key",strMac);
                            startActivity(intent);
                            // After opening SelectActivityOld with the pair, this activity
                            // finishes instead of waiting for a result.
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Collects every row except the one at mPos whose bind MAC is null or at most one
         * character long. Example: with three unbound rows and mPos 1, rows 0 and 2 are offered.
         */
        private void getPairDatas() {
            for (int i = 0; i < datas.size(); i++) {
                if (mPos != i && (datas.get(i).getBindMac() == null || datas.get(i).getBindMac().length() <= 1)) {
                    pairDatas.add(datas.get(i));
                }
            }
        }


    }
}
