/*
 * Static wrappers over android.util.Log. The four tag methods all build the same tag from the
 * class's simple name, and each log method passes its arguments unchanged to Log.d, Log.w or
 * Log.e.
 */
package lib.core.util;

import android.util.Log;

/**
 * The app's one logger. Its callers came from several versions, so each of their names for the
 * same call is kept: tag/tagFor/makeLogTag/makeTag build a tag, log/d/debug log at debug level,
 * w/warn at warning level, error/logError/logException at error level.
 */
public final class Logger {

    private Logger() {
    }

    public static String tag(Class<?> cls) {
        // Logcat tags of more than 23 characters are refused by older releases.
        String name = cls.getSimpleName();
        // Example: a 30-character class name keeps its first 23 characters; an anonymous class has
        // an empty simple name and so an empty tag.
        return name.length() > 23 ? name.substring(0, 23) : name;
    }

    public static String tagFor(Class<?> cls) {
        return tag(cls);
    }

    public static String makeLogTag(Class<?> cls) {
        return tag(cls);
    }

    public static String makeTag(Class<?> cls) {
        return tag(cls);
    }

    public static void log(String tag, String message) {
        // No level check is made here, so debug messages are sent to Log.d in every build.
        Log.d(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static void logException(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
