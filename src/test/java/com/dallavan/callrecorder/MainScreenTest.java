/*
 * Robolectric tests of the main screen's toolbar menu, drawer and back handling, each starting
 * from mainScreen() with recording enabled. latest() runs the main looper before taking the
 * current dialog, so that a dialog posted by the last action is the one returned. settle() stands
 * in for animation frames so the drawer's open and close finish. Stored preferences are read back
 * directly after each choice.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.fragment.SettingFragment;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.media.callrecorder.auto.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class MainScreenTest extends AppTest {
    /** Launches with recording on, so the main screen opens without asking to turn it on. */
    private View mainScreen() {
        // apply updates the in-memory preferences at once, so launch already sees recording as on.
        prefs().edit().putBoolean("enable_record", true).apply();
        launch(MainFragment.class);
        return current().requireView();
    }

    private static AlertDialog latest() {
        // A dialog shown from posted work only appears once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog();
    }

    /** Lets the drawer's slide run its frames, as drawing would, until it comes to rest. */
    private static void settle(DrawerLayout drawer) {
        // 20 steps of 50 ms, one second of clock, with computeScroll moving the drawer's scroller
        // forward at each step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    @Test
    public void formatAndBitrateDialogsStoreTheChoice() {
        mainScreen();
        Toolbar toolbar = toolbar();
        toolbar.getMenu().performIdentifierAction(R.id.action_bitrate, 0);
        // Item 2 of the bitrate list stores 128 as bitrate_value under the starting format.
        latest().getListView().performItemClick(null, 2, 0);
        assertEquals(128, prefs().getInt("bitrate_value", -1));
        toolbar.getMenu().performIdentifierAction(R.id.action_format, 0);
        // Choosing format 0 stores 0 as format_type and resets bitrate_value to 0.
        latest().getListView().performItemClick(null, 0, 0);
        assertEquals(0, prefs().getInt("format_type", -1));
        assertEquals(0, prefs().getInt("bitrate_value", -1));
        toolbar.getMenu().performIdentifierAction(R.id.action_bitrate, 0);
        // The same item 2 under format 0 stores index 2 in "bitrate" and 10 as the value, so the
        // bitrate list depends on the format.
        latest().getListView().performItemClick(null, 2, 0);
        assertEquals(2, prefs().getInt("bitrate", -1));
        assertEquals(10, prefs().getInt("bitrate_value", -1));
    }

    @Test
    public void drawerSwitchStartsServiceAndStopsItAfterConfirmation() {
        View switchView = mainScreen().findViewById(R.id.btn_enable_record);
        ShadowApplication application = shadowOf(app());
        // Starts made while launching with recording on are cleared, so only the switch's own
        // start is seen later.
        application.clearStartedServices();
        switchView.performClick();
        // Turning recording off waits for confirmation: nothing is stopped before the positive
        // button.
        assertNull(application.getNextStoppedService());
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CallRecorderService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("enable_record", true));

        // Turning it back on needs no dialog and starts the service with the foreground start
        // action.
        switchView.performClick();
        Intent started = application.getNextStartedService();
        assertEquals(CallRecorderService.class.getName(), started.getComponent().getClassName());
        assertEquals("action_start_foreground", started.getAction());
        assertTrue(prefs().getBoolean("enable_record", false));
    }

    @Test
    public void drawerItemsSendFeedbackShowAboutOpenMoreAppsAndSettings() {
        View screen = mainScreen();
        screen.findViewById(R.id.nav_feedback).performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        // The mail intent is wrapped in a chooser under EXTRA_INTENT; its address is the
        // scheme-specific part of the data URI.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());

        screen.findViewById(R.id.nav_info).performClick();
        TextView message = latest().findViewById(android.R.id.message);
        // The about dialog's message ends with the version string.
        assertTrue(message.getText().toString().endsWith("3.468"));

        screen.findViewById(R.id.nav_more_app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The more-apps list is a dialog fragment found by its tag.
        DialogFragment moreApps = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("more_apps");
        assertTrue(moreApps.requireDialog().isShowing());

        screen.findViewById(R.id.nav_setting).performClick();
        waitUntil(() -> current() instanceof SettingFragment);
    }

    @Test
    public void backClosesOpenDrawerElseExitDialogFinishes() {
        DrawerLayout drawer = mainScreen().findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, the first back press only closes it and no exit dialog appears.
        controller.get().onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // With the drawer closed, back shows the exit dialog, whose positive button finishes the
        // activity.
        controller.get().onBackPressed();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
    }
}
