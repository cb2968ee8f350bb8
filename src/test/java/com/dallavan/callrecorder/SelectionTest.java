/*
 * Robolectric tests of multi-selection on the call lists. A long press starts it, and taps on a
 * row's icon, or on the row itself once selection is on, toggle that row. Select all in the action
 * mode bar selects all rows or, with all selected, clears them, and Delete removes rows and their
 * files after an OK. Selection also ends when emptied and on a tab change, and the search screen
 * forgets a deleted selection. The static helpers count, menu and deleteConfirmed drive the action
 * mode bar by its texts and serve SearchHistoryTest too.
 */
package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.BrowseTest.day;
import static com.dallavan.callrecorder.BrowseTest.IN;
import static com.dallavan.callrecorder.BrowseTest.OUT;
import static com.dallavan.callrecorder.BrowseTest.row;
import static com.dallavan.callrecorder.BrowseTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.media.callrecorder.auto.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

public class SelectionTest extends AppTest {
    /** The action mode's title (the selected count), or null when selection mode is off. */
    static String count(MainActivity a) {
        // Idles first so that a posted selection change is applied before the bar is read.
        shadowOf(Looper.getMainLooper()).idle();
        ActionBarContextView bar = a.findViewById(R.id.action_mode_bar);
        // Null covers both a bar that is not in the tree and one left there hidden after the mode
        // ended.
        return bar != null && bar.isShown() ? bar.getTitle().toString() : null;
    }

    /** Taps the action mode's menu item with the given title. */
    static boolean tapItem(View v, String title) {
        // performClick is true only if a click listener ran, so a matching text without one lets
        // the search go on.
        if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tapItem(((ViewGroup) v).getChildAt(i), title)) return true;
        }
        return false;
    }

    static void menu(MainActivity a, String title) {
        // Fails the test when no item with that title took the click.
        assertTrue(tapItem(a.findViewById(R.id.action_mode_bar), title));
    }

    static void deleteConfirmed(MainActivity a) {
        menu(a, "Delete");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // the confirmation's OK
    }

    @Test
    public void longPressIconSelectAllThenDeleteAfterConfirm() throws Exception {
        addCall("111", IN, 0, 0, false);
        CallRecord b = addCall("222", OUT, 0, 1, false);
        CallRecord c = addCall("333", IN, 2, 0, false);
        MainActivity a = launch(MainFragment.class);
        // rows lists day headers together with calls, so three calls on two days give five
        // entries.
        waitUntil(() -> rows(a, 0).size() == 5);

        row(a, "111").performLongClick();
        assertEquals("1", count(a));
        icon(a, "222");
        assertEquals("2", count(a));
        menu(a, "Select all");
        assertEquals("3", count(a));
        // With selection on, tapping the plain row toggles it too: 3 becomes 2, without 111.
        row(a, "111").performClick();
        assertEquals("2", count(a));

        // Deletes 222 and 333; 333's day header goes with its only row.
        deleteConfirmed(a);
        waitUntil(() -> rows(a, 0).size() == 2);
        assertEquals(Arrays.asList("Today", "111"), rows(a, 0));
        assertFalse(new File(b.getFilePath()).exists() || new File(c.getFilePath()).exists());
        assertEquals(null, count(a));
    }

    static void icon(MainActivity a, String name) {
        row(a, name).findViewById(R.id.icon_container).performClick();
    }

    static boolean selected(MainActivity a, String name) {
        // Selection is read from the view: a selected row hides its more button, so anything but
        // VISIBLE counts.
        return row(a, name).findViewById(R.id.btn_more).getVisibility() != View.VISIBLE;
    }

    @Test
    public void selectionEndsWhenEmptiedWhenAllToggledOffAndOnTabChange() throws Exception {
        addCall("111", IN, 0, 0, false);
        addCall("222", OUT, 0, 1, false);
        MainActivity a = launch(MainFragment.class);
        waitUntil(() -> rows(a, 0).size() == 3);
        View refresh = BrowseTest.tabView(a, 0).findViewById(R.id.refresh_layout);

        row(a, "111").performLongClick();
        assertEquals("1", count(a));
        assertFalse(refresh.isEnabled());
        // Removing the only selected row ends selection and re-enables pull to refresh.
        icon(a, "111");
        assertEquals(null, count(a));
        assertTrue(refresh.isEnabled());

        row(a, "222").performLongClick();
        menu(a, "Select all");
        assertEquals("2", count(a));
        // With every row already selected, Select all clears them, which ends selection.
        menu(a, "Select all");
        assertEquals(null, count(a));
        assertFalse(selected(a, "111") || selected(a, "222"));

        row(a, "111").performLongClick();
        // Leaving the tab ends selection, and on return the list reloads without 111 marked.
        BrowseTest.selectTab(a, 1);
        assertEquals(null, count(a));
        BrowseTest.selectTab(a, 0);
        waitUntil(() -> rows(a, 0).size() == 3);
        assertFalse(selected(a, "111"));
    }

    @Test
    @Config(qualifiers = "h640dp")
    public void deletingADaysOnlyRowsDropsItsHeaderAndShiftsTheRest() throws Exception {
        addCall("111", IN, 0, 0, false);
        CallRecord b = addCall("222", OUT, 1, 0, false);
        CallRecord c = addCall("333", OUT, 5, 0, false);
        CallRecord d = addCall("444", IN, 5, 1, false);
        MainActivity a = launch(MainFragment.class);
        waitUntil(() -> rows(a, 0).size() == 7);
        assertEquals(Arrays.asList("Today", "111", day(noon(1)), "222", day(noon(5)), "333", "444"), rows(a, 0));

        row(a, "222").performLongClick();
        icon(a, "444");
        deleteConfirmed(a);
        waitUntil(() -> rows(a, 0).size() == 4);
        // Day 1's header goes with its only row, 222, while day 5 keeps its header for 333, so
        // seven entries become four.
        assertEquals(Arrays.asList("Today", "111", day(noon(5)), "333"), rows(a, 0));
        assertTrue(new File(c.getFilePath()).exists());
        assertFalse(new File(b.getFilePath()).exists() || new File(d.getFilePath()).exists());
    }

    /** The search screen's row (item_call) showing the given number. */
    private View searchRow(String number) {
        // Only attached children are scanned, so a row that is not laid out or has been removed
        // gives null, which the waits below rely on.
        RecyclerView rv = current().getChildFragmentManager().findFragmentById(R.id.content_layout).requireView().findViewById(R.id.rv_call);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.text_phone_number);
            if (t != null && number.equals(t.getText().toString())) return rv.getChildAt(i).findViewById(R.id.item_call);
        }
        return null;
    }

    @Test
    public void searchScreenSelectsAllAndForgetsADeletedSelection() throws Exception {
        MainActivity a = launch(MainFragment.class); // the splash names rows from contacts, so they come after
        CallRecord kept = addCall("111", "Anna", IN, noon(0), false, "111.mp3", new byte[1]);
        CallRecord gone = addCall("222", "Anna", IN, noon(0) - 60_000, false, "222.mp3", new byte[1]);
        // Robolectric's player must know a data source before opening it; this gives 111's file a
        // 100000 ms duration and no preparation delay for the playback at the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(kept.getFilePath()), new ShadowMediaPlayer.MediaInfo(100_000, 0));
        SearchView searchView = openSearch();
        waitUntil(() -> !((SwipeRefreshLayout) current().requireView().findViewById(R.id.refresh_layout)).isRefreshing());
        searchView.setQuery("Anna", false);
        waitUntil(() -> searchRow("111") != null && searchRow("222") != null);

        searchRow("222").performLongClick();
        assertEquals("1", count(a));
        menu(a, "Select all");
        assertEquals("2", count(a));
        // Tapping a selected row deselects it, leaving only 222.
        searchRow("111").performClick();
        assertEquals("1", count(a));

        deleteConfirmed(a);
        waitUntil(() -> searchRow("222") == null);
        assertFalse(new File(gone.getFilePath()).exists());
        // With selection over, tapping 111 opens the player dialog instead of selecting the row.
        searchRow("111").performClick();
        assertEquals(null, count(a));
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_play_pause) != null);
    }
}
