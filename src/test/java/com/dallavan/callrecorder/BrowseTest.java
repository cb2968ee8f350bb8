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

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BrowseTest extends AppTest {
    static final long DAY = 86_400_000L;

    /** Today at noon, minus the given days. */
    static long noon(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c.getTimeInMillis() - daysAgo * DAY;
    }

    static String day(long at) {
        return new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(new Date(at));
    }

    static View tabView(MainActivity a, int tab) {
        return ((MainFragment) a.getSupportFragmentManager().findFragmentById(R.id.main_layout))
                .getCallsFragment(tab).requireView();
    }

    /** The shown rows of a tab, top to bottom: header labels and row names. */
    static List<String> rows(MainActivity a, int tab) {
        RecyclerView rv = tabView(a, tab).findViewById(R.id.rv_call);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            TextView t = v.findViewById(R.id.section_text);
            out.add((t != null ? t : (TextView) v.findViewById(R.id.text_people_name)).getText().toString());
        }
        return out;
    }

    /** The row (item_call) showing the given name in a tab. */
    static View row(MainActivity a, int tab, String name) {
        RecyclerView rv = tabView(a, tab).findViewById(R.id.rv_call);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.text_people_name);
            if (t != null && t.getText().toString().equals(name)) return rv.getChildAt(i).findViewById(R.id.item_call);
        }
        throw new AssertionError(name + " not shown");
    }

    static void selectTab(MainActivity a, int tab) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(tab).view.performClick();
    }

    /** Drags the list down; Robolectric never draws, so the spinner's animation end (which runs the refresh) is called. */
    static void pull(ViewGroup v) throws Exception {
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 60, 400, 800, 800};
        for (int i = 0; i < ys.length; i++) {
            int act = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, act, 100, ys[i], 0));
        }
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(v.getChildAt(1)); // the spinner
    }

    @Test
    public void fourTabsShowRowsUnderDateHeadersAndDropMissingFiles() throws Exception {
        addCall("111", null, CallRecord.TYPE_INCOMING, noon(0), false, "111.mp3", new byte[1]);
        addCall("222", null, CallRecord.TYPE_OUTGOING, noon(2), false, "222.mp3", new byte[1]);
        CallRecord gone = addCall("333", null, CallRecord.TYPE_OUTGOING, noon(2) - 3_600_000, false, "333.mp3", new byte[1]);
        MainActivity a = launch(MainFragment.class);
        waitUntil(() -> rows(a, 0).size() == 5);
        assertEquals(Arrays.asList("Today", "111", day(noon(2)), "222", "333"), rows(a, 0));
        assertEquals(Arrays.asList("Today", "111"), rows(a, 1));
        selectTab(a, 2);
        waitUntil(() -> rows(a, 2).size() == 3);
        assertEquals(Arrays.asList(day(noon(2)), "222", "333"), rows(a, 2));

        new File(gone.getFilePath()).delete();
        pull(tabView(a, 2).findViewById(R.id.refresh_layout));
        waitUntil(() -> rows(a, 2).size() == 2);
        assertEquals(Arrays.asList(day(noon(2)), "222"), rows(a, 2));

        selectTab(a, 3);
        waitUntil(() -> tabView(a, 3).findViewById(R.id.text_no_record).getVisibility() == View.VISIBLE);
        assertEquals("No favourite recordings", ((TextView) tabView(a, 3).findViewById(R.id.text_no_record)).getText().toString());
    }
}
