/*
 * Robolectric tests of the action sheet behind a call row's more button on the main screen. Each
 * test stores calls through addCall, launches MainActivity onto MainFragment and drives the sheet
 * through act. It then checks the database, the list, toasts, dialogs and started intents. act
 * waits through the main looper for the row to be bound, for the sheet to show and, after the tap,
 * for it to close. Header rows come before calls, as the layout noted in the delete test shows, so
 * a lone call sits at position 1.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.callrecorder.core.CallDatabase;
import com.dallavan.callrecorder.fragment.CallHistoryFragment;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.media.callrecorder.auto.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

public class ActionSheetTest extends AppTest {
    private CallDatabase db;
    private MainActivity activity;

    @Before
    public void openDatabase() {
        // JUnit runs AppTest's @Before first, so this is the instance created after the reset
        // there.
        db = CallDatabase.getInstance(app());
    }

    private RecyclerView list() {
        // The list on the first page of the main screen.
        Fragment page = ((MainFragment) current()).getCallsFragment(0);
        return page.requireView().findViewById(R.id.rv_call);
    }

    /** Taps the more button of the list row at the given adapter position, then the sheet's item. */
    private Dialog act(int position, int item) {
        RecyclerView rv = list();
        // The list fills and lays out after launch, so both the item count and a bound view holder
        // are awaited.
        waitUntil(() -> rv.getAdapter().getItemCount() > position
                && rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_more).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        View view = sheet.findViewById(item);
        // A hidden action fails here instead of being clicked unseen.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        waitUntil(() -> !sheet.isShowing());
        // The closed sheet is returned so callers can check which items it hid.
        return sheet;
    }

    private void start() {
        activity = launch(MainFragment.class);
    }

    @Test
    public void favouriteAndNoteAreStored() throws IOException {
        // Today at noon, not a favourite.
        int id = addCall("0901234567", CallRecord.TYPE_INCOMING, 0, 0, false).getId();
        start();
        act(1, R.id.action_add_to_fav);
        assertTrue(db.getCallById(id).isFav());
        assertEquals(activity.getString(R.string.action_add_to_favorites_list), ShadowToast.getTextOfLatestToast());
        // A second tap on the same item removes the favourite.
        act(1, R.id.action_add_to_fav);
        assertFalse(db.getCallById(id).isFav());

        act(1, R.id.action_edit);
        ((EditText) dialog().findViewById(R.id.edit_text)).setText(" call back monday ");
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("call back monday", db.getCallById(id).getNote());
    }

    @Test
    public void renamePlaceholderRow() throws IOException {
        // A placeholder number as stored for calls without one: the sheet hides call and history
        // but offers rename.
        int id = addCall("Incoming", CallRecord.TYPE_INCOMING, 0, 0, false).getId();
        start();
        Dialog sheet = act(1, R.id.action_rename);
        assertEquals(View.GONE, sheet.findViewById(R.id.action_call).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.action_history).getVisibility());
        ((EditText) dialog().findViewById(R.id.edit_text)).setText("Anna");
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Anna", db.getCallById(id).getPeopleName());
        // The shown row carries the new name without a relaunch.
        assertEquals("Anna", ((TextView) list().findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.text_people_name)).getText().toString());
    }

    @Test
    public void renameKeepsFavouriteAndNameIsFoundWithoutDiacritics() throws IOException {
        int id = addCall("Outgoing", CallRecord.TYPE_INCOMING, 0, 0, false).getId();
        start();
        act(1, R.id.action_add_to_fav);
        act(1, R.id.action_rename);
        ((EditText) dialog().findViewById(R.id.edit_text)).setText("Đặng Mai");
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(db.getCallById(id).isFav());
        // "Dang" finds the row named "Đặng Mai".
        assertEquals(1, db.searchCalls("Dang").size());
    }

    @Test
    public void intentsDetailsAndHistory() throws IOException {
        int id = addCall("0901234567", CallRecord.TYPE_INCOMING, 0, 0, false).getId();
        start();
        File file = new File(db.getCallById(id).getFilePath());

        Dialog sheet = act(1, R.id.action_share);
        // A row with a real number has no rename action.
        assertEquals(View.GONE, sheet.findViewById(R.id.action_rename).getVisibility());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file goes out as a content URI of this authority, wrapped in a chooser.
        assertEquals("com.media.callrecorder.auto.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(file.getName()));

        act(1, R.id.action_call);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call action dials the stored number directly.
        assertEquals("tel:0901234567", call.getDataString());

        act(1, R.id.action_add_to_contact);
        // Adding to contacts is started for a result, with the number in the insert extra.
        assertEquals("0901234567", shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));

        act(1, R.id.action_detail);
        assertTrue(dialog().isShowing());
        // The detail dialog's text includes the file's path.
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()
                .contains(file.getPath()));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        act(1, R.id.action_history);
        waitUntil(() -> current() instanceof CallHistoryFragment);
    }

    @Test
    public void deleteRemovesTheChosenRowAndItsFile() throws IOException {
        int keep = addCall("0901234567", CallRecord.TYPE_INCOMING, 0, 0, false).getId();
        // Days 0, 2 and 3 back give each call its own header.
        int gone = addCall("0907654321", CallRecord.TYPE_INCOMING, 2, 0, false).getId();
        int last = addCall("0911111111", CallRecord.TYPE_INCOMING, 3, 0, false).getId();
        File file = new File(db.getCallById(gone).getFilePath());
        start();
        // list: header, keep, header, gone, header, last
        act(3, R.id.action_delete);
        // Cancel keeps both the row and the file.
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(file.exists());
        act(3, R.id.action_delete);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertEquals(2, db.getAllCalls().size());
        RecyclerView rv = list();
        // Header, keep, header, last.
        assertEquals(4, rv.getAdapter().getItemCount());
        waitUntil(() -> rv.findViewHolderForAdapterPosition(3) != null);
        // The last call moved up into the deleted row's place.
        assertEquals("0911111111", ((TextView) rv.findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.text_people_name)).getText().toString());
        assertNotNull(db.getCallById(keep));
        assertNotNull(db.getCallById(last));
    }
}
