/*
 * A receiver registered in onCreate turns phone-state and outgoing-call broadcasts into calls of
 * startCall and endCall. The service fields carry the number and the recording's details from one
 * call to the other. startCall resolves the number and contact name, applies the exclusion
 * preferences and hands the file to a RecordingHandler. endCall stops that handler, inserts a
 * CallRecord into CallDatabase, caches the name and broadcasts that a recording finished. A
 * non-null recordingHandler marks a recording in progress, so a second off-hook is ignored and an
 * idle with no recording saves nothing.
 */
package com.dallavan.callrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.core.CallDatabase;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.media.callrecorder.auto.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Follows the phone's call state while it runs: ringing then off-hook is an incoming call,
 * off-hook from idle an outgoing one. Off-hook starts a recording, idle ends it and saves the call.
 * Started with "action_start_foreground" it runs in the foreground with an ongoing notification.
 */
public class CallRecorderService extends Service {
    /**
     * The intent action that makes onStartCommand promote the service to the foreground; other
     * starts leave it in the background.
     */
    private static final String ACTION_START_FOREGROUND = "action_start_foreground";
    private static final String CHANNEL_ID = "call_recorder";
    /**
     * Two different ids, so the finish notice posted by endCall never replaces the ongoing
     * foreground notification.
     */
    private static final int NOTIFICATION_FOREGROUND = 1;
    private static final int NOTIFICATION_FINISH = 2;

    private CallStateReceiver callStateReceiver;
    private RecordingHandler recordingHandler;
    /**
     * Starts at idle, so after the service is created an off-hook with no ringing before it counts
     * as outgoing.
     */
    private int lastState = TelephonyManager.CALL_STATE_IDLE;
    private boolean isIncoming;
    private String phoneNumber;

    /**
     * Details of the current recording, set by startCall and read by endCall when it writes the
     * row.
     */
    private String recordNumber;
    private String recordName;
    private String recordPath;
    private int recordType;
    private long callAt;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver lives as long as the service; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        callStateReceiver = new CallStateReceiver();
        registerReceiver(callStateReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_START_FOREGROUND.equals(intent.getAction())) {
            // An ongoing notification with no content text.
            startForeground(NOTIFICATION_FOREGROUND, buildNotification(null, true));
        }
        // With START_STICKY the system may restart the service with a null intent, which the check
        // above lets through without going to the foreground.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(callStateReceiver);
        // Saves a call still being recorded when the service stops; with no recording endCall
        // returns at once.
        endCall();
        super.onDestroy();
    }

    /**
     * A number with no contact is null in recordName. "Incoming"/"Outgoing" stand where Android
     * gives no number; they skip the lookup and are always recorded.
     */
    private void startCall() {
        // Already recording, so a repeated off-hook must not open a second recorder.
        if (recordingHandler != null) {
            return;
        }
        boolean noNumber = TextUtils.isEmpty(phoneNumber);
        recordNumber = noNumber ? (isIncoming ? "Incoming" : "Outgoing")
                : AppUtils.normalizePhoneNumber(phoneNumber, AppUtils.getDialingPrefix(this));
        recordName = noNumber ? null : AppUtils.lookupContactName(this, recordNumber);
        if (!noNumber) {
            // excluded_numbers is "111;222;": each entry ends with ';'. record_from 1 takes only
            // contacts, 2 only numbers without one.
            SharedPreferences preferences = AppUtils.getDefaultPrefs(this);
            // The leading ';' lets the first entry match too: '111;222;' becomes ';111;222;', so
            // 222 is found as ';222;' while 22 is not. Entries are compared with the normalized
            // number.
            String excluded = ";" + preferences.getString("excluded_numbers", "");
            int recordFrom = preferences.getInt("record_from", 0);
            if (excluded.contains(";" + recordNumber + ";") || (recordFrom == 1 && recordName == null)
                    || (recordFrom == 2 && recordName != null)) {
                // Returning leaves recordingHandler null, so the idle that ends this call makes
                // endCall save nothing.
                return;
            }
        }
        recordType = isIncoming ? CallRecord.TYPE_INCOMING : CallRecord.TYPE_OUTGOING;
        // callAt names the file, dates the row and is the start of the duration.
        callAt = System.currentTimeMillis();
        recordingHandler = new RecordingHandler(this);
        try {
            recordPath = recordingHandler.start(recordNumber, callAt);
        } catch (Exception e) {
            e.printStackTrace();
            // Dropping the handler keeps endCall from saving a call whose recording never started.
            recordingHandler = null;
        }
    }

    private void endCall() {
        if (recordingHandler == null) {
            return;
        }
        try {
            // A failing stop is only logged; the row is still saved with the recorded path.
            recordingHandler.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordingHandler = null;
        // Wall-clock milliseconds from start to stop: started at 10:00:00 and ended at 10:01:05
        // gives 65000.
        long duration = System.currentTimeMillis() - callAt;
        // The call's day as eight digits in yyyyMMdd form, in the default time zone.
        String createDay = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(callAt));
        CallDatabase.getInstance(this).insertCall(new CallRecord(recordNumber, recordName, recordType,
                callAt, "", false, recordPath, duration, createDay));
        // Caches the name under the number; putString with a null name removes the entry instead.
        AppUtils.getContactPrefs(this).edit().putString(recordNumber, recordName).apply();
        // Broadcasts MainFragment's finish action, so a registered listener can reload the list.
        sendBroadcast(new Intent(MainFragment.ACTION_FINISH_RECORD));

        // Off unless the show_notification preference is set; the text is the contact name, or the
        // number when there is none.
        if (AppUtils.getDefaultPrefs(this).getBoolean("show_notification", false)) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_FINISH, buildNotification(recordName != null ? recordName : recordNumber, false));
        }
    }

    private Notification buildNotification(String text, boolean ongoing) {
        // Notification channels exist from Android 8 (O), and notifications there need one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification opens MainActivity.
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(intent)
                .setOngoing(ongoing)
                .build();
    }

    /**
     * The number comes with the outgoing-call broadcast, or with the phone state while ringing;
     * a repeated state is ignored.
     */
    private class CallStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The outgoing broadcast carries only the number; the off-hook state arrives in a
            // later phone-state broadcast.
            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
                phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                return;
            }
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A broadcast without an incoming number keeps the number already known, such as the
            // one from the outgoing broadcast.
            if (number != null) {
                phoneNumber = number;
            }
            String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Any state other than ringing or off-hook is treated as idle.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(extraState)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extraState)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            if (state == lastState) {
                return;
            }
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                isIncoming = lastState == TelephonyManager.CALL_STATE_RINGING;
                startCall();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // Ringing then idle, an unanswered call, reaches endCall with no recording and
                // saves nothing.
                endCall();
                // Cleared so the next call without a number gets the placeholder instead of this
                // one.
                phoneNumber = null;
            }
            lastState = state;
        }
    }
}
