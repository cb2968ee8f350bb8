package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.BrowseTest.noon;
import static com.dallavan.callrecorder.BrowseTest.row;
import static com.dallavan.callrecorder.BrowseTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.media.callrecorder.auto.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

public class PlayTest extends AppTest {
    static String elapsedAfter(Dialog d, int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return ((TextView) d.findViewById(R.id.text_current_duration)).getText().toString();
    }

    @Test
    public void tapPlaysPausesSeeksAndFavourites() throws Exception {
        CallRecord played = addCall("111", null, CallRecord.TYPE_INCOMING, noon(0), false, "111.mp3", new byte[1]);
        CallRecord lost = addCall("222", null, CallRecord.TYPE_INCOMING, noon(0) - 60_000, false, "222.mp3", new byte[1]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played.getFilePath()), new ShadowMediaPlayer.MediaInfo(100_000, 0));
        MainActivity a = launch(MainFragment.class);
        waitUntil(() -> rows(a, 0).size() == 3);

        new File(lost.getFilePath()).delete();
        row(a, 0, "222").performClick();
        assertEquals("The recording file no longer exists", ShadowToast.getTextOfLatestToast());

        row(a, 0, "111").performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_play_pause) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("00:03", elapsedAfter(d, 3));
        d.findViewById(R.id.btn_play_pause).performClick();
        assertEquals("00:03", elapsedAfter(d, 3));

        SeekBar seek = d.findViewById(R.id.seek_bar_duration);
        long t = SystemClock.uptimeMillis();
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f, 0));
        assertEquals("00:50", elapsedAfter(d, 0));
        d.findViewById(R.id.btn_play_pause).performClick();
        assertEquals("00:52", elapsedAfter(d, 2));

        d.findViewById(R.id.btn_fav).performClick();
        assertEquals("Add to favourites", ShadowToast.getTextOfLatestToast());
        d.dismiss();
        BrowseTest.selectTab(a, 3);
        waitUntil(() -> rows(a, 3).size() == 2);
        assertEquals(Arrays.asList("Today", "111"), rows(a, 3));
    }
}
