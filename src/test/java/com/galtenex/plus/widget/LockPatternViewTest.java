package com.galtenex.plus.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Gesture password (jobs A5/A6): a pattern drawn by touch on a 300x300 view, whose cell centres
 * are at 50, 150 and 250. Robolectric test.
 */
@RunWith(RobolectricTestRunner.class)
public class LockPatternViewTest {

    private LockPatternView view;
    private final List<String> detected = new ArrayList<String>();

    @Before
    public void setUp() {
        view = new LockPatternView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        view.setOnPatternListener(new LockPatternView.OnPatternListener() {
            public void onPatternStart() {
            }

            public void onPatternCleared() {
            }

            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }

            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                StringBuilder sb = new StringBuilder();
                for (LockPatternView.Cell cell : pattern) {
                    sb.append(cell.row * 3 + cell.column);
                }
                detected.add(sb.toString());
            }
        });
    }

    /** Touches down on the first point, moves through the others and lifts. */
    private void draw(float... xy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        int last = xy.length - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
    }

    @Test
    public void setPatternTwiceAsLocusSetActivityDoes() {
        draw(50, 50, 150, 50, 250, 50, 250, 150);
        assertEquals("0125", view.getPassword());
        assertEquals("0125", detected.get(0));
        assertTrue(view.verifyPasswordString(view.getPassword()));
        view.clearPattern();

        draw(50, 50, 150, 50, 250, 50, 250, 150);
        assertTrue(view.verifyPasswordStringAgain(view.getPassword()));
        draw(50, 50, 150, 50, 250, 50, 250, 250);
        assertFalse(view.verifyPasswordStringAgain(view.getPassword()));
    }

    @Test
    public void patternRules() {
        // a straight line over the middle cell takes it in
        draw(50, 50, 250, 250);
        assertEquals("048", view.getPassword());
        // too short for a new password
        assertFalse(view.verifyPasswordString("012"));
        // a disabled view (locked after wrong tries) takes no pattern
        view.clearPattern();
        view.setEnabled(false);
        draw(50, 50, 150, 50, 250, 50, 250, 150);
        assertEquals("", view.getPassword());
        assertEquals(1, detected.size());
    }
}
