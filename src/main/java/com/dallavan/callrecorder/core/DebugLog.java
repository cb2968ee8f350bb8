package com.dallavan.callrecorder.core;

// Logging is disabled in this build; all methods are no-ops.
public final class DebugLog {
    private static final String APP_ID = "com.media.callrecorder.auto";
    private static final boolean DEBUG_ENABLED = false;

    /**
     * Every method is empty. Callers still evaluate their message arguments, such as string
     * concatenation, before each call.
     */
    public static void logError(String message) {
    }

    public static void logDebug(String message) {
    }

    public static void logErrorWithTag(String message, String tag) {
    }

    public static void logDebugWithTag(String message, String tag) {
    }
}
