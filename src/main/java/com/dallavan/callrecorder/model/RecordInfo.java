/*
 * Public fields for one recording's title, date, label, file path and duration, with no behaviour.
 */
package com.dallavan.callrecorder.model;

public class RecordInfo {
    public String title;
    public String date;
    public String label;
    public String path;
    public int duration;
}
