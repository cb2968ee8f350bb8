/*
 * Robolectric tests of the settings screens. Each choice is checked in shared preferences, and a
 * restart applies the stored language and auto-delete. Excluded numbers are added by hand or from
 * a faked contacts provider, normalized, kept unique as one string with a semicolon after each,
 * and deleted. choose and menu idle the main looper after their click so that posted work is done
 * before the next step.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.callrecorder.core.CallDatabase;
import com.dallavan.callrecorder.fragment.ContactSelectFragment;
import com.dallavan.callrecorder.fragment.ExcludedNumbersFragment;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.fragment.SettingFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.media.callrecorder.auto.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class SettingsTest extends AppTest {
    private void choose(int item) {
        ListView list = dialog().getListView();
        // The view argument is null and the id equals the position.
        list.performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        toolbar().getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapRow(int position) {
        RecyclerView list = current().requireView().findViewById(R.id.recycler_view);
        // The row must be laid out for its holder to be found.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Types a number into the add dialog of the excluded-numbers screen and confirms it. */
    private void addNumber(String number) {
        tap(R.id.btn_action);
        // Entry 0 is hand typing; entry 1 opens the contact picker, as the first test uses.
        choose(0);
        ((EditText) dialog().findViewById(R.id.edit_text)).setText(number);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    private void openExcludedNumbers() {
        launch(MainFragment.class);
        tap(R.id.nav_setting);
        tap(R.id.excluded_numbers);
        waitUntil(() -> current() instanceof ExcludedNumbersFragment);
    }

    @Test
    public void settingsAreStoredAndTheNextStartAppliesLanguageAndAutoDelete() throws Exception {
        // Both calls have the same age, but only 222 is a favourite; after the restart only it and
        // its file remain.
        File old = new File(addCall("111", CallRecord.TYPE_INCOMING, 3, 0, false).getFilePath());
        File fav = new File(addCall("222", CallRecord.TYPE_INCOMING, 3, 0, true).getFilePath());
        launch(MainFragment.class);
        tap(R.id.nav_setting);
        waitUntil(() -> current() instanceof SettingFragment);
        tap(R.id.record_from);
        // The stored value is the index, so entry 2 gives 2.
        choose(2);
        assertEquals(2, prefs().getInt("record_from", 0));
        tap(R.id.show_notification);
        assertTrue(prefs().getBoolean("show_notification", false));
        tap(R.id.language);
        choose(1);
        // The language setting stores the code, de for entry 1, not the index.
        assertEquals("de", prefs().getString("language", null));
        tap(R.id.auto_delete_record);
        choose(1);
        assertEquals(1, prefs().getInt("auto_delete_record", 0));
        tap(R.id.about);
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().endsWith("3.468"));
        dialog().dismiss();

        tap(R.id.excluded_numbers);
        waitUntil(() -> current() instanceof ExcludedNumbersFragment);
        // Spaces are dropped, so 0901 234 is stored as 0901234.
        addNumber("0901 234");
        // The provider is registered before the picker opens, so the picker's query reaches this
        // fake.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContactsProvider());
        tap(R.id.btn_action);
        choose(1);
        waitUntil(() -> current() instanceof ContactSelectFragment
                && ((RecyclerView) current().requireView().findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 1);
        tapRow(0);
        menu(R.id.action_select);
        waitUntil(() -> current() instanceof ExcludedNumbersFragment);
        // Entries keep the order they were added in, and Anna's 09 87 is stored as 0987.
        assertEquals("0901234;0987;", prefs().getString("excluded_numbers", ""));
        tapRow(0);
        menu(R.id.action_select_all);
        menu(R.id.action_delete);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The null default shows that the key remains, holding an empty string.
        assertEquals("", prefs().getString("excluded_numbers", null));

        // Ends the activity so that the next launch starts up again from the stored settings.
        controller.pause().stop().destroy();
        launch(MainFragment.class);
        assertEquals("de", Locale.getDefault().getLanguage());
        List<CallRecord> left = CallDatabase.getInstance(app()).getAllCalls();
        assertEquals(1, left.size());
        // Auto-delete option 1 removed the plain call and its file but kept the favourite.
        assertTrue(left.get(0).isFav());
        assertFalse(old.exists());
        assertTrue(fav.exists());
    }

    @Test
    public void handTypedNumbersAreCheckedNormalizedAndKeptUnique() {
        // The SIM country is set before the screen opens; with vn, +84 becomes a leading 0 below.
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimCountryIso("vn");
        openExcludedNumbers();
        addNumber("  ");
        assertEquals(app().getString(R.string.msg_number_empty), ShadowToast.getTextOfLatestToast());
        addNumber("09-12");
        // Both 09-12 and +84 9a are refused, and the still-empty preference shows neither was
        // stored.
        addNumber("+84 9a");
        assertEquals(app().getString(R.string.msg_incorrect_phone_number_format), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("excluded_numbers", ""));
        addNumber("+84 90 123");
        addNumber("090 123");
        // 090 123 normalizes to the stored 090123, so it is refused as already present.
        assertEquals(app().getString(R.string.msg_exist_number), ShadowToast.getTextOfLatestToast());
        addNumber("0123");
        assertEquals("090123;0123;", prefs().getString("excluded_numbers", ""));
        RecyclerView list = current().requireView().findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());

        tapRow(0); // 0123, which ends the other number
        menu(R.id.action_delete);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // 090123 stays whole even though it ends with the deleted 0123.
        assertEquals("090123;", prefs().getString("excluded_numbers", ""));
    }

    /** The device's contacts: one phone row, answered to every query. */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are named as ContactsContract's display_name, data1 (a phone row's
            // number) and photo_uri, with no photo.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "data1", "photo_uri"});
            cursor.addRow(new Object[]{1, "Anna", "09 87", null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The write calls change nothing and report no rows changed; the tests only read contacts.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
