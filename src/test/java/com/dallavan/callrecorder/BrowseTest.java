/*
 * Robolectric tests of the main screen's four call-list tabs. Records are seeded through addCall
 * and the activity is launched on MainFragment. The shown rows are then read back as text through
 * rows(), which takes each RecyclerView child's header label or else its name text. Each test
 * waits until the row count matches before comparing whole lists. pull() fakes the
 * swipe-to-refresh gesture, and row(), rows() and selectTab() are also used by PlayTest.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.google.android.material.tabs.TabLayout;
import com.media.callrecorder.auto.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BrowseTest extends AppTest {
    /**
     * Short names for the two record types, also imported by PlayTest.
     */
    static final int IN = CallRecord.TYPE_INCOMING, OUT = CallRecord.TYPE_OUTGOING;

    /**
     * Formats a time as the expected label of a date header in the default locale, so the
     * expectations follow whatever locale the test runs under.
     */
    static String day(long at) {
        return new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(new Date(at));
    }

    /**
     * Finds MainFragment in main_layout and returns the root view of the calls fragment for the
     * given tab index; requireView throws if that fragment has no view yet.
     */
    static View tabView(MainActivity a, int tab) {
        return ((MainFragment) a.getSupportFragmentManager().findFragmentById(R.id.main_layout))
                .getCallsFragment(tab).requireView();
    }

    /** The shown rows of a tab, top to bottom: header labels and row names. */
    static List<String> rows(MainActivity a, int tab) {
        // Only attached children are read, so rows scrolled out of view are missing from the
        // result; the h1500dp qualifier in the second test gives room for all 13.
        RecyclerView rv = tabView(a, tab).findViewById(R.id.rv_call);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            TextView t = v.findViewById(R.id.section_text);
            // A child with section_text is a header; any other child is read as a call row through
            // text_people_name.
            out.add((t != null ? t : (TextView) v.findViewById(R.id.text_people_name)).getText().toString());
        }
        return out;
    }

    /** The row (item_call) showing the given name in the first tab. */
    static View row(MainActivity a, String name) {
        RecyclerView rv = tabView(a, 0).findViewById(R.id.rv_call);
        // The name's position in rows() is also its child index, because both walk the same
        // children in order.
        return rv.getChildAt(rows(a, 0).indexOf(name)).findViewById(R.id.item_call);
    }

    /**
     * Clicks the tab's own view, as a tap would, so the tab's fragment gets a view that can be
     * read.
     */
    static void selectTab(MainActivity a, int tab) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(tab).view.performClick();
    }

    /** Drags the list down; Robolectric never draws, so the spinner's animation end, which runs the refresh, is called. */
    static void pull(ViewGroup v) throws Exception {
        // All five events share one down time, so they form a single gesture.
        long t = SystemClock.uptimeMillis();
        int[] ys = {10, 60, 400, 800, 800}; // down, three moves, up
        for (int i = 0; i < 5; i++) {
            // Action codes 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE; x stays at 100
            // while y goes from 10 to 800, a 790 pixel drag downward.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? 0 : i == 4 ? 1 : 2, 100, ys[i], 0));
        }
        // onAnimationEnd is protected on View, so reflection with setAccessible is needed to call
        // it.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(v.getChildAt(1)); // the spinner
    }

    @Test
    public void fourTabsShowRowsUnderDateHeadersAndDropMissingFiles() throws Exception {
        // The third argument is a day offset: 0 puts 111 under Today, and 2 puts 222 and 333 under
        // the header for noon(2).
        addCall("111", IN, 0, 0, false);
        addCall("222", OUT, 2, 0, false);
        CallRecord gone = addCall("333", OUT, 2, 60, false);
        MainActivity a = launch(MainFragment.class);
        // Two headers and three calls in the first tab.
        waitUntil(() -> rows(a, 0).size() == 5);
        assertEquals(Arrays.asList("Today", "111", day(noon(2)), "222", "333"), rows(a, 0));
        assertEquals(Arrays.asList("Today", "111"), rows(a, 1));
        // Tab 2 is selected first so that its list is laid out before it is read.
        selectTab(a, 2);
        waitUntil(() -> rows(a, 2).size() == 3);
        assertEquals(Arrays.asList(day(noon(2)), "222", "333"), rows(a, 2));

        // Deleting the file before the refresh checks that the reload drops a record whose file is
        // gone.
        new File(gone.getFilePath()).delete();
        pull(tabView(a, 2).findViewById(R.id.refresh_layout));
        waitUntil(() -> rows(a, 2).size() == 2);
        assertEquals(Arrays.asList(day(noon(2)), "222"), rows(a, 2));

        // Tab 3 lists favourites; none are set here, so its empty-state text shows.
        selectTab(a, 3);
        TextView empty = tabView(a, 3).findViewById(R.id.text_no_record);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No favourite recordings", empty.getText().toString());
    }

    @Test
    @Config(qualifiers = "h1500dp")
    public void onlyTodaysRunIsTodayAndRowsPastTheAdSlotKeepTheirHeaders() throws Exception {
        for (int i = 0; i < 9; i++) { // days 0 0 1 1 1 2 2 2 3; favourites 103 and 106
            // (i + 1) / 3 gives the day offsets, e.g. i = 2 gives 3 / 3 = 1; favourites are i = 3
            // and 6.
            addCall("10" + i, i % 2 == 0 ? IN : OUT, (i + 1) / 3, i, i == 3 || i == 6);
        }
        MainActivity a = launch(MainFragment.class);
        // Nine rows plus four headers give 13; only day 0 is labelled Today, and days 1 to 3 get
        // date labels.
        waitUntil(() -> rows(a, 0).size() == 13);
        assertEquals(Arrays.asList("Today", "100", "101", day(noon(1)), "102", "103", "104",
                day(noon(2)), "105", "106", "107", day(noon(3)), "108"), rows(a, 0));
        selectTab(a, 3);
        // Favourites 103 (day 1) and 106 (day 2) each get their own date header.
        waitUntil(() -> rows(a, 3).size() == 4);
        assertEquals(Arrays.asList(day(noon(1)), "103", day(noon(2)), "106"), rows(a, 3));
    }
}
