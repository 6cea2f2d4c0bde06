package com.solrevio.cool.cool.activity;

import android.app.Activity;

/**
 * The second tab of MainTabActivity.
 */
public class SecondActivity extends Activity {
}
