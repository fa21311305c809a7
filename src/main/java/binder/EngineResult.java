package binder;

/**
 * The result type of SendCallback.onSendResult. Nothing in the app creates one.
 */
public final class EngineResult {
}
