// Stand-in: an unidentified library event type, named only by the dead abstract
// onErrorEvent of MmsNotifications.
package store;

public final class ErrorEvent {
}
