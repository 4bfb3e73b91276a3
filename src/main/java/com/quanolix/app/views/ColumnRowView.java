/*
 * Lays out a row of single-line TextViews whose widths come from a ColumnSpec that the header and
 * every row share, so a width change in the spec moves all rows alike. setColumnSpec must run
 * before setValues, setTextColor, columnAt or layoutCells, because they use the cells or the spec;
 * onMeasure and onLayout do nothing until the cells exist. ColumnSpec keeps automatic widths,
 * their floors and the user's overrides, and fitTo grows the automatic columns so the rows fill
 * the line.
 */
package com.quanolix.app.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

/**
 * One row of cells laid side by side, each as wide as its column in the shared ColumnSpec.
 */
public class ColumnRowView extends ViewGroup {

    protected TextView[] cells;
    protected ColumnSpec spec;
    protected final int cellPadding;

    public ColumnRowView(Context context) {
        this(context, null);
    }

    public ColumnRowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Six dp turned into pixels once, used on all four sides of every cell.
        cellPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
    }

    /**
     * Makes one single-line cell per column; rows sharing a spec share its widths.
     */
    public void setColumnSpec(ColumnSpec spec) {
        this.spec = spec;

        // The old cells are dropped, so calling this again rebuilds the row for the new column
        // count.
        removeAllViews();
        cells = new TextView[spec.count];

        for (int i = 0; i < spec.count; i++) {
            TextView cell = new TextView(getContext());

            cell.setSingleLine(true);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);

            cells[i] = cell;
            addView(cell);
        }
    }

    public void setValues(String[] values) {
        // Values beyond the cells are ignored, and cells beyond the values keep their old text.
        for (int i = 0; i < cells.length && i < values.length; i++)
            cells[i].setText(values[i]);
    }

    public void setTextColor(int color) {
        for (TextView cell : cells)
            cell.setTextColor(color);
    }

    /**
     * The column under x; left of the first column gives 0, right of the last the last one.
     */
    public int columnAt(int x) {
        int right = 0;

        // Walks the running right edges: with widths 50, 80 and 40, x = 100 is not below 50 but is
        // below 130, giving column 1.
        for (int i = 0; i < spec.count; i++) {
            right += spec.widthOf(i);

            if (x < right)
                return i;
        }

        // With no columns at all this gives -1.
        return spec.count - 1;
    }

    /**
     * Places the cells left to right at their column widths, h pixels high.
     */
    public void layoutCells(int h) {
        int left = 0;

        for (int i = 0; i < cells.length; i++) {
            int w = spec.widthOf(i);

            // Each cell is measured exactly at w by h before layout, so its text ellipsizes at the
            // column edge.
            cells[i].measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            cells[i].layout(left, 0, left + w, h);
            left += w;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;

        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                int w = spec.widthOf(i);

                // Height is left unspecified so the tallest cell sets the row height, while the
                // width is the sum of the column widths.
                cells[i].measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                width += w;
                height = Math.max(height, cells[i].getMeasuredHeight());
            }
        }

        // The width is resolved against the parent's spec; the height is always the tallest cell.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (cells != null)
            layoutCells(getHeight());
    }

    /**
     * Column widths shared by the header and the rows. widths holds the automatic widths and
     * minWidths their floor; a user width overrides the automatic one, and a user width of 0
     * hides the column.
     */
    public static final class ColumnSpec {
        public final int count;
        public final int[] widths;
        public final int[] minWidths;
        public int totalWidth;

        // -1 while the column keeps its automatic width
        private final int[] userWidths;

        public ColumnSpec(int count) {
            this.count = count;
            widths = new int[count];
            minWidths = new int[count];
            userWidths = new int[count];

            // -1 marks every column as automatic at the start.
            Arrays.fill(userWidths, -1);
        }

        /**
         * The user width, 0 when there is none or the column is hidden.
         */
        public int getWidth(int i) {
            // Clamps the -1 marker to 0, so an automatic and a hidden column both read as 0 here;
            // widthOf tells them apart.
            return Math.max(0, userWidths[i]);
        }

        public void setWidth(int i, int width) {
            userWidths[i] = width;
        }

        public int widthOf(int i) {
            // A user width of 0 beats the automatic width, which is how a column is hidden.
            return userWidths[i] >= 0 ? userWidths[i] : widths[i];
        }

        /**
         * Shares the room left over in px among the columns of automatic width, so the rows fill
         * the line.
         */
        public void fitTo(int px) {
            int used = 0;
            int auto = 0;

            for (int i = 0; i < count; i++) {
                used += widthOf(i);

                if (userWidths[i] < 0)
                    auto++;
            }

            // Each automatic column takes an equal share of what is left, with the remainder of
            // the integer division going to the later ones: px 300, used 201 and two automatic
            // columns give the first 99 / 2 = 49, then the second (300 - 250) / 1 = 50. Columns
            // never shrink, so a row already wider than px stays as it is.
            for (int i = 0; i < count && used < px && auto > 0; i++) {
                if (userWidths[i] < 0) {
                    int extra = (px - used) / auto--;

                    widths[i] += extra;
                    used += extra;
                }
            }
        }
    }
}
