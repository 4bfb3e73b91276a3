/*
 * Runs every touch sequence through a GestureDetector before the children see it, unless the
 * sequence began on an editable view. The fling handler calls the listener by direction, and when
 * the listener reports the fling handled, dispatchTouchEvent sends the children a cancel and
 * consumes the event. The tracking flag is set again on each ACTION_DOWN and cleared after a taken
 * fling, so the rest of that gesture goes straight to the children.
 */
package com.quanolix.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * LinearLayout that turns a horizontal fling into moveToNext (leftwards) or moveToPrevious
 * (rightwards; onSwipeBack when that does nothing and canSwipeBack is true). A gesture that starts
 * on an editable Interactions.Editable view is left to that view.
 */
public final class SwipeLinearLayout extends LinearLayout {

    public interface SwipeListener {
        boolean canSwipeBack();

        boolean onSwipeBack();

        default boolean moveToNext() {
            return false;
        }

        default boolean moveToPrevious() {
            return false;
        }
    }

    private SwipeListener listener;
    private boolean tracking;
    private final GestureDetector detector;

    public SwipeLinearLayout(Context context) {
        this(context, null);
    }

    public SwipeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The first event can be null when the detector never saw a down for this fling;
                // without a listener there is nothing to call.
                if (e1 == null || listener == null)
                    return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Mostly horizontal and over a fifth of the width.
                if (Math.abs(dx) < Math.abs(dy) * 2 || Math.abs(dx) < getWidth() / 5f)
                    return false;
                // A negative dx is a leftward fling: on a 500 px wide layout, dx = -150 with dy =
                // 40 passes both tests and calls moveToNext.
                if (dx < 0)
                    return listener.moveToNext();
                // Swipe back is tried only when moveToPrevious declines and canSwipeBack allows
                // it; the short-circuit keeps onSwipeBack from running otherwise.
                return listener.moveToPrevious() || (listener.canSwipeBack() && listener.onSwipeBack());
            }
        });
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            tracking = !startsOnEditable(this, event.getX(), event.getY());
        if (tracking && detector.onTouchEvent(event)) {
            // The fling was taken, so the children see a cancel instead of a click.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            // The cancel goes through the normal dispatch so that pressed states and pending
            // clicks in the children are dropped.
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            // The detector gets no more events until the next down.
            tracking = false;
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    private static boolean startsOnEditable(View view, float x, float y) {
        if (view instanceof Interactions.Editable && ((Interactions.Editable) view).isEditable())
            return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Child bounds are in the parent's scrolled coordinates, so the scroll offset is added
            // before the hit test.
            float localX = x + group.getScrollX();
            float localY = y + group.getScrollY();
            // Checks visible children from last to first whose bounds hold the point, shifting the
            // point into each child's coordinates for the recursive call; any editable view on
            // such a path gives true.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && localX >= child.getLeft() && localX < child.getRight()
                        && localY >= child.getTop() && localY < child.getBottom()
                        && startsOnEditable(child, localX - child.getLeft(), localY - child.getTop()))
                    return true;
            }
        }
        return false;
    }

}
