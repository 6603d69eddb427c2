/*
 * Checks three custom views by drawing them onto a Canvas subclass that records rotate, translate
 * and drawBitmap arguments, so drawing can be compared as numbers. Each view is measured and laid
 * out at an exact size first, and touches reach the list through dispatchTouchEvent.
 * ScrollingImageView must tile a width-scaled bitmap and move it each frame until stopped,
 * RotateTextView must turn its text -45 degrees about a point a third into its size, and
 * NativeListView must consume moves without scrolling and click only when press and release are on
 * the same row.
 */
package com.common.android.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.common.android.utils.CustomActivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @After
    public void tearDown() {
        CustomActivityManager.destroy();
    }

    /** Records the calls the views make, whatever the graphics mode. */
    static class RecordingCanvas extends Canvas {
        /**
         * Arguments are kept in call order; tops reads the bitmap calls and clears them after each
         * check.
         */
        final List<Float> rotations = new ArrayList<>();
        final List<float[]> translations = new ArrayList<>();
        final List<float[]> bitmaps = new ArrayList<>();

        /**
         * A 100x100 bitmap gives the Canvas a real target; the overridden calls never draw to it.
         */
        RecordingCanvas() {
            super(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void rotate(float degrees) {
            rotations.add(degrees);
        }

        @Override
        public void translate(float dx, float dy) {
            translations.add(new float[]{dx, dy});
        }

        /**
         * A fixed 100x100 clip means views that size their drawing from the clip see the same area
         * under any graphics mode.
         */
        @Override
        public boolean getClipBounds(Rect bounds) {
            bounds.set(0, 0, 100, 100);
            return true;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            bitmaps.add(new float[]{left, top});
        }
    }

    /**
     * EXACTLY specs force the given size, and layout at the origin makes getWidth and getHeight
     * match it before drawing.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * Returns the top of each recorded drawBitmap call in order, then clears the list so the next
     * draw is read on its own.
     */
    private static float[] tops(List<float[]> calls) {
        float[] tops = new float[calls.size()];
        for (int i = 0; i < tops.length; i++) {
            tops[i] = calls.get(i)[1];
        }
        calls.clear();
        return tops;
    }

    @Test
    public void scrollingImageTilesTheWidthScaledBitmapAndMovesEachFrame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollingImageView view = new ScrollingImageView(activity);
        layout(view, 100, 100);
        // A 50x20 bitmap scaled to the 100 px width is 40 px tall, so tiles sit at 0, 40 and 80 to
        // cover the 100 px height; setting the bitmap also starts scrolling.
        view.setSourceBitmap(Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888));
        assertTrue(view.getIsScrolling());

        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        assertTrue(Arrays.equals(new float[]{0, 40, 80}, tops(canvas.bitmaps)));
        view.draw(canvas);
        // Each frame moves the tiles up 2 px, from 0 to -2.
        assertTrue(Arrays.equals(new float[]{-2, 38, 78}, tops(canvas.bitmaps)));

        view.stopScrolling();
        assertFalse(view.getIsScrolling());
        view.draw(canvas);
        view.draw(canvas);
        // After the second frame the offset had already moved to -4; once stopped it no longer
        // advances, so both later draws repeat -4, 36, 76.
        assertTrue(Arrays.equals(new float[]{-4, 36, 76, -4, 36, 76}, tops(canvas.bitmaps)));
    }

    @Test
    public void rotateTextViewDrawsTurnedAboutAThirdOfItsSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RotateTextView view = new RotateTextView(activity);
        view.setText("NEW");
        // At 90x60 the view translates to (30, 20), a third of each side, after rotating by -45
        // degrees.
        layout(view, 90, 60);

        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        assertEquals(-45f, canvas.rotations.get(0), 0f);
        assertTrue(Arrays.equals(new float[]{30, 20}, canvas.translations.get(0)));
    }

    /**
     * Sends one single-pointer event at x 10 and the given y, recycles it, and reports whether the
     * view handled it.
     */
    private static boolean touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        boolean handled = view.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    @Test
    public void nativeListSwallowsMovesAndDropsAPressReleasedOnAnotherRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeListView list = new NativeListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Every row is 100x50, so y 25 falls in row 0 and y 125 in row 2; twelve rows make
                // 600 px, more than the list can show.
                row.setLayoutParams(new AbsListView.LayoutParams(100, 50));
                return row;
            }
        });
        final List<Integer> clicks = new ArrayList<>();
        list.setOnItemClickListener((parent, view, position, id) -> clicks.add(position));
        // At 300 px high the list shows six rows.
        activity.setContentView(list, new ViewGroup.LayoutParams(100, 300));
        ShadowLooper.idleMainLooper();

        touch(list, MotionEvent.ACTION_DOWN, 25);
        // A 200 px drag is consumed yet does not scroll: the first visible row is still 0 with its
        // top at 0.
        assertTrue(touch(list, MotionEvent.ACTION_MOVE, 225));
        assertEquals(0, list.getFirstVisiblePosition());
        assertEquals(0, list.getChildAt(0).getTop());
        // Released over row 2 after a press on row 0, the list clears its pressed state and no
        // click reaches the listener.
        assertTrue(touch(list, MotionEvent.ACTION_UP, 125));
        assertFalse(list.isPressed());
        // A second of looper time lets any delayed click callback run before the list is checked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(clicks.isEmpty());

        touch(list, MotionEvent.ACTION_DOWN, 125);
        touch(list, MotionEvent.ACTION_UP, 125);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Press and release both at y 125 give one click, at position 2.
        assertEquals(Arrays.asList(2), clicks);
    }
}
