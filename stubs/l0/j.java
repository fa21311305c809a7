// Stand-in: an unidentified androidx widget interface that the dead library copy
// MmsNotifications implements; only the callback MmsNotifications overrides.
package l0;

public interface j {
    void c();
}
