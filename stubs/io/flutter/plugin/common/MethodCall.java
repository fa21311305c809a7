// Stand-in for the Flutter engine's io.flutter.plugin.common.MethodCall (outside code, not part
// of this project): a method name and its arguments, already decoded.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;

    /** null, a Map of named arguments, or any single value. */
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The named argument `key`, or null when there are no arguments or the key is absent. Like
     * Flutter's, it throws ClassCastException when the arguments are not a map.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        throw new ClassCastException();
    }
}
