/*
 * Matches a view when it or one of its descendants has focus.
 */
package input;

import android.view.View;

import io.flutter.util.ViewUtils;

public final class FocusChecker implements ViewMatcher, ViewUtils.ViewVisitor {
    @Override
    public final boolean run(View view) {
        return view.hasFocus();
    }
}
