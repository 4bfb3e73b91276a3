/*
 * A form field for numeric entry with an optional min/max range and a configurable decimal
 * separator. createView builds a row holding an editable text box and a round button. Typing
 * pushes each edit into the field value through afterTextChanged, while the button opens a keypad
 * dialog whose Save repeats the parse-and-range check that collectMissing uses before calling
 * setValue. configureInput is shared by the inline box and the dialog box, so both get the same
 * sign rule and length filter. The input reference exists only between createView and clearViews,
 * and setValue and afterTextChanged skip the view while it is null.
 */
package com.quanolix.app.project;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.activities.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import app.core.AppUtils;
import app.core.DecimalKeyListener;
import app.core.LanguageManager;
import app.relay.PointValue;

public final class NumpadPoint
extends FormField
implements View.OnClickListener, TextWatcher
{
  /**
   * When false, no range check runs and negative entry is always allowed, whatever RangeMin says.
   */
  private final boolean rangeEnabled;
  /**
   * Shown on the dialog's decimal key; before parsing, a separator other than a dot or comma is
   * replaced with a dot.
   */
  private final String decimalSeparator;
  private final double rangeMin;
  private final double rangeMax;
  /**
   * Zero means no length limit, both for the input filter and for the dialog's key presses.
   */
  private final int maxLength;
  /**
   * A positive size gives the row a minimum width and an 8dp left margin; it also tells buildView
   * whether a size is set.
   */
  private final int size;
  private TextView input;

  public NumpadPoint(CustomPoint cp)
  {
    super(cp);
    size = cp.getInt("Size",5);
    String decimal = cp.getString("Decimal","Auto") ;
    rangeEnabled = cp.getBoolean("Range",false);
    String rangeMin = cp.getString("RangeMin","0");
    String rangeMax = cp.getString("RangeMax","0");
    maxLength = cp.getInt("MaxLength",0);
    // "Auto" or empty falls back to the locale's decimal separator
    if(decimal.equals("Auto") || decimal.length() == 0) {
      decimalSeparator = "" + AppUtils.getDecimalSymbols().getDecimalSeparator();
    } else {
      decimalSeparator = decimal;
    }
    // RangeMin and RangeMax fall back to 0 when their text does not parse.
    this.rangeMin = AppUtils.parseDouble(rangeMin,0);
    this.rangeMax = AppUtils.parseDouble(rangeMax,0);
  }

  private void configureInput(TextView input)
  {
    // Signed input is only dropped when the range forbids negative values
    input.setInputType(rangeEnabled && !(this.rangeMin < 0) ? InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER : InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
    // The key listener is also added as a filter, and its sign flag matches the input type: Range
    // on with RangeMin -5 allows a minus sign, while RangeMin 0 does not.
    List<InputFilter> filters = new ArrayList<InputFilter>();
    DecimalKeyListener listener = new DecimalKeyListener(!rangeEnabled || this.rangeMin < 0,true);
    input.setKeyListener(listener);
    filters.add(listener);
    if(maxLength > 0)
      filters.add(new InputFilter.LengthFilter(this.maxLength));
    // setFilters replaces whatever filters the view had before.
    input.setFilters(filters.toArray(new InputFilter[filters.size()]));
  }

  @Override
  public final void setValue(PointValue newValue)
  {
    // The text is only rewritten when applyValue returns true and a view exists; the inline
    // watcher then sees the same text again.
    if(applyValue(newValue) && input != null)
    {
      input.setText(newValue.toString());
      if(input instanceof EditText)
      {
        EditText et = (EditText)input ;
        // Keeps the cursor after the last character.
        et.setSelection(et.length()) ;
      }
    }
  }

  @Override
  public final void collectMissing(List<ItemKey> missing)
  {
    double number;
    String valueText ;

    // Optional or hidden fields are never reported.
    if(required==false || visible==false) return ;

    valueText = this.value.toString();
    if(valueText == null)
      valueText = "";

    // With separator "'", "3'5" becomes "3.5"; a dot or comma is passed to parseDouble unchanged.
    if(".,".contains(decimalSeparator) == false)
      valueText = valueText.replace(decimalSeparator, ".");

    try {
      number = AppUtils.parseDouble(valueText);
      // Bounds are inclusive: with range 1 to 10, "0.5" reports below minimum, "12" reports above
      // maximum, and "abc" throws and reports that a number is required.
      if(rangeEnabled) {
        if(number < rangeMin) {
          missing.add(new ItemKey(this,LanguageManager.format("Point.Numpad.LessThanMinimum",valueText,Double.toString(rangeMin))));
        } else if(number > rangeMax) {
          missing.add(new ItemKey(this,LanguageManager.format("Point.Numpad.GreaterThanMaximum",valueText,Double.toString(rangeMax))));
        }
      }
    } catch (Exception ignored) {
      missing.add(new ItemKey(this, LanguageManager.translate("Point.Numpad.NumericValueRequired")));
    }
  }

  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count)
  {
  }

  @Override
  public final void afterTextChanged(Editable editable)
  {
    if(input != null) {
      applyValue(PointValue.fromString(input.getText().toString()));
    }
  }

  @Override
  public final void onClick(View view)
  {
    // Scrolling happens even in read-only mode; only the dialog is suppressed.
    scrollToView();
    if (PointRegistry.readOnly) return;
    // The dialog shows itself from its constructor, so no reference is kept.
    new NumpadDialog();
  }

  /**
   * Keypad dialog that edits a copy of the inline text and writes it back only through a
   * successful submit.
   */
  private final class NumpadDialog extends Dialog implements View.OnClickListener {
    private final EditText editText;

    public NumpadDialog() {
      super(layout.getContext());
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.numpad_dialog);
      // The whole layout is translated first; the title and decimal key label are set directly
      // afterwards.
      LanguageManager.getInstance().translateView(findViewById(R.id.root));
      ((TextView) findViewById(R.id.title)).setText(text);
      editText = findViewById(R.id.value);
      editText.setText(input.getText());
      editText.setSelection(editText.length());
      configureInput(editText);
      ((Button) findViewById(R.id.decimal)).setText(decimalSeparator);
      // Every Button under the root gets this listener; any id other than backspace, cancel or
      // save is treated as a key whose label is appended.
      bindClicks(findViewById(R.id.root));
      show();
    }

    private void bindClicks(View v) {
      if (v instanceof Button) {
        v.setOnClickListener(this);
      } else if (v instanceof ViewGroup) {
        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {
          bindClicks(vg.getChildAt(i));
        }
      }
    }

    /**
     * Runs the same parse and range check as collectMissing; on an error the dialog stays open and
     * shows a message.
     */
    private void submit() {
      String entered = editText.getText().toString();
      if(".,".contains(decimalSeparator) == false)
        entered = entered.replace(decimalSeparator, ".");
      double number ;
      String error = null;
      try {
        number = AppUtils.parseDouble(entered);
        if(rangeEnabled) {
          if(number < rangeMin) {
            error = LanguageManager.format("Point.Numpad.LessThanMinimum",entered,Double.toString(rangeMin));
          } else if(number > rangeMax) {
            error = LanguageManager.format("Point.Numpad.GreaterThanMaximum",entered,Double.toString(rangeMax));
          }
        }
      } catch (Exception ignored) {
        error = LanguageManager.translate("Point.Numpad.NumericValueRequired");
      }

      if(error != null) {
        MessageDialog.showMessage(
          getContext(),
          LanguageManager.translate("Point.ProblemAlertTitle"),
          error
        );
      } else {
        // The unconverted text is stored, matching what the inline box would hold.
        setValue(PointValue.fromString(editText.getText().toString()));
        dismiss();
      }
    }

    @Override
    public void onClick(View v) {
      int id = v.getId();
      if (id == R.id.backspace) {
        // Backspace on empty text does nothing.
        if (editText.length() <= 0) {
          return;
        }
        String value = editText.getText().toString();
        // Always removes the last character, wherever the cursor is.
        editText.setText(value.substring(0, value.length() - 1));
      } else if (id == R.id.cancel) {
        dismiss();
        return;
      } else if (id == R.id.save) {
        submit();
        return;
      } else {
        // Once maxLength characters are present, further key presses are ignored.
        if (maxLength != 0 && editText.length() >= maxLength) {
          return;
        }
        Button button = (Button) v;
        editText.append(button.getText());
      }
      // Reached after backspace or an appended key, so the cursor stays at the end.
      editText.setSelection(editText.length());
    }
  }

  @Override
  public final View createView(Context context)
  {
    LinearLayout rowLayout;
    ImageView buttonImage ;
    LinearLayout.LayoutParams params;
    // buildView prepares the inherited layout that the row is added to and returned.
    super.buildView(context, size>0) ;
    rowLayout = new LinearLayout(context);
    input = new EditText(context);
    input.setGravity(Gravity.CENTER_VERTICAL);
    input.setTransformationMethod(new SingleLineTransformationMethod());
    input.setMaxLines(1);
    input.setLines(1);
    input.setText(value.toString());
    // In read-only mode the box gets no key listener, focus or watcher, so the value cannot change
    // from it.
    if (PointRegistry.readOnly) {
      input.setBackgroundResource(R.drawable.edit_static);
      input.setKeyListener(null);
      input.setFocusable(false);
    } else {
      input.setBackgroundResource(R.drawable.edit);
      configureInput(input);
      input.addTextChangedListener(this);
    }
    // Weight 1 lets the text box take the width the button leaves.
    rowLayout.addView(input,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,1));
    params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_VERTICAL ;
    params.leftMargin = FormField.dpToPxInt(3) ;
    buttonImage = new ImageView(context);
    buttonImage.setBackgroundResource(R.drawable.circle_button);
    buttonImage.setImageResource(2131099701);
    rowLayout.addView(buttonImage, params);
    if (PointRegistry.readOnly) {
      // A disabled button never reaches onClick, so no dialog opens.
      buttonImage.setEnabled(false);
    } else {
      buttonImage.setOnClickListener(this);
    }
    if(size > 0)
    {
      rowLayout.setMinimumWidth(FormField.dpRowHeight(size));
      params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      params.leftMargin = FormField.dpToPxInt(8) ;
      layout.addView(rowLayout,params);
    }
    else
    {
      layout.addView(rowLayout);
    }
    return layout;
  }

  @Override
  public final void clearViews()
  {
    super.clearViews();
    // Dropping the reference makes setValue and afterTextChanged skip view work until createView
    // runs again.
    input = null;
  }
}
