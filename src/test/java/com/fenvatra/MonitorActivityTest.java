/*
 * Checks that the monitor toggle starts and stops periodic sampling into two chart series. points
 * reads a series' private list by reflection: first the activity field the caller names, then that
 * GraphViewSeries' values list.
 */
package com.fenvatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jjoe64.graphview.GraphViewSeries;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The monitor tab. */
public class MonitorActivityTest extends BoxTest {
    private static int points(Activity monitor, String series) throws Exception {
        Field chart = MonitorActivity.class.getDeclaredField(series);
        chart.setAccessible(true);
        Field values = GraphViewSeries.class.getDeclaredField("values");
        values.setAccessible(true);
        return ((List<?>) values.get(chart.get(monitor))).size();
    }

    @Test
    public void bothChartsGetASampleEvery500msWhileOn() throws Exception {
        Activity monitor = Robolectric.buildActivity(MonitorActivity.class).setup().get();
        monitor.findViewById(R.id.tBTN_Switch_Monitor).performClick();
        // Four points after 1600 ms means one sample on switching on and then one at each of 500,
        // 1000 and 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(4, points(monitor, "currentSeries"));
        assertEquals(4, points(monitor, "voltageSeries"));

        monitor.findViewById(R.id.tBTN_Switch_Monitor).performClick();
        // After switching off, another 1600 ms must leave the count at 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(4, points(monitor, "currentSeries"));
    }
}
