/*
 * JUnit base run under Robolectric: each test gets a new WifiBox listening locally on port 5000
 * and an empty PhoneWifi scan list, and the box is closed afterwards, so a test may close it early
 * to make the box unreachable. The helpers cover repeated steps: reading saved lights straight
 * from the app's SQLite file, filtering commands the box received, running the main looper until
 * other threads' work lands, synthesizing touches and wheel drags, adding lights through
 * LightSetActivity, and launching the screen a grid button leads to.
 */
package com.fenvatra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import wifibox.WifiBox;

/**
 * Base of the tests that reach the WiFi box stand-in, serving on 127.0.0.1 at the app's port with
 * a single light (01, group 3), a dual (02, group 3), an RGBW (03) and a plug (0A).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BoxTest {
    protected WifiBox box;

    @Before
    public void startBox() throws Exception {
        // Created fresh before every test, so no device state from one test's commands carries
        // into the next.
        box = new WifiBox(InetAddress.getByName("127.0.0.1"), 5000, "01:1:3", "02:4:3", "03:5", "0A:6");
        // scan is static, so it is reset here; otherwise results from an earlier test would leak
        // into the next.
        PhoneWifi.scan = new ArrayList<ScanResult>();
    }

    @After
    public void stopBox() throws Exception {
        box.close();
    }

    /** The rows of rf_module_info for this box IP, as "hid gid model remark", in insert order. */
    protected static List<String> lights(String ip) {
        List<String> rows = new ArrayList<String>();
        // Opened by file path with flags 0 (read-write), independent of the app's own database
        // handle; the cursor and database are closed before returning.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("fenvatra.db").getPath(), null, 0);
        // Ordering by idx is what lets tests compare whole lists or pick a row with get(1).
        Cursor cursor = db.rawQuery("select hid, gid, model, remark from rf_module_info where ip=? order by idx", new String[]{ip});
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getString(3));
        }
        cursor.close();
        db.close();
        return rows;
    }

    /** The commands the box took whose bodies start so. */
    protected List<String> sent(String prefix) {
        List<String> bodies = new ArrayList<String>();
        for (String body : box.received()) {
            if (body.startsWith(prefix)) {
                bodies.add(body);
            }
        }
        return bodies;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, for work that other threads post. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds of wall time, failing with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the tasks already queued on the paused main looper, so results posted by
            // background threads are visible before the condition is checked.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The pause lets other threads make progress and post between polls.
            Thread.sleep(20);
        }
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and no meta state is set; the event is
        // recycled after dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger down and up at one point. */
    protected static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Drags a wheel by a number of items: positive moves to the next ones. */
    protected static void dragWheel(View wheel, int items) {
        // Each item counts as a third of the wheel's height plus one pixel, and dragging toward
        // smaller y moves to later items. On a 300 px wheel, 2 items drags from y 150 to 150 - 2 *
        // 101 = -52.
        float step = wheel.getHeight() / 3f, from = wheel.getHeight() / 2f;
        touch(wheel, MotionEvent.ACTION_DOWN, 5, from);
        touch(wheel, MotionEvent.ACTION_MOVE, 5, from - items * (step + 1));
        touch(wheel, MotionEvent.ACTION_UP, 5, from - items * (step + 1));
    }

    /** Saves a light for the current box IP through LightSetActivity's Add, with a typed HID. */
    protected static void addLight(String hid, String name, int model) {
        addTyped(Robolectric.buildActivity(LightSetActivity.class).setup().get(), hid, name, model);
    }

    /** Types a light into an open LightSetActivity and taps its Add. */
    protected static void addTyped(Activity set, String hid, String name, int model) {
        ((EditText) set.findViewById(R.id.ET_HID_LS)).setText(hid);
        ((EditText) set.findViewById(R.id.ET_LightName_LS)).setText(name);
        ((Spinner) set.findViewById(R.id.SP_Model_LS)).setSelection(model);
        // model is a spinner position, not a model code: 1 shows as "Single Color" and 6 as "AC
        // Plug". The click saves whatever the three fields hold at that moment.
        set.findViewById(R.id.BTN_Add_LS).performClick();
    }

    /** The grid button of SelectActivity that shows this text. */
    protected static Button gridButton(Activity select, String text) {
        // Only the grid's current children are searched, so the button must already be laid out; a
        // missing one fails the test.
        ViewGroup grid = (GridView) select.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Button button = (Button) grid.getChildAt(i);
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Taps a light's grid button and returns the screen that SelectActivity opens for it. */
    protected static Activity open(Activity select, String text) throws InterruptedException {
        gridButton(select, text).performClick();
        // getNextStartedActivity consumes what it returns, so the lambda keeps the first non-null
        // intent in this one-element array instead of asking again.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(select).getNextStartedActivity()) != null);
        // Robolectric records the start without launching it, so the intent is replayed into a
        // freshly built activity of its target class.
        return Robolectric.buildActivity(classOf(started[0]), started[0]).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Needs an explicit intent, since the class comes from the component name; an unknown
            // class fails the test.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
