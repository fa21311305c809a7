// Stand-in: an unidentified androidx view interface that the dead library copy
// MmsNotifications implements; only the callback MmsNotifications overrides.
package g0;

public interface a1_2 {
    void b();
}
