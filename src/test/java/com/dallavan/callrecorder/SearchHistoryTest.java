/*
 * Robolectric tests of call search, of the per-number history opened from a row's action sheet,
 * and of selection on that history. record stores each call one millisecond older than the last.
 * shown waits until the list's SwipeRefreshLayout stops refreshing, then reads the phone-number
 * texts in tree order, and search types a query and reads the results. The tests cover matching by
 * name, number, case and marks, the blank-query message, a superseded load, calling from history
 * and deleting there.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dallavan.callrecorder.core.CallDatabase;
import com.dallavan.callrecorder.fragment.CallActionSheet;
import com.dallavan.callrecorder.fragment.CallHistoryFragment;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.media.callrecorder.auto.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchHistoryTest extends AppTest {
    /**
     * Post-decrement hands out the current value and then lowers it, so calls recorded in order
     * get times t, t-1, t-2.
     */
    private long time = System.currentTimeMillis();

    private void record(String number, String name) throws IOException {
        // Putting number plus time in the file name keeps two calls from one number apart, for
        // example 0901111111_t.mp3 and 0901111111_(t-2).mp3 in the history test.
        addCall(number, name, CallRecord.TYPE_INCOMING, time, false, number + "_" + time-- + ".mp3", new byte[0]);
    }

    /** Texts of the views with this id under root, in layout order. */
    private static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // The parent is read before its children, so results follow tree order; only TextViews
        // with the id are read.
        if (root.getId() == id && root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        }
        return out;
    }

    /** Numbers the list shows once its load has finished. */
    private static List<String> shown(Fragment list) {
        // The list counts as loaded once refreshing has stopped; reading earlier could show rows
        // from the previous load.
        waitUntil(() -> !((SwipeRefreshLayout) list.requireView().findViewById(R.id.refresh_layout)).isRefreshing());
        return texts(list.requireView(), R.id.text_phone_number);
    }

    private List<String> search(SearchView searchView, String query) {
        // Passing false types the text without submitting it, so the text change alone must start
        // the search.
        searchView.setQuery(query, false);
        return shown(current().getChildFragmentManager().findFragmentById(R.id.content_layout));
    }

    @Test
    public void searchFindsByNameByNumberAndByNameWithoutDiacritics() throws IOException {
        launch(MainFragment.class);
        record("0901111111", "Đặng Văn Lâm");
        record("0902222222", "Nguyễn Hà");
        SearchView searchView = openSearch();
        assertEquals(Arrays.asList("0902222222"), search(searchView, "Nguyễn"));
        assertEquals(Arrays.asList("0901111111"), search(searchView, "0901"));
        // The query has no capitals, tone marks or stroke on Đ, yet Đặng Văn Lâm is found.
        assertEquals(Arrays.asList("0901111111"), search(searchView, "dang van"));

        // Typing on before a load has run: the load given up must not stop the one for the new text.
        List<Runnable> held = new ArrayList<>();
        // From here AsyncTask work goes into held instead of running, so both loads below wait.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        searchView.setQuery("090", false);
        searchView.setQuery("0902", false);
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the 090 load before the 0902 one; 090 matches both numbers, so two rows would mean
        // the older result was kept.
        held.forEach(Runnable::run);
        assertEquals(Arrays.asList("0902222222"), shown(current().getChildFragmentManager().findFragmentById(R.id.content_layout)));
    }

    @Test
    public void searchIgnoresCaseAndMarksAlsoForRenamedRowsAndBlankFindsNothing() throws IOException {
        launch(MainFragment.class);
        record("0903333333", "Đỗ Thị Ưng");
        record("Incoming", null);
        CallDatabase db = CallDatabase.getInstance(app());
        CallRecord placeholder = db.searchCalls("Incoming").get(0);
        placeholder.setPeopleName("Bùi Lệ");
        db.updateCall(placeholder); // as the rename dialog stores the new name
        SearchView searchView = openSearch();
        assertEquals(Arrays.asList("0903333333"), search(searchView, "DO THI UNG"));
        // The row is found by the name stored through updateCall, typed without marks.
        assertEquals(Arrays.asList("Incoming"), search(searchView, "bui le"));
        // For a blank query only the screen's empty text is checked, and it must give the
        // not-found message.
        search(searchView, " ");
        TextView empty = current().requireView().findViewById(R.id.text_no_record);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app().getString(R.string.msg_not_found_call_record), empty.getText().toString());
    }

    @Test
    public void historyFromActionSheetListsOneNumberAndCallsIt() throws IOException {
        record("0901111111", null);
        record("0902222222", null);
        record("0901111111", null);
        launch(MainFragment.class);
        Fragment all = ((MainFragment) current()).getCallsFragment(0);
        waitUntil(() -> all.getView() != null && texts(all.getView(), R.id.text_phone_number).size() == 3);
        // findViewById returns the first btn_more in the tree, so the sheet is for the top row,
        // which the call intent shows is 0901111111.
        all.requireView().findViewById(R.id.btn_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CallActionSheet sheet = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof CallActionSheet) sheet = (CallActionSheet) f;
        }
        sheet.requireDialog().findViewById(R.id.action_history).performClick();
        waitUntil(() -> current() instanceof CallHistoryFragment
                && current().getChildFragmentManager().findFragmentById(R.id.content_layout) != null);
        assertEquals(Arrays.asList("0901111111", "0901111111"),
                shown(current().getChildFragmentManager().findFragmentById(R.id.content_layout)));

        toolbar().getMenu().performIdentifierAction(R.id.action_call, 0);
        Intent call = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0901111111", call.getDataString());

        // Selection there: long press, select all, delete after confirmation; pull to refresh waits.
        MainActivity a = controller.get();
        Fragment list = current().getChildFragmentManager().findFragmentById(R.id.content_layout);
        View refresh = list.requireView().findViewById(R.id.refresh_layout);
        ((RecyclerView) list.requireView().findViewById(R.id.rv_call)).getChildAt(1).findViewById(R.id.item_call).performLongClick();
        assertEquals("1", SelectionTest.count(a));
        // Pull to refresh is off during selection and back on once it ends.
        assertFalse(refresh.isEnabled());
        SelectionTest.menu(a, "Select all");
        assertEquals("2", SelectionTest.count(a));
        SelectionTest.deleteConfirmed(a);
        waitUntil(() -> list.requireView().findViewById(R.id.text_no_record).getVisibility() == View.VISIBLE);
        // Only the 0902222222 call remains after both 0901111111 rows are deleted.
        assertEquals("0902222222", CallDatabase.getInstance(app()).getAllCalls().get(0).getPhoneNumber());
        assertEquals(null, SelectionTest.count(a));
        assertTrue(refresh.isEnabled());
    }
}
