package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.core.CallDatabase;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.google.android.material.tabs.TabLayout;
import com.media.callrecorder.auto.R;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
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

    /** CallDatabase keeps one instance per process; each test gets its own store, so a fresh one. */
    @Before
    public void freshDatabase() throws Exception {
        Field f = CallDatabase.class.getDeclaredField("_instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Today at noon, minus the given days. */
    static long noon(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c.getTimeInMillis() - daysAgo * DAY;
    }

    static String day(long at) {
        return new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(new Date(at));
    }

    /** Writes a recording file into the store path and its row through CallDatabase. */
    static CallRecord addCall(Context c, String number, int type, long at, boolean fav) throws IOException {
        File f = new File(AppUtils.getStorePath(c), number + ".mp3");
        f.createNewFile();
        CallRecord r = new CallRecord(number, null, type, at, "", fav, f.getPath(), 65_000,
                new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(at)));
        r.setId((int) CallDatabase.getInstance(c).insertCall(r));
        return r;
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
        end.invoke(v.getChildAt(0));
    }

    @Test
    public void fourTabsShowRowsUnderDateHeadersAndDropMissingFiles() throws Exception {
        addCall(app(), "111", CallRecord.TYPE_INCOMING, noon(0), false);
        addCall(app(), "222", CallRecord.TYPE_OUTGOING, noon(2), false);
        CallRecord gone = addCall(app(), "333", CallRecord.TYPE_OUTGOING, noon(2) - 3_600_000, false);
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
