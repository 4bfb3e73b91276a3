/*
 * Sizes its single child to the set aspect ratio so that it covers the whole view, centred, with
 * the overflow split evenly off both ends of one axis. With any other child count nothing is
 * placed, and without a positive size and ratio the child simply fills the view.
 */
package com.quanolix.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public final class BarcodeScaler extends ViewGroup {

    private int ratioWidth;
    private int ratioHeight;

    public BarcodeScaler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int w, int h) {
        ratioWidth = w;
        ratioHeight = h;

        layoutChild(getWidth(), getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChild(r - l, b - t);
    }

    private void layoutChild(int w, int h) {
        if (getChildCount() != 1)
            return;

        View child = getChildAt(0);

        if (w * h <= 0 || ratioWidth * ratioHeight <= 0) {
            child.layout(0, 0, w, h);
            return;
        }

        if (w * ratioHeight < h * ratioWidth) { // dst aspect < scale aspect; the scaled width is the border
            int scaledWidth = h * ratioWidth / ratioHeight;

            child.layout((w - scaledWidth) / 2, 0, (w + scaledWidth) / 2, h);
        } else {
            // Example: a 1000×600 view with ratio 4:3 takes this branch, scaledHeight is 750, and
            // the child spans -75 to 675.
            int scaledHeight = w * ratioHeight / ratioWidth;

            child.layout(0, (h - scaledHeight) / 2, w, (h + scaledHeight) / 2);
        }
    }

}
