package com.quanolix.app.project;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolix.app.R;

import java.util.ArrayList;
import java.util.List;

import app.core.AppUtils;
import app.core.DecimalKeyListener;
import app.core.LanguageManager;
import app.relay.PointValue;
import app.relay.ProtocolReader;

/** FormField implementation for EditPoint data point. */
public class EditPoint extends FormField implements TextWatcher, View.OnFocusChangeListener, View.OnClickListener {

    /**
     * Constructor-time settings read from the relay stream.
     */
    private final boolean isNumeric;
    private final boolean isPassword;
    private final boolean hasRange;
    private final int minValue;
    private final int maxValue;
    private final boolean hasStepper;
    private final int maxLength;
    /**
     * Below 1 the field is compact and single-line, with width taken from dpRowHeight(1 -
     * lineCount); 0 or 1 is single-line; above 1 sets the number of visible rows.
     */
    private int lineCount;
    private final boolean readOnly;
    private final int zeroPadLength;

    /*  mutable storage */
    private TextView inputView;
    private ImageView incrementButton;
    private ImageView decrementButton;
    /**
     * While true, ReadOnlyFilter lets text through, so code can set text in a read-only view.
     */
    private boolean settingText;

    /** Constructor from relay stream. */
    public EditPoint(final Project project, final ProtocolReader reader) throws Exception {

        super(project, reader);

        // RECORD EditPoint
        //  isNumeric: bool                     Edit point may only contain numerical entries (instead of free-format text)
        //  isPassword: bool                    Edit point represents password entry field (since v44)
        //  isRange: bool                       Numeric edit point has a minimum and maximum value
        //  rangeMin: int32                     Minimum edit point value
        //  rangeMax: int32                     Maximum edit point value
        //  rangeStep: bool                     Numeric edit point has step incrementers
        //  lineCount: int32                    Number of lines in the multi-line control (since v10, two int32 values in v5..v9)
        //  maxChars: int32                     Maximum number of characters (since v25)
        //  zeroFillLength: int32               Minimum length, padded with leading zeros (since v30)
        // END RECORD

        isNumeric = reader.readBoolean();
        // Fields are read in record order, with fields newer than the file's apiLevel skipped; the
        // order must match the stream.
        isPassword = (project.version < 44) ? false : reader.readBoolean();
        hasRange = reader.readBoolean();
        minValue = reader.readInt();
        maxValue = reader.readInt();
        hasStepper = reader.readBoolean();
        if (project.version >= 10) {
            // line-count attribute in file (0..1 = single-line, >1 = multi-line)
            lineCount = reader.readInt();
        } else if (project.version >= 5) {
            // Files from v5 to v9 carry two int32 values here; the first is discarded.
            reader.readInt(); // value not used
            // numeric point with a non-zero entry is compact, otherwise single-line
            lineCount = (reader.readInt() != 0 && isNumeric) ? 0 : 1;
        } else {
            // if earlier file, then was either numeric or 1-Line edit point
            lineCount = isNumeric ? 0 : 1;
        }

        // older files: default compact width
        if (project.version < 21) {
            // In older files a compact field gets a default width of dpRowHeight(5).
            if (lineCount == 0)
                lineCount = -4;
        }

        maxLength = (project.version >= 25) ? reader.readInt() : 0;

        zeroPadLength = (project.version >= 30) ? reader.readInt() : 0;
        // When this attribute is set, applyValue rejects every change, so the value stays as
        // loaded.
        readOnly = attributes.getBoolean("readonly", false);
    }

    /* *** FormField event handlers *** */

    /** Set value of point from relay stream. */
    @Override
    public void setValue(final PointValue newValue) {

        PointValue fieldValue = newValue;
        if (zeroPadLength > 0) {
            // Pads with leading zeros up to zeroPadLength, e.g. length 4 turns "7" into "0007".
            String text = newValue.toString();
            while (text.length() < zeroPadLength)
                text = "0" + text;
            fieldValue = PointValue.fromString(text);
        }

        // Typed text has already stored its padded value, so the box is refreshed whenever the
        // value matches; that is how the padding shows on focus loss.
        if (applyValue(fieldValue) || value.equals(fieldValue)) {
            if (inputView != null) {
                // Raising the flag lets the new text pass ReadOnlyFilter when the view is
                // read-only.
                settingText = true;
                inputView.setText(fieldValue.toString());
                settingText = false;
            }
        }
    }

    /** Sets current value of field. Note provision for EditPoint to be read-only. */
    @Override
    protected boolean applyValue(final PointValue other) {
        if (readOnly)
            return false;
        return super.applyValue(other);
    }

    /** Appends validation errors to list. */
    @Override
    public void collectMissing(final List<ItemKey> errors) {
        if (required && visible) {
            String text = value.toString();
            ItemKey error = null;
            // Numeric text that cannot be parsed is reported as needing a numeric value; parsed
            // values are checked against the range.
            if (isNumeric) {
                do {
                    try {
                        double doubleValue = AppUtils.parseDouble(text);
                        if (hasRange) {
                            if (doubleValue < minValue)
                                error = new ItemKey(this, LanguageManager.format("Point.Numpad.LessThanMinimum", text, Integer.toString(minValue)));
                            else if (doubleValue > maxValue)
                                error = new ItemKey(this, LanguageManager.format("Point.Numpad.GreaterThanMaximum", text, Integer.toString(maxValue)));
                        }
                    } catch (Exception notNumeric) {
                        error = new ItemKey(this, LanguageManager.translate("Point.Numpad.NumericValueRequired"));
                    }
                } while (false);
            } else if (text == null || text.isEmpty())
                error = new ItemKey(this, null);

            if (error != null)
                errors.add(error);
        }
    }

    /* *** TextWatcher event handlers *** */

    /** Monitor text change to update point value. */
    @Override
    public void afterTextChanged(Editable s) {

        if (inputView == null)
            return;

        String text = inputView.getText().toString();
        // The stored value is padded while the box keeps the typed text; the padding shows after
        // focus is lost.
        if (zeroPadLength > 0) {
            while (text.length() < zeroPadLength) {
                text = "0" + text;
                applyValue(PointValue.fromString(text));
            }
        }

        applyValue(PointValue.fromString(text));
    }

    /** Ignore this event. */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /** Ignore this event. */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /* *** View.OnClickListener event handler *** */

    /** The user touched the stepper buttons. */
    @Override
    public void onClick(View v) {
        scrollToView();
        if (readOnly || project.readOnly)
            return;

        // inc/dec?
        int increment;
        if (v == incrementButton)
            increment = 1;
        else if (v == decrementButton)
            increment = -1;
        else
            return;

        // Text that is not an integer counts as 0, so "+" on an empty box or "2.5" gives 1.
        int number = 0;
        try {
            number = Integer.parseInt(inputView.getText().toString().trim());
        } catch (Exception ignoredBadNumberFormat) {
        }
        number += increment;

        // keep within range
        if (hasRange) {
            // The step result is clamped into the range, e.g. with a maximum of 10, "+" on 10
            // stays 10.
            if (number < minValue)
                number = minValue;
            else if (number > maxValue)
                number = maxValue;
        }
        // Going through setValue applies zero padding and refreshes the box.
        setValue(PointValue.fromInt(number));

        // set cursor to end
        if (inputView instanceof EditText)
            ((EditText)inputView).setSelection(((EditText)inputView).length());
    }

    /* *** View.OnFocusChangeListener event handlers *** */

    /** Monitor losing input focus. */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On focus loss the text passes through setValue so that padding appears in the box.
        if (v == inputView && !hasFocus)
            setValue(PointValue.fromString(inputView.getText().toString()));
    }

    /* *** FormField par class overrides *** */

    /** Create view for form field. */
    @Override
    public View createView(final Context context) {

        // construct form field par (compact if edit point is single-line)
        super.buildView(context, lineCount < 1);

        // have read-only access?
        boolean readAccess = project.readOnly || readOnly;

        // create a linear layout container for the view's content
        LinearLayout container = new LinearLayout(context);

        // create the edit text for the point
        inputView = new EditText(context);
        inputView.setBackgroundResource(readAccess ? R.drawable.edit_static : R.drawable.edit);

        // if single-line layout then make sure text is vertically centered
        if (lineCount < 1)
            inputView.setGravity(Gravity.CENTER_VERTICAL);

        // configure point and add as view to container (use all available width)
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        container.addView(inputView, params);

        // build list of filters
        ArrayList<InputFilter> filters = new ArrayList<>();

        if (isNumeric) {
            // numeric edit point
            int inputType;
            // The signed flag is offered only when negative values are allowed: with no range or a
            // negative minimum.
            inputType = (!hasRange || minValue < 0) ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            inputView.setInputType(inputType);

            // restrict keys to numeric entry
            DecimalKeyListener decKeyListener = new DecimalKeyListener(!hasRange || minValue < 0, true);
            inputView.setKeyListener(decKeyListener);
            // The key listener also serves as an input filter, so pasted or set text is restricted
            // in the same way.
            filters.add(decKeyListener);
        } else {
            // non-numeric edit point
            int inputType = (lineCount > 1) ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT;
            inputType = isPassword ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : inputType | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            inputView.setInputType(inputType);
        }

        if (maxLength > 0) {
            filters.add(new InputFilter.LengthFilter(maxLength));
        }

        TransformationMethod method = null;
        // For read-only access the numeric and length filters are replaced by one that rejects all
        // user edits.
        if (readAccess) {
            // block user edits if read-only access required
            inputView.setKeyListener(null);
            filters.clear();
            filters.add(new ReadOnlyFilter());
        }
        if (filters.size() > 0)
            inputView.setFilters(filters.toArray(new InputFilter[filters.size()]));

        // set text transformation method
        if (isPassword) {
            method = PasswordTransformationMethod.getInstance();
        } else if (lineCount <= 1) {
            method = new SingleLineTransformationMethod();
        }
        // A multi-line non-password field gets a null method, i.e. no transformation.
        inputView.setTransformationMethod(method);

        // configure stepper buttons
        if (isNumeric && hasStepper) {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.leftMargin = FormField.dpToPxInt(3);

            incrementButton = new ImageView(context);
            incrementButton.setBackgroundResource(R.drawable.circle_button);
            incrementButton.setImageResource(R.drawable.ic_add_white_24dp);
            container.addView(incrementButton, params);

            decrementButton = new ImageView(context);
            decrementButton.setBackgroundResource(R.drawable.circle_button);
            decrementButton.setImageResource(R.drawable.drop_view_arrow);
            container.addView(decrementButton, params);

            if (readAccess) {
                // disable buttons if read-only access required
                incrementButton.setEnabled(false);
                decrementButton.setEnabled(false);
            } else {
                // listen to user interactions
                incrementButton.setOnClickListener(this);
                decrementButton.setOnClickListener(this);
            }
        }

        // add the content to edit point
        if (lineCount < 1) {
            // constrain edit pane width
            int widthPx = dpRowHeight(1 - lineCount);
            if (hasStepper) {
                // allow some space for stepper buttons
                widthPx += dpToPxInt(58);
            }
            container.setMinimumWidth(widthPx);
            inputView.setMaxWidth(widthPx);
            inputView.setLines(1);
            inputView.setMaxLines(1);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = FormField.dpToPxInt(8);
            layout.addView(container, params);
        } else {
            // limit the number of rows to the configured amount
            inputView.setLines(lineCount);
            inputView.setGravity(Gravity.TOP);
            layout.addView(container);
        }

        // populate display with existing value
        settingText = true;
        // The flag lets the initial text pass the read-only filter; the listeners are attached
        // only after this, so populating the box does not change the value.
        inputView.setText(value.toString());
        settingText = false;

        // listen to user events?
        if (!readAccess) {
            // using the edit box implies a value change
            inputView.addTextChangedListener(this);
            inputView.setOnFocusChangeListener(this);
        }

        // return constructed view to caller
        return layout;
    }

    /** Discard the views created earlier. */
    @Override
    public void clearViews() {
        super.clearViews();
        inputView = null;
        incrementButton = null;
        decrementButton = null;
    }

    /* *** internals *** */

    /** Rejects user edits, letting only programmatic text changes through. */
    private final class ReadOnlyFilter implements InputFilter {

        /** Keep the existing text unless the change is made programmatically. */
        @Override
        public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd) {
            // Returning null accepts the change, while returning the replaced range of dest keeps
            // the old text, so user edits are rejected.
            if (settingText)
                return null;
            return dest.subSequence(destStart, destEnd);
        }
    }
}
