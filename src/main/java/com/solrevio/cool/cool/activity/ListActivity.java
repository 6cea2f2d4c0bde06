/*
 * Lists the device records stored in the "abledb" LiteOrm database so the user can delete one or
 * pick one to reconnect. initUi builds the adapter and then sets up the delete callback, the back
 * button and the row click. Between those steps it opens the database and loads the rows. The
 * datas list is shared by the delete callback and the click handler, which both index it by list
 * position. Picking a row passes its two addresses to SelectActivityOld and closes this screen,
 * unless both of MainTabActivity's static connection flags are set.
 */
package com.solrevio.cool.cool.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBase;
import com.solrevio.cool.cool.R;
import com.solrevio.cool.cool.adapter.ItemAdapter;
import com.solrevio.cool.cool.common.Preferences;
import com.solrevio.cool.cool.model.RecordData;

import java.util.ArrayList;

public class ListActivity extends AppCompatActivity implements View.OnClickListener {
    private ListView listView;
    private DataBase db;
    /**
     * Starts null and is set from the query in getDataFromDb; the delete and click handlers index
     * it with the adapter's row position.
     */
    private ArrayList<RecordData> datas;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        initUi();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

    }

    private void initUi() {
        try {
            listView = findViewById(R.id.data_list);
            // datas is still null here; the rows reach the adapter later through updateData in
            // getDataFromDb.
            adapter = new ItemAdapter(this, datas);
            listView.setAdapter(adapter);
            ((ItemAdapter) adapter).setOnDeleteClick(new ItemAdapter.OnDeleteClick() {
                @Override
                public void onClick(int pos) {
                    // Deleting the row at ItemAdapter.defaultPos also clears the stored "mac_id_key"
                    // preference.
                    if (ItemAdapter.defaultPos == pos) {
                        Preferences.putValue(ListActivity.this, "mac_id_key", "");
                    }
                    // The database row is deleted before the list entry because datas.get(pos)
                    // must still return that record; removing it first would shift later rows down
                    // one place.
                    db.delete(datas.get(pos));
                    datas.remove(pos);
                    adapter.notifyDataSetChanged();
                }
            });
            findViewById(R.id.goback).setOnClickListener(this);
            // Must run before getDataFromDb, which queries db; if initDb fails, db stays null and
            // that query throws and is only logged.
            initDb();
            getDataFromDb();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // When both links report connected, no screen opens and only a toast is
                        // shown.
                        if (MainTabActivity.mConnected2 && MainTabActivity.mConnected) {
                            Toast.makeText(ListActivity.this, "已经连接成功！", Toast.LENGTH_SHORT).show();
                        } else {
                            RecordData data = datas.get(position);
                            Intent intent = new Intent(ListActivity.this, SelectActivityOld.class);
                            // The extra joins the two addresses with a comma, so macId "A" and
                            // bindMac "B" give "A,B".
                            String macValue = data.getMacId() + "," + data.getBindMac();
                            intent.putExtra("mac_id_key", macValue);
                            startActivity(intent);
                            // Closing the list means Back from the next screen does not return
                            // here.
                            finish();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getDataFromDb() {
        try {
            // Reads every RecordData row, with no filter or ordering.
            datas = db.query(RecordData.class);
            ((ItemAdapter) adapter).updateData(datas);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initDb() {
        try {
            // Uses the same database name as Select2Activity, which writes the records this screen
            // reads.
            db = LiteOrm.newSingleInstance(this, "abledb");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // Back is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.goback:
                finish();
                break;
        }
    }
}
