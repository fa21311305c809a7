// Stand-in for the Flutter embedding's io.flutter.util.ViewUtils (outside code, not part of this
// project): only the member the project uses, the ViewVisitor interface.
package io.flutter.util;

import android.view.View;

public final class ViewUtils {
    /** Visits one view of a hierarchy; true stops the traversal. */
    public interface ViewVisitor {
        boolean run(View view);
    }
}
