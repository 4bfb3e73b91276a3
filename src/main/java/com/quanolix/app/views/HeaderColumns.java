/*
 * Header row for a sortable table. setColumns styles the cells, shows the titles and gives each
 * column its title's width, and onMeasure shrinks columns step by step when their total exceeds
 * the view. Touch handling tells taps, double taps and horizontal drags apart: a tap reports the
 * key of the column under it, a drag resizes the column it began on as the finger moves, and a
 * double tap sets that column's width to 0. Keys from setColumns map cell positions to names, so
 * setColumns must run before setSortedColumn or any touch.
 */
package com.quanolix.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.quanolix.app.R;

public final class HeaderColumns extends ColumnRowView implements Interactions.Editable {

    private int touchSlop;
    private int doubleTapSlop;
    private int dividerHeight;

    /**
     * pending is true from a down until the gesture is ruled a tap or a drag; dragging marks a
     * width drag in progress.
     */
    private boolean pending;
    private boolean dragging;
    private int dragColumn;
    private int dragStartWidth;

    /**
     * downTime is reset to 0 after a double tap or a drag start, so the next down cannot pair with
     * an old one.
     */
    private long downTime;
    private int downX;
    private int downY;

    private String[] keys;
    private Listener listener;

    public HeaderColumns(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPreview();
    }

    private void initPreview() {
        // Only in the layout editor preview are two sample columns shown, with the first marked as
        // sorted.
        if (isInEditMode()) {
            setColumns(
                    new ColumnSpec(2),
                    new String[]{
                            "A",
                            "B"
                    },
                    new String[]{
                            "A",
                            "B"
                    },
                    null
            );

            setSortedColumn("A");
        }
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    /**
     * keys name the columns to the listener and setSortedColumn; titles are shown in the cells.
     * Each title is measured with the header font, and with padding on both sides the result
     * becomes both start and minimum width. Example: 50 px text with cellPadding 8 gives 66. keys
     * and titles need spec.count entries.
     */
    public void setColumns(ColumnSpec spec, String[] keys, String[] titles, Listener listener) {
        super.setColumnSpec(spec);

        this.keys = keys;
        this.listener = listener;

        for (TextView cell : cells)
            cell.setTextAppearance(getContext(), R.style.headerNormal);

        setValues(titles);

        Paint paint = new Paint();

        paint.setAntiAlias(true);
        // The header style was applied above, so the paint measures with the size and typeface the
        // cells will actually use.
        paint.setTextSize(this.cells[0].getTextSize());
        paint.setTypeface(this.cells[0].getTypeface());

        spec.totalWidth = 0;

        for (int i = 0; i < spec.count; i++) {
            int w = (int) paint.measureText(titles[i]);

            spec.widths[i] = w + cellPadding * 2;
            spec.minWidths[i] = w + cellPadding * 2;
            spec.totalWidth += w + cellPadding * 2;
        }

        ViewConfiguration vc = ViewConfiguration.get(getContext());

        doubleTapSlop = vc.getScaledDoubleTapSlop();
        touchSlop = vc.getScaledTouchSlop();

        // One dp in pixels, e.g. 3 on a screen with density 3; the measured height grows by this
        // strip, and cells are laid out in the height without it.
        dividerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        setBackgroundColor(Color.argb(255, 192, 192, 192));
    }

    public void setSortedColumn(String column) {
        // Matching is by column key; a column that matches nothing leaves every cell in the
        // normal style.
        for (int i = 0; i < keys.length; i++) {
            TextView cell = cells[i];

            if (keys[i].equals(column)) {
                cell.setTextAppearance(getContext(), R.style.headerSorted);
                cell.setBackgroundColor(Color.argb(255, 208, 208, 208));
            } else {
                cell.setTextAppearance(getContext(), R.style.headerNormal);
                cell.setBackgroundColor(Color.argb(255, 232, 232, 232));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + dividerHeight);

        // Without a column spec only the strip is added.
        if (spec == null)
            return;

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Each pass starts again from the minimum widths.
        System.arraycopy(spec.minWidths, 0, spec.widths, 0, spec.count);

        if (spec.totalWidth > measuredWidth) {
            // shrink the widest cell step by step until all columns fit

            int similarWidth = measuredWidth / spec.count;
            int decreaseCount = 0;

            for (int i = 0; i < spec.count; i++) {
                if (spec.minWidths[i] < similarWidth)
                    decreaseCount++;
            }

            int decreaseRequired = spec.totalWidth - measuredWidth; // how many pixels must be removed
            int decreasePortion = 1; // how many pixels are removed at once

            while (decreaseRequired > 0) {
                int maxIndex = -1;
                int maxValue = 0;

                for (int i = 0; i < spec.count; i++) {
                    if (spec.widths[i] > maxValue) {
                        maxValue = spec.widths[i];
                        maxIndex = i;
                    }
                }

                // Each step is the remaining excess divided by twice the number of columns at or
                // above an equal share, at least 1, taken from the currently widest column.
                // Example: minimums 50, 60, 200, 150 in 400 px give share 100, excess 60 and rest
                // 4; steps of 15, 11, 8 and 6 take the widest from 200 to 160 while the excess
                // falls to 20.
                int rest = (spec.count - decreaseCount) * 2; // make slower cell widths decrease

                decreasePortion = Math.max(1, decreaseRequired / Math.max(1, rest));

                spec.widths[maxIndex] -= decreasePortion;
                decreaseRequired -= decreasePortion;
            }
        }

        spec.fitTo(measuredWidth);

        // The listener hears of every measure pass, not only of changed widths.
        if (listener != null)
            listener.onColumnsChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        long time = event.getEventTime();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down within 300 ms and doubleTapSlop of the previous down is a double tap, and
                // the column under it gets width 0.
                if (time - downTime <= 300 && Math.abs(downX - x) <= doubleTapSlop && Math.abs(downY - y) <= doubleTapSlop) {
                    spec.setWidth(columnAt(x), 0);

                    requestLayout();

                    listener.onColumnsChanged();

                    downTime = 0;
                } else {
                    downX = x;
                    downY = y;
                    downTime = time;

                    pending = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    requestLayout();

                    listener.onColumnsChanged();

                    dragging = false;
                } else if (pending) {
                    // The click uses the column under the original down position. The lift ends
                    // the tap, so the lift of a double tap reports no second click.
                    pending = false;
                    int column = columnAt(downX);

                    listener.onColumnClick(keys[column]);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pending) {
                    // Only horizontal travel starts a drag; the column comes from the original
                    // down point, and downX moves to where the slop was crossed so the width does
                    // not jump by the slop.
                    if (Math.abs(downX - x) >= touchSlop) {
                        pending = false;
                        dragging = true;
                        dragColumn = columnAt(downX);
                        downX = x;
                        downTime = 0;
                        dragStartWidth = spec.widthOf(dragColumn);
                    }
                } else if (dragging) {
                    // The width follows the finger from the slop point and never goes below 0:
                    // start 120 and a finger 30 px to the left give 90.
                    int newWidth = Math.max(0, dragStartWidth + (x - downX));

                    spec.setWidth(dragColumn, newWidth);

                    // Cells are repositioned directly for live feedback; a full layout is
                    // requested on release.
                    layoutCells(getHeight() - dividerHeight);

                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag restores the width from when it started.
                    spec.setWidth(dragColumn, dragStartWidth);

                    requestLayout();

                    listener.onColumnsChanged();

                    dragging = false;
                } else if (pending) {
                    pending = false;
                }
                break;
        }

        // Every event is consumed so the view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (cells != null)
            layoutCells(getHeight() - dividerHeight);
    }

    /**
     * onColumnsChanged follows measure passes and width changes; onColumnClick receives the
     * column's key, not its title.
     */
    public interface Listener {
        void onColumnsChanged();
        void onColumnClick(String name);
    }

}
