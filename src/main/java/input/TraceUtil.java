/*
 * Begins androidx trace sections under shortened names: a 200-character name becomes its first 124
 * characters plus "...".
 */
package input;

import androidx.tracing.Trace;

public abstract class TraceUtil implements AutoCloseable {
    public static String shorten(String str) {
        if (str.length() < 124) {
            return str;
        }
        return str.substring(0, 124) + "...";
    }

    public static void beginTrace(String eventName) {
        Trace.beginSection(shorten(eventName));
    }
}
