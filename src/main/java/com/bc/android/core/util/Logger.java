/*
 * Writes messages to android.util.Log through one shared instance, tagging each with the simple
 * name of the class passed in. Every method that takes a pattern routes to logAtLevel, which
 * formats the pattern with MessageFormat. Throwables go to logException at warn level, and plain
 * messages go out at info level.
 */
package com.bc.android.core.util;

import android.util.Log;

import java.text.MessageFormat;

/** Writes to android.util.Log, tagged with the class's simple name; patterns take {0}, {1}... */
public class Logger {

    private static final Logger INSTANCE = new Logger();

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void log(Class aClass, String pattern, Object... args) {
        logAtLevel(Log.DEBUG, aClass, pattern, args);
    }

    public void log(int level, Class aClass, String pattern, Object... args) {
        logAtLevel(level, aClass, pattern, args);
    }

    public void log(Class aClass, Throwable t) {
        logException(aClass, t);
    }

    public void logAtLevel(int level, Class aClass, String pattern, Object... args) {
        // With no arguments, the pattern is printed as it is, so braces or quotes in it are left
        // alone; otherwise MessageFormat fills it, and "{0} failed: {1}" with "load" and "timeout"
        // gives "load failed: timeout".
        String msg = args.length == 0 ? pattern : MessageFormat.format(pattern, args);
        // A throwable handed in as the last argument is printed with its stack trace.
        if(args.length > 0 && args[args.length - 1] instanceof Throwable) {
            // The throwable is also formatted into the message by its position, and its stack
            // trace is then appended on a new line.
            msg += '\n' + Log.getStackTraceString((Throwable)args[args.length - 1]);
        }
        Log.println(level, aClass.getSimpleName(), msg);
    }

    public void logException(Class aClass, Throwable t) {
        Log.w(aClass.getSimpleName(), t);
    }

    public void logMessage(Class aClass, Object message) {
        Log.i(aClass.getSimpleName(), String.valueOf(message));
    }
}
