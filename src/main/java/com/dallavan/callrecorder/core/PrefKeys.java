/*
 * Collects string key constants shared across the app; getStorePath reads STORE_PATH from the
 * default preferences, and getContacts reads the "excluded_numbers" key as a literal string.
 */
package com.dallavan.callrecorder.core;

public class PrefKeys {
    public static final String AUTO_DELETE_RECORD = "auto_delete_record";
    public static final String BITRATE = "bitrate";
    public static final String BITRATE_VALUE = "bitrate_value";
    public static final String ENABLE_APP_LOCK = "enable_app_lock";
    public static final String ENABLE_RECORD = "enable_record";
    /**
     * Stored as normalized numbers each followed by ';', which getContacts matches as whole
     * entries.
     */
    public static final String EXCLUDED_NUMBERS = "excluded_numbers";
    public static final String EXTRA_CALL_FILTER = "extra_call_filter";
    public static final String EXTRA_CALL_ID = "extra_call_id";
    public static final String EXTRA_CALL_TYPE = "extra_call_type";
    public static final String EXTRA_COLOR = "extra_color";
    public static final String EXTRA_PASS_ACTION = "extra_pass_action";
    public static final String EXTRA_PEOPLE_NAME = "extra_people_name";
    public static final String EXTRA_PHONE_NUMBER = "extra_phone_number";
    public static final String FIRST_LAUNCH = "first_launch";
    public static final String FORMAT_TYPE = "format_type";
    public static final String LANGUAGE = "language";
    public static final String MAILBOX = "mailbox";
    public static final String PASSWORD = "password";
    public static final String RECORD_FROM = "record_from";
    public static final String SHOW_ICON_ENABLE = "show_icon_enable";
    public static final String SHOW_NOTIFICATION = "show_notification";
    /**
     * A missing or empty value makes getStorePath fall back to a CallRecorder folder on external
     * storage.
     */
    public static final String STORE_PATH = "store_path";
    public static final String USE_AUDIO_SOURCE = "use_audio_source";
}
