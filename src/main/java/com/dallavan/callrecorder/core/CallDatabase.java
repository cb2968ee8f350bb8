/*
 * Stores recorded calls in one SQLite table whose database file lives in a hidden folder under
 * external storage, and turns rows back into CallRecord objects. getInstance creates the folder
 * and a single shared helper bound to the application context; each read or write then opens its
 * own transaction and catches errors, returning -1, null or an empty list. Most list reads go
 * through queryCalls, which also deletes rows whose audio file is gone, and rows become objects
 * through cursorToCall, which fills in the display name and colour. deleteExpiredCalls prunes old
 * non-favourite calls and their files according to the user's auto-delete setting.
 */
package com.dallavan.callrecorder.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dallavan.callrecorder.model.CallRecord;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallDatabase extends SQLiteOpenHelper {
    private static final boolean DEBUG = false;
    private static final String TAG = "DatabaseHelper";
    /**
     * Folder relative to the external storage root; the database file is DB_NAME inside it, giving
     * CallRecorder/.db/callRecorder under that root.
     */
    private static final String RECORD_DIR_NAME = "CallRecorder" + File.separator + ".db";
    private static final String DB_NAME = "callRecorder";
    private static final String TABLE_CALLS = "calls";


    private static final String COLUMN_ID = "id";
    private static final String COLUMN_PHONE_NUMBER = "phoneNumber";
    private static final String COLUMN_PEOPLE_NAME = "peopleName";
    private static final String COLUMN_PEOPLE_NAME_EN = "peopleNameEn";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_CALL_AT = "callAt";
    private static final String COLUMN_NOTE = "note";
    private static final String COLUMN_IS_FAV = "isFav";
    private static final String COLUMN_FILE_PATH = "filePath";
    private static final String COLUMN_FILE_DURATION = "fileDuration";
    private static final String COLUMN_CREATE_DAY = "createDay";

    private static final int DB_VERSION = 1;


    /**
     * Weak so the helper does not keep a Context alive; cursorToCall reads it for the preference
     * and colour lookups, and through getInstance it holds the application context.
     */
    private WeakReference<Context> contextRef;

    /**
     * Shared helper; queryCalls and deleteExpiredCalls set it back to null when opening the
     * database fails, so the next getInstance builds a fresh one.
     */
    private static CallDatabase _instance = null;

    public CallDatabase(Context context) {
        // Passing a full path as the database name places the file on external storage instead of
        // in the app's private database folder.
        super(context, Environment.getExternalStorageDirectory() + File.separator + RECORD_DIR_NAME + File.separator + DB_NAME, null, DB_VERSION);
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * The folder is ensured on every call, since SQLite cannot create the file inside a missing
     * directory, and the helper is built only once; synchronized so two threads cannot each build
     * one.
     */
    public synchronized static CallDatabase getInstance(Context context) {
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + RECORD_DIR_NAME);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (_instance == null) {
            DebugLog.logDebug("_instance == null");
            _instance = new CallDatabase(context.getApplicationContext());
        }
        return _instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // id is INTEGER PRIMARY KEY, so it is SQLite's rowid and the value insert returns. The
            // LONG columns get NUMERIC affinity, so the createDay string is stored as a number
            // when it looks like one and read back as text by cursorToCall.
            db.execSQL("CREATE TABLE " + TABLE_CALLS + "(" + COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_PHONE_NUMBER + " TEXT," + COLUMN_PEOPLE_NAME + " TEXT," + COLUMN_PEOPLE_NAME_EN + " TEXT," + COLUMN_TYPE + " INTEGER," + COLUMN_CALL_AT + " LONG," + COLUMN_NOTE + " TEXT," + COLUMN_IS_FAV + " INTEGER," + COLUMN_FILE_PATH + " TEXT," + COLUMN_FILE_DURATION + " LONG," + COLUMN_CREATE_DAY + " LONG)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only once DB_VERSION is raised above the version stored in the file.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS calls");
        }
    }

    /**
     * Returns the new row id, or -1 when the insert fails. peopleNameEn holds the name passed
     * through AppUtils.removeDiacritics so searchCalls can match on it as well.
     */
    public long insertCall(CallRecord callRecord) {
        long rowId = -1;
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_PHONE_NUMBER, callRecord.getPhoneNumber());
            contentValues.put(COLUMN_PEOPLE_NAME, callRecord.getPeopleName());
            contentValues.put(COLUMN_PEOPLE_NAME_EN, AppUtils.removeDiacritics(callRecord.getPeopleName()));
            contentValues.put(COLUMN_TYPE, Integer.valueOf(callRecord.getType()));
            contentValues.put(COLUMN_CALL_AT, Long.valueOf(callRecord.getCallAt()));
            contentValues.put(COLUMN_NOTE, callRecord.getNote());
            contentValues.put(COLUMN_IS_FAV, Integer.valueOf(callRecord.isFav() ? 1 : 0));
            contentValues.put(COLUMN_FILE_PATH, callRecord.getFilePath());
            contentValues.put(COLUMN_FILE_DURATION, Long.valueOf(callRecord.getFileDuration()));
            contentValues.put(COLUMN_CREATE_DAY, callRecord.getCreateDay());
            rowId = writableDatabase.insert(TABLE_CALLS, null, contentValues);
            writableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to add call to database");
        } finally {
            writableDatabase.endTransaction();
        }
        return rowId;
    }

    /**
     * Filters on the type column with the value bound as a string; results pass through
     * queryCalls, so rows with missing files are pruned on the way.
     */
    public List<CallRecord> getIncomingCalls() {
        return queryCalls(COLUMN_TYPE + "=?",
                new String[]{String.valueOf(CallRecord.TYPE_INCOMING)});
    }

    public List<CallRecord> getOutgoingCalls() {
        return queryCalls(COLUMN_TYPE + "=?",
                new String[]{String.valueOf(CallRecord.TYPE_OUTGOING)});
    }

    /**
     * Grouping by phoneNumber yields each distinct number once, with a null number counted as one
     * entry; rows are not checked against their audio files here.
     */
    public List<String> getAllPhoneNumbers() {
        List<String> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.query(TABLE_CALLS, new String[]{COLUMN_PHONE_NUMBER}, null, null, COLUMN_PHONE_NUMBER, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        result.add(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_NUMBER)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return result;
    }


    /**
     * insertCall and updateCall store isFav as 1 or 0, so 1 selects the favourites.
     */
    public List<CallRecord> getFavoriteCalls() {
        return queryCalls(COLUMN_IS_FAV + "=?",
                new String[]{String.valueOf(1)});
    }

    /**
     * Empty input and a single space return an empty list without touching the database. Other
     * input is wrapped in % for a substring LIKE on name, number and peopleNameEn, newest first;
     * SQLite's LIKE ignores ASCII case, so "ann" matches "Anna". Unlike queryCalls, this does not
     * drop rows whose file is missing.
     */
    public List<CallRecord> searchCalls(String str) {
        List<CallRecord> result = new ArrayList<>();

        if (TextUtils.isEmpty(str) || str.equals(" ")) {
            return result;
        }
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        try {
            if (str.length() != 0) {
                str = "%" + str + "%";
            }
            Cursor cursor = db.rawQuery("select * from " + TABLE_CALLS + " where " + COLUMN_PEOPLE_NAME + " like ? or " + COLUMN_PHONE_NUMBER + " like ? or " + COLUMN_PEOPLE_NAME_EN + " like ? order by " + COLUMN_CALL_AT + " desc", new String[]{str, str, str});
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursorToCall(cursor));
                } while (cursor.moveToNext());
                db.setTransactionSuccessful();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to get all calls from database");
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Overwrites every column of the row whose id equals call.getId(); returns the number of rows
     * changed, 0 when no id matches, -1 on an exception.
     */
    public int updateCall(CallRecord call) {
        int updatedRow = -1;
        SQLiteDatabase writableDb = getWritableDatabase();
        writableDb.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PHONE_NUMBER, call.getPhoneNumber());
            values.put(COLUMN_PEOPLE_NAME, call.getPeopleName());
            values.put(COLUMN_PEOPLE_NAME_EN, AppUtils.removeDiacritics(call.getPeopleName()));
            values.put(COLUMN_TYPE, call.getType());
            values.put(COLUMN_CALL_AT, call.getCallAt());
            values.put(COLUMN_NOTE, call.getNote());
            values.put(COLUMN_IS_FAV, call.isFav() ? 1 : 0);
            values.put(COLUMN_FILE_PATH, call.getFilePath());
            values.put(COLUMN_FILE_DURATION, call.getFileDuration());
            values.put(COLUMN_CREATE_DAY, call.getCreateDay());

            updatedRow = writableDb.update(TABLE_CALLS, values, COLUMN_ID + "=?", new String[]{String.valueOf(call.getId())});
            writableDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            writableDb.endTransaction();
        }
        return updatedRow;
    }

    /**
     * Returns null when no row has this id or the query throws.
     */
    public CallRecord getCallById(int callId) {
        SQLiteDatabase readLocalDatabase = getReadableDatabase();
        CallRecord call = null;

        readLocalDatabase.beginTransaction();
        try {
            Cursor cursor = readLocalDatabase.query(TABLE_CALLS, null, COLUMN_ID + "=?", new String[]{String.valueOf(callId)}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) call = cursorToCall(cursor);
                cursor.close();

                readLocalDatabase.setTransactionSuccessful();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to get call from database");
        } finally {
            readLocalDatabase.endTransaction();
        }
        return call;
    }

    /**
     * Changes only peopleName of one row; peopleNameEn keeps its earlier value.
     */
    public int updatePeopleName(int callId, String peopleName) {
        int updatedRow = -1;
        SQLiteDatabase writableDb = getWritableDatabase();
        writableDb.beginTransaction();
        try {

            ContentValues values = new ContentValues();

            values.put(COLUMN_PEOPLE_NAME, peopleName);
            updatedRow = writableDb.update(TABLE_CALLS, values, COLUMN_ID + "=?", new String[]{String.valueOf(callId)});
            writableDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            writableDb.endTransaction();
        }
        return updatedRow;
    }

    /**
     * Renames every row with exactly this number and refreshes peopleNameEn to match; the outer
     * try also turns a failure to open the database into -1.
     */
    public int updatePeopleNameByNumber(String number, String peopleName) {
        int updatedRow = -1;
        try {
            SQLiteDatabase writableDb = getWritableDatabase();
            writableDb.beginTransaction();
            try {

                ContentValues values = new ContentValues();

                values.put(COLUMN_PEOPLE_NAME, peopleName);
                values.put(COLUMN_PEOPLE_NAME_EN, AppUtils.removeDiacritics(peopleName));
                updatedRow = writableDb.update(TABLE_CALLS, values, COLUMN_PHONE_NUMBER + "=?", new String[]{number});
                writableDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writableDb.endTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return updatedRow;
    }

    /**
     * Limit "1" with no ordering returns the name from whichever matching row SQLite yields first,
     * or null when the number is unknown.
     */
    public String getPeopleNameByNumber(String phoneNumber) {
        String peopleName = null;
        SQLiteDatabase localDatabase = getReadableDatabase();
        localDatabase.beginTransaction();
        try {
            Cursor cursor = localDatabase.query(TABLE_CALLS, new String[]{COLUMN_PEOPLE_NAME}, COLUMN_PHONE_NUMBER + "=?", new String[]{phoneNumber}, null, null, null, "1");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    peopleName = cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLE_NAME));
                }
                cursor.close();
            }
            localDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            localDatabase.endTransaction();
        }
        return peopleName;
    }

    /**
     * Removes only the row; the audio file stays on disk. Returns rows deleted, or -1 on an
     * exception.
     */
    public int deleteCallById(int id) {
        int deletedRows = -1;
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            deletedRows = writableDatabase.delete(TABLE_CALLS, COLUMN_ID + "=?", new String[]{String.valueOf(id)});
            writableDatabase.setTransactionSuccessful();
            return deletedRows;
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to update call from database");
            return deletedRows;
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Exact match on the stored text, so the same number written in another format is not found.
     */
    public List<CallRecord> getCallsByNumber(String phoneNumber) {
        return queryCalls(COLUMN_PHONE_NUMBER + "=?", new String[]{phoneNumber});
    }

    /**
     * Same as deleteCallById, keyed by the record's id.
     */
    public int deleteCall(CallRecord callRecord) {
        int deletedRows = -1;
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            deletedRows = writableDatabase.delete(TABLE_CALLS, COLUMN_ID + "=?", new String[]{String.valueOf(callRecord.getId())});
            writableDatabase.setTransactionSuccessful();
            return deletedRows;
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to update call from database");
            return deletedRows;
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Rows whose number column holds "Incoming" or "Outgoing" keep their stored name and are
     * coloured by that name, or by the word itself when the name is empty. Any other number
     * ignores the stored name and takes the one saved in the contact preferences under that
     * number, null if none, and is coloured by the number. Name and colour therefore depend on
     * current preferences, not on the row alone.
     */
    private CallRecord cursorToCall(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        CallRecord callRecord = new CallRecord();
        callRecord.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        String phoneNumber = cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_NUMBER));
        callRecord.setPhoneNumber(phoneNumber);
        int colorKey;
        if (phoneNumber.equals("Incoming") || phoneNumber.equals("Outgoing")) {
            callRecord.setPeopleName(cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLE_NAME)));

            if (TextUtils.isEmpty(callRecord.getPeopleName())) {
                colorKey = AppUtils.pickColorForKey(contextRef.get(), callRecord.getPhoneNumber());
            } else {
                colorKey = AppUtils.pickColorForKey(contextRef.get(), callRecord.getPeopleName());
            }
        } else {
            // Real numbers take the name stored for them in the contact preferences
            String name = AppUtils.getContactPrefs(contextRef.get()).getString(callRecord.getPhoneNumber(), null);
            callRecord.setPeopleName(name);
            colorKey = AppUtils.pickColorForKey(contextRef.get(), callRecord.getPhoneNumber());
        }
        callRecord.setType(cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE)));
        callRecord.setCallAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CALL_AT)));
        callRecord.setNote(cursor.getString(cursor.getColumnIndex(COLUMN_NOTE)));
        callRecord.setFav(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_FAV)) == 1);
        callRecord.setFilePath(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
        callRecord.setFileDuration(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DURATION)));
        callRecord.setCreateDay(cursor.getString(cursor.getColumnIndex(COLUMN_CREATE_DAY)));
        callRecord.setColor(colorKey);
        return callRecord;
    }

    /**
     * Returns matching calls newest first. A row whose audio file no longer exists is deleted
     * inside the same transaction and left out; e.g. three rows with one missing file give a list
     * of two and one row fewer in the table.
     */
    public List<CallRecord> queryCalls(String selection,
                                       String[] selectionArgs) {
        List<CallRecord> calls = new ArrayList<>();

        try {
            SQLiteDatabase db = getReadableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_CALLS,
                        null,
                        selection,
                        selectionArgs, null, null, COLUMN_CALL_AT + " DESC");
                if (cursor.moveToFirst()) {
                    do {
                        CallRecord call = cursorToCall(cursor);
                        File record = new File(call.getFilePath());
                        //Can't find audio file do not add call
                        if (record.exists()) {
                            calls.add(call);
                        } else {
                            db.delete(TABLE_CALLS, COLUMN_ID + " = ?", new String[]{String.valueOf(call.getId())});
                        }
                    } while (cursor.moveToNext());
                    // The commit happens only when at least one row was read; an exception
                    // mid-loop rolls back any deletes made so far.
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                if (cursor != null) cursor.close();
                db.endTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Reached when opening the database itself fails; closing and clearing the singleton
            // makes getInstance start again from scratch.
            super.close();
            _instance = null;
        }

        return calls;
    }

    /**
     * Removes non-favourite calls older than the "auto_delete_record" setting, along with their
     * audio files, in one transaction.
     */
    public void deleteExpiredCalls(Context context) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_CALLS, null, null, null, null, null, COLUMN_CALL_AT + " DESC");
                if (cursor.moveToFirst()) {

                    SharedPreferences preferences = AppUtils.getDefaultPrefs(context.getApplicationContext());
                    int autoDeleteRecordOption = preferences.getInt("auto_delete_record", 0);
                    // One-day default, kept when the stored option falls outside 0..5.
                    long expired = 24L * 3_600_000L;
                    switch (autoDeleteRecordOption) {
                        case 0:
                            //never
                            expired = 0;
                            break;
                        case 1:
                            //1 day
                            expired = 24L * 3_600_000L;
                            break;
                        case 2:
                            //2 days
                            expired = 2L * 24L * 3_600_000L;
                            break;
                        case 3:
                            //7 days
                            expired = 7L * 24L * 3_600_000L;
                            break;
                        case 4:
                            //14 days
                            expired = 14L * 24L * 3_600_000L;
                            break;
                        case 5:
                            //30 days
                            expired = 30L * 24L * 3_600_000L;
                            break;
                    }

                    long currentTimeMillis = System.currentTimeMillis();

                    do {
                        CallRecord call = cursorToCall(cursor);
                        // expired 0 means never delete. Option 3 gives 7 * 24 * 3600000 =
                        // 604800000 ms; a call made eight days ago is 691200000 ms old, so it is
                        // removed. Favourites are kept whatever their age.
                        if (!call.isFav() && expired != 0L && currentTimeMillis - call.getCallAt() >= expired) {
                            // The row goes even when the file is already missing or cannot be
                            // removed.
                            db.delete(TABLE_CALLS, COLUMN_ID + "=?", new String[]{String.valueOf(call.getId())});
                            File fileDelete = new File(call.getFilePath());
                            if (fileDelete.exists()) {
                                if (fileDelete.delete()) {
                                    DebugLog.logError("delete " + call.getFilePath());
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                if (cursor != null) cursor.close();
                db.endTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            super.close();
            _instance = null;
        }
    }

    /**
     * Every call whose audio file still exists, newest first.
     */
    public List<CallRecord> getAllCalls() {
        return queryCalls(null,
                null);
    }
}
