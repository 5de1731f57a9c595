/*
 * Checks SelectActivity, the grid of lights saved for the current box IP. The tests cover what the
 * grid lists, which screen a tap opens for each model number, the long-press menu, and the toast
 * shown when the box does not answer. They also check how the activity joins the box's Wi-Fi
 * network and later restores the phone's earlier one. Lights come from BoxTest's addLight, and
 * taps go through BoxTest helpers.
 */
package com.fenvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The lights tab. */
public class SelectActivityTest extends BoxTest {
    @Test
    public void gridShowsTheCurrentBoxLightsAndTheAllGroup() {
        // One light plus the All button makes two grid entries; a light's tag is its id, and All's
        // tag is Group.
        addLight("1", "Desk", 1);
        Activity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        assertEquals(2, ((GridView) select.findViewById(R.id.gridView)).getAdapter().getCount());
        assertEquals("1", gridButton(select, "Desk").getTag());
        assertEquals("Group", gridButton(select, "All").getTag());
    }

    @Test
    public void tapOpensTheScreenOfTheModel() throws Exception {
        // The model number picks the screen: 1 the single-colour one, 4 OperationActivity, 5
        // ColorActivity, 6 ACPlugActivity.
        addLight("1", "Tube", 1);
        addLight("2", "Dual", 4);
        addLight("3", "Rgbw", 5);
        addLight("10", "Plug", 6);
        Activity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        assertTrue(open(select, "Tube") instanceof SingleActivity);
        assertTrue(open(select, "Dual") instanceof OperationActivity);
        assertTrue(open(select, "Rgbw") instanceof ColorActivity);
        assertTrue(open(select, "Plug") instanceof ACPlugActivity);
        // All opens the operation screen addressed as a group, with id 15, the decimal form of hex
        // F.
        Activity all = open(select, "All");
        assertTrue(all instanceof OperationActivity);
        assertEquals("Group ID", ((EditText) all.findViewById(R.id.ET_IDType_OP)).getText().toString());
        assertEquals("15", ((EditText) all.findViewById(R.id.ET_ID_OP)).getText().toString());
    }

    @Test
    public void tapWithTheBoxDownToastsAndOpensNothing() throws Exception {
        Activity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        // Closing the box after setup means the tap meets the dead box; the toast names the IP,
        // and no activity is started.
        box.close();
        gridButton(select, "All").performClick();
        waitFor(() -> "WiFi-Box(127.0.0.1) is not active!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(select).getNextStartedActivity());
    }

    @Test
    public void addOpensLightSetActivity() throws Exception {
        Activity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        // The start is awaited because it happens after the click returns.
        select.findViewById(R.id.Select_BTN_Add).performClick();
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(select).getNextStartedActivity()) != null);
        assertEquals(LightSetActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void longPressModifiesOrDeletes() {
        addLight("1", "Desk", 1);
        addLight("2", "Hall", 4);
        Activity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        // A long press shows a menu: item 0 opens LightModifyActivity with the light's Id and
        // Name, and item 1 deletes the light.
        gridButton(select, "Desk").performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent modify = shadowOf(select).getNextStartedActivity();
        assertEquals(LightModifyActivity.class.getName(), modify.getComponent().getClassName());
        assertEquals("1", modify.getStringExtra("Id"));
        assertEquals("Desk", modify.getStringExtra("Name"));

        gridButton(select, "Hall").performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // After Hall is deleted, the grid is rebuilt as Desk plus All.
        idle();
        assertEquals(2, ((GridView) select.findViewById(R.id.gridView)).getAdapter().getCount());
        assertNotNull(gridButton(select, "Desk"));
    }

    @Test
    public void joinsTheBoxWifiAndReturnsToThePreviousOne() {
        // Setup: the phone knows the network Home and is connected to it, and the last scan shows
        // the box's WPA2 access point WiFi-X.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // Configured SSIDs carry literal quotes, as Android stores them, while the connection info
        // takes the bare name.
        home.SSID = "\"Home\"";
        int homeId = wifi.addNetwork(home);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult boxAp = new ScanResult();
        boxAp.SSID = "WiFi-X";
        boxAp.capabilities = "[WPA2-PSK-CCMP][ESS]";
        PhoneWifi.scan.add(boxAp);

        // Creating the activity joins WiFi-X: it adds a quoted configuration carrying a preshared
        // key and enables that network.
        ActivityController<SelectActivity> select = Robolectric.buildActivity(SelectActivity.class).setup();
        WifiConfiguration joined = null;
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (config.SSID.equals("\"WiFi-X\"")) {
                joined = config;
            }
        }
        assertEquals("\"1234567890\"", joined.preSharedKey);
        assertEquals(joined.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // Destroying the activity re-enables the network it found connected at the start.
        select.destroy();
        assertEquals(homeId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // Closed while Wi-Fi is off, there is no network to return to.
        ActivityController<SelectActivity> offline = Robolectric.buildActivity(SelectActivity.class).setup();
        // PhoneWifi now reports no configured networks (null), so destroy must finish with nothing
        // to restore; the test passes if nothing throws.
        wifi.setWifiEnabled(false);
        offline.destroy();
    }
}
