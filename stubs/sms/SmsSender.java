// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package sms;

/**
 * The engine type that SendCallback passes along. Nothing in the app creates one; the sender
 * itself is sending.SmsSender, which has only static methods.
 */
public final class SmsSender {
}
