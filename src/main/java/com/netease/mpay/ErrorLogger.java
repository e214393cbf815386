package com.netease.mpay;

/**
 * Error reporting hooks; both are currently no-ops.
 */
public class ErrorLogger {
    public static void logException(Throwable exception) {
    }

    public static final void logMessage(String message) {
    }
}
