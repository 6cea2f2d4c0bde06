/*
 * Robolectric tests of app start: the application must have both links' servers, MainTabActivity
 * must open on its first tab and the bottom buttons must switch tabs; a second test checks that
 * screen content is laid out below the action bar.
 */
package com.solrevio.cool.cool;

import android.app.Activity;
import android.view.View;

import com.solrevio.cool.cool.activity.ListActivity;
import com.solrevio.cool.cool.activity.MainTabActivity;
import com.solrevio.cool.cool.appliacation.CollApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsMainTabAndTheButtonsSwitchTabs() {
        MainTabActivity tab = AppStart.start();
        CollApplication app = (CollApplication) tab.getApplication();
        assertNotNull(app.getServer1());
        assertNotNull(app.getServer2());
        assertEquals("MainTabActivity, tab FIRST_TAB: .MainActivity; first_btn main_p, second_btn start, three_btn person_n",
                AppStart.shows(tab));

        // three_btn opens the second tab and swaps the pressed images, main_p to main_n and
        // person_n to person_p; first_layout switches back.
        tab.findViewById(R.id.three_btn).performClick();
        assertEquals("MainTabActivity, tab SECOND_TAB: .activity.SecondActivity; first_btn main_n, second_btn start, three_btn person_p",
                AppStart.shows(tab));

        tab.findViewById(R.id.first_layout).performClick();
        assertEquals("MainTabActivity, tab FIRST_TAB: .MainActivity; first_btn main_p, second_btn start, three_btn person_n",
                AppStart.shows(tab));
    }

    @Test
    public void firstRowsLieBelowTheActionBar() {
        MainActivity main = AppStart.mainActivity(AppStart.start()).get();
        assertBelowTheBar(main, R.id.add_devices);
        main.findViewById(R.id.list_layout).performClick();
        assertBelowTheBar(AppStart.follow(main, ListActivity.class).get(), R.id.goback);
    }

    /**
     * Compares window y coordinates after Lamp.idle: the row's top must be at or below the bar's
     * top plus its height, and the failure message prints both.
     */
    private static void assertBelowTheBar(Activity screen, int id) {
        Lamp.idle();
        View bar = screen.findViewById(R.id.action_bar_container);
        int[] barAt = new int[2];
        int[] rowAt = new int[2];
        bar.getLocationInWindow(barAt);
        screen.findViewById(id).getLocationInWindow(rowAt);
        assertTrue(rowAt[1] + " under the bar's bottom " + (barAt[1] + bar.getHeight()),
                rowAt[1] >= barAt[1] + bar.getHeight());
    }
}
