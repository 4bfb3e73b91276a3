/*
 * Provides a sketch form field: a freehand drawing pad laid over an optional background image,
 * with a bar of palette colours and an optional eraser cell. The constructor reads the field's
 * settings and embedded image from the project stream. The inner view turns touches into strokes
 * kept in unscaled sketch coordinates, scales them to fit the available width when drawing, and
 * erases by clipping stored segments against a band around the finger's path. Strokes go back into
 * the field value as a byte record on attach or before export, and readAttachment renders that
 * value offscreen into a JPEG file. A linked field, registered in onReady, can replace the
 * background image whenever it changes.
 */
package com.quanolix.app.project;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quanolix.app.R;
import com.quanolix.app.activities.Application;
import com.quanolix.app.utils.FileProvider;
import com.quanolix.app.views.Interactions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import app.core.RectUtils;
import app.relay.PointValue;
import app.relay.ProtocolReader;
import app.relay.ProtocolWriter;

/**
 * Keeps the field's settings and bitmaps in the outer class, while the inner SketchView owns the
 * strokes and touch state, so the outer methods reach the strokes only through the current view.
 */
public final class SketchPoint extends FormField {

    /**
     * A stroke's colour is stored as an index into this table, both in memory and in saved data,
     * so reordering the entries would recolour existing sketches.
     */
    private static final int[] PALETTE = {
            Color.rgb(0, 0, 0),
            Color.rgb(255, 0, 0),
            Color.rgb(0, 128, 0),
            Color.rgb(0, 0, 255),
            Color.rgb(255, 255, 0),
            Color.rgb(255, 0, 255),
            Color.rgb(0, 255, 255),
            Color.rgb(128, 128, 128),
            Color.rgb(255, 255, 255)
    };
    /**
     * Runs parallel to PALETTE, entry for entry, and gives the colour of the selection dot drawn
     * over each palette cell: white on the dark colours and gray, black on yellow, magenta, cyan
     * and white.
     */
    private static final int[] FOREGROUND_COLORS = {
            Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE,
            Color.BLACK, Color.BLACK, Color.BLACK,
            Color.WHITE, Color.BLACK
    };

    /**
     * Number of default-height rows used by getSketchSize when neither a fixed size nor any image
     * size is available.
     */
    private int lineCount = 2;
    /**
     * When greater than zero, an extra eraser cell follows the colours in the palette bar, and
     * erasing strokes are applied to the stored strokes.
     */
    private int hasEmptySlot = 1;
    /**
     * Chooses how many palette colours the bar offers; the view maps 0, 1, 2 and 3 to 1, 4, 8 and
     * 9 colours, and any other value to 4.
     */
    private int optionMode = 1;
    /**
     * Name of another field in the project whose value, when it decodes as an image, replaces the
     * embedded background; an empty string means no link.
     */
    private String linkedName = "";
    private RectUtils.Dimensions fixedSize = new RectUtils.Dimensions();
    /**
     * sourceBitmap is the image embedded in the project, while displayBitmap is what is actually
     * drawn: the linked field's image or the embedded one, scaled down to the sketch size.
     */
    private Bitmap sourceBitmap, displayBitmap;
    private SketchPoint.SketchView view;
    /**
     * Shorter side of the default display in pixels, read once in the constructor and used as the
     * width limit for computed sketch sizes.
     */
    private int screenSize;

    /**
     * Reads the fields in the exact order they were written, skipping the ones that newer project
     * versions added: fixed size from version 43, linked name from 32 and embedded image from 14,
     * so the order of these reads must not change.
     */
    public SketchPoint(Project project, ProtocolReader reader) throws Exception {
        super(project, reader);
        lineCount = reader.readInt();
        if (project.version >= 43) {
            fixedSize.width = reader.readInt();
            fixedSize.height = reader.readInt();
        }
        hasEmptySlot = reader.readInt();
        optionMode = reader.readInt();
        if (project.version >= 32)
            linkedName = reader.readByteString();
        if (project.version >= 14) {
            int size = reader.readCount();
            // A zero count means no embedded image, so both bitmaps stay null and the sketch size
            // then comes from the link or the defaults.
            if (size > 0) {
                byte[] data = readBytes(reader, size);
                sourceBitmap = BitmapFactory.decodeByteArray(data, 0, size);
                displayBitmap = sourceBitmap;
            }
        }
        // Uses the shorter display side so the computed width is the same in portrait and
        // landscape.
        Display display =
                ((WindowManager)Application.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenSize = Math.min(display.getWidth(), display.getHeight());
    }

    /**
     * Reads exactly size bytes in pieces of at most 64 KiB, throwing EOFException as soon as one
     * read returns fewer bytes than asked; for 150000 bytes the pieces are 65536, 65536 and 18928.
     */
    private static byte[] readBytes(ProtocolReader reader, int size) throws Exception {
        int chunkSize = Math.min(size, 65536);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0) {
            int count = Math.min(remaining, chunk.length);
            // Full-size pieces reuse the one chunk buffer; only a shorter final piece gets its own
            // array, so that the read asks for exactly the bytes that remain.
            byte[] part = (count == chunk.length) ? chunk : new byte[count];
            if (count != reader.read(part))
                throw new EOFException();
            buffer.write(part, 0, count);
            remaining -= count;
        }
        return buffer.toByteArray();
    }

    /**
     * Finds the part of the segment start to end that lies in rect and writes its two ends into p1
     * and p2, returning true only once two distinct points are found. Endpoints inside the rect
     * count first, then the crossings with the lines y = bottom, y = top, x = left and x = right,
     * in that order. Example: rect 0,0 to 10,10 with start (5,5) and end (15,5) gives p1 = (5,5);
     * the left crossing lies behind start and is rejected, and the right one gives p2 = (10,5), so
     * the result is true.
     */
    public static boolean clipLine(PointF start, PointF end, RectF rect, PointF p1, PointF p2) {
        boolean start_inside = rect.contains(start.x, start.y);
        boolean end_inside = rect.contains(end.x, end.y);
        int num_points = 0;
        // current_p is the output slot to fill next and backup_p the slot already filled, so a
        // crossing equal to an earlier point, such as one at a corner, is not counted twice.
        PointF current_p = p1;
        PointF backup_p = p2;
        if (start_inside) {
            // start is inside
            current_p.x = start.x;
            current_p.y = start.y;
            num_points++;
            current_p = p2;
            backup_p = p1;
        }
        if (end_inside) {
            // end is inside
            current_p.x = end.x;
            current_p.y = end.y;
            num_points++;
            if (num_points == 1) {
                current_p = p2;
                backup_p = p1;
            } else if (num_points == 2)
                return true;
        }

        float dx = end.x - start.x;
        float dy = end.y - start.y;
        // Each crossing is found as a distance along the unit direction from start, and accepted
        // only when it lies between 0 and length, meaning within the segment.
        float length = (float)Math.sqrt((double)(dx * dx + dy * dy));

        float slope_x = dx / length;
        float slope_y = dy / length;
        if (slope_y != 0) {
            float dist_to_top = rect.bottom - start.y;
            float top_length = dist_to_top / slope_y;
            if (top_length >= 0 && top_length <= length) {
                float via_x = start.x + top_length * slope_x;
                PointF p = new PointF(via_x, rect.bottom);
                if (num_points == 0 || !isSamePoint(p, backup_p)) {
                    current_p.x = p.x;
                    current_p.y = p.y;
                    num_points++;
                    if (num_points == 1) {
                        current_p = p2;
                        backup_p = p1;
                    } else if (num_points == 2)
                        return true;
                }
            }
            dist_to_top = rect.top - start.y;
            top_length = dist_to_top / slope_y;
            if (top_length >= 0 && top_length <= length) {
                float via_x = start.x + top_length * slope_x;
                PointF p = new PointF(via_x, rect.top);
                if (num_points == 0 || !isSamePoint(p, backup_p)) {
                    current_p.x = p.x;
                    current_p.y = p.y;
                    num_points++;
                    if (num_points == 1) {
                        current_p = p2;
                        backup_p = p1;
                    } else if (num_points == 2)
                        return true;
                }
            }
        }
        if (slope_x != 0) {
            float dist_to_side = rect.left - start.x;
            float side_length = dist_to_side / slope_x;
            if (side_length >= 0 && side_length <= length) {
                float via_y = start.y + side_length * slope_y;
                PointF p = new PointF(rect.left, via_y);
                if (num_points == 0 || !isSamePoint(p, backup_p)) {
                    current_p.x = p.x;
                    current_p.y = p.y;
                    num_points++;
                    if (num_points == 1) {
                        current_p = p2;
                        backup_p = p1;
                    } else if (num_points == 2)
                        return true;
                }
            }
            dist_to_side = rect.right - start.x;
            side_length = dist_to_side / slope_x;
            if (side_length >= 0 && side_length <= length) {
                float via_y = start.y + slope_y * side_length;
                PointF p = new PointF(rect.right, via_y);
                if (num_points == 0 || !isSamePoint(p, backup_p)) {
                    current_p.x = p.x;
                    current_p.y = p.y;
                    num_points++;
                    if (num_points == 1) {
                        current_p = p2;
                    } else if (num_points == 2)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Treats points as equal when they are less than 0.1 apart, since the squared distance is
     * compared with 0.01; this tolerance absorbs float error from rotations and clipping.
     */
    public static boolean isSamePoint(PointF start, PointF end) {
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        return dx * dx + dy * dy < 1e-2;
    }

    /**
     * Finds the part of the segment rect_top_left to rect_bottom_right that lies in a band of
     * half-width thickness along start to end, limited lengthwise to between start and end, and
     * writes its ends into p1 and p2. The work is done in a frame where start is the origin and
     * the band runs along the positive x axis, so the band is a plain rectangle for clipLine. It
     * returns false when start and end coincide, since no direction exists then.
     */
    public static boolean clipThickSegment(PointF start, PointF end, float thickness, PointF rect_top_left,
                                           PointF rect_bottom_right, PointF p1, PointF p2) {
        PointF lt = new PointF(rect_top_left.x, rect_top_left.y);
        PointF rb = new PointF(rect_bottom_right.x, rect_bottom_right.y);
        PointF tmp = new PointF(end.x, end.y);
        if (isSamePoint(start, tmp))
            return false;

        tmp.x -= start.x;
        tmp.y -= start.y;
        lt.x -= start.x;
        lt.y -= start.y;
        rb.x -= start.x;
        rb.y -= start.y;
        // rotate so line go horizontal
        float angle = (float)Math.atan2((double)tmp.y, (double)tmp.x);
        float cos_angle = (float)Math.cos(angle);
        float sin_angle = (float)Math.sin(angle);

        float old_x = tmp.x;
        float old_y = tmp.y;
        // This applies a rotation by minus angle: for a direction of (3,4), cos is 0.6 and sin is
        // 0.8, so tmp becomes (5,0), on the x axis with its full length 5.
        tmp.x = old_x * cos_angle + old_y * sin_angle;
        tmp.y = old_y * cos_angle - old_x * sin_angle;

        old_x = lt.x;
        old_y = lt.y;
        lt.x = old_x * cos_angle + old_y * sin_angle;
        lt.y = old_y * cos_angle - old_x * sin_angle;

        old_x = rb.x;
        old_y = rb.y;
        rb.x = old_x * cos_angle + old_y * sin_angle;
        rb.y = old_y * cos_angle - old_x * sin_angle;

        // Quick rejections when both segment ends lie beyond the same side of the band: before
        // start, past end, above it or below it.
        if (lt.x < 0 && rb.x < 0)
            return false;
        if (lt.x > tmp.x && rb.x > tmp.x)
            return false;
        if (lt.y > thickness && rb.y > thickness)
            return false;
        if (lt.y < -thickness && rb.y < -thickness)
            return false;

        // In the rotated frame the band runs from x 0 to the eraser length and from y minus
        // thickness to plus thickness.
        RectF rect = new RectF(0, -thickness, tmp.x, thickness);
        boolean clipped = clipLine(lt, rb, rect, p1, p2);
        if (clipped) {
            // rotate back to the original orientation
            old_x = p1.x;
            old_y = p1.y;
            p1.x = old_x * cos_angle - old_y * sin_angle + start.x;
            p1.y = old_y * cos_angle + old_x * sin_angle + start.y;
            old_x = p2.x;
            old_y = p2.y;
            p2.x = old_x * cos_angle - old_y * sin_angle + start.x;
            p2.y = old_y * cos_angle + old_x * sin_angle + start.y;
            // Swaps the outputs when p1 is exactly the second endpoint or p2 exactly the first, so
            // that in that case p1 lies at the first end; normalizeStroke still checks both orders
            // itself.
            if (p1.equals(rect_bottom_right) || p2.equals(rect_top_left)) {
                float x = p2.x;
                float y = p2.y;
                p2.x = p1.x;
                p2.y = p1.y;
                p1.x = x;
                p1.y = y;
            }
        }
        return clipped;
    }

    /**
     * Left empty on purpose: a sketch's value comes only from drawing, never from outside
     * assignment.
     */
    @Override
    public void setValue(PointValue value) {
        // cannot set the value
    }

    /**
     * Rebuilds displayBitmap from scratch: it starts from the embedded image, replaces it with the
     * linked field's image whenever that decodes, and scales it down when it is larger than the
     * sketch size. Decoding failures keep the embedded image.
     */
    private void reloadBitmap() {
        displayBitmap = sourceBitmap;
        if (linkedName.length() > 0) {
            FormField field = project.getItem(linkedName);
            if (field != null) {
                InputStream stream = field.value.openStream();
                if (stream != null) {
                    try {
                        Bitmap decoded = BitmapFactory.decodeStream(stream);
                        if (decoded != null) displayBitmap = decoded;
                    } catch (Exception e) {}
                }
            }
        }
        if (displayBitmap != null) {
            RectUtils.Dimensions requested = new RectUtils.Dimensions(displayBitmap.getWidth(), displayBitmap.getHeight());
            // When no fixed size is set, getSketchSize derives the size from displayBitmap itself,
            // limited to the screen width, so an image wider than that limit is shrunk here to fit
            // it.
            RectUtils.Dimensions sketchsize = getSketchSize();
            if (requested.width > sketchsize.width || requested.height > sketchsize.height ) {
                requested = RectUtils.fitDimensions(requested, sketchsize);
                displayBitmap = Bitmap.createScaledBitmap(displayBitmap, requested.width, requested.height, true);
            }
        }
        // The view must reset after the bitmap changes so that its layout, scale and cached line
        // arrays follow the new size.
        if (view != null)
            view.reset();
    }

    /**
     * Stores the live strokes into the value first, then draws that value on a fresh view without
     * a frame at the full sketch size and saves it as a JPEG at quality 75. The file name is the
     * field name with characters that are awkward in file names replaced, so "Site: A/B" becomes
     * "Site_ A_B.jpg".
     */
    @Override
    public String readAttachment(Context context) throws Exception {
        if (view != null)
            applyValue(view.toSketchData());

        RectUtils.Dimensions sketchSize = getSketchSize();
        // render the sketch into JPEG data
        Bitmap bitmap = Bitmap.createBitmap(sketchSize.width, sketchSize.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Uses a separate view instead of the live one so the export does not depend on the
        // on-screen scale or frame padding.
        SketchPoint.SketchView content = new SketchPoint.SketchView(context);
        // Removing the background also makes hasOptions false, so the palette bar is left out of
        // the exported image.
        content.clearBackground();
        content.layout(0, 0, sketchSize.width, sketchSize.height);
        content.load(value);
        content.draw(canvas);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
        stream.close();
        byte[] file_data = stream.toByteArray();
        String filename = name.replace("/","_").replace("*","_").replace("?","_").replace(":","_").trim() + ".jpg";
        return FileProvider.storeBytes(context, filename, "image/jpeg", file_data, 0, file_data.length, false).toString();
    }

    @Override
    public void onAttach() {
        super.onAttach();
        // Saves the drawn strokes into the field value, unless the project is read-only, in which
        // case the loaded value is left as it is.
        if (view != null && !project.readOnly)
            applyValue(view.toSketchData());
    }

    @Override
    public void onReady() {
        super.onReady();
        // Registers as a dependent of the linked field so that its changes reach
        // onDependencyChanged, which reloads the background.
        if (linkedName.length() > 0) {
            FormField field = project.getItem(linkedName);
            if (field != null)
                field.addDependent(this);
        }
    }

    @Override
    public void onDependencyChanged(FormField field) {
        // Reacts only to the linked field, compared by name without regard to case.
        if (field != null && linkedName.length() > 0) {
            if (field.name.equalsIgnoreCase(linkedName))
                reloadBitmap();
        }
    }

    @Override
    public void refreshText() {
        super.refreshText();
        reloadBitmap();
    }

    /**
     * Picks the sketch size in this order: the fixed size when it is set and used as it is;
     * otherwise the display bitmap, then a linked camera field's shell size, scaled to fit the
     * screen width less 40 dp with no height limit; otherwise a default of that width and 32 dp
     * per line. For example, with screenSize 1080, dpToPxInt(40) giving 100, dpToPxInt(32) giving
     * 80 and lineCount 2, the default is 980 by 160.
     */
    public RectUtils.Dimensions getSketchSize() {
        RectUtils.Dimensions sketchsize = new RectUtils.Dimensions(fixedSize);
        if (sketchsize.isEmpty()) {
            if (displayBitmap != null) {
                sketchsize.width = displayBitmap.getWidth();
                sketchsize.height = displayBitmap.getHeight();
            } else if (linkedName != null && linkedName.length() > 0) {
                FormField field = project.getItem(linkedName);
                if (field instanceof FileCameraPoint) {
                    sketchsize.width = ((FileCameraPoint)field).getShellWidth();
                    sketchsize.height = ((FileCameraPoint)field).getShellHeight();
                }
            }
            if (sketchsize.isEmpty()) {
                sketchsize.width = screenSize - dpToPxInt(40);
                sketchsize.height = dpToPxInt(32) * lineCount;
            } else
                sketchsize = RectUtils.fitDimensions(sketchsize, new RectUtils.Dimensions(screenSize - dpToPxInt(40), Integer.MAX_VALUE));
        }
        return sketchsize;
    }

    @Override
    public View createView(Context context) {
        // The superclass call must come first because it prepares the layout container that the
        // sketch view is added into.
        super.createView(context);
        view = new SketchPoint.SketchView(context);
        LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_params.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(view, layout_params);
        // Returns false so the touch still reaches the view's own onTouchEvent after the keyboard
        // is hidden.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        // load appends to the view's strokes and this view is brand new, so the value is read
        // exactly once.
        view.load(value);
        view.reset();
        return layout;
    }

    @Override
    public void clearViews() {
        super.clearViews();
        view = null;
    }

    /**
     * Draws and edits the strokes; it holds every stroke in unscaled sketch coordinates and
     * converts to screen pixels with scale and the sketchBounds origin, both computed in onLayout.
     */
    private final class SketchView extends View implements Interactions.Editable {

        /**
         * A straight piece of a stroke, used only while erasing; start and end are floats so that
         * clipped ends keep their fractional positions until strokes are rebuilt.
         */
        private class Segment {
            public PointF start, end;
            public int color;
            public Segment() {
                start = new PointF();
                end = new PointF();
                color = 0;
            }
        }

        /**
         * A polyline in sketch coordinates with a palette index as its colour; a negative colour
         * marks an erasing stroke, which is never kept in strokes.
         */
        private class Stroke {

            public final ArrayList<Point> points = new ArrayList<>();
            public int color = 0;
            /**
             * Holds the drawLines array for the last scale; getLines does not check the scale once
             * this is filled, so anything that changes scale must clear it first, as reset does.
             */
            public float[] cachedLines = null;

            public void addPoint(int x, int y) {
                cachedLines = null;
                points.add(new Point(x, y));
            }

            public void clearCache() {
                cachedLines = null;
            }

            /**
             * Turns the polyline into drawLines pairs by repeating each inner point as the start
             * of the next pair, then scaling and shifting it by one pixel. Points (0,0), (10,0),
             * (10,5) at scale 2 give 1,1,21,1 followed by 21,1,21,11. A stroke of one point gives
             * an empty array and draws nothing.
             */
            public float[] getLines(float scale) {
                float offset = 1;
                if (cachedLines == null) {
                    int size = 4 * Math.max(0, points.size() - 1);
                    cachedLines = new float[size];
                    if (cachedLines.length > 0) {
                        int j = 0;
                        Point previous = null;
                        for (Point current : points) {
                            if ((j & 3) == 0 && previous != null) {
                                cachedLines[j++] = previous.x * scale + offset;
                                cachedLines[j++] = previous.y * scale + offset;
                            }
                            cachedLines[j++] = current.x * scale + offset;
                            cachedLines[j++] = current.y * scale + offset;
                            previous = current;
                        }
                    }
                }
                return cachedLines;
            }
        }

        /**
         * The strokes of the sketch, in drawing order; later strokes are painted over earlier
         * ones.
         */
        private final ArrayList<SketchPoint.SketchView.Stroke> strokes = new ArrayList<>();
        private final Paint backgroundPaint = new Paint();
        private final Paint bitmapPaint = new Paint();
        private final Paint strokePaint = new Paint();
        private final Paint optionPaint = new Paint();
        private final int optionBarHeight = dpToPxInt(25);
        private final int optionBackgroundColor = Color.rgb(237, 237, 237);
        private float scale = 1;
        /**
         * Palette index used for new strokes: 0 picks the first colour, and a negative value makes
         * touches erase.
         */
        private int selectedIndex = 0;
        private int pressedIndex = -1;
        private boolean tracking = false;
        /**
         * While tracking, events whose first pointer has a different id are ignored, so a second
         * gesture cannot feed the stroke in progress.
         */
        private int pointerId = 0;
        private PointF lastTouch = null;
        private SketchPoint.SketchView.Stroke currentStroke = null;
        private int optionCount = 1;
        /**
         * Sketch area inside the frame padding, sized by onLayout; the palette bar sits directly
         * below its bottom edge.
         */
        private Rect sketchBounds = new Rect(); // this is the rectangle where we draw the sketch
        private Drawable optionIcon = null;
        /**
         * Filled from the frame drawable in the constructor and zeroed by clearBackground;
         * measuring and layout subtract it from the available width.
         */
        private Rect padding = new Rect();

        private Rect scaledBitmapRect = new Rect();
        private Rect iconSizeRect = new Rect();
        private Rect cellRect = new Rect();

        public SketchView(Context context) {
            super(context);
            setBackgroundResource(android.R.drawable.alert_light_frame);
            getBackground().getPadding(padding);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(dpToPxInt(2));
            optionPaint.setStyle(Paint.Style.FILL);
            // optionMode is read from the outer field, so a change to it takes effect only for
            // views created afterwards.
            switch (optionMode) {
                case 0: optionCount = 1; break;
                case 1: optionCount = 4; break;
                case 2: optionCount = 8; break;
                case 3: optionCount = 9; break;
                default: optionCount = 4;
            }
            optionIcon = context.getResources().getDrawable(R.drawable.ic_clean);
        }

        /**
         * Parses the text form of a sketch. Each stroke is one character whose value minus '0' is
         * the colour plus one, four hex digits of point count up to 10000, then two hex digits for
         * x and two for y per point, so coordinates run from 0 to 255. A '0' ends the data.
         * Example: "2000200FF1020" gives one red stroke with points (0,255) and (16,32).
         */
        private void loadFromString(String data) throws Exception {
            if (data == null)
                return;
            int length = data.length();
            if (length == 0)
                return;
            int i = 0;
            while (i < length) {
                int color = data.charAt(i++) - 48;
                if (color == 0)
                    break;
                color--;
                // Only the characters '1' to '9' are valid colours; any other character throws,
                // though strokes parsed before it stay in strokes.
                if (color < 0 || color >= PALETTE.length)
                    throw new Exception("Invalid sketch");
                if (length - i < 4)
                    throw new Exception("Invalid sketch");
                int count = Integer.parseInt(data.substring(i, i + 4), 16);
                i += 4;
                if (count < 0 || count > 10000)
                    throw new Exception("Invalid sketch");
                SketchPoint.SketchView.Stroke stroke = new SketchPoint.SketchView.Stroke();
                stroke.color = color;
                for (int j = 0; j < count; j++) {
                    // A point list cut short ends that stroke quietly; the stroke still gets added
                    // and parsing carries on from the same position.
                    if (length - i < 4)
                        break;
                    // read the points
                    int x = Integer.parseInt(data.substring(i, i + 2), 16);
                    i += 2;
                    int y = Integer.parseInt(data.substring(i, i + 2), 16);
                    i += 2;
                    stroke.addPoint(x, y);
                }
                strokes.add(stroke);
            }
        }

        /**
         * Parses the byte form written by toSketchData: a stroke count, then a colour, a point
         * count and int x and y pairs for each stroke. Colours out of range are clamped to the
         * palette instead of rejected, and the sketch width and height that follow the strokes are
         * not read.
         */
        private void loadFromBytes(byte[] data) throws IOException {
            ProtocolReader reader = new ProtocolReader(new ByteArrayInputStream(data));
            int num_paths = reader.readCount();
            for (int i = 0; i < num_paths; ++i) {
                Stroke stroke = new Stroke();
                stroke.color = reader.readCount();
                if (stroke.color < 0)
                    stroke.color = 0;
                if (stroke.color >= PALETTE.length)
                    stroke.color = PALETTE.length - 1;
                int np = reader.readCount();
                for (int j = 0; j < np; ++j) {
                    int x = reader.readInt();
                    int y = reader.readInt();
                    stroke.addPoint(x, y);
                }
                strokes.add(stroke);
            }
        }

        /**
         * One column per offered colour, plus one at the right for the eraser when hasEmptySlot is
         * set.
         */
        private int getColumnCount() {
            return optionCount + ((hasEmptySlot > 0) ? 1 : 0);
        }

        /**
         * Maps a view position to a palette choice: Integer.MIN_VALUE outside the bar, -1 for the
         * eraser column and otherwise the colour index. Example: a 500 px bar with 4 colours and
         * an eraser has 100 px columns, so x = 430 gives column 4, which equals optionCount and
         * returns -1.
         */
        private int hitTestOption(PointF pos) {
            int count = getColumnCount();
            RectF rect = new RectF(sketchBounds.left, sketchBounds.bottom, sketchBounds.right, sketchBounds.bottom + optionBarHeight);
            if (!rect.contains(pos.x, pos.y))
                return Integer.MIN_VALUE;
            float width = rect.width() / count;
            int index = (int)((pos.x - rect.left) / width);
            if (index < 0)
                index = 0;
            if (index >= count)
                index = count - 1;
            if (index == optionCount)
                return -1;
            return index;
        }

        /**
         * Erases along the latest step of the erasing stroke. It splits every stored stroke into
         * segments, cuts away each part that falls within the eraser band, and then rebuilds
         * strokes from what is left. Segments shorter than the point tolerance are dropped, and a
         * stroke with fewer than two points is left alone.
         */
        private void normalizeStroke(Stroke stroke) {
            if (stroke == null)
                return;
            if (stroke.points.size() < 2)
                return;
            LinkedList<Segment> segments = new LinkedList<Segment>();
            for (Stroke old_stroke : strokes) {
                if (old_stroke.points.size() < 2)
                    continue;
                Point prev_pt = null;
                for (Point pt : old_stroke.points) {
                    if (prev_pt != null) {
                        Segment segment = new Segment();
                        segment.start.x = (float)prev_pt.x;
                        segment.start.y = (float)prev_pt.y;
                        segment.end.x = (float)pt.x;
                        segment.end.y = (float)pt.y;
                        if (!isSamePoint(segment.start, segment.end)) {
                            segment.color = old_stroke.color;
                            segments.add(segment);
                        }
                    }
                    prev_pt = pt;
                }
            }
            // Clearing is safe here because the segment list holds everything that is kept, and
            // the erasing stroke itself is never in strokes.
            strokes.clear();
            // Half-width of the eraser band in sketch units; dividing by scale keeps it 16 px on
            // screen, so at scale 2 it is 8 units.
            float thickness = 8 * 2 / scale;
            Point prev_pt = null;
            for (Point pt : stroke.points) {
                PointF current_ptf = new PointF(pt.x, pt.y);
                if (prev_pt != null) {
                    PointF prev_ptf = new PointF(prev_pt.x, prev_pt.y);
                    if (!isSamePoint(prev_ptf, current_ptf)) {
                        float dx = current_ptf.x - prev_ptf.x;
                        float dy = current_ptf.y - prev_ptf.y;
                        float length = (float)Math.sqrt((double)(dx * dx + dy * dy));
                        PointF current_pt1 = new PointF();
                        PointF current_pt2 = new PointF();
                        // Each eraser step is lengthened by 1.5 units at both ends so that
                        // consecutive steps overlap and leave no uncut slivers where they meet.
                        float offset = 1.5f;
                        current_pt1.x = prev_ptf.x - dx / length * offset;
                        current_pt1.y = prev_ptf.y - dy / length * offset;
                        current_pt2.x = current_ptf.x + dx / length * offset;
                        current_pt2.y = current_ptf.y + dy / length * offset;
                        ListIterator<Segment> iter = segments.listIterator();
                        while (iter.hasNext()) {
                            PointF p1 = new PointF();
                            PointF p2 = new PointF();
                            Segment segment = iter.next();
                            if (clipThickSegment(current_pt1, current_pt2, thickness, segment.start,
                                    segment.end, p1, p2)) {
                                // When both clipped ends match the segment's ends, in either
                                // order, the whole segment lies in the band and is removed.
                                if (isSamePoint(p1, segment.start) && isSamePoint(p2, segment.end)) {
                                    iter.remove();
                                } else if (isSamePoint(p1, segment.end) && isSamePoint(p2, segment.start)) {
                                    iter.remove();
                                } else if (isSamePoint(p1, segment.start)) {
                                    segment.start = p2;
                                } else if (isSamePoint(p2, segment.start)) {
                                    segment.start = p1;
                                } else if (isSamePoint(p1, segment.end)) {
                                    segment.end = p2;
                                } else if (isSamePoint(p2, segment.end)) {
                                    segment.end = p1;
                                } else {
                                    // ok, split it
                                    float dx_seg = segment.end.x - segment.start.x;
                                    float dy_seg = segment.end.y - segment.start.y;
                                    float length_seg = (float)Math.sqrt((double)(dx_seg * dx_seg + dy_seg * dy_seg));
                                    float dir_x = dx_seg / length_seg;
                                    float dir_y = dy_seg / length_seg;
                                    float frac1, frac2;
                                    if (dir_x != 0) {
                                        frac1 = (p1.x - segment.start.x) / dir_x;
                                        frac2 = (p2.x - segment.start.x) / dir_x;
                                    } else {
                                        frac1 = (p1.y - segment.start.y) / dir_y;
                                        frac2 = (p2.y - segment.start.y) / dir_y;
                                    }
                                    if (frac2 < frac1) {
                                        PointF tmp = p1;
                                        p1 = p2;
                                        p2 = tmp;
                                    }
                                    Segment new_segment = new Segment();
                                    new_segment.color = segment.color;
                                    new_segment.start = p2;
                                    new_segment.end = segment.end;
                                    segment.end = p1;
                                    // ListIterator.add inserts the new piece before the cursor, so
                                    // this loop does not test it again against the same eraser
                                    // step.
                                    iter.add(new_segment);
                                }
                            }
                        }
                    }
                }
                prev_pt = pt;
            }
            boolean is_first = true;
            PointF end_point = null;
            int end_color = 0;
            Stroke new_stroke = null;
            // Joins segments back into strokes: a segment continues the current stroke only when
            // it starts where the last one ended and has the same colour; otherwise a new stroke
            // begins. Coordinates are rounded back to integer points here.
            for (Segment segment : segments) {
                if (is_first || !isSamePoint(segment.start, end_point) || segment.color != end_color) {
                    if (new_stroke != null && new_stroke.points.size() >= 2)
                        strokes.add(new_stroke);
                    new_stroke = new Stroke();
                    new_stroke.color = segment.color;
                    new_stroke.addPoint(Math.round(segment.start.x), Math.round(segment.start.y));
                    is_first = false;
                }
                new_stroke.addPoint(Math.round(segment.end.x), Math.round(segment.end.y));
                end_point = segment.end;
                end_color = segment.color;
            }
            if (new_stroke != null && new_stroke.points.size() >= 2)
                strokes.add(new_stroke);
        }

        /**
         * Returns the screen cell of a palette column; a negative index means the eraser in the
         * last column. Edges are rounded from the float cell width so cells meet without gaps: a
         * 500 px bar with 3 columns puts column 1 from 167 to 333 px past the left edge.
         */
        private RectF getOptionRect(int index) {
            int count = getColumnCount();
            if (index < 0)
                index = count - 1;
            RectF rect = new RectF(sketchBounds.left, sketchBounds.bottom, sketchBounds.right,
                    sketchBounds.bottom + optionBarHeight);
            float cell_width = rect.width() / count;
            rect.right = rect.left + Math.round((index + 1 ) * cell_width);
            rect.left += Math.round(index * cell_width);
            return rect;
        }

        private boolean hasOptions() {
            // The bar is shown only with a frame and at least two columns, so the frameless export
            // view and a one-colour sketch without an eraser show none.
            return getBackground() != null && getColumnCount() > 1;
        }

        @Override
        public boolean isEditable() {
            return !project.readOnly;
        }

        /**
         * Sets scale back to 1 and drops every cached line array, then asks for a new layout,
         * where onLayout computes the real scale before the next draw.
         */
        public void reset() {
            scale = 1;
            for (SketchPoint.SketchView.Stroke stroke : strokes)
                stroke.clearCache();
            requestLayout();
        }

        /**
         * Writes the strokes in the byte form that loadFromBytes reads, followed by the current
         * sketch width and height; with no strokes it returns an empty value instead.
         */
        PointValue toSketchData() {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (strokes.size() == 0)
                return new PointValue();
            try {
                ProtocolWriter stream = new ProtocolWriter(buffer);
                stream.writeCount(strokes.size());
                for (Stroke stroke : strokes) {
                    stream.writeCount(stroke.color);
                    stream.writeCount(stroke.points.size());
                    for (Point pt : stroke.points) {
                        stream.writeInt(pt.x);
                        stream.writeInt(pt.y);
                    }
                }
                RectUtils.Dimensions sketchsize = getSketchSize();
                stream.writeInt(sketchsize.width);
                stream.writeInt(sketchsize.height);
                stream.flush();
                stream.close();
            } catch (Exception e) {}
            return PointValue.fromBytes(buffer.toByteArray());
        }

        /**
         * Used for offscreen rendering: without the frame the sketch starts at the view's origin
         * and measuring adds no padding.
         */
        public void clearBackground() {
            setBackgroundResource(0);
            padding.left = padding.top = padding.right = padding.bottom = 0;
        }

        /**
         * Chooses the parser from the value's encoding and adds the strokes it finds; a parse
         * error keeps the strokes read before it. The reset afterwards clears caches and relayouts
         * for the new content.
         */
        public void load(PointValue value) {
            try {
                if (value.isType(PointValue.Encoding.ByteArray))
                    loadFromBytes(value.getBytes());
                else
                    loadFromString(value.toString());
            } catch (Exception e) {}
            reset();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The white fill is drawn first so that the background image and then the strokes are
            // painted over it.
            canvas.drawRect(sketchBounds, backgroundPaint);
            if (displayBitmap != null) {
                // The bitmap is sized by the current scale and placed in sketchBounds by
                // fitRectOption, matching the scaled stroke coordinates.
                scaledBitmapRect.set(0, 0, (int)(displayBitmap.getWidth() * scale),
                        (int)(displayBitmap.getHeight() * scale));
                Rect bitmapRect = RectUtils.fitRectOption(scaledBitmapRect, sketchBounds, true);
                canvas.drawBitmap(displayBitmap, null, bitmapRect, bitmapPaint);
            }
            canvas.save();
            // Stroke coordinates are relative to the sketch area, so the canvas is moved to its
            // top-left and restored before the bar is drawn.
            canvas.translate(sketchBounds.left, sketchBounds.top);
            for (Stroke stroke : strokes) {
                strokePaint.setColor(PALETTE[stroke.color]);
                canvas.drawLines(stroke.getLines(scale), strokePaint);
            }
            canvas.restore();
            if (hasOptions()) {
                // Starts at -1 so the eraser cell is drawn too when it is offered.
                int firstIndex = (hasEmptySlot > 0) ? -1 : 0;
                for (int i = firstIndex; i < optionCount; ++i) {
                    RectF rect = getOptionRect(i);
                    int color = i >= 0 ? PALETTE[i] : optionBackgroundColor;
                    optionPaint.setColor(color);
                    canvas.drawRect(rect, optionPaint);
                    if (i < 0 && optionIcon != null) {
                        // draw delete glyph
                        if (selectedIndex == i) {
                            optionPaint.setColor(Color.argb(255, 160, 160, 255));
                            canvas.drawRect(rect, optionPaint);
                        }
                        iconSizeRect.set(0, 0, optionIcon.getIntrinsicWidth(), optionIcon.getIntrinsicHeight());
                        cellRect.set((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
                        Rect iconRect = RectUtils.fitRect(iconSizeRect, cellRect);
                        optionIcon.setBounds(iconRect);
                        optionIcon.draw(canvas);
                    }
                    if (selectedIndex == i && i >= 0) {
                        // The selection dot's radius is a third of the cell height, so its
                        // diameter is two thirds of it.
                        float radius = 2 * rect.height() / 6;
                        int fore_color = FOREGROUND_COLORS[i];
                        optionPaint.setColor(fore_color);
                        canvas.drawCircle(rect.centerX(), rect.centerY(), radius, optionPaint);
                    }
                }
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            RectUtils.Dimensions availsize = new RectUtils.Dimensions(
                    right - left - (padding.left + padding.right), Integer.MAX_VALUE);
            RectUtils.Dimensions sketchsize = getSketchSize();
            RectUtils.Dimensions fitsize = RectUtils.fitDimensionsOption(sketchsize, availsize, true);
            scale = fitsize.width / (float)sketchsize.width;
            sketchBounds.left = padding.left;
            sketchBounds.top = padding.top;
            sketchBounds.right = padding.left + fitsize.width;
            sketchBounds.bottom = padding.top + fitsize.height;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            RectUtils.Dimensions availsize = new RectUtils.Dimensions(
                    MeasureSpec.getSize(widthMeasureSpec) - (padding.left + padding.right),
                    Integer.MAX_VALUE);
            RectUtils.Dimensions sketchsize = RectUtils.fitDimensionsOption(getSketchSize(),
                                                        availsize, true);
            if (hasOptions())
                sketchsize.height += optionBarHeight;
            setMeasuredDimension(sketchsize.width + padding.left + padding.right,
                    sketchsize.height + padding.top + padding.bottom);
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false in read-only mode leaves the touch to other handlers and keeps
            // strokes unchanged.
            if (project.readOnly)
                return false;

            if (tracking) {
                if (event.getPointerId(0) != pointerId)
                    return false;
            }
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            float x = event.getX() - sketchBounds.left;
            float y = event.getY() - sketchBounds.top;
            // Reverses the one-pixel offset and the scale used by getLines: at scale 0.5 a touch
            // at x = 41 in the sketch area maps to sketch x 80.
            int orgx = (int)((x - 1) / scale);
            int orgy = (int)((y - 1) / scale);
            if (action == MotionEvent.ACTION_DOWN) {
                // A touch at or below the bottom of the sketch area selects from the bar; one
                // below the bar or off to the side sets the selection to Integer.MIN_VALUE, which
                // then acts as an erasing colour.
                if (event.getY() >= sketchBounds.bottom) {
                    selectedIndex = pressedIndex = hitTestOption(new PointF(event.getX(), event.getY()));
                } else {
                    currentStroke = new SketchPoint.SketchView.Stroke();
                    currentStroke.color = selectedIndex;
                    currentStroke.addPoint(orgx, orgy);
                    // Only coloured strokes are stored; an erasing stroke stays in currentStroke,
                    // where its points drive normalizeStroke.
                    if (selectedIndex >= 0)
                        strokes.add(currentStroke);
                    pressedIndex = -1;
                }
                tracking = true;
                pointerId = event.getPointerId(0);
                if (hasEmptySlot > 0)
                    lastTouch = new PointF(x, y);
            } else if (action == MotionEvent.ACTION_MOVE) {
                // forget the touch-down point once the finger moved more than 8dp away
                if (lastTouch != null) {
                    if (Math.abs(x - lastTouch.x) > dpToPxInt(8) ||
                            Math.abs(y - lastTouch.y) > dpToPxInt(8))
                        lastTouch = null;
                }

                // Positions are held within the sketch area so that strokes never leave the drawn
                // image.
                if (currentStroke != null) {
                    int w = sketchBounds.width();
                    int h = sketchBounds.height();
                    if (x < 0) x = 0;
                    if ((int)x >= w) x = w - 1;
                    if (y < 0) y = 0;
                    if ((int)y >= h) y = h - 1;
                    currentStroke.addPoint((int)((x - 1) / scale), (int)((y - 1) / scale));
                    // An erasing stroke is trimmed after each step to its newest point, so the
                    // next move erases only the short new segment instead of repeating the whole
                    // path.
                    if (currentStroke.color < 0) {
                        if (hasEmptySlot > 0)
                            normalizeStroke(currentStroke);
                        currentStroke.points.remove(0);
                    }
                }
            } else {
                if (currentStroke != null) {
                    // Ends the gesture on up, cancel or any other action, including a second
                    // finger going down. A coloured stroke with at most two points, such as a tap
                    // or a single move, is thrown away.
                    if (currentStroke.points.size() <= 2) {
                        if (currentStroke.color >= 0)
                            strokes.remove(currentStroke);
                    }
                    currentStroke = null;
                }
                tracking = false;
            }
            // Returning true keeps this view receiving the rest of the gesture, and invalidate
            // redraws with the new points or selection.
            invalidate();
            return true;
        }
    };
}
