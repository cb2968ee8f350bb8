/*
 * Robolectric test of playing recordings from the first tab. A deleted file and a file that
 * ShadowMediaPlayer is told to fail each give an error toast. A playable file opens
 * RecordPlayerDialogFragment, where play, pause, seeking and the favourite toggle are checked
 * through the dialog's views and the database. Time moves only through idleFor on the main looper,
 * and elapsedAfter reads the elapsed label after moving it. The test reuses BrowseTest's row
 * helpers and also uses the player again after the activity is recreated.
 */
package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.BrowseTest.IN;
import static com.dallavan.callrecorder.BrowseTest.row;
import static com.dallavan.callrecorder.BrowseTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.callrecorder.core.CallDatabase;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.fragment.RecordPlayerDialogFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.media.callrecorder.auto.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

public class PlayTest extends AppTest {
    /**
     * Moves the main looper's clock by whole seconds so playback progress and label updates run,
     * then reads the label; 3 s after start reads "00:03".
     */
    static String elapsedAfter(Dialog d, int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return ((TextView) d.findViewById(R.id.text_current_duration)).getText().toString();
    }

    @Test
    public void tapPlaysPausesSeeksAndFavourites() throws Exception {
        CallRecord played = addCall("111", IN, 0, 0, false);
        CallRecord lost = addCall("222", IN, 0, 1, false);
        CallRecord broken = addCall("333", IN, 0, 2, false);
        // A 100 s duration, so the middle of the seek bar is 50 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played.getFilePath()), new ShadowMediaPlayer.MediaInfo(100_000, 0));
        // Opening this file throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getFilePath()), new IOException());
        MainActivity a = launch(MainFragment.class);
        waitUntil(() -> rows(a, 0).size() == 4);

        // Deleted after the list loaded, so its row still shows but tapping it finds no file.
        new File(lost.getFilePath()).delete();
        row(a, "222").performClick();
        assertEquals("The recording file no longer exists", ShadowToast.getTextOfLatestToast());
        row(a, "333").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.msg_error_play_record), ShadowToast.getTextOfLatestToast());
        // The player opened for the failing file has already been closed after the error.
        assertTrue(a.getSupportFragmentManager().getFragments().stream() // the unreadable file's player is closed
                .noneMatch(f -> f instanceof RecordPlayerDialogFragment));

        row(a, "111").performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_play_pause) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("00:03", elapsedAfter(d, 3));
        // Pausing holds the position: three more seconds still read 00:03.
        d.findViewById(R.id.btn_play_pause).performClick();
        assertEquals("00:03", elapsedAfter(d, 3));

        SeekBar seek = d.findViewById(R.id.seek_bar_duration);
        long t = SystemClock.uptimeMillis();
        // A tap at the centre of the track maps to half of the 100 s duration.
        float x = seek.getWidth() / 2f, y = seek.getHeight() / 2f; // the middle of the track: 50%
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Zero idle time reads the label right after the seek.
        assertEquals("00:50", elapsedAfter(d, 0));
        d.findViewById(R.id.btn_play_pause).performClick();
        // Resuming plays two more seconds from 50, so the label reads 00:52.
        assertEquals("00:52", elapsedAfter(d, 2));

        d.findViewById(R.id.btn_fav).performClick();
        assertEquals("Add to favourites", ShadowToast.getTextOfLatestToast());
        d.dismiss();
        BrowseTest.selectTab(a, 3);
        // 111 now shows in the favourites tab under Today.
        waitUntil(() -> rows(a, 3).size() == 2);
        assertEquals(Arrays.asList("Today", "111"), rows(a, 3));

        // After a rotation the favourite toggle of the player restored with the screen still works.
        row(a, "111").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate rebuilds the activity and restores the open player, taken below as the new
        // activity's first fragment.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecordPlayerDialogFragment) controller.get().getSupportFragmentManager().getFragments().get(0))
                .requireDialog().findViewById(R.id.btn_fav).performClick();
        assertEquals("Remove from favourites", ShadowToast.getTextOfLatestToast());
        // The toggle on the restored dialog also clears the favourite in the database, not just in
        // the toast.
        assertFalse(CallDatabase.getInstance(app()).getCallById(played.getId()).isFav());
    }
}
