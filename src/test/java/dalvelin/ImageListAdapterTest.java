/*
 * Lays out ImageListAdapter in a 600 x 200 horizontal AutoScrollRecyclerView through showStrip,
 * which records clicked positions. The tests check the column count and sizes, how child clicks
 * map back to icon indices, that a touch drag leaves the strip in place, and that start() scrolls
 * a fixed step per frame until stop(). The second test covers an empty and a null IconPaths.
 */
package dalvelin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.common.android.R;
import com.common.android.ads.platform.multiple.dalvelin.AutoScrollRecyclerView;
import com.common.android.utils.CustomActivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The icon banner's strip as a host lays it out: the endless icon list in the auto-scrolling, touch-proof view. */
@RunWith(RobolectricTestRunner.class)
public class ImageListAdapterTest {
    @After
    public void tearDown() {
        CustomActivityManager.destroy();
    }

    /** The host's icon strip: the adapter in a 600 x 200 horizontal AutoScrollRecyclerView, clicks noted. */
    private static AutoScrollRecyclerView showStrip(Activity activity, IconPaths iconPaths, List<Integer> clicked) {
        ImageListAdapter adapter = new ImageListAdapter(activity, iconPaths);
        adapter.setOnItemClickListener((view, position) -> clicked.add(position));
        AutoScrollRecyclerView strip = new AutoScrollRecyclerView(activity);
        strip.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        strip.setAdapter(adapter);
        activity.setContentView(strip, new ViewGroup.LayoutParams(600, 200));
        // Idling the main looper runs the layout pass, so the children exist and have sizes when
        // the strip is returned.
        ShadowLooper.idleMainLooper();
        return strip;
    }

    @Test
    public void iconStripShowsSixColumnsScrollsByItselfAndMapsClicksToIcons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IconPaths iconPaths = new IconPaths();
        // The paths name files that are never written; layout and click mapping run without the
        // images.
        for (int i = 0; i < 3; i++) {
            iconPaths.appIconPaths.put(i, new File(activity.getFilesDir(), "icon" + i + ".png").getAbsolutePath());
        }
        final List<Integer> clicked = new ArrayList<>();
        AutoScrollRecyclerView strip = showStrip(activity, iconPaths, clicked);

        View first = strip.getChildAt(0);
        // Six columns fill the 600 px width, so each is 600 / 6 = 100 px wide.
        assertEquals(6, strip.getChildCount());
        assertEquals(100, first.getWidth());
        // The icon height is 40 dp, converted with the current display density.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                activity.getResources().getDisplayMetrics());
        assertEquals(iconSize, first.findViewById(R.id.icon).getHeight());

        // The strip repeats three icons, so child 4 maps to icon 4 mod 3 = 1.
        strip.getChildAt(4).findViewById(R.id.icon).performClick();
        assertEquals(Arrays.asList(1), clicked);

        // a finger cannot drag the strip
        long now = SystemClock.uptimeMillis();
        // A 200 px leftward drag from x = 300 to x = 100; the first child must stay at left 0.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(0, first.getLeft());

        // it moves 2 px each 16 ms frame while started
        strip.start();
        for (int frame = 1; frame <= 5; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            assertEquals(-2 * frame, first.getLeft());
        }
        strip.stop();
        // After stop, a further second of idling leaves the offset at -10.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(-10, first.getLeft());
    }

    @Test
    public void iconStripWithNoIconsYetShowsAndClicksIndexZero() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both an empty IconPaths and a null one still give six children, and every click reports
        // index 0.
        for (IconPaths iconPaths : new IconPaths[]{new IconPaths(), null}) {
            final List<Integer> clicked = new ArrayList<>();
            AutoScrollRecyclerView strip = showStrip(activity, iconPaths, clicked);
            assertEquals(6, strip.getChildCount());
            strip.getChildAt(4).findViewById(R.id.icon).performClick();
            assertEquals(Arrays.asList(0), clicked);
        }
    }
}
