/*
 * Application-wide logging front end over android.util.Log. The long-named methods build a message
 * with String.format and pass it to a short-named method. Each short-named method wraps its
 * arguments as "ZLOG:<version> [a b c]" and writes them only when LOG_LEVEL is at or below the
 * matching Log priority. initLogTag sets both the version prefix and the threshold in shared
 * static fields, so it should run before logging starts; until then the prefix is "000000" and
 * level 0 lets every message through.
 */
package com.david.honey.utils;

import android.database.Cursor;
import android.database.DatabaseUtils;

public class LogTag {
    public static final String TAG_ERROR        = "ERROR OCCURED";
    public static final String TAG_FLOW         = "APP FLOW";
    public static final String TAG_NET_REQUEST  = "NET_REQUEST";
    public static final String TAG_NET_RESPONSE = "NET_RESPONSE";
    
    private static String VERSION_STR = "000000";
    /**
     * Compared against android.util.Log priorities; it is public and mutable, so any caller can
     * change the threshold directly.
     */
    public static int LOG_LEVEL       = 0;
    
    
    public static final boolean RUN_MEMORY_TRACKER_THREAD = false;
    
    private static final String TAG_DEBUG_TIME = "invite_debug";
    
    /**
     * Start of the printDebugTime clock, set lazily on the first call; zero means unset.
     */
    private static long sTime = 0;
    
    public static void initLogTag(long versionNumber, int logLevel) {
        VERSION_STR = Long.toString(versionNumber);
        LOG_LEVEL = logLevel;
    }
    
    /**
     * Renders {"a","b"} as "[a, b]"; the last element is appended outside the loop so no trailing
     * separator appears.
     */
    private static String prettyArray(String[] array) {
        if (array.length == 0)
            return "[]";
        StringBuilder sb = new StringBuilder().append("[");
        int i = 0;
        int len = array.length - 1;
        for (; i < len; i++)
            sb.append(array[i]).append(", ");
        sb.append(array[len]).append("]");
        return sb.toString();
    }
    
    /**
     * String[] arguments are replaced in place in the caller's args array before formatting, since
     * %s would otherwise print the array's identity. The calling thread id prefixes the result, as
     * in "[12] done". A bad format string or argument mismatch is caught, and the raw format text
     * is returned instead, so the error does not propagate.
     */
    private static String logFormat(String string, Object... args) {
        int i = 0;
        for (; i < args.length; i++)
            if (args[i] instanceof String[])
                args[i] = prettyArray((String[]) args[i]);
        String formatted = null;
        try {
            formatted = String.format(string, args);
            formatted = "[" + Thread.currentThread().getId() + "] " + formatted;
        } catch (Exception e) {
            formatted = "Format ERROR: " + string + " " + args.toString();
        }
        return formatted;
    }
    
    /**
     * Formatting runs before v checks the level, so disabled levels still pay for String.format.
     */
    public static void verbose(String TAG, String string, Object... args) {
        v(TAG, logFormat(string, args));
    }
    
    public static void debug(String TAG, String string, Object... args) {
        d(TAG, logFormat(string, args));
    }
    
    public static void info(String TAG, String string, Object... args) {
        i(TAG, logFormat(string, args));
    }
    
    public static void warn(String TAG, String string, Object... args) {
        w(TAG, logFormat(string, args));
    }
    
    public static void error(String TAG, String string, Object... args) {
        e(TAG, logFormat(string, args));
    }
    
    /**
     * Arguments are separated by spaces: version 42 with args ("a", 5) gives "ZLOG:42 [a 5]". With
     * no arguments, only "[]" is returned, without the version prefix.
     */
    private static String concatenateArrayToLogString(Object[] array) {
        if (array.length == 0)
            return "[]";
        StringBuilder sb = new StringBuilder().append("ZLOG:").append(
                VERSION_STR).append(" [");
        int i = 0;
        int len = array.length - 1;
        for (; i < len; i++)
            sb.append(array[i]).append(" ");
        sb.append(array[len]).append("]");
        return sb.toString();
    }
    
    public static void v(String TAG, Object... args) {
        // Log priorities rise from VERBOSE to ERROR, so a higher LOG_LEVEL silences the lower
        // methods; with LOG_LEVEL set to Log.WARN, only w and e write.
        if (LOG_LEVEL <= android.util.Log.VERBOSE) {
            android.util.Log.v(TAG, concatenateArrayToLogString(args));
        }
    }
    
    public static void d(String TAG, Object... args) {
        if (LOG_LEVEL <= android.util.Log.DEBUG) {
            android.util.Log.d(TAG, concatenateArrayToLogString(args));
        }
    }
    
    public static void i(String TAG, Object... args) {
        if (LOG_LEVEL <= android.util.Log.INFO) {
            android.util.Log.i(TAG, concatenateArrayToLogString(args));
        }
    }
    
    public static void w(String TAG, Object... args) {
        if (LOG_LEVEL <= android.util.Log.WARN) {
            android.util.Log.w(TAG, concatenateArrayToLogString(args));
        }
    }
    
    public static void e(String TAG, Object... args) {
        if (LOG_LEVEL <= android.util.Log.ERROR) {
            android.util.Log.e(TAG, concatenateArrayToLogString(args));
        }
    }
    
    /**
     * Memory tracking is disabled; this method does nothing.
     */
    public static void startMemoTracker() {
    }
    
    /**
     * Use this method to check if logging of a verbosity level is turned on.
     * 
     * @param level android.util.Log level to check
     * @return true if the level is at or above the current log level
     */
    public static boolean isLoggable(int level) {
        // Same test as the gates in v through e, so it answers whether those methods would write
        // at this level.
        return (level >= LOG_LEVEL);
    }
    
    // for debug
    public static void printDebugTime(String log) {
        // The first call starts the clock and reports 0; later calls report milliseconds elapsed
        // since that first call.
        if (sTime == 0)
            sTime = System.currentTimeMillis();
        // Goes through i, so it is filtered at INFO.
        LogTag
                .i(TAG_DEBUG_TIME, log, ",time: ", System.currentTimeMillis()
                        - sTime);
    }
    
    public static void dumpCursor(Cursor cursor) {
    	// The whole cursor is dumped, and only at the verbose threshold.
    	if (LOG_LEVEL <= android.util.Log.VERBOSE) {
        	DatabaseUtils.dumpCursor(cursor);
    	}
    }
}
