package com.fenvatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.Arrays;

import wifibox.WifiBox;

/** The setup tab. */
public class SetActivityTest extends BoxTest {
    /**
     * Gives null until an IP has been saved.
     */
    private static String savedIp() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SETTING", Context.MODE_PRIVATE).getString("IP", null);
    }

    /**
     * Acts as a user would: focus, type, leave; the saved value is checked only after focus has
     * left.
     */
    private static void typeIp(Activity set, String ip) {
        EditText field = (EditText) set.findViewById(R.id.ET_IP);
        field.requestFocus();
        field.setText(ip);
        field.clearFocus();
    }

    @Test
    public void typedIpIsSavedAndUsedByTheLightsTab() {
        addLight("1", "Desk", 1);
        typeIp(Robolectric.buildActivity(SetActivity.class).setup().get(), "127.0.0.2");
        assertEquals("127.0.0.2", savedIp());
        addLight("5", "Porch", 1);
        Activity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        assertEquals("Porch", gridButton(select, "Porch").getText().toString());
        assertEquals(Arrays.asList("5 1 1 Porch"), lights("127.0.0.2"));
        assertEquals(2, ((GridView) select.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    private static Dialog browse(Activity set) throws Exception {
        set.findViewById(R.id.BTN_Browse).performClick();
        // Waits until the progress dialog is gone or another dialog has replaced it.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void browseFindsTheBoxOnTheLanAndSavesThePick() throws Exception {
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        // The device's own address must be on the test LAN, or the search cannot reach the box.
        assertTrue("runs only inside stubs/lan.sh", set.getLocalIpAddress().startsWith("10.200.0."));
        try (WifiBox lanBox = new WifiBox(InetAddress.getByName("10.200.0.254"), 5000)) {
            AlertDialog found = (AlertDialog) browse(set);
            assertArrayEquals(new CharSequence[]{"10.200.0.254"}, shadowOf(found).getItems());
            shadowOf(found).clickOnItem(0);
            assertEquals("10.200.0.254", savedIp());
            assertEquals("10.200.0.254", ((EditText) set.findViewById(R.id.ET_IP)).getText().toString());
        }
        // Clears the first search's list dialog so it cannot pass for the result of the second
        // search, which finds nothing and shows a toast.
        ShadowDialog.reset();
        browse(set);
        assertEquals("There isn't wifibox in the lan.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profilesListEachIpOnceToLoadOrDelete() {
        addLight("1", "Desk", 1);
        addLight("2", "Hall", 4);
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTING", 0).edit().putString("IP", "127.0.0.2").commit();
        addLight("3", "Lamp", 5);
        Activity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        ListView profiles = (ListView) set.findViewById(R.id.LV_Profile);
        assertEquals(2, profiles.getAdapter().getCount());
        assertEquals("127.0.0.1", profiles.getItemAtPosition(0));

        // Action 0 loads the profile's IP into the preferences and the field; action 1 deletes
        // that IP's lights and removes its row.
        longPress(profiles, 0, 0);
        assertEquals("127.0.0.1", savedIp());
        assertEquals("127.0.0.1", ((EditText) set.findViewById(R.id.ET_IP)).getText().toString());

        longPress(profiles, 1, 1);
        assertEquals(1, profiles.getAdapter().getCount());
        assertEquals(0, lights("127.0.0.2").size());
        assertEquals(2, lights("127.0.0.1").size());
    }

    private static void longPress(ListView list, int position, int action) {
        // Idling first lets the list lay out its rows so that getChildAt finds them; the position
        // is also passed as the row id.
        idle();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(action);
        idle();
    }
}
