/*
 * Compares each helper on MmsNotifications' companion with the Android or Room call it copies, on
 * the same input under Robolectric. One test covers TextView baseline padding, the tooltip and the
 * parent-activity lookup; the other covers Room's migration path search and a wrapped-value
 * matcher.
 */
package app.elrolio.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.widget.TextView;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;

import app.elrolio.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library helpers kept in MmsNotifications' companion behave as the libraries they copy. */
@RunWith(RobolectricTestRunner.class)
public class MmsNotificationsHelpersTest {
    /**
     * A Kotlin companion object seen from Java as a static field; every assertion calls the
     * helpers through this one reference.
     */
    private static final MmsNotifications.Companion helpers = MmsNotifications.Companion;

    @Test
    public void textViewTooltipAndParentActivityHelpers() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TextView copy = new TextView(ctx);
        TextView platform = new TextView(ctx);
        // Both views get 30 through different routes; equal bottom padding means the helper turns
        // the height into padding the way the platform does.
        helpers.setLastBaselineBottomPadding(copy, 30);
        platform.setLastBaselineToBottomHeight(30);
        assertEquals(platform.getPaddingBottom(), copy.getPaddingBottom());
        helpers.setFirstBaselineTopPadding(copy, 40);
        // Read back through the platform getter, so the helper must set padding that yields
        // exactly 40.
        assertEquals(40, copy.getFirstBaselineToTopHeight());
        // A negative height is refused with IllegalArgumentException, as the platform setter
        // refuses it.
        assertThrows(IllegalArgumentException.class, () -> helpers.setLastBaselineBottomPadding(copy, -1));

        helpers.setTooltipTextCompat(copy, "tip");
        assertEquals("tip", copy.getTooltipText());

        // Expects null for MainActivity, the helper's answer when no parent name is found.
        assertNull(helpers.getParentActivityName(ctx, new ComponentName(ctx, MainActivity.class)));
    }

    @Test
    public void migrationPathAndWrappedValueHelpers() {
        RoomDatabase.MigrationContainer steps = new RoomDatabase.MigrationContainer();
        // For 1 to 5, Room's search takes the largest step that does not pass the target, so 1→4
        // then 4→5, skipping 1→2; for 5 to 1 it takes 5→1 directly rather than 5→3→1.
        steps.addMigrations(step(1, 2), step(1, 4), step(4, 5), step(5, 3), step(5, 1), step(3, 1));
        assertEquals(steps.findMigrationPath(1, 5), helpers.findMigrationPath(steps, 1, 5));
        assertEquals(steps.findMigrationPath(5, 1), helpers.findMigrationPath(steps, 5, 1));
        // Start and end equal: an empty path, not null.
        assertEquals(0, helpers.findMigrationPath(steps, 4, 4).size());
        // No step leaves version 2, so there is no path and the result is null.
        assertNull(helpers.findMigrationPath(steps, 2, 5));

        assertTrue(helpers.matchesWrappedValue("( abc )", "abc"));
        // Starts and ends with parentheses that close separately, so this is not one wrapped
        // value.
        assertFalse(helpers.matchesWrappedValue("(a)(b)", "a)(b"));
        // Only one level of parentheses is taken off, so a doubled pair does not match the bare
        // value.
        assertFalse(helpers.matchesWrappedValue("((a))", "a"));
        assertFalse(helpers.matchesWrappedValue("", "a"));
    }

    private static Migration step(int from, int to) {
        // Path search reads only the two version numbers; these steps are never run.
        return new Migration(from, to) { };
    }
}
