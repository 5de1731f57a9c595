/*
 * Exercises ButtonWidget as an app widget: broadcasts named after its buttons toggle a group of
 * lights on the box, asynchronously, and the button's image switches between on and off icons.
 * Widget state is read back by fetching the view from Robolectric's AppWidgetManager shadow again
 * after each change.
 */
package com.fenvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home-screen widget. */
public class ButtonWidgetTest extends BoxTest {
    /**
     * Tells icons apart by the drawable resource the image view was created from.
     */
    private int icon(View widget, int button) {
        return shadowOf(((ImageView) widget.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aClickTogglesItsGroupAndItsIcon() throws Exception {
        // btnSts is static and outlives a test, so it is reset to six cleared flags before the
        // widget is created.
        ButtonWidget.btnSts = new boolean[6];
        Application app = RuntimeEnvironment.getApplication();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ButtonWidget.class, R.layout.activity_widget);

        app.sendBroadcast(new Intent("BTN3"));
        // Waits for the first light, then checks the rest: devices 1 and 2 are in group 3 and
        // device 3 is not, so only the first two switch.
        waitFor(() -> box.device(1).on);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertTrue(box.device(2).on);
        assertFalse(box.device(3).on);
        assertEquals(R.drawable.son_3, icon(widget, R.id.BTN3));

        app.sendBroadcast(new Intent("BTN3"));
        waitFor(() -> !box.device(1).on);
        assertEquals(R.drawable.soff_3, icon(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id), R.id.BTN3));

        // An update for this widget id redraws every button; with group 3 back off, all six must
        // show their off icons.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        idle();
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        int[] buttons = {R.id.BTN1, R.id.BTN2, R.id.BTN3, R.id.BTN4, R.id.BTN5, R.id.BTN6};
        int[] off = {R.drawable.soff_1, R.drawable.soff_2, R.drawable.soff_3, R.drawable.soff_4, R.drawable.soff_5, R.drawable.soff_6};
        for (int i = 0; i < 6; i++) {
            assertEquals(off[i], icon(widget, buttons[i]));
        }
    }

    @Test
    public void boxDownToasts() throws Exception {
        // Closing the box first makes the connection fail, which the widget reports by a toast
        // naming the box address.
        box.close();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("BTN1"));
        waitFor(() -> "Wifi-Box(127.0.0.1) connect fail.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
