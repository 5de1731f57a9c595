/*
 * Tests LightSetActivity's scan-and-add flow: a scan fills the HID wheel from the box's devices,
 * settling the wheel on a HID fills the form from that device and sends a sequence of commands to
 * it, and Add writes the group to the box and saves the row. scanned() waits for the progress
 * dialog to close and then lets late posts land before the wheel is read.
 */
package com.fenvatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Scanning for lights and adding them. */
public class LightSetActivityTest extends BoxTest {
    private LightSetActivity scanned() throws Exception {
        LightSetActivity set = Robolectric.buildActivity(LightSetActivity.class).setup().get();
        set.findViewById(R.id.BTN_Scan_LS).performClick();
        // The scan runs behind a progress dialog; after it closes, the sleep and idle give results
        // still being posted time to reach the wheel.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(200);
        idle();
        return set;
    }

    @Test
    public void scanFillsTheWheelAndStoppingItShowsAndBlinksTheLight() throws Exception {
        LightSetActivity set = scanned();
        // HIDs come back as decimal strings in ascending order, so device 0A appears as 10.
        assertEquals(Arrays.asList("1", "2", "3", "10"), set.wheelItem_HID);
        dragWheel(set.findViewById(R.id.WV_HID_LS), 1);
        assertEquals("2", ((EditText) set.findViewById(R.id.ET_HID_LS)).getText().toString());
        assertEquals(2, ((WheelView) set.findViewById(R.id.WV_GID_LS)).getCurrentItem());
        // Device 2 is in group 3, which is wheel item 2, and has model 4 as its spinner position.
        assertEquals(4, ((Spinner) set.findViewById(R.id.SP_Model_LS)).getSelectedItemPosition());
        waitFor(() -> sent("202").size() == 4);
        // Settling on a light sends four 202 commands alternating between two bodies; the test
        // waits for all four because they go out over time.
        assertEquals(Arrays.asList("20200000000", "20210000000", "20200000000", "20210000000"), sent("202"));
    }

    @Test
    public void addsAScannedLightAfterItsGroupIsSet() throws Exception {
        LightSetActivity set = scanned();
        dragWheel(set.findViewById(R.id.WV_HID_LS), 1);
        waitFor(() -> sent("202").size() == 4);
        dragWheel(set.findViewById(R.id.WV_HID_LS), -1);
        // Returning to HID 1 triggers the same four-step sequence with a 201 prefix, which is
        // waited out before adding.
        waitFor(() -> sent("201").size() == 4);
        // HID 1 is in group 3 on the box, wheel item 2; two items further gives group 5.
        dragWheel(set.findViewById(R.id.WV_GID_LS), 2);
        ((EditText) set.findViewById(R.id.ET_LightName_LS)).setText("Desk");
        set.findViewById(R.id.BTN_Add_LS).performClick();
        assertEquals("5", box.device(1).gid);
        assertEquals(Arrays.asList("1 5 1 Desk"), lights("127.0.0.1"));
        // A HID that has been added leaves the wheel.
        assertEquals(Arrays.asList("2", "3", "10"), set.wheelItem_HID);

        // With the box closed, adding HID 2, now first on the wheel, fails to write its group, yet
        // its row is saved with the group the form showed, 3, and model 4.
        box.close();
        ((EditText) set.findViewById(R.id.ET_LightName_LS)).setText("Hall");
        set.findViewById(R.id.BTN_Add_LS).performClick();
        assertEquals("GID can't write to lighting device.", ShadowToast.getTextOfLatestToast());
        assertEquals("2 3 4 Hall", lights("127.0.0.1").get(1));
    }

    @Test
    public void addsATypedLightThenSetsItsGroup() {
        LightSetActivity set = Robolectric.buildActivity(LightSetActivity.class).setup().get();
        // One item down sets group 2 before the light is typed.
        dragWheel(set.findViewById(R.id.WV_GID_LS), 1);
        addTyped(set, "3", "Lamp", 5);
        assertEquals("2", box.device(3).gid);
        assertEquals(Arrays.asList("3 2 5 Lamp"), lights("127.0.0.1"));

        // HID 9 is not on the box, so the group write fails while the row is still stored.
        addTyped(set, "9", "Ghost", 1);
        assertEquals("GID can't write to lighting device.", ShadowToast.getTextOfLatestToast());
        assertEquals("9 2 1 Ghost", lights("127.0.0.1").get(1));

        // An empty HID only toasts and adds no row, so the count stays at 2.
        addTyped(set, "", "Blank", 1);
        assertEquals("HID must be a decimal number.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, lights("127.0.0.1").size());
    }
}
