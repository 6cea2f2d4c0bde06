/*
 * Robolectric tests of the saved-device list (ListActivity) and the two single-lamp search
 * screens, Select2Activity and Select3Activity. Saved pairs are RecordData rows in the abledb
 * database, and the default link is the mac_id_key preference, holding "macId,bindMac" or one
 * address. Tests let list taps, search taps and simulated lamp advertisements and accepts drive
 * the screens, then check rows, records, the preference and which links and scans remain.
 */
package com.solrevio.cool.cool;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBase;
import com.solrevio.cool.cool.activity.ListActivity;
import com.solrevio.cool.cool.activity.MainTabActivity;
import com.solrevio.cool.cool.activity.Select2Activity;
import com.solrevio.cool.cool.activity.Select3Activity;
import com.solrevio.cool.cool.activity.SelectActivityOld;
import com.solrevio.cool.cool.appliacation.CollApplication;
import com.solrevio.cool.cool.common.Preferences;
import com.solrevio.cool.cool.model.RecordData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
    private final Lamp lamp1 = new Lamp("AA:00:00:00:00:01", "CL16-1");
    private final Lamp lamp2 = new Lamp("AA:00:00:00:00:02", "CL16-2");
    private final Lamp lamp3 = new Lamp("AA:00:00:00:00:03", "CL16-3");
    private MainTabActivity tab;
    private MainActivity main;
    private CollApplication app;

    @Before
    public void start() {
        // frames only as the clock moves: the search screens' waves turn for ever
        ShadowChoreographer.setPaused(true);
        // a new process: no link is up
        MainTabActivity.mConnected = false;
        MainTabActivity.mConnected2 = false;
        tab = AppStart.start();
        main = AppStart.mainActivity(tab).get();
        app = (CollApplication) tab.getApplication();
        Lamp.idle();
    }

    /**
     * Every call opens the app's abledb database, the one the list and search screens show records
     * from.
     */
    private DataBase db() {
        return LiteOrm.newSingleInstance(app, "abledb");
    }

    /**
     * Both names are CL16; the record's id stays 0, so each save adds a new row.
     */
    private void savePair(Lamp lamp, Lamp bound) {
        RecordData record = new RecordData();
        record.setMacId(lamp.address);
        record.setName("CL16");
        record.setBindMac(bound.address);
        record.setBindName("CL16");
        db().save(record);
    }

    private ListView openList() {
        main.findViewById(R.id.list_layout).performClick();
        ListView list = (ListView) AppStart.follow(main, ListActivity.class).get().findViewById(R.id.data_list);
        // populateItems lays out the rows, so getChildAt works without a real layout pass.
        shadowOf(list).populateItems();
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listMarksTheDefaultPairAndGoesBack() {
        savePair(lamp1, lamp2);
        savePair(lamp3, lamp1);
        // The default is lamp3 paired with lamp1, matching the second record, so row 1 is the
        // default and checked while row 0, lamp1 paired with lamp2, shows lamp2 in addr_txt1.
        Preferences.putValue(app, "mac_id_key", lamp3.address + "," + lamp1.address);
        ListView list = openList();
        assertEquals(2, list.getCount());
        assertEquals("非默认链接", text(list.getChildAt(0), R.id.status_txt));
        assertEquals(lamp2.address, text(list.getChildAt(0), R.id.addr_txt1));
        assertEquals("默认链接", text(list.getChildAt(1), R.id.status_txt));
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.devCheck)).isChecked());

        Activity screen = (Activity) list.getContext();
        screen.findViewById(R.id.goback).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deleteRemovesTheRecordAndClearsTheDefault() {
        savePair(lamp1, lamp2);
        savePair(lamp3, lamp1);
        String pair = lamp3.address + "," + lamp1.address;
        Preferences.putValue(app, "mac_id_key", pair);
        ListView list = openList();
        // Row 0 is the pair that is not default: deleting it keeps the preference; deleting the
        // remaining default pair empties both the table and the preference.
        list.getChildAt(0).findViewById(R.id.status_txt1).performClick();
        assertEquals(1, list.getCount());
        assertEquals(pair, Preferences.getStrValue(app, "mac_id_key"));

        // The list shrank to one row, so it is laid out again before that row is tapped.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.status_txt1).performClick();
        assertTrue(db().query(RecordData.class).isEmpty());
        assertEquals("", Preferences.getStrValue(app, "mac_id_key"));
    }

    @Test
    public void tapReconnectsUnlessBothLinksAreUp() {
        savePair(lamp1, lamp2);
        ListView list = openList();
        // With no link up, a tap hands the record's pair to SelectActivityOld and closes the list.
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectActivityOld.class.getName(), next.getComponent().getClassName());
        assertEquals(lamp1.address + "," + lamp2.address, next.getStringExtra("mac_id_key"));
        assertTrue(((Activity) list.getContext()).isFinishing());

        // a lamp saved alone has no bindMac: the tap sends "macId,null"
        ActivityController<Select3Activity> saving = openSingle(Select3Activity.class, lamp3);
        // Select3Activity connects lamp3 and saves it alone; destroying that screen and dropping
        // lamp3 leave no link up, so the next tap reconnects rather than toasting.
        lamp3.advertise();
        lamp3.accept();
        saving.destroy();
        lamp3.drop();
        list = openList();
        // Row 1 is lamp3's record, saved after the lamp1 pair; its "macId,null" value still brings
        // lamp3 back on link one, and SelectActivityOld then finishes with no scan left running.
        shadowOf(list).performItemClick(1);
        ActivityController<SelectActivityOld> old = AppStart.follow(main, SelectActivityOld.class);
        lamp3.advertise();
        lamp3.accept();
        assertEquals(lamp3.address, app.getServer1().getAddr());
        assertTrue(old.get().isFinishing());
        assertTrue(shadowOf(Lamp.adapter()).getLeScanCallbacks().isEmpty());
        old.destroy();

        // With both links up the tap only shows the already-connected toast and leaves the list
        // open.
        app.getServer1().connect(lamp1.address);
        lamp1.accept();
        app.getServer2().connect(lamp2.address);
        lamp2.accept();
        list = openList();
        shadowOf(list).performItemClick(0);
        assertEquals("已经连接成功！", ShadowToast.getTextOfLatestToast());
        assertFalse(((Activity) list.getContext()).isFinishing());
    }

    /**
     * Builds the screen straight from an intent whose mac_id_key is one address; setup runs it to
     * resumed.
     */
    private <T extends Activity> ActivityController<T> openSingle(Class<T> screen, Lamp lamp) {
        Intent intent = new Intent(main, screen).putExtra("mac_id_key", lamp.address);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        Lamp.idle();
        return controller;
    }

    @Test
    public void singleScreensConnectAndSaveTheMatchedLamp() {
        // Both screens must pass the same checks; each pass first puts lamp3 on link one and ends
        // by deleting the record it saved, so the next pass starts from an empty table.
        for (Class<? extends Activity> screen : List.of(Select2Activity.class, Select3Activity.class)) {
            app.getServer1().connect(lamp3.address);
            lamp3.accept();
            ActivityController<? extends Activity> controller = openSingle(screen, lamp1);
            Activity activity = controller.get();
            // lamp3 was accepted on link one just above, yet the flag is false once the screen is
            // open.
            assertFalse(MainTabActivity.mConnected);
            // lamp1 advertises before the search tap and lamp2 after it; only lamp1, the requested
            // address, is connected and saved, under its advertised name and with the preference
            // set to its address alone.
            lamp1.advertise();
            activity.findViewById(R.id.search_img).performClick();
            lamp2.advertise();
            lamp1.accept();
            assertEquals(lamp1.address, app.getServer1().getAddr());
            List<RecordData> saved = db().query(RecordData.class);
            assertEquals(1, saved.size());
            assertEquals("CL16-1", saved.get(0).getName());
            assertEquals(lamp1.address, Preferences.getStrValue(app, "mac_id_key"));
            assertTrue(activity.isFinishing());
            controller.destroy();
            db().delete(saved);
        }
    }

    @Test
    public void wavesStopTheSearchAndTheSearchImageStartsIt() {
        for (Class<? extends Activity> screen : List.of(Select2Activity.class, Select3Activity.class)) {
            ActivityController<? extends Activity> controller = openSingle(screen, lamp1);
            Activity activity = controller.get();
            // Tapping a wave ends the search: the no-device text shows, the search image replaces
            // the waves and no scan callback is left; the search image then starts exactly one
            // scan.
            activity.findViewById(R.id.wave2).performClick();
            assertEquals("未发现设备！", text(activity.getWindow().getDecorView(), R.id.show_top_txt));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.search_img).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.wave_layout).getVisibility());
            assertTrue(shadowOf(Lamp.adapter()).getLeScanCallbacks().isEmpty());

            activity.findViewById(R.id.search_img).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.wave_layout).getVisibility());
            assertEquals(1, shadowOf(Lamp.adapter()).getLeScanCallbacks().size());

            activity.findViewById(R.id.goback).performClick();
            assertTrue(activity.isFinishing());
            controller.destroy();
        }
    }
}
