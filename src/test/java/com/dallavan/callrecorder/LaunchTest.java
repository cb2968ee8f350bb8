/*
 * Robolectric tests of app start. A plain launch reaches the main fragment with four tabs and
 * creates the storage folder, and the enable_record preference decides whether CallRecorderService
 * starts. When permissions are denied, a dialog leads to the app settings, and coming back asks
 * for the permissions again. The third test builds Dexter's permission activity itself from the
 * captured intent, since Robolectric does not run activities the app starts.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.DexterActivity;
import com.media.callrecorder.auto.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

public class LaunchTest extends AppTest {
    @Test
    public void launchReachesMainScreenWithFourTabs() {
        MainActivity activity = launch(MainFragment.class);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        // Launch creates a .nomedia file in the CallRecorder folder on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "CallRecorder/.nomedia").exists());
        // With enable_record unset, no service is started.
        assertEquals(null, shadowOf(app()).getNextStartedService());
    }

    @Test
    public void enabledRecordingStartsTheService() {
        // commit writes synchronously, so the value is in place before launch reads it.
        prefs().edit().putBoolean("enable_record", true).commit();
        launch(MainFragment.class);
        assertEquals(CallRecorderService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionsShowTheDialogAndReturningAsksAgain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The first activity the main activity starts is Dexter's permission asker.
        Intent dexter = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());

        DexterActivity asker = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        String[] asked = shadowOf(asker).getLastRequestedPermission().requestedPermissions;
        // New int arrays are all zero, which is PERMISSION_GRANTED, so they are filled with
        // PERMISSION_DENIED to refuse every requested permission.
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        asker.onRequestPermissionsResult(shadowOf(asker).getLastRequestedPermission().requestCode, asked, denied);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // The dialog's positive button leads to the app-details settings screen.
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Other activities may be started for a result first; the loop skips ahead to the
        // app-details settings intent.
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        // Coming back from settings without a change should make the activity ask again, which the
        // next started activity shows.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        waitUntil(() -> true);
        assertEquals(DexterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
