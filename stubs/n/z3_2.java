// Stand-in: appcompat's TooltipCompatHandler (package-private), with only what the
// dead pre-API-26 tooltip copy in MmsNotifications touches: q pending and r active handler, g the
// anchor view, a() hide, b() set the pending handler.
package n;

import android.view.View;

public final class z3_2 {
    public static z3_2 q;
    public static z3_2 r;

    public final View g;
    public final CharSequence text;

    public z3_2(View anchor, CharSequence text) {
        this.g = anchor;
        this.text = text;
    }

    public void a() {
        if (r == this) r = null;
    }

    public static void b(z3_2 handler) {
        q = handler;
    }
}
