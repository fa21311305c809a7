package app.gateway.outbox;

import k5.b_2;
import l1.a_2;
import l1.c_2;
import s4.l_2;
import t4.g_2;

public final class OutboxPurgeQuery implements l_2 {

    public final long cutoff;

    /**
     * Adds deletions only when it is below cutoff. At or above cutoff, every terminal row older
     * than cutoff is deleted.
     */
    public final long hardCutoff;

    public OutboxPurgeQuery(long cutoff, long hardCutoff) {
        this.cutoff = cutoff;
        this.hardCutoff = hardCutoff;
    }

    @Override
    public final Object i(Object _connection) {
        try {
            a_2 _connection2 = (a_2) _connection;
            g_2.e(_connection2, "_connection");
            // A NULL reportedState never equals state, so such rows are kept unless reportDropped
            // is 1 or hardCutoff applies. For example, with cutoff 1000 and hardCutoff 500, an
            // unreported row updated at 800 stays and one updated at 400 goes.
            c_2 _stmt = _connection2.I("DELETE FROM outbox WHERE state IN ('sent', 'delivered', 'failed') AND updatedAt < ? AND (reportDropped = 1 OR reportedState = state OR updatedAt < ?)");
            try {
                _stmt.c(this.cutoff, 1);
                _stmt.c(this.hardCutoff, 2);
                _stmt.F();
                return b_2.u(_connection2);
            } finally {
                _stmt.close();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions from the statement calls pass through i() undeclared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
