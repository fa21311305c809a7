package messages;

import s4.p_2;
import t4.f_2;

public final class IntPlus extends f_2 implements p_2 {
    /**
     * Shared instance. Both arguments must be Numbers and are narrowed with intValue.
     */
    public static final IntPlus PLUS = new IntPlus(2, Integer.TYPE, "plus", "plus(I)I", 0);

    public IntPlus(int i, Class cls, String str, String str2, int i2) {
        super(i, cls, str, str2, i2);
    }

    @Override // s4.p_2
    public final Object h(Object obj, Object obj2) {
        int p02 = ((Number) obj).intValue();
        int p12 = ((Number) obj2).intValue();
        // The sum wraps around on int overflow.
        return Integer.valueOf(p02 + p12);
    }
}
