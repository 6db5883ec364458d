/*
 * Static logging helpers that work out who called them. getCallerInfo walks the current stack past
 * any logging classes to find the calling class and line. buildTag turns that into a group tag and
 * a "(Class.java:line)" tag. The verbose, info, debug, warn and error variants format their
 * message with String.format and gate on logEnabled, verboseEnabled and a per-class disable set in
 * differing ways. d passes the tag and message to debugLog, which splits long text into chunks.
 * Every wtf variant and the record methods forward to FirebaseCrashlyticsReflect without any flag
 * check.
 */
package com.calvitia.positioning.core.utils;

import android.util.Pair;

import java.util.HashSet;
import java.util.Set;

/**
 * Logging helper.
 * Builds a tag with the name of the java class.java:linenumber:
 */
public class Logger {
    /**
     * Only v, vv, vStacktrace and vvStacktrace need both flags. dStacktrace, i, d, w(msg),
     * w(Throwable, msg) and w(Throwable, format, args) need logEnabled alone. w(format, args) and
     * every e and wtf variant check neither flag.
     */
    private static boolean verboseEnabled = true;
    private static boolean logEnabled = true;
    /**
     * Holds full class names exactly as found on the stack. Only the four verbose methods and
     * dStacktrace consult it; i, d, w, e and wtf ignore it.
     */
    private static final Set<String> disabledClasses = new HashSet<>();

    public static void v(String msg) {
        if (logEnabled && verboseEnabled) {
            Pair<String, Integer> callerInfo = getCallerInfo();
            if (!disabledClasses.contains(callerInfo.first)) {
                Pair<String, String> tagAndMsg = buildTag(callerInfo);
            }
        }
    }

    /**
     * Example: class "com.calvitia.positioning.core.Foo$1" at line 42 gives ("LOGSDK/positioning",
     * "(Foo.java:42)").
     */
    private static Pair<String, String> buildTag(Pair<String, Integer> callerInfo) {
        String fullPath = callerInfo.first;
        int lineNumber = callerInfo.second;
        // split takes a regex, hence the escaped dot. A name with no dot gives one segment, and so
        // the group "?".
        String[] pathDepth = fullPath.split("\\.");
        String callerClass = pathDepth[pathDepth.length - 1];
        String targetGroup = "?";
        // Needs at least three segments with "calvitia" second. Any other package gets group "?".
        if (pathDepth.length > 2 && pathDepth[1].equals("calvitia")) {
            targetGroup = pathDepth[2];
        }

        // If the caller class has a tiered name (MyClass$1, MyClass$2, MyClass$3) remove
        // the suffix.
        String[] callerClassNoAnonymousClss = callerClass.split("\\$");
        // Index 0 is the text before the first '$', so "Foo$1$2" and "Foo" both give "Foo".
        callerClass = callerClassNoAnonymousClss[0];

        String targetGroupTag = new StringBuilder()
                .append("LOGSDK/")
                .append(targetGroup)
                .toString();

        String tag = new StringBuilder()
                .append("(")
                .append(callerClass)
                .append(".java:")
                .append(lineNumber)
                .append(")")
                .toString();

        return new Pair<>(targetGroupTag, tag);
    }

    public static void vv(String format, Object... args) {
        if (logEnabled && verboseEnabled) {
            Pair<String, Integer> callerInfo = getCallerInfo();
            if (!disabledClasses.contains(callerInfo.first)) {
                Pair<String, String> tagAndMsg = buildTag(callerInfo);
                String msg = formatMessage(format, args);
            }
        }
    }

    public static void vvStacktrace(String format) {
        if (logEnabled && verboseEnabled) {
            Pair<String, Integer> callerInfo = getCallerInfo();
            if (!disabledClasses.contains(callerInfo.first)) {
                Pair<String, String> tagAndMsg = buildTag(callerInfo);
            }
        }
    }

    public static void v(String format, Object... args) {
        if (logEnabled && verboseEnabled) {
            Pair<String, Integer> callerInfo = getCallerInfo();
            if (!disabledClasses.contains(callerInfo.first)) {
                Pair<String, String> tagAndMsg = buildTag(callerInfo);
                String msg = formatMessage(format, args);
            }
        }
    }

    public static void vStacktrace(String msg) {
        if (logEnabled && verboseEnabled) {
            Pair<String, Integer> callerInfo = getCallerInfo();
            if (!disabledClasses.contains(callerInfo.first)) {
                Pair<String, String> tagAndMsg = buildTag(callerInfo);
            }
        }
    }

    public static void dStacktrace(String msg) {
        if (logEnabled) {
            Pair<String, Integer> callerInfo = getCallerInfo();
            if (!disabledClasses.contains(callerInfo.first)) {
                Pair<String, String> tagAndMsg = buildTag(callerInfo);
            }
        }
    }

    public static void i(String msg) {
        if (logEnabled) {
            Pair<String, String> tagAndMsg = buildTag(getCallerInfo());
        }
    }

    public static void i(String format, Object... args) {
        if (logEnabled) {
            Pair<String, String> tagAndMsg = buildTag(getCallerInfo());
            String msg = formatMessage(format, args);
        }
    }

    public static void d(String msg) {
        if (logEnabled) {
            Pair<String, String> tagAndMsg = buildTag(getCallerInfo());
            // The message follows the class-and-line tag, for example "(Foo.java:42):text".
            debugLog(tagAndMsg.first, tagAndMsg.second + ":" + msg);
        }
    }

    public static void d(String format, Object... args) {
        if (logEnabled) {
            Pair<String, Integer> callerInfo = getCallerInfo();
            String msg = formatMessage(format, args);
            Pair<String, String> tagAndMsg = buildTag(callerInfo);
            debugLog(tagAndMsg.first, tagAndMsg.second + ":" + msg);
        }
    }

    /**
     * A bad format string or a null format makes String.format throw. The exception is printed and
     * an empty string returned, so formatting never throws to the caller.
     */
    private static String formatMessage(String format, Object... args) {
        try {
            return String.format(format, args);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void debugLog(String TAG, String msg) {
        // Splits long messages into chunks of MAX_SIZE characters
        try {
            int MAX_SIZE = 3000;
            if (msg != null && msg.length() > MAX_SIZE) {
                // Ceiling division: a 7001-character message gives 7001 / 3000 = 2, plus 1 for the
                // remainder, so 3 chunks covering [0,3000), [3000,6000) and [6000,7001). Null
                // messages and messages of at most 3000 characters are not split.
                int chunkCount = msg.length() / MAX_SIZE + (msg.length() % MAX_SIZE == 0 ? 0 : 1);
                String[] chunks = new String[chunkCount];
                for (int i = 0; i < chunkCount; ++i) {
                    int start = i * MAX_SIZE;
                    int end = Math.min(msg.length(), (i + 1) * MAX_SIZE);
                    chunks[i] = msg.substring(start, end);
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static void w(String msg) {
        if (logEnabled) {
            Pair<String, String> tagAndMsg = buildTag(getCallerInfo());
        }
    }

    public static void w(Throwable t, String msg) {
        if (logEnabled) {
            Pair<String, String> tagAndMsg = buildTag(getCallerInfo());
        }
    }

    public static void w(String format, Object... args) {
        String msg = formatMessage(format, args);
        Pair<String, String> tagAndMsg = buildTag(getCallerInfo());
    }

    public static void w(Throwable t, String format, Object... args) {
        if (logEnabled) {
            String msg = formatMessage(format, args);
            Pair<String, String> tagAndMsg = buildTag(getCallerInfo());
        }
    }

    public static void e(String msg) {
        Pair<String, String> tagAndMsg = buildTag(getCallerInfo());
    }

    public static void e(Throwable t, String msg) {
        Pair<String, String> tagAndMsg = buildTag(getCallerInfo());
    }

    public static void e(String format, Object... args) {
        String msg = formatMessage(format, args);
        Pair<String, String> tagAndMsg = buildTag(getCallerInfo());
    }

    public static void e(Throwable t, String format, Object... args) {
        String msg = formatMessage(format, args);
        Pair<String, String> tagAndMsg = buildTag(getCallerInfo());
    }

    // This is your signal to look into a problem.
    public static void wtf(String msg) {
        // Always record the exception
        Exception t = new Exception(msg);
        Pair<String, String> tagAndMsg = buildTag(getCallerInfo());
        // Wrapping the text in a new Exception gives Crashlytics a throwable whose stack trace
        // starts in this wtf method.
        recordException(t);
    }

    public static void wtf(Throwable t, String msg) {
        // Always record the exception
        Pair<String, String> tagAndMsg = buildTag(getCallerInfo());
        // Here and in the last wtf variant the caller's throwable is recorded unchanged; the
        // message text is not attached to it.
        recordException(t);
    }

    public static void wtf(String format, Object... args) {
        // Always record the exception
        String msg = formatMessage(format, args);
        Exception t = new Exception(msg);
        Pair<String, String> tagAndMsg = buildTag(getCallerInfo());
        recordException(t);
    }

    public static void wtf(Throwable t, String format, Object... args) {
        // Always record the exception
        String msg = formatMessage(format, args);
        Pair<String, String> tagAndMsg = buildTag(getCallerInfo());
        recordException(t);
    }

    /**
     * Has an effect only after FirebaseCrashlyticsReflect.init has kept an instance.
     */
    public static void recordException(Throwable t) {
        FirebaseCrashlyticsReflect.recordException(t);
    }

    // Synchronise with crash logs
    public static void recordLog(String message) {
        FirebaseCrashlyticsReflect.log(message);
    }

    // Synchronise with crash logs
    public static void recordCustomKey(String key, String value) {
        FirebaseCrashlyticsReflect.setCustomKey(key, value);
    }

    private static Pair<String, Integer> getCallerInfo() {
        StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
        // Only inspect the first 10 stack elements
        int i = stackElements.length;
        // At most the first 10 elements are scanned. A caller buried deeper below logging frames
        // is not reached and the fallback is used.
        if (stackElements.length > 10) {
            i = 10;
        }
        // Find the first element that is not a logging class
        for (int j = 2; j < i; j++) {
            StackTraceElement ste = stackElements[j];
            // Substring match on the full class name: a caller class such as "MyLoggerView" is
            // skipped too, and the next frame is reported instead.
            if (ste.getClassName().contains("LogHelper") || ste.getClassName().contains("Logger") || ste.getClassName().contains("LogTime")) {
                continue;
            } else {
                Pair<String, Integer> callerInfo = new Pair<>(stackElements[j].getClassName(), stackElements[j].getLineNumber());
                return callerInfo;
            }
        }
        // Fallback when no scanned element qualifies: element 4 is returned as is, which needs a
        // stack of at least five elements.
        Pair<String, Integer> callerInfo = new Pair<>(stackElements[4].getClassName(), stackElements[4].getLineNumber());
        return callerInfo;
    }

    /**
     * Disables verbose log messages from the given class.
     */
    public static void disableVerboseLogFromThisClass(String callerClass) {
        // Give the full class name, e.g. "com.calvitia.x.Foo". Anonymous inner classes such as
        // "Foo$1" need their own entry.
        disabledClasses.add(callerClass);
    }
}
