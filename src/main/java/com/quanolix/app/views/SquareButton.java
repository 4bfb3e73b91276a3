/*
 * Sizes the button from its width spec alone, ignoring the height spec and its content: 300 px of
 * width gives 270 px of height after integer division.
 */
package com.quanolix.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public final class SquareButton extends Button {

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // height is nine tenths of the available width
        setMeasuredDimension(widthSize, widthSize * 9 / 10);
    }

}
