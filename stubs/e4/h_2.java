// Stand-in: kotlin.UnsafeLazyImpl (internal, private fields), as the dead lazy
// builder in MmsNotifications fills it: g is the initializer, h the value or the j.a marker.
package e4;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

public final class h_2 implements Lazy<Object> {
    public Function0<?> g;
    public Object h = j.a;

    @Override
    public Object getValue() {
        if (h == j.a) {
            h = g.invoke();
            g = null;
        }
        return h;
    }

    @Override
    public boolean isInitialized() {
        return h != j.a;
    }
}
