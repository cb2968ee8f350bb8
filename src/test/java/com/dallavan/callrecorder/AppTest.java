package com.dallavan.callrecorder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.core.CallDatabase;
import com.dallavan.callrecorder.fragment.SearchFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.media.callrecorder.auto.R;

import org.junit.Before;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** Launches MainActivity as the app is started, with its permissions granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;

    /** CallDatabase keeps one instance per process; each test has its own store, so a fresh one. */
    @Before
    public void freshDatabase() throws Exception {
        Field instance = CallDatabase.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Writes a recording file (with the given bytes) into the store path and its row through CallDatabase. */
    protected CallRecord addCall(String number, String name, int type, long at, boolean fav, String fileName, byte[] data)
            throws IOException {
        File file = new File(AppUtils.getStorePath(app()), fileName);
        java.nio.file.Files.write(file.toPath(), data);
        CallRecord record = new CallRecord(number, name, type, at, "", fav, file.getPath(), 65_000,
                new SimpleDateFormat("yyyyMMdd").format(new Date(at)));
        record.setId((int) CallDatabase.getInstance(app()).insertCall(record));
        return record;
    }

    /** Today at noon, minus the given days. */
    static long noon(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c.getTimeInMillis() - daysAgo * 86_400_000L;
    }

    /** A recording named by its number, at noon daysAgo days back less min minutes. */
    protected CallRecord addCall(String number, int type, int daysAgo, int min, boolean fav) throws IOException {
        return addCall(number, null, type, noon(daysAgo) - min * 60_000L, fav, number + ".mp3", new byte[1]);
    }

    protected SharedPreferences prefs() {
        return AppUtils.getDefaultPrefs(app());
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Starts MainActivity and waits until the splash has handed over to the given screen. */
    protected MainActivity launch(Class<? extends Fragment> screen) {
        grantPermissions();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> screen.isInstance(current()));
        return controller.get();
    }

    protected Fragment current() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    protected Toolbar toolbar() {
        return current().requireView().findViewById(R.id.toolbar);
    }

    /** Opens the search screen from the main screen's toolbar, once its list is in place. */
    protected SearchView openSearch() {
        toolbar().getMenu().performIdentifierAction(R.id.action_search, 0);
        waitUntil(() -> current() instanceof SearchFragment && current().getChildFragmentManager()
                .findFragmentById(R.id.content_layout) != null);
        return current().requireView().findViewById(R.id.search);
    }

    /** Taps the view with this id on the current screen. */
    protected void tap(int id) {
        current().requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the latest dialog; the dialog hands the tap on through the main looper. */
    protected static void tapDialogButton(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }
}
