/*
 * Adapts IntPlus to BiFunction so that Map.merge can add integer counts.
 */
package messages;

import java.util.function.BiFunction;

public final class IntSumFunction implements BiFunction {
    @Override
    public final Object apply(Object a, Object b) {
        return IntPlus.PLUS.invoke(a, b);
    }
}
