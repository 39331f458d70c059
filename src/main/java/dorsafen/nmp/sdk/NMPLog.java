/*
 * Wraps android.util.Log so that each message starts with the calling method's name and line
 * number. Every level has a plain form and a form that appends the throwable's stack trace after a
 * newline. Both forms build their text through generateMsg and log nothing when it returns null.
 */
package dorsafen.nmp.sdk;

import android.util.Log;

public final class NMPLog {
    public static void v(String tag, String msg) {
        String msg2 = generateMsg(msg);
        if (msg2 != null) {
            Log.v(tag, msg2);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        // The trace is joined to the message before the prefix is added, so the prefix appears
        // once, at the start.
        String msg2 = generateMsg(msg + "\n" + Log.getStackTraceString(tr));
        if (msg2 != null) {
            Log.v(tag, msg2);
        }
    }

    public static void d(String tag, String msg) {
        String msg2 = generateMsg(msg);
        if (msg2 != null) {
            Log.d(tag, msg2);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        String msg2 = generateMsg(msg + "\n" + Log.getStackTraceString(tr));
        if (msg2 != null) {
            Log.d(tag, msg2);
        }
    }

    public static void i(String tag, String msg) {
        String msg2 = generateMsg(msg);
        if (msg2 != null) {
            Log.i(tag, msg2);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        String msg2 = generateMsg(msg + "\n" + Log.getStackTraceString(tr));
        if (msg2 != null) {
            Log.i(tag, msg2);
        }
    }

    public static void w(String tag, String msg) {
        String msg2 = generateMsg(msg);
        if (msg2 != null) {
            Log.w(tag, msg2);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        String msg2 = generateMsg(msg + "\n" + Log.getStackTraceString(tr));
        if (msg2 != null) {
            Log.w(tag, msg2);
        }
    }

    public static void e(String tag, String msg) {
        String msg2 = generateMsg(msg);
        if (msg2 != null) {
            Log.e(tag, msg2);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        String msg2 = generateMsg(msg + "\n" + Log.getStackTraceString(tr));
        if (msg2 != null) {
            Log.e(tag, msg2);
        }
    }

    private static String generateMsg(String msg) {
        StackTraceElement[] elements = new Exception().getStackTrace();
        if (elements != null && elements.length >= 3) {
            StackTraceElement element = elements[2];
            return new StringBuffer(element.getMethodName()).append(": ").append(element.getLineNumber()).append(" ").append(msg).toString();
        }
        return null;
    }
}
