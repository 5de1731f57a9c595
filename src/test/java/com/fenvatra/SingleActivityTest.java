/*
 * Checks SingleActivity's on/off image and brightness knob, both for a light opened from the grid
 * and for a group built from an intent. A tap on the image toggles the light, and the knob's top
 * step sends PWM 255.
 */
package com.fenvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lib_knobgrad.Knob;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** The single-colour screen. */
public class SingleActivityTest extends BoxTest {
    /** Turns a knob to the far end of its sweep (down right of its centre) and lets it go. */
    static void knobToMax(View knob) {
        // Idling lets the knob get its size before the tap position is worked out from it.
        idle();
        tap(knob, knob.getWidth() * 0.9f, knob.getHeight() * 0.9f);
    }

    @Test
    public void tapTogglesAndTheKnobSetsTheBrightness() throws Exception {
        addLight("1", "Desk", 1);
        Activity single = open(Robolectric.buildActivity(SelectActivity.class).setup().get(), "Desk");
        Knob knob = (Knob) single.findViewById(R.id.Single_Knob);
        assertEquals(0, knob.getValue());

        single.findViewById(R.id.Single_IV_On).performClick();
        assertTrue(box.device(1).on);
        // Switching on sets the knob to 4 of its 8 steps; switching off returns it to 0.
        assertEquals(4, knob.getValue());

        knobToMax(knob);
        assertEquals(8, knob.getValue());
        assertEquals(255, box.device(1).pwm[0]);

        single.findViewById(R.id.Single_IV_On).performClick();
        assertFalse(box.device(1).on);
        assertEquals(0, knob.getValue());
    }

    @Test
    public void aGroupGetsGroupCommands() throws Exception {
        Intent group = new Intent().putExtra("IDType", "Group ID").putExtra("Id", "3").putExtra("Name", "G").putExtra("Model", "Group");
        Activity single = Robolectric.buildActivity(SingleActivity.class, group).setup().get();
        single.findViewById(R.id.Single_IV_On).performClick();
        waitFor(() -> box.device(1).on && box.device(2).on);
        single.findViewById(R.id.Single_IV_On).performClick();
        waitFor(() -> !box.device(1).on && !box.device(2).on);
        knobToMax(single.findViewById(R.id.Single_Knob));
        waitFor(() -> box.device(2).pwm[0] == 255);
        // Group 3 gets only group frames, in order: on, off, then brightness FF (255); device 3,
        // outside the group, stays off.
        assertEquals(Arrays.asList("B0310000000", "B0300000000", "C03FF010101"), box.received());
        assertFalse(box.device(3).on);
    }
}
