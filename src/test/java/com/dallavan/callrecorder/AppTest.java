package com.dallavan.callrecorder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.core.CallDatabase;
import com.dallavan.callrecorder.model.CallRecord;
import com.media.callrecorder.auto.R;

import org.junit.Before;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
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
