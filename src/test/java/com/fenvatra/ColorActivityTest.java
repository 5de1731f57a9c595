/*
 * Checks that ColorActivity sends the picked wheel colour to an RGBW light as four channel values
 * scaled by its knob, and that a group entry sends nothing. The knob is turned to max first with
 * SingleActivityTest's helper, which alone leaves the light at 255 on the fourth channel.
 */
package com.fenvatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The colour screen. */
public class ColorActivityTest extends BoxTest {
    @Test
    public void pickedColourGoesOutScaledByTheKnob() throws Exception {
        addLight("3", "Lamp", 5);
        Activity color = open(Robolectric.buildActivity(SelectActivity.class).setup().get(), "Lamp");
        View picker = color.findViewById(R.id.Color_CP);
        SingleActivityTest.knobToMax(color.findViewById(R.id.Color_Knob));
        assertArrayEquals(new int[]{0, 0, 0, 255}, box.device(3).pwm);

        // The right edge at mid height is hue 0 at full saturation, pure red, so only the first
        // channel is driven.
        tap(picker, picker.getWidth(), picker.getHeight() / 2f);
        assertArrayEquals(new int[]{255, 0, 0, 0}, box.device(3).pwm);

        // The centre has no saturation, white, which goes out on the fourth channel alone rather
        // than as equal red, green and blue.
        tap(picker, picker.getWidth() / 2f, picker.getHeight() / 2f);
        assertArrayEquals(new int[]{0, 0, 0, 255}, box.device(3).pwm);
    }

    @Test
    public void aGroupSendsNothing() {
        // Built straight from extras, so no saved light row is needed.
        Intent group = new Intent().putExtra("IDType", "Group ID").putExtra("Id", "15").putExtra("Name", "All").putExtra("Model", "Group");
        Activity color = Robolectric.buildActivity(ColorActivity.class, group).setup().get();
        View picker = color.findViewById(R.id.Color_CP);
        SingleActivityTest.knobToMax(color.findViewById(R.id.Color_Knob));
        tap(picker, picker.getWidth(), picker.getHeight() / 2f);
        assertEquals(0, box.received().size());
    }
}
