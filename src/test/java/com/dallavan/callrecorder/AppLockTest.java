/*
 * Robolectric tests of the passcode lock. They cover setting it from SettingFragment, being asked
 * for it on a fresh start and on return from the background, and changing or disabling it, which
 * needs the current code. code taps digit keys and then moves the main looper's clock on by 300
 * ms. launchLocked writes password 1234 with the lock on before launching, so the app opens on
 * PassCodeFragment.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.fragment.PassCodeFragment;
import com.dallavan.callrecorder.fragment.SettingFragment;
import com.media.callrecorder.auto.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class AppLockTest extends AppTest {
    /**
     * Indexed by digit, so KEYS[c - '0'] is the key for c.
     */
    private static final int[] KEYS = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
            R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};

    /** Types the keys on the passcode screen, 'x' being the delete key, and waits out its pause. */
    private void code(String keys) {
        // "9x1234" taps 9, deletes it, then enters 1234.
        for (char c : keys.toCharArray()) tap(c == 'x' ? R.id.btn_del : KEYS[c - '0']);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private String title() {
        return ((TextView) current().requireView().findViewById(R.id.text_title)).getText().toString();
    }

    private void assertToast(int message) {
        assertEquals(app().getString(message), ShadowToast.getTextOfLatestToast());
    }

    private void toBackgroundAndBack() {
        // Pause, stop, restart and resume stand for leaving the app and coming back.
        controller.pause().stop();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launchLocked() {
        // commit writes synchronously, so the launch already reads the lock.
        prefs().edit().putString("password", "1234").putBoolean("enable_app_lock", true).commit();
        launch(PassCodeFragment.class);
    }

    private SettingFragment openSettings() {
        tap(R.id.nav_setting);
        waitUntil(() -> current() instanceof SettingFragment);
        return (SettingFragment) current();
    }

    private boolean lockSwitch(Fragment settings) {
        return ((SwitchCompat) settings.requireView().findViewById(R.id.switch_app_lock)).isChecked();
    }

    @Test
    public void passcodeLocksTheNextStartAndTheReturnFromBackgroundUntilDisabled() {
        launch(MainFragment.class);
        SettingFragment settings = openSettings();
        tap(R.id.app_lock);
        // Enter the code, mistype the retype and get a toast, then enter and retype it again.
        code("1234");
        code("1243");
        assertToast(R.string.msg_retype_pass_not_match);
        code("1234");
        code("1234");
        assertEquals("1234", prefs().getString("password", null));
        assertTrue(prefs().getBoolean("enable_app_lock", false) && lockSwitch(settings));

        // A new activity after destroy is a fresh start, which opens on the lock screen.
        controller.pause().stop().destroy();
        launch(PassCodeFragment.class);
        code("9999");
        assertToast(R.string.msg_password_wrong);
        // A wrong code vibrates for 300 ms.
        assertEquals(300, shadowOf(controller.get().getSystemService(Vibrator.class)).getMilliseconds());
        code("1234");
        waitUntil(() -> current() instanceof MainFragment);

        // Coming back from the background asks again.
        toBackgroundAndBack();
        assertTrue(current() instanceof PassCodeFragment);
        code("1234");
        waitUntil(() -> current() instanceof MainFragment);

        settings = openSettings();
        tap(R.id.app_lock);
        // Disabling takes the current code, clears the switch and removes the password.
        code("1234");
        assertFalse(prefs().getBoolean("enable_app_lock", true) || lockSwitch(settings));
        assertNull(prefs().getString("password", null));
        toBackgroundAndBack();
        // With the lock off, returning stays on settings.
        assertTrue(current() instanceof SettingFragment);
    }

    @Test
    public void changingOrDisablingAsksForTheCurrentPasscode() {
        launchLocked();
        code("1234");
        waitUntil(() -> current() instanceof MainFragment);
        controller.recreate(); // a rotation after the unlock asks for no passcode again
        waitUntil(() -> current() instanceof MainFragment);
        openSettings();
        tap(R.id.app_lock);
        code("4321");
        assertToast(R.string.msg_password_wrong);
        // A wrong code leaves the lock on.
        assertTrue(prefs().getBoolean("enable_app_lock", false));
        // Back here leaves the passcode screen for settings, unlike back on the start lock screen,
        // which closes the app.
        controller.get().onBackPressed();
        waitUntil(() -> current() instanceof SettingFragment);

        tap(R.id.change_password);
        assertEquals(app().getString(R.string.enter_current_password), title());
        // A wrong current code keeps the screen asking for it.
        code("0000");
        assertToast(R.string.msg_password_wrong);
        assertEquals(app().getString(R.string.enter_current_password), title());
        code("9x1234");
        assertEquals(app().getString(R.string.enter_new_password), title());
        code("5678");
        assertEquals(app().getString(R.string.retype_password), title());
        code("5678");
        assertEquals("5678", prefs().getString("password", null));
        assertTrue(current() instanceof SettingFragment);
    }

    @Test
    public void backOnTheLockScreenClosesTheApp() {
        launchLocked();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
