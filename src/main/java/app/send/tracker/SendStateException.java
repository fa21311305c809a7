/*
 * Unchecked exception that only passes its message to IllegalStateException.
 */
package app.send.tracker;

public final class SendStateException extends IllegalStateException {
    public SendStateException(String msg) {
        super(msg);
    }
}
