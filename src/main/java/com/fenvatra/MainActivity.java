/*
 * Builds a tab host whose three tabs each run a whole activity from an intent, added in a fixed
 * order so the lights screen shows at start and tab indexes 1 and 2 select the monitor and setup
 * screens.
 */
package com.fenvatra;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The launcher: three tabs holding the lights, monitor and setup screens.
 */
public class MainActivity extends TabActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabHost tabHost = getTabHost();
        // The tag also names the hosted activity, which is how MainActivityTest finds the lights
        // screen by "lights".
        tabHost.addTab(tabHost.newTabSpec("lights").setIndicator("Lights", getResources().getDrawable(R.drawable.ic_operation))
                .setContent(new Intent(this, SelectActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("monitor").setIndicator("Monitor", getResources().getDrawable(R.drawable.ic_monitor))
                .setContent(new Intent(this, MonitorActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("setup").setIndicator("Setup", getResources().getDrawable(R.drawable.ic_setup))
                .setContent(new Intent(this, SetActivity.class)));
    }
}
