package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.BrowseTest.day;
import static com.dallavan.callrecorder.BrowseTest.noon;
import static com.dallavan.callrecorder.BrowseTest.row;
import static com.dallavan.callrecorder.BrowseTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;

import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.media.callrecorder.auto.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

public class SelectionTest extends AppTest {
    /** The action mode's title (the selected count), or null when selection mode is off. */
    static String count(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        ActionBarContextView bar = a.findViewById(R.id.action_mode_bar);
        System.out.println("BAR " + bar + " " + (bar == null ? "" : bar.getVisibility() + " " + bar.getTitle()));
        return bar != null && bar.getVisibility() == View.VISIBLE ? bar.getTitle().toString() : null;
    }

    /** Taps the action mode's menu item with the given title. */
    static boolean tapItem(View v, String title) {
        if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tapItem(((ViewGroup) v).getChildAt(i), title)) return true;
        }
        return false;
    }

    static void deleteConfirmed(MainActivity a) {
        assertTrue(tapItem(a.findViewById(R.id.action_mode_bar), "Delete"));
        ((androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void longPressIconSelectAllThenDeleteAfterConfirm() throws Exception {
        addCall("111", null, CallRecord.TYPE_INCOMING, noon(0), false, "111.mp3", new byte[1]);
        CallRecord b = addCall("222", null, CallRecord.TYPE_OUTGOING, noon(0) - 60_000, false, "222.mp3", new byte[1]);
        CallRecord c = addCall("333", null, CallRecord.TYPE_INCOMING, noon(2), false, "333.mp3", new byte[1]);
        MainActivity a = launch(MainFragment.class);
        waitUntil(() -> rows(a, 0).size() == 5);

        row(a, 0, "111").performLongClick();
        assertEquals("1", count(a));
        row(a, 0, "222").findViewById(R.id.icon_container).performClick();
        assertEquals("2", count(a));
        assertTrue(tapItem(a.findViewById(R.id.action_mode_bar), "Select all"));
        assertEquals("3", count(a));
        row(a, 0, "111").performClick();
        assertEquals("2", count(a));

        deleteConfirmed(a);
        waitUntil(() -> rows(a, 0).size() == 2);
        assertEquals(Arrays.asList("Today", "111"), rows(a, 0));
        assertFalse(new File(b.getFilePath()).exists() || new File(c.getFilePath()).exists());
        assertEquals(null, count(a));
    }
}
