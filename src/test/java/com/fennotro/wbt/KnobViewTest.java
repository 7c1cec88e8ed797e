package com.fennotro.wbt;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives a KnobView with synthetic touch events and checks the order and values of its start,
 * progress and stop callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class KnobViewTest {

    private static void touch(KnobView knob, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event is obtained with down time and event time both now, and a meta state of 0.
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void dragTurnsTheKnobWithinItsRangeAndReportsIt() {
        KnobView knob = new KnobView(RuntimeEnvironment.getApplication(), null);
        // A parent and a 100 by 100 layout put the centre at (50, 50), so every touch point below
        // sits on the knob's edge.
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(knob);
        knob.layout(0, 0, 100, 100);
        List<String> calls = new ArrayList<>();
        knob.setProgressChangeListener(RuntimeEnvironment.getApplication(), new KnobView.OnProgressChangeListener() {
            @Override public void onProgressChanged(boolean fromUser, float progress) {
                calls.add(fromUser + " " + Math.round(progress * 100));
            }
            @Override public void onStartTrackingTouch(KnobView view, float progress) { calls.add("start"); }
            @Override public void onStopTrackingTouch(KnobView view, float progress) { calls.add("stop"); }
        });

        touch(knob, MotionEvent.ACTION_DOWN, 50, 0);
        touch(knob, MotionEvent.ACTION_MOVE, 100, 50);  // a quarter turn right
        touch(knob, MotionEvent.ACTION_MOVE, 50, 100);  // past the dial's end
        touch(knob, MotionEvent.ACTION_MOVE, 0, 50);    // a quarter turn left
        touch(knob, MotionEvent.ACTION_UP, 0, 50);

        // Each move reports once with fromUser true, progress rounded to hundredths: 67 for the
        // right quarter turn, 100 past the end, -67 for the left; start comes on DOWN and stop on
        // UP.
        assertEquals("[start, true 67, true 100, true -67, stop]", calls.toString());
    }
}
