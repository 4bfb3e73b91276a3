/*
 * Arranges exactly three children in a row, each vertically centred: a spacer at its own size, a
 * middle child limited to the width left over, and an optional side child whose layout params give
 * its exact size, placed a gap after the middle child. The gap is 1.5 times the left padding.
 * onMeasure and onLayout compute the same leftover width, and onLayout also clamps the middle
 * child to it. With any other child count nothing is measured or placed.
 */
package com.quanolix.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public final class ConstrainedMiddleLayout extends ViewGroup {

    public ConstrainedMiddleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getChildCount() == 3) {
            View spaceChild = getChildAt(0);
            View fixedChild = getChildAt(1);
            View sideChild = getChildAt(2);

            int middleSpace = getPaddingLeft();
            int availWidth = MeasureSpec.getSize(widthMeasureSpec) - middleSpace - getPaddingRight();

            int zeroSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            spaceChild.measure(zeroSpec, zeroSpec);
            availWidth -= spaceChild.getMeasuredWidth();
            // Integer math: left padding 10 gives a gap of 15, and 5 gives 7.
            middleSpace *= 3;
            middleSpace /= 2;

            if (sideChild.getVisibility() == View.VISIBLE) {
                ViewGroup.LayoutParams sideChildParams = sideChild.getLayoutParams();

                // The layout params width and height are used as exact pixel sizes, so they must
                // be fixed values rather than MATCH_PARENT or WRAP_CONTENT.
                sideChild.measure(
                        MeasureSpec.makeMeasureSpec(sideChildParams.width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(sideChildParams.height, MeasureSpec.EXACTLY)
                );

                // Example: width 400, padding 10 on each side, spacer 20 wide, side child 48 wide:
                // 400 - 20 - 20 - 48 - 15 leaves 297 as the middle child's limit.
                availWidth -= sideChildParams.width;
                availWidth -= middleSpace;
            }

            fixedChild.measure(
                    MeasureSpec.makeMeasureSpec(availWidth, MeasureSpec.AT_MOST),
                    zeroSpec
            );
        }

        // The view always takes the sizes in its specs, whether or not the children were measured.
        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() != 3)
            return;

        View spaceChild = getChildAt(0);
        View fixedChild = getChildAt(1);
        View sideChild = getChildAt(2);

        ViewGroup.LayoutParams sideChildParams = sideChild.getLayoutParams();

        int l0 = getPaddingLeft();
        int middleSpace = l0 * 3 / 2;
        int w0 = (r - l) - l0 - getPaddingRight();
        int w1 = spaceChild.getMeasuredWidth();
        int h1 = spaceChild.getMeasuredHeight();
        int t1 = ((b - t) / 2) - h1 / 2;

        spaceChild.layout(l0, t1, l0 + w1, t1 + h1);

        w0 -= w1; // remove space width
        l0 += w1; // next pos after space

        if (sideChild.getVisibility() == View.VISIBLE)
            w0 = w0 - sideChildParams.width - middleSpace;

        w1 = fixedChild.getMeasuredWidth();
        h1 = fixedChild.getMeasuredHeight();

        if (w1 > w0)
            w1 = w0; // clamp to the available width

        t1 = ((b - t) / 2) - h1 / 2;

        fixedChild.layout(l0, t1, l0 + w1, t1 + h1);

        if (sideChild.getVisibility() == View.VISIBLE) {
            // The side child follows the middle child's actual width rather than the right edge,
            // so a short middle child pulls it left.
            l0 = l0 + w1 + middleSpace; // next pos after fixed child
            w1 = sideChildParams.width;
            h1 = sideChildParams.height;
            t1 = ((b - t) / 2) - h1 / 2;

            sideChild.layout(l0, t1, l0 + w1, t1 + h1);
        }
    }

}
