/*
 * Overall send state; PartResultTask switches on these ordinals, so their order matters.
 */
package app.send.tracker;

public enum PartState {
    OUTBOX,
    SENT,
    FAILED
}
