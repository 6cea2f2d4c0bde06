package com.solrevio.cool.cool;

import com.solrevio.cool.cool.activity.MainTabActivity;
import com.solrevio.cool.cool.appliacation.CollApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

        tab.findViewById(R.id.three_btn).performClick();
        assertEquals("MainTabActivity, tab SECOND_TAB: .activity.SecondActivity; first_btn main_n, second_btn start, three_btn person_p",
                AppStart.shows(tab));

        tab.findViewById(R.id.first_layout).performClick();
        assertEquals("MainTabActivity, tab FIRST_TAB: .MainActivity; first_btn main_p, second_btn start, three_btn person_n",
                AppStart.shows(tab));
    }
}
