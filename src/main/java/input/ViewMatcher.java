package input;

import android.view.View;

// Tests whether a view matches.
public interface ViewMatcher {
    /**
     * Callers must pass a non-null view, since FocusChecker dereferences it.
     */
    boolean run(View view);
}
