// Stand-in: AbstractFuture's listener node (androidx.work.impl.utils.futures.
// AbstractFuture$Listener, package-private), named only in MmsNotifications' dead abstract members.
package u;

public final class c_2 {
}
