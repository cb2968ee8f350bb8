/*
 * Robolectric tests of CallRecorderService. startService() feeds ShadowAudioRecord a sine tone,
 * registers a contacts provider and starts the service. call() then sends ringing, off-hook and
 * idle phone-state broadcasts, idling after each, and returns every stored row. The tests check
 * the output format per format_type, how the number is cleaned, the exclusion list and record_from
 * rules, and that audio read before a recorder error is kept.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.core.CallDatabase;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.service.CallRecorderService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Calls sent through the phone-state broadcasts to a running CallRecorderService, with a tone as the microphone. */
public class RecordingTest extends AppTest {
    /** The contacts: only 444 has one, "Ann". */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("444".equals(uri.getLastPathSegment())) cursor.addRow(new Object[]{"Ann", null});
            return cursor;
        }

        /**
         * Only query gives data; the other operations return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void startService() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter lives across reads, so the tone continues smoothly from one
            // buffer to the next.
            long n;

            @Override
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                try {
                    // The short sleep paces each read, so a call that lasts 100 ms yields a
                    // limited number of buffers.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                // A sine of amplitude 8000 out of 32767, stepping 0.06 radians per sample.
                for (int i = 0; i < size; i++) a[off + i] = (short) (8000 * Math.sin(n++ * 0.06));
                return size;
            }
        });
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The service is created and started before any broadcast is sent.
        Robolectric.buildService(CallRecorderService.class).create().startCommand(0, 1);
    }

    private void phoneState(String state, String number) {
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) i.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app().sendBroadcast(i);
        // Idling delivers the broadcast before the next state is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An incoming call from the number (or, with null, an outgoing one with no number); the rows after it. */
    private List<CallRecord> call(String number) throws Exception {
        // A call without a number skips the ringing state, which makes it outgoing.
        if (number != null) phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // 100 ms of real time lets the recording write audio before the call ends.
        Thread.sleep(100);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        return CallDatabase.getInstance(app()).getAllCalls();
    }

    private CallRecord last(List<CallRecord> calls) {
        // The newest row by call time; get throws if the list is empty.
        return calls.stream().max((a, b) -> Long.compare(a.getCallAt(), b.getCallAt())).get();
    }

    @Test
    public void incomingCallIsRecordedAsMp3() throws Exception {
        List<CallRecord> calls = call("0912 345 678");
        assertEquals(1, calls.size());
        CallRecord r = calls.get(0);
        // The spaces in "0912 345 678" are removed from the stored number.
        assertEquals("0912345678", r.getPhoneNumber());
        assertEquals(CallRecord.TYPE_INCOMING, r.getType());
        assertTrue(r.getFilePath().startsWith(AppUtils.getStorePath(app())) && r.getFilePath().endsWith(".mp3"));
        byte[] mp3 = Files.readAllBytes(Paths.get(r.getFilePath()));
        // an MPEG audio frame sync
        assertTrue(mp3.length > 1000 && (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
        // The end of a recording is announced by a broadcast with this action.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> MainFragment.ACTION_FINISH_RECORD.equals(i.getAction())));
    }

    @Test
    public void rulesDecideWhatIsRecorded() throws Exception {
        SharedPreferences p = prefs();
        // The exclusion list is separated by semicolons; format_type 3 gives the wav file checked
        // at the end.
        p.edit().putString("excluded_numbers", "111;222;").putInt("format_type", 3).apply();
        // 222 is excluded, so nothing is stored.
        assertEquals(0, call("222").size());
        assertEquals(1, call("333").size());
        p.edit().putInt("record_from", 1).apply();
        // With record_from 1 only contacts are recorded: 555 has no contact and is skipped, while
        // 444 is stored with the provider's name.
        assertEquals(1, call("555").size());
        List<CallRecord> calls = call("444");
        assertEquals(2, calls.size());
        assertEquals("Ann", last(calls).getPeopleName());
        p.edit().putInt("record_from", 2).apply();
        // With record_from 2 it is the other way round: 444 is skipped and 555 is stored.
        assertEquals(2, call("444").size());
        assertEquals(3, call("555").size());

        // The outgoing call without a number is still recorded under record_from 2 and is stored
        // with "Outgoing" as its number.
        calls = call(null);
        assertEquals(4, calls.size());
        CallRecord out = last(calls);
        assertEquals("Outgoing", out.getPhoneNumber());
        assertEquals(CallRecord.TYPE_OUTGOING, out.getType());
        byte[] wav = Files.readAllBytes(Paths.get(out.getFilePath()));
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertTrue(out.getFilePath().endsWith(".wav") && wav.length > 1000);
        // RIFF size is the file length minus 8 and data size the length minus 44, so the header
        // matches the final length.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(wav.length - 44, header.getInt(40));
    }

    @Test
    public void m4aIsEncodedWhateverTheCodecBufferAndKeptUpToARecorderError() throws Exception {
        // An encoder whose input buffers hold more than the recorder's buffer; it passes the PCM on.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        // format_type 1 gives an .m4a file.
        prefs().edit().putInt("format_type", 1).apply();
        CallRecord r = call("333").get(0);
        assertTrue(r.getFilePath().endsWith(".m4a"));
        assertTrue(new File(r.getFilePath()).length() > 1000);

        // The recorder fails on its third read: what came before is kept.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int reads;

            @Override
            public int readInByteArray(byte[] a, int off, int size, boolean blocking) {
                // reads is incremented before the comparison, so reads 1 and 2 return full buffers
                // and read 3 returns the error.
                return ++reads < 3 ? size : AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        CallRecord failed = last(call("555"));
        assertTrue(new File(failed.getFilePath()).length() > 1000);
    }
}
