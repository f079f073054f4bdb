/*
 * A ScrollView that leaves horizontal drags to its children. It intercepts a touch only when
 * ScrollView itself would and the nested detector judges the drag vertical. The static canScroll
 * flag latches false on the first mostly horizontal scroll and is reset to true on ACTION_UP.
 */
package com.zaldanix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewWithViewpager extends ScrollView {
    private GestureDetector mGestureDetector;
    View.OnTouchListener mGestureListener;
    /**
     * Static, so every instance shares one flag; a horizontal drag in one view blocks interception
     * in all of them until a finger lifts.
     */
    public static boolean canScroll;
    float xDistance, yDistance, xLast, yLast;

    public ScrollViewWithViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(new YScrollDetector());
        canScroll = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            canScroll = true;
        }
        // Short-circuits: when ScrollView would not intercept, the detector never sees the event.
        return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
    }

    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (canScroll) {
                // Re-evaluated only while true, so it latches. For example, distanceX 10 and
                // distanceY 3 sets false, and later vertical moves keep it false until ACTION_UP.
                if (Math.abs(distanceY) < Math.abs(distanceX)) {
                    canScroll = false;
                } else {
                    canScroll = true;
                }
            }
            return canScroll;
        }
    }
}
