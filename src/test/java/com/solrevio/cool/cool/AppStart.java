/*
 * Helpers that the scanner tests use to reach screens the way the app does. start builds and
 * resumes MainTabActivity. mainActivity starts the first tab's activity from its intent. follow
 * starts whatever activity the previous one asked for, after checking its class. shows and image
 * turn the tab host's state into one line of text, and run prints that line with CollApplication's
 * two links.
 */
package com.solrevio.cool.cool;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.solrevio.cool.cool.activity.MainTabActivity;
import com.solrevio.cool.cool.appliacation.CollApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start. Android is the app's host, and Robolectric stands for it: it creates
 * CollApplication from the manifest. The one host part Robolectric leaves out by default, binding
 * a service intent with BIND_AUTO_CREATE to a real instance of that service, is turned on in
 * surefire's argLine (robolectric.bindRealServices), so CollApplication's connections receive
 * BluetoothLeService and BluetoothLeService2 as on Android. The start then launches
 * MainTabActivity and prints what it shows. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static MainTabActivity start() {
        // setup runs create, start, post-create, resume and visible, so the tab host is fully
        // built when it returns.
        return Robolectric.buildActivity(MainTabActivity.class).setup().get();
    }

    /**
     * MainActivity, started from the first tab's intent as Android's LocalActivityManager does;
     * Robolectric's TabHost keeps the tabs without starting them.
     */
    public static ActivityController<MainActivity> mainActivity(MainTabActivity tab) {
        // Two shadow levels: the TabHost's shadow gives the current TabSpec, and that spec's
        // shadow gives the Intent it was built with.
        Intent intent = shadowOf(shadowOf(tab.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Starts the activity that from asked the host for last, which must be of class cls.
     */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the queue, so a second follow sees the next
        // one. When nothing was started, getComponent below fails on null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Comparing class names catches a different screen having been started first.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * What the tab host shows: its current tab and that tab's activity, and the bar's images.
     */
    public static String shows(MainTabActivity tab) {
        return "MainTabActivity, tab " + tab.getTabHost().getCurrentTabTag() + ": "
                + shadowOf(shadowOf(tab.getTabHost()).getCurrentTabSpec()).getContentAsIntent().getComponent().getShortClassName()
                + "; first_btn " + image(tab, R.id.first_btn) + ", second_btn " + image(tab, R.id.second_btn)
                + ", three_btn " + image(tab, R.id.three_btn);
    }

    private static String image(MainTabActivity tab, int id) {
        ImageView view = (ImageView) tab.findViewById(id);
        // getCreatedFromResId gives the resource the drawable was loaded from. Its entry name is
        // the resource's name without type or extension, so the line shows which icon each button
        // currently has.
        return tab.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void run() {
        MainTabActivity tab = start();
        // The application is the one Robolectric created from the manifest, so its links are the
        // bound services.
        CollApplication app = (CollApplication) tab.getApplication();
        System.out.println(shows(tab));
        System.out.println("CollApplication: link 1 " + app.getServer1() + ", link 2 " + app.getServer2());
    }
}
