// Stand-in: AbstractFuture's waiter node (androidx.work.impl.utils.futures.
// AbstractFuture$Waiter, package-private), named only in MmsNotifications' dead abstract members.
package u;

public final class f_2 {
}
