/*
 * Function reference to Int.plus that can be called as a two-argument function. invoke unboxes
 * both arguments as Numbers and returns their int sum boxed, so a sum past Integer.MAX_VALUE wraps
 * around.
 */
package messages;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class IntPlus extends FunctionReferenceImpl implements Function2 {
    public static final IntPlus PLUS = new IntPlus(2, Integer.TYPE, "plus", "plus(I)I", 0);

    public IntPlus(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override // Function2
    public final Object invoke(Object a, Object b) {
        int left = ((Number) a).intValue();
        int right = ((Number) b).intValue();
        return Integer.valueOf(left + right);
    }
}
