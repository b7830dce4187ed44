/*
 * Wraps android.util.Log, tagging every message "TorrozaLite" and gating verbosity with two static
 * flags. Warnings and errors print unconditionally. The overloads taking a position prefix the
 * message with "[position]: " when TorrozaAdFetcher.displayPosition allows it.
 */
package com.torroza.android;

import android.util.Log;

public class TorrozaLog
{
    static final String c_Tag = "TorrozaLite";

    // v, d and i only log once logging has been explicitly switched on (s_LogOff == false)
    static Boolean s_LogOff = null;
    /**
     * This second switch applies only to v and d, which need logging on and this flag true; i
     * ignores it.
     */
    static boolean s_DebugLog = false;

    public static void v(String _s)
    {
        // A null flag means logging was never configured and is treated the same as off.
        if ((s_LogOff == null) || (s_LogOff == true))
            return;
        if (s_DebugLog)
            Log.v(c_Tag, _s);
    }

    public static void d(String _s)
    {
        if ((s_LogOff == null) || (s_LogOff == true))
            return;
        if (s_DebugLog)
            Log.d(c_Tag, _s);
    }

    public static void i(String _s)
    {
        if ((s_LogOff == null) || (s_LogOff == true))
            return;
        Log.i(c_Tag, _s);
    }

    /**
     * Warnings print regardless of s_LogOff and s_DebugLog.
     */
    public static void w(String _s)
    {
        Log.w(c_Tag, _s);
    }

    public static void e(String _s)
    {
        Log.e(c_Tag, _s);
    }

    public static void v(String position, String _s)
    {
        if ((s_LogOff == null) || (s_LogOff == true))
            return;
        if (s_DebugLog)
        {
            // The position prefix is added only when TorrozaAdFetcher.displayPosition allows it;
            // otherwise the message is logged bare.
            if (TorrozaAdFetcher.displayPosition(position))
                _s = "[" + position + "]: " + _s;
            Log.v(c_Tag, _s);
        }
    }

    public static void d(String position, String _s)
    {
        if ((s_LogOff == null) || (s_LogOff == true))
            return;
        if (s_DebugLog)
        {
            if (TorrozaAdFetcher.displayPosition(position))
                _s = "[" + position + "]: " + _s;
            Log.d(c_Tag, _s);
        }
    }

    public static void i(String position, String _s)
    {
        if ((s_LogOff == null) || (s_LogOff == true))
            return;
        // Example: position "top" and message "ready" log "[top]: ready" when displayPosition
        // returns true.
        if (TorrozaAdFetcher.displayPosition(position))
            _s = "[" + position + "]: " + _s;
        Log.i(c_Tag, _s);
    }

    /**
     * Like the one-argument w, this prints even with logging off; only the prefix depends on
     * displayPosition.
     */
    public static void w(String position, String _s)
    {
        if (TorrozaAdFetcher.displayPosition(position))
            _s = "[" + position + "]: " + _s;
        Log.w(c_Tag, _s);
    }

    public static void e(String position, String _s)
    {
        if (TorrozaAdFetcher.displayPosition(position))
            _s = "[" + position + "]: " + _s;
        Log.e(c_Tag, _s);
    }
}
