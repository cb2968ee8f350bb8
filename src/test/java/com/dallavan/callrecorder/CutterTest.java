/*
 * Robolectric tests of cutting a recording. cut() seeds one record with the given bytes and
 * registers durations for the source and for the expected output path. It then opens the cutter
 * from the row's action sheet, sets start and end on the tagged seek bars and taps save. Each test
 * then checks the output file's bytes and the database rows. db is assigned inside cut(), so a
 * test must call cut() before using it.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.callrecorder.core.CallDatabase;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.ringdroid.AudioCutterFragment;
import com.media.callrecorder.auto.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class CutterTest extends AppTest {
    /**
     * Set by cut(); null until then.
     */
    private CallDatabase db;

    /** Puts a recording with the given bytes in the list, opens the cutter from its action sheet,
     *  sets start and end (ms) and taps save; returns the cut file beside it. */
    private File cut(String ext, byte[] content, int durationMs, int start, int end) throws Exception {
        db = CallDatabase.getInstance(app());
        // This addCall overload writes the given content as the recording file under the given
        // file name.
        File file = new File(addCall("0901234567", null, CallRecord.TYPE_INCOMING, System.currentTimeMillis(), false,
                "0901234567" + ext, content).getFilePath());
        // The cut is expected beside the source, with "_cut1" before the extension: 0901234567.wav
        // becomes 0901234567_cut1.wav.
        File out = new File(file.getPath().replace(ext, "_cut1" + ext));
        // Robolectric's retriever reports only registered metadata, so durations are set per path.
        // The output gets end minus start, e.g. 1500 - 500 = 1000 ms, which the first test reads
        // back as the new row's duration.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(out.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + (end - start));
        launch(MainFragment.class);
        RecyclerView rv = ((MainFragment) current()).getCallsFragment(0).requireView().findViewById(R.id.rv_call);
        // Position 1, because position 0 is the date header above the single row.
        waitUntil(() -> rv.findViewHolderForAdapterPosition(1) != null);
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_more).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.action_cut).performClick();
        // Waits until the cutter has replaced the current fragment and built its view, so the
        // tagged controls can be found.
        waitUntil(() -> current() instanceof AudioCutterFragment && current().getView() != null);
        View screen = current().requireView();
        ((SeekBar) screen.findViewWithTag("start")).setProgress(start);
        ((SeekBar) screen.findViewWithTag("end")).setProgress(end);
        screen.findViewWithTag("save").performClick();
        waitUntil(() -> true);
        return out;
    }

    @Test
    public void wavCutIsANewRowWithExactlyTheChosenFrames() throws Exception {
        int frames = 16000;   // 2 s of 8 kHz mono 16-bit
        // A 44-byte canonical WAV header followed by 16000 little-endian 16-bit samples, i.e.
        // 32000 data bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus the data bytes. The 16-byte fmt chunk is PCM (1), one channel, 8000
        // Hz, byte rate 16000, block align 2 and 16 bits; the data chunk size comes last.
        wav.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(frames * 2);
        // Each sample holds its own index, so any slice can be matched by its position.
        for (int i = 0; i < frames; i++) wav.putShort((short) i);
        // Cutting 500 to 1500 ms of a 2000 ms file keeps 1 s, i.e. 8000 frames.
        File out = cut(".wav", wav.array(), 2000, 500, 1500);

        waitUntil(() -> current() instanceof MainFragment);
        byte[] got = Files.readAllBytes(out.toPath());
        // 44 header bytes plus 8000 frames of 2 bytes each gives 16044.
        assertEquals(44 + 8000 * 2, got.length);
        // Offset 40 holds the data size and offset 4 the RIFF size; both must match the shorter
        // length.
        assertEquals(8000 * 2, ByteBuffer.wrap(got, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(36 + 8000 * 2, ByteBuffer.wrap(got, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // Bytes 8 to 40, the WAVE tag and fmt chunk, stay unchanged.
        assertArrayEquals(Arrays.copyOfRange(wav.array(), 8, 40), Arrays.copyOfRange(got, 8, 40));
        // At 8 frames per ms, 500 ms is frame 4000 and 1500 ms is frame 12000, so the kept bytes
        // run from 44 + 8000 to 44 + 24000.
        assertArrayEquals(Arrays.copyOfRange(wav.array(), 44 + 4000 * 2, 44 + 12000 * 2), Arrays.copyOfRange(got, 44, got.length));
        // The source and the cut each have a row.
        assertEquals(2, db.getAllCalls().size());
        assertEquals(1000, db.getAllCalls().stream().filter(r -> r.getFilePath().equals(out.getPath()))
                .findFirst().get().getFileDuration());
        RecyclerView rv = ((MainFragment) current()).getCallsFragment(0).requireView().findViewById(R.id.rv_call);
        // One date header and two rows give three items.
        waitUntil(() -> rv.getAdapter().getItemCount() == 3);
    }

    @Test
    public void endAtOrBeforeStartWritesNothing() throws Exception {
        // Start 1500 lies after end 500; the content is only an empty 44-byte buffer.
        File out = cut(".wav", new byte[44], 2000, 1500, 500);
        assertEquals("The end must come after the start", ShadowToast.getTextOfLatestToast());
        assertFalse(out.exists());
        // Only the source row remains, and the cutter stays open.
        assertEquals(1, db.getAllCalls().size());
        assertTrue(current() instanceof AudioCutterFragment);
    }

    @Test
    public void mp3CutKeepsWholeFrames() throws Exception {
        // 40 MPEG 1 layer III frames, 128 kbit/s, 44.1 kHz: 417 bytes and 26.12 ms each
        byte[] mp3 = new byte[40 * 417];
        // Each frame is filled with its index byte, and then its first four bytes get the same
        // frame header, so every frame can be told apart.
        for (int k = 0; k < 40; k++) {
            Arrays.fill(mp3, k * 417, (k + 1) * 417, (byte) k);
            mp3[k * 417] = (byte) 0xff;
            mp3[k * 417 + 1] = (byte) 0xfb;
            mp3[k * 417 + 2] = (byte) 0x90;
            mp3[k * 417 + 3] = 0;
        }
        // 40 frames of 26.12 ms span about 1045 ms.
        File out = cut(".mp3", mp3, 1045, 100, 500);
        // frames 4 (104.5 ms) to 19 (496.3 ms) start inside the range
        assertArrayEquals(Arrays.copyOfRange(mp3, 4 * 417, 20 * 417), Files.readAllBytes(out.toPath()));
    }
}
