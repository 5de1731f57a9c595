package com.fenvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SelectActivityTest extends BoxTest {
    @Test
    public void gridShowsSavedLightsAndTheAllGroup() {
        addLight("1", "Desk", 1);
        Activity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        GridView grid = (GridView) select.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        assertNotNull(gridButton(select, "Desk"));
        assertNotNull(gridButton(select, "All"));
        assertNotNull(select.findViewById(R.id.Select_BTN_Add));
    }
}
