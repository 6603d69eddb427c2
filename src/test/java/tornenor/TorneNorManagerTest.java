/*
 * Checks the full-screen touch mask that TorneNorManager puts over an activity. showMask adds one
 * clickable view with id screen_mask, sized MATCH_PARENT, as the last and so topmost child of the
 * content view, and hideMask removes it. The manager keeps one mask: a repeat show on the same
 * screen adds nothing, and a show on another activity moves the mask there.
 */
package tornenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.common.android.R;
import com.common.android.utils.CustomActivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The touch mask an ad show puts over the game (AdSlot calls showMask(activity, -1000, flag) and hideMask()). */
@RunWith(RobolectricTestRunner.class)
public class TorneNorManagerTest {
    @After
    public void tearDown() {
        // Resets the singleton so a mask from one test does not carry into the next.
        TorneNorManager.release();
        CustomActivityManager.destroy();
    }

    @Test
    public void maskCoversTheContentUntilHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The child count is recorded so the test can check that exactly one view is added and
        // that hiding restores the count.
        int before = content.getChildCount();

        TorneNorManager.getInstance().showMask(activity, -1000, 153);
        View mask = content.findViewById(R.id.screen_mask);
        assertSame(content, mask.getParent());
        assertSame(mask, content.getChildAt(content.getChildCount() - 1));
        // Being clickable, the mask consumes touches instead of letting them reach the views below
        // it.
        assertTrue(mask.isClickable());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, mask.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, mask.getLayoutParams().height);

        // a second show on the same screen adds no second mask
        TorneNorManager.getInstance().showMask(activity, -999, 153);
        // The second call, with a different first argument, still leaves a single mask.
        assertEquals(before + 1, content.getChildCount());

        TorneNorManager.getInstance().hideMask();
        assertNull(content.findViewById(R.id.screen_mask));
        assertEquals(before, content.getChildCount());
    }

    @Test
    public void maskMovesToTheNewScreen() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        TorneNorManager.getInstance().showMask(first, -1000, 153);
        TorneNorManager.getInstance().showMask(next, -1000, 153);
        // Showing on the next activity removes the mask from the first one.
        assertNull(first.findViewById(R.id.screen_mask));
        assertTrue(next.findViewById(R.id.screen_mask).isClickable());
        TorneNorManager.getInstance().hideMask();
        assertNull(next.findViewById(R.id.screen_mask));
    }
}
