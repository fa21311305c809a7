package sms;

/**
 * The engine type that SendCallback passes along. Nothing in the app creates one; the sender
 * itself is sending.SmsSender, which has only static methods.
 */
public final class SmsSender {
}
