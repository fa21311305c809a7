// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package binder;

/**
 * The result type of SendCallback.onSendResult. Nothing in the app creates one.
 */
public final class EngineResult {
}
