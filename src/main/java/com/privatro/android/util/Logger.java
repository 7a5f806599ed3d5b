/*
 * Static pass-throughs to android.util.Log at three levels (debug, info, error); the constructor
 * throws, so the class is never instantiated.
 */
package com.privatro.android.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log.
 */
public final class Logger {

    private Logger() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logException(String tag, Throwable throwable) {
        // String.valueOf turns a null exception message into the text "null", so Log.e still gets
        // a message.
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void logWithThrowable(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
