/*
 * Covers LightModifyActivity reached from SelectActivity's long-press menu: renaming a saved light
 * and moving it to another group. The group is written to the box and the row rewritten in the
 * app's database; when the box can't be reached, the name is still saved but the group keeps its
 * old value. allRows counts across every IP to prove the existing row is updated, not duplicated.
 */
package com.fenvatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Modifying a saved light. */
public class LightModifyActivityTest extends BoxTest {
    private Activity modify(String name) {
        Activity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        // The long press opens a dialog whose first item leads to the modify screen; the recorded
        // intent is then launched by hand.
        gridButton(select, name).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent intent = shadowOf(select).getNextStartedActivity();
        return Robolectric.buildActivity(LightModifyActivity.class, intent).setup().get();
    }

    /** Every row of rf_module_info, whatever its IP. */
    private static long allRows() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("fenvatra.db").getPath(), null, 0);
        long rows = DatabaseUtils.queryNumEntries(db, "rf_module_info");
        db.close();
        return rows;
    }

    @Test
    public void savesTheNewNameAndGroup() {
        addLight("1", "Desk", 1);
        Activity modify = modify("Desk");
        assertEquals("Single Color", ((EditText) modify.findViewById(R.id.ET_Model_LM)).getText().toString());
        ((EditText) modify.findViewById(R.id.ET_LightName_LM)).setText("Reading");
        // The light was saved in group 1, so five items down the wheel gives group 6.
        dragWheel(modify.findViewById(R.id.WV_GID_LM), 5);
        modify.findViewById(R.id.BTN_Modify_LM).performClick();
        assertEquals("6", box.device(1).gid);
        assertEquals(Arrays.asList("1 6 1 Reading"), lights("127.0.0.1"));
        assertEquals(1, allRows());
    }

    @Test
    public void aRefusedGroupToastsAndKeepsTheOldOne() throws Exception {
        addLight("1", "Desk", 1);
        Activity modify = modify("Desk");
        ((EditText) modify.findViewById(R.id.ET_LightName_LM)).setText("Reading");
        dragWheel(modify.findViewById(R.id.WV_GID_LM), 5);
        // Closing the box before the click makes the group write fail.
        box.close();
        modify.findViewById(R.id.BTN_Modify_LM).performClick();
        assertEquals("GID can't write to lighting device.", ShadowToast.getTextOfLatestToast());
        // The new name is stored while the group stays at 1, still in one row.
        assertEquals(Arrays.asList("1 1 1 Reading"), lights("127.0.0.1"));
        assertEquals(1, allRows());
    }
}
