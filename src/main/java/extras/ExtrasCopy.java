package extras;

import t4.Intrinsics;
import extras.b_2;

/**
 * Holds its own copy of the entries taken from initialExtras at construction.
 */
public final class ExtrasCopy extends b_2 {
    public ExtrasCopy(b_2 initialExtras) {
        Intrinsics.e(initialExtras, "initialExtras");

        super();
        this.a.putAll(initialExtras.a);
    }
}
