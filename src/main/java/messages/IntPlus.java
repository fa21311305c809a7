package messages;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class IntPlus extends FunctionReferenceImpl implements Function2 {
    /**
     * Shared instance. Both arguments must be Numbers and are narrowed with intValue.
     */
    public static final IntPlus PLUS = new IntPlus(2, Integer.TYPE, "plus", "plus(I)I", 0);

    public IntPlus(int i, Class cls, String str, String str2, int i2) {
        super(i, cls, str, str2, i2);
    }

    @Override // Function2
    public final Object invoke(Object obj, Object obj2) {
        int p02 = ((Number) obj).intValue();
        int p12 = ((Number) obj2).intValue();
        // The sum wraps around on int overflow.
        return Integer.valueOf(p02 + p12);
    }
}
