/*
 * Passes calls on to android.util.Log only when the flag for that level is set. There are seven
 * flags, one per level, and initLogger reads them from boolean resources. Each flag stands alone:
 * turning on one level turns on no other. vvv, vv and v all write at Log's verbose priority.
 */
package fr.braratec.pictureswatchface.utils;

import android.content.Context;
import android.util.Log;

import fr.braratec.pictureswatchface.R;

/**
 * Logger with configurable level.
 */
public class Logger {

    /**
     * All flags start false, so every call is dropped until initLogger runs.
     */
    private static boolean VVVERBOSE = false;
    private static boolean VVERBOSE = false;
    private static boolean VERBOSE  = false;
    private static boolean DEBUG    = false;
    private static boolean INFO     = false;
    private static boolean WARNING  = false;
    private static boolean ERROR    = false;

    /**
     * Must be called with a Context before any logging takes effect. Calling it again re-reads all
     * seven resources and replaces the earlier values.
     */
    public static void initLogger(Context context) {
        VVVERBOSE = context.getResources().getBoolean(R.bool.config_logger_vvverbose);
        VVERBOSE  = context.getResources().getBoolean(R.bool.config_logger_vverbose);
        VERBOSE   = context.getResources().getBoolean(R.bool.config_logger_verbose);
        DEBUG     = context.getResources().getBoolean(R.bool.config_logger_debug);
        INFO      = context.getResources().getBoolean(R.bool.config_logger_info);
        WARNING   = context.getResources().getBoolean(R.bool.config_logger_warning);
        ERROR     = context.getResources().getBoolean(R.bool.config_logger_error);
    }

    /**
     * The three verbose tiers differ only in which flag they check. Log gets the same priority for
     * all of them, so the output cannot tell them apart by level.
     */
    public static void vvv(String TAG, String msg)
    {
        if ( VVVERBOSE) Log.v(TAG, msg);
    }

    public static void vvv(String TAG, String msg, Throwable throwable)
    {
        if ( VVVERBOSE) Log.v(TAG, msg, throwable);
    }

    public static void vv(String TAG, String msg)
    {
        if ( VVERBOSE) Log.v(TAG, msg);
    }

    public static void vv(String TAG, String msg, Throwable throwable)
    {
        if ( VVERBOSE) Log.v(TAG, msg, throwable);
    }

    public static void v(String TAG, String msg)
    {
        if ( VERBOSE) Log.v(TAG, msg);
    }

    public static void v(String TAG, String msg, Throwable throwable)
    {
        if ( VERBOSE) Log.v(TAG, msg, throwable);
    }

    public static void d(String TAG, String msg)
    {
        if ( DEBUG) Log.d(TAG, msg);
    }

    /**
     * The Throwable overloads check the same flag as their two-argument twins and pass the
     * throwable on to Log.
     */
    public static void d(String TAG, String msg, Throwable throwable)
    {
        if ( DEBUG) Log.d(TAG, msg, throwable);
    }

    public static void i(String TAG, String msg)
    {
        if ( INFO) Log.i(TAG, msg);
    }

    public static void i(String TAG, String msg, Throwable throwable)
    {
        if ( INFO) Log.i(TAG, msg, throwable);
    }

    public static void w(String TAG, String msg)
    {
        if ( WARNING) Log.w(TAG, msg);
    }

    public static void w(String TAG, String msg, Throwable throwable)
    {
        if ( WARNING) Log.w(TAG, msg, throwable);
    }

    /**
     * Even errors are dropped unless config_logger_error is true.
     */
    public static void e(String TAG, String msg)
    {
        if ( ERROR) Log.e(TAG, msg);
    }

    public static void e(String TAG, String msg, Throwable throwable)
    {
        if ( ERROR) Log.e(TAG, msg, throwable);
    }
}
