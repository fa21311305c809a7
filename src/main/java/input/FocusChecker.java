package input;

import android.view.View;

import io.flutter.view.i_2;

public final class FocusChecker implements ViewMatcher, i_2 {
    @Override
    public final boolean a(View view) {
        // True when the view or any descendant has focus.
        return view.hasFocus();
    }
}
