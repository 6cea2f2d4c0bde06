/*
 * Robolectric tests of the add-device flow: SelectActivity, opened from the main screen, scans for
 * advertising lamps and lists them, and SelectActivityOld connects the lamp or pair named by its
 * mac_id_key extra. Tests drive simulated lamps through advertise and accept, then check the list
 * rows, the rename dialog, the pairing popup, saved RecordData rows, the mac_id_key preference and
 * which address each of the application's two links ends on. Link one takes the first lamp
 * connected and link two the second.
 */
package com.solrevio.cool.cool;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBase;
import com.solrevio.cool.cool.activity.MainTabActivity;
import com.solrevio.cool.cool.activity.SelectActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectTest {
    private final Lamp lamp1 = new Lamp("AA:00:00:00:00:01", "CL16-1");
    private final Lamp lamp2 = new Lamp("AA:00:00:00:00:02", "CL16-2");
    /**
     * lamp3 advertises with no name; it shows what the rename dialog holds for a nameless device.
     */
    private final Lamp lamp3 = new Lamp("AA:00:00:00:00:03", null);
    private MainTabActivity tab;
    private MainActivity main;
    private CollApplication app;
    private ActivityController<SelectActivity> select;

    @Before
    public void start() {
        // frames only as the clock moves: the search screens' waves turn for ever
        ShadowChoreographer.setPaused(true);
        tab = AppStart.start();
        main = AppStart.mainActivity(tab).get();
        app = (CollApplication) tab.getApplication();
        Lamp.idle();
    }

    private DataBase db() {
        return LiteOrm.newSingleInstance(app, "abledb");
    }

    private void openSelect() {
        main.findViewById(R.id.add_devices).performClick();
        select = AppStart.follow(main, SelectActivity.class);
    }

    /**
     * Lays the rows out again on every call, so each read sees the adapter's current contents.
     */
    private ListView list() {
        ListView list = (ListView) select.get().findViewById(R.id.mac_data_list);
        shadowOf(list).populateItems();
        return list;
    }

    private String rowText(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    private void clickRow(int row, int id) {
        list().getChildAt(row).findViewById(id).performClick();
        Lamp.idle();
    }

    @Test
    public void scanListsEachDeviceOnceUnderItsAliasForTenSeconds() {
        // A preference keyed by the address is the alias shown instead of the advertised name;
        // lamp1 advertising twice still gives one row.
        Preferences.putValue(app, lamp1.address, "Desk");
        openSelect();
        lamp1.advertise();
        lamp2.advertise();
        lamp1.advertise();
        assertEquals(2, list().getCount());
        assertEquals("Desk", rowText(0, R.id.name_txt));
        assertEquals("CL16-2", rowText(1, R.id.name_txt));
        assertEquals(View.VISIBLE, select.get().findViewById(R.id.right_progress).getVisibility());

        // Ten seconds on the main looper ends the scan: the progress spinner hides and no scan
        // callback remains.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, select.get().findViewById(R.id.right_progress).getVisibility());
        assertTrue(shadowOf(Lamp.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void pauseStopsTheScan() {
        openSelect();
        select.pause();
        assertEquals(View.GONE, select.get().findViewById(R.id.right_progress).getVisibility());
        assertTrue(shadowOf(Lamp.adapter()).getLeScanCallbacks().isEmpty());
    }

    private EditText renameRow(int row) {
        ListView list = list();
        // Calls the long-click listener directly with row as both position and id, then finds the
        // input field in the latest dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        return findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none;
     * the loop condition lets a plain View end the search at once.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void longPressRenamesADevice() {
        openSelect();
        lamp1.advertise();
        lamp3.advertise();
        // Row 1 is lamp3, whose null name leaves the field empty.
        assertEquals("", renameRow(1).getText().toString());

        // Surrounding spaces are trimmed: the row and the preference under lamp1's address both
        // get Lamp A.
        renameRow(0).setText("  Lamp A  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Lamp.idle();
        assertEquals("Lamp A", rowText(0, R.id.name_txt));
        assertEquals("Lamp A", Preferences.getStrValue(app, lamp1.address));
    }

    @Test
    public void pairingSavesThePairAndOpensItsConnection() {
        openSelect();
        lamp1.advertise();
        lamp2.advertise();
        lamp3.advertise();
        // status_txt on lamp1's row opens a popup of two candidates; picking the first binds
        // lamp2, saves the pair and hands "lamp1,lamp2" to SelectActivityOld as both preference
        // and extra.
        clickRow(0, R.id.status_txt);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView candidates = (ListView) popup.getContentView().findViewById(R.id.pare_lis);
        assertEquals(2, candidates.getCount());
        shadowOf(candidates).performItemClick(0);

        List<RecordData> saved = db().query(RecordData.class);
        assertEquals(1, saved.size());
        assertEquals(lamp1.address, saved.get(0).getMacId());
        assertEquals(lamp2.address, saved.get(0).getBindMac());
        assertEquals("CL16-2", saved.get(0).getBindName());
        String pair = lamp1.address + "," + lamp2.address;
        assertEquals(pair, Preferences.getStrValue(app, "mac_id_key"));
        Intent next = shadowOf(select.get()).getNextStartedActivity();
        assertEquals(SelectActivityOld.class.getName(), next.getComponent().getClassName());
        assertEquals(pair, next.getStringExtra("mac_id_key"));
        assertTrue(select.get().isFinishing());
    }

    @Test
    public void storedPairShowsOnceAndUnbinds() {
        RecordData pair = new RecordData();
        pair.setMacId(lamp1.address);
        pair.setName("CL16-1");
        pair.setBindMac(lamp2.address);
        pair.setBindName("CL16-2");
        db().save(pair);
        Preferences.putValue(app, "mac_id_key", lamp1.address + "," + lamp2.address);
        openSelect();
        lamp2.advertise();
        lamp1.advertise();
        // The stored pair's two lamps show as one row, whatever order they advertise in, with the
        // bound lamp's address in addr_txt1 and pairing disabled.
        assertEquals(1, list().getCount());
        assertEquals(lamp2.address, rowText(0, R.id.addr_txt1));
        assertFalse(list().getChildAt(0).findViewById(R.id.status_txt).isEnabled());

        // Unbinding deletes the record, empties the preference and splits the row in two: the
        // first row loses second_layout and can pair again, and lamp2 gets its own row.
        clickRow(0, R.id.status_txt1);
        assertTrue(db().query(RecordData.class).isEmpty());
        assertEquals("", Preferences.getStrValue(app, "mac_id_key"));
        assertEquals(2, list().getCount());
        assertEquals(View.GONE, list().getChildAt(0).findViewById(R.id.second_layout).getVisibility());
        assertEquals(lamp2.address, rowText(1, R.id.addr_txt));
        assertTrue(list().getChildAt(0).findViewById(R.id.status_txt).isEnabled());
    }

    /**
     * Taps a row, connects its lamp on the screen that opens and hands the result back.
     */
    private void connectRow(int row, Lamp lamp) {
        ListView list = list();
        shadowOf(list).performItemClick(row);
        // The request is only peeked, and its intent kept to return the result with.
        Intent asked = shadowOf(select.get()).peekNextStartedActivityForResult().intent;
        ActivityController<SelectActivityOld> old = AppStart.follow(select.get(), SelectActivityOld.class);
        assertEquals(lamp.address, asked.getStringExtra("mac_id_key"));
        lamp.advertise();
        lamp.accept();
        assertTrue(old.get().isFinishing());
        // The finished screen's result code is fed to select's onActivityResult, as Android would
        // after it closes.
        shadowOf(select.get()).receiveResult(asked, shadowOf(old.get()).getResultCode(), null);
        old.destroy();
    }

    @Test
    public void rowTapConnectsOneLampAtATime() {
        openSelect();
        lamp1.advertise();
        lamp2.advertise();
        connectRow(0, lamp1);
        assertEquals("已连接", rowText(0, R.id.status_txt));
        assertEquals(lamp1.address, app.getServer1().getAddr());
        // After one lamp the list stays open; the second lamp goes on link two and closes it.
        assertFalse(select.get().isFinishing());

        connectRow(1, lamp2);
        assertEquals(lamp2.address, app.getServer2().getAddr());
        assertTrue(select.get().isFinishing());
    }

    @Test
    public void pairConnectsOnBothLinksAndCommandsReachBoth() {
        Intent intent = new Intent(main, SelectActivityOld.class).putExtra("mac_id_key", lamp1.address + "," + lamp2.address);
        SelectActivityOld old = Robolectric.buildActivity(SelectActivityOld.class, intent).setup().get();
        lamp2.advertise();
        lamp1.advertise();
        // lamp2 accepting first is not enough; the screen finishes only once both lamps are
        // connected, each on its own link whatever the order.
        lamp2.accept();
        assertFalse(old.isFinishing());
        lamp1.accept();
        assertTrue(old.isFinishing());
        assertEquals(lamp1.address, app.getServer1().getAddr());
        assertEquals(lamp2.address, app.getServer2().getAddr());

        main.findViewById(R.id.purple_layout).performClick();
        // Purple is colour index 5, so both links get {3, 5}.
        assertArrayEquals(new byte[]{3, 5}, lamp1.written());
        assertArrayEquals(new byte[]{3, 5}, lamp2.written());
    }
}
