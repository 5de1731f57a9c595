/*
 * Drives OperationActivity against the box for a dual light and for the All group: the dim and
 * colour-temperature wheels set channel values, the colour wheel must send nothing for a dual
 * light, and the toggle and recognised speech switch it. Speech is faked by answering the
 * recognizer request the activity starts with a list of phrases.
 */
package com.fenvatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

/** The operation screen's wheels, toggle and voice. */
public class OperationActivityTest extends BoxTest {
    private Activity dual() throws Exception {
        // Spinner position 4 makes a dual light, matching the box's device 02.
        addLight("2", "Dual", 4);
        return open(Robolectric.buildActivity(SelectActivity.class).setup().get(), "Dual");
    }

    @Test
    public void wheelsAndToggleDriveADualLight() throws Exception {
        Activity operation = dual();
        dragWheel(operation.findViewById(R.id.WV_DIM_OP), 5);
        // Five dim items from the start put 128 on the second channel and switch the light on; the
        // last two channels stay 1.
        assertArrayEquals(new int[]{0, 128, 1, 1}, box.device(2).pwm);
        assertTrue(box.device(2).on);

        dragWheel(operation.findViewById(R.id.WV_CCT_OP), 3);
        // Three colour-temperature items keep the total at 128 but move it to the first channel.
        assertArrayEquals(new int[]{128, 0, 1, 1}, box.device(2).pwm);

        // For a dual light the colour wheel must send no command; comparing the received count
        // before and after proves it.
        int before = box.received().size();
        dragWheel(operation.findViewById(R.id.WV_Color_OP), 2);
        assertEquals(before, box.received().size());

        operation.findViewById(R.id.tBTN_Switch_OP).performClick();
        assertFalse(box.device(2).on);
    }

    @Test
    public void dimRowsFollowTheDualTable() throws Exception {
        Activity operation = dual();
        dragWheel(operation.findViewById(R.id.WV_CCT_OP), 1);
        dragWheel(operation.findViewById(R.id.WV_DIM_OP), 3);
        // Drags are relative, so dim goes to 3 (equal 32 and 32), then to 10 (116 and 140), then
        // back to 0, which switches the light off.
        assertArrayEquals(new int[]{32, 32, 1, 1}, box.device(2).pwm);
        dragWheel(operation.findViewById(R.id.WV_DIM_OP), 7);
        assertArrayEquals(new int[]{116, 140, 1, 1}, box.device(2).pwm);
        dragWheel(operation.findViewById(R.id.WV_DIM_OP), -10);
        assertFalse(box.device(2).on);
    }

    @Test
    public void theAllGroupGetsGroupCommands() throws Exception {
        // All is a grid entry even with no light saved, and its commands reach devices 1 and 3
        // alike.
        Activity operation = open(Robolectric.buildActivity(SelectActivity.class).setup().get(), "All");
        dragWheel(operation.findViewById(R.id.WV_DIM_OP), 5);
        // The effect shows up after the drag returns, so the test waits for device 3 before
        // reading levels.
        waitFor(() -> box.device(3).on);
        assertEquals(127, box.device(1).pwm[0]);
        assertEquals(127, box.device(3).pwm[0]);

        dragWheel(operation.findViewById(R.id.WV_Color_OP), 3);
        waitFor(() -> box.device(3).pwm[3] == 255);
        assertArrayEquals(new int[]{0, 0, 0, 255}, box.device(1).pwm);
        // Exactly these three commands in this order, so each change sent one group command and
        // nothing else was sent.
        assertEquals(Arrays.asList("C0F7F010101", "B0F10000000", "C0F000000FF"), box.received());
    }

    private static void say(Activity operation, String... phrases) {
        operation.findViewById(R.id.BTN_Speak).performClick();
        // The speak button must start a speech-recognition request for a result; that intent is
        // answered directly with the phrases as the recognizer's results.
        Intent asked = shadowOf(operation).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(phrases)));
        shadowOf(operation).receiveResult(asked, Activity.RESULT_OK, heard);
    }

    @Test
    public void voiceSwitchesTheLight() throws Exception {
        Activity operation = dual();
        ToggleButton toggle = (ToggleButton) operation.findViewById(R.id.tBTN_Switch_OP);
        say(operation, "turn on");
        assertTrue(toggle.isChecked());
        assertTrue(box.device(2).on);
        say(operation, "close");
        assertFalse(box.device(2).on);
        // The light stays off for both cases, so "open" does not act as a switch-on phrase here,
        // while "close" above did switch it off.
        say(operation, "open", "turn off");
        assertFalse(toggle.isChecked());
        say(operation, "Open the light");
        assertFalse(toggle.isChecked());
    }
}
