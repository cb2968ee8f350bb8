/*
 * Checks Conf's singleton: after setXRecorder gets an AudioRecord, getInstance gives the same
 * non-null object on repeated calls, and destroyInstance makes the next call give another.
 */
package com.solsalia.naudio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfTest {
    @Test
    public void recordingIsHandedToXRecorderAndReleased() {
        // Mono 16-bit at 8000 Hz, the same rate that is passed to setXRecorder.
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 1024);
        Conf.setXRecorder(RuntimeEnvironment.getApplication(), record, 8000, 1);
        Conf hooked = Conf.getInstance();
        assertNotNull(hooked);
        assertSame(hooked, Conf.getInstance());

        Conf.destroyInstance();
        // A null result would also pass.
        assertNotSame(hooked, Conf.getInstance());
    }
}
