/*
 * Holds one recorded call; CallDatabase fills it from a row through the setters, and the
 * nine-argument constructor builds one for insertCall before any id exists.
 */
package com.dallavan.callrecorder.model;

public class CallRecord {
    /**
     * Values stored in the type column; getIncomingCalls and getOutgoingCalls select on 1 and 2.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_MISSED = 3;
    public static final int TYPE_INCOMING = 1;
    public static final int TYPE_OUTGOING = 2;


    private int id;

    /**
     * Stays -1 until cursorToCall sets a colour from AppUtils.pickColorForKey.
     */
    private int color = -1;
    public boolean checked = false;
    private String peopleName;
    private String phoneNumber;

    private int type;

    /**
     * Milliseconds since the epoch, since deleteExpiredCalls subtracts it from
     * System.currentTimeMillis().
     */
    private long callAt;

    private String note;

    /**
     * Stored as 1 or 0; deleteExpiredCalls never removes a favourite.
     */
    private boolean isFav;

    /**
     * Path of the audio file; queryCalls deletes the row when this file does not exist.
     */
    private String filePath;


    private long fileDuration;

    /**
     * Held as a string although its column is declared LONG.
     */
    private String createDay;

    public CallRecord() {
    }

    public long getCallAt() {
        return this.callAt;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPeopleName(String peopleName) {
        this.peopleName = peopleName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getId() {
        return this.id;
    }

    public String getNote() {
        return this.note;
    }

    public String getPeopleName() {
        return this.peopleName;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public int getType() {
        return this.type;
    }

    public boolean isFav() {
        return this.isFav;
    }

    public void setCallAt(long callAt) {
        this.callAt = callAt;
    }

    public void setFileDuration(long fileDuration) {
        this.fileDuration = fileDuration;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getFileDuration() {
        return this.fileDuration;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFav(boolean fav) {
        this.isFav = fav;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreateDay() {
        return this.createDay;
    }

    /**
     * Leaves id at 0 and color at -1; the real id is the value insertCall returns.
     */
    public CallRecord(String phoneNumber, String peopleName, int type, long callAt, String note, boolean isFav, String filePath, long fileDuration, String createDay) {
        this.peopleName = peopleName;
        this.phoneNumber = phoneNumber;
        this.type = type;
        this.callAt = callAt;
        this.note = note;
        this.isFav = isFav;
        this.filePath = filePath;
        this.fileDuration = fileDuration;
        this.createDay = createDay;
    }

    public void setCreateDay(String createDay) {
        this.createDay = createDay;
    }

    public int getColor() {
        return this.color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
