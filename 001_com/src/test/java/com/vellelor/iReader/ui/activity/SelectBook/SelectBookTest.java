package com.vellelor.iReader.ui.activity.SelectBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.read.edu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Picking built-in books: the pupil picks a category, the choice is kept and the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class SelectBookTest {

    @Test
    public void pickedCategoryIsKeptAndScreenCloses() throws Exception {
        SelectBookActivity screen = Robolectric.buildActivity(SelectBookActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.layout_category_girl).performClick();
        Thread.sleep(600); // the select button ignores a tap that follows another too quickly
        screen.findViewById(R.id.btn_select).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SelectCategoryFragment.TYPE_GIRL, SPHelperTemp.getInstance().getInt("uploadSendBookData", 0));
        assertTrue(screen.isFinishing());
        assertEquals("14091953", SPHelper.getInstance().getString("iReader_version", ""));
    }
}
