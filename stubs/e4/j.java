// Stand-in: kotlin's UNINITIALIZED_VALUE marker (internal), used by the dead lazy
// builder in MmsNotifications.
package e4;

public final class j {
    public static final Object a = new Object();

    private j() {
    }
}
