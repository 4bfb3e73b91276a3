package com.quanolix.app.project;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.activities.Application;

import java.text.ParseException;

import app.core.AppUtils;
import app.relay.PointValue;

/**
 * Form field that shows a counter kept in the "Incrementor" shared preferences under uniqueName,
 * so the count carries across forms and sessions that share the same unique name.
 */
public final class IncrementorPoint extends FormField implements View.OnClickListener, View.OnFocusChangeListener
{
	private final boolean manual;
	private final boolean readOnly;
	private final String uniqueName;
	private final int initialValue;
	private final int increment;
	private final String format;
	private final int size;

	private String editedText;
	private TextView editor;

	/*
	Creates a new Incrementor point
	*/
	public IncrementorPoint(CustomPoint conf)
	{
		super(conf);

		uniqueName = conf.getString("Unique", "Unnamed");
		initialValue = conf.getInt("Initial", 1);
		increment = conf.getInt("Increment", 1);
		format = conf.getString("Format", "%value%");
		size = conf.getInt("Size", 5);
		readOnly = conf.getBoolean("ReadOnly", true);
		manual = conf.getBoolean("Manual", false);
	}

	/*
	Increments the current incremented value
	*/
	private void applyIncrement(boolean appliedManually, int manualValue)
	{
		String result = "Error";
		// Needs a non-empty unique name and a format containing %value%; otherwise the field text
		// becomes "Error" and the stored counter is left untouched.
		if (uniqueName.length() != 0 && format.contains("%value%"))
		{
			SharedPreferences prefs = Application.getInstance().getSharedPreferences("Incrementor", Context.MODE_PRIVATE);

			// A manual value replaces the stored counter; otherwise the stored counter is used, or
			// initialValue when nothing has been stored yet.
			int count;
			if (appliedManually)
				count = manualValue;
			else
				count = prefs.getInt(uniqueName, initialValue);

			SharedPreferences.Editor prefsEditor = prefs.edit();
			// The next value is stored rather than the shown one, so the next call shows it. With
			// Initial 1 and Increment 1 the first call shows 1 and stores 2; a manual 10 shows 10
			// and stores 11.
			prefsEditor.putInt(uniqueName, count+increment);
			prefsEditor.apply();

			// With format "A-%value%" and count = 7 the text becomes "A-7"; %unitid% is also replaced
			// with the unit id.
			result = format.replace("%value%", AppUtils.intToString(count)).replace("%unitid%", Project.getUnitId());
		}

		setValueFromText(result);
	}

	/*
	Called when this point was attached to the view hierarchy
	*/
	@Override public void onAttach()
	{
		super.onAttach();
		if (editedText != null) /* once we get attached again, finish the pending edit */
			onFocusChange(editor, false);
	}

	/*
	Applies a new value to the field
	*/
	@Override public void setValue(PointValue value)
	{
		applyValue(value);
		if (editor != null)
		{
			editor.setText(value.toString());
			if (editor instanceof EditText)
			{
				EditText e = (EditText)editor;
				e.setSelection(e.length());
			}
		}
	}

	/*
	Refreshes the point's text
	*/
	@Override public void refreshText()
	{
		super.refreshText();
		// Only in automatic mode and only while the value is empty, so a value already drawn does
		// not consume another number.
		if (!manual && value.toString().length() == 0) /* automatic incrementation */
			applyIncrement(false, 0);
	}

	/*
	Called when the user clicks on the increment button
	*/
	@Override public void onClick(View button)
	{
		// A non-null editedText means an edit is in progress; clearing the focus commits it
		// through onFocusChange instead of incrementing.
		if (editedText != null) /* unfocus on the edit field when it is currently focused */
			editor.clearFocus();
		else
		{
			hideKeyboard();
			applyIncrement(false, 0);
		}
	}

	/*
	Called when the focus on the incrementor point has changed
	*/
	@Override public void onFocusChange(View v, boolean hasFocus)
	{
		/* is the edit field focused? */
		if (hasFocus)
		{
			/* yes, remember the current text so it can be restored later */
			editedText = editor.getText().toString();
		}
		else if (editedText != null)
		{
			/* no, the edit field got unfocused and an edit was being done, first parse the new text */
			String typed = editor.getText().toString();

			/* look for parts of the format that are static and thus should not be part of an edit */
			int valueAt = format.indexOf("%value%");
			// The second search makes the static-part stripping apply only when the format holds
			// exactly one %value%.
			int nextValueAt = format.indexOf("%value%", valueAt+1);
			if (valueAt >= 0 && nextValueAt < 0)
			{
				String prefix = format.substring(0, valueAt);
				// 7 is the length of "%value%".
				String suffix = format.substring(valueAt+7);
				// With format "N%value%X" and text "N42X" only "42" is parsed. The length check
				// keeps a prefix and suffix from overlapping.
				if (typed.length() >= prefix.length()+suffix.length() && typed.startsWith(prefix) && typed.endsWith(suffix))
					typed = typed.substring(prefix.length(), typed.length()-suffix.length());
			}

			try
			{
				/* try to parse the new incrementor part from the edit field */
				applyIncrement(true, AppUtils.parseInt(typed));
			}
			catch (ParseException ex)
			{
				/* could not parse, restore the original text */
				editor.setText(editedText);
			}

			// Cleared on success and on parse failure alike, so a later unfocus does not commit
			// the same edit again.
			editedText = null;
		}
	}

	/*
	Setup the view controls
	*/
	@Override public View createView(Context context)
	{
		super.buildView(context, size > 0);

		/* setup the edit field */
		LinearLayout linear = new LinearLayout(context);
		editor = new EditText(context);
		editor.setBackgroundResource(PointRegistry.readOnly || readOnly ? R.drawable.edit_static : R.drawable.edit);
		editor.setGravity(Gravity.CENTER_VERTICAL);
		editor.setTransformationMethod(new SingleLineTransformationMethod());
		editor.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (readOnly || PointRegistry.readOnly)
			editor.setKeyListener(null);
		editor.setMaxLines(1);
		editor.setLines(1);
		editor.setText(value.toString());
		if (readOnly || PointRegistry.readOnly)
			editor.setFocusable(false);
		else
			editor.setOnFocusChangeListener(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.weight = 1.0f;
		linear.addView(editor, p);

		/* setup the increment button */
		p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER_VERTICAL;
		p.leftMargin = dpToPxInt(3);
		ImageView image = new ImageView(context);
		image.setBackgroundResource(R.drawable.circle_button);
		image.setImageResource(R.drawable.arrow);
		linear.addView(image, p);
		// Only the global read-only flag disables the button, so a read-only point can still be
		// incremented.
		if (PointRegistry.readOnly)
			image.setEnabled(false);
		else
			image.setOnClickListener(this);

		/* position the point */
		if (size > 0)
		{
			linear.setMinimumWidth(dpRowHeight(size));
			p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			p.leftMargin = dpToPxInt(8);
			layout.addView(linear, p);
		}
		else
			layout.addView(linear);
		return layout;
	}

	/*
	Destroys the view controls
	*/
	@Override public void clearViews()
	{
		// The pending edit must be committed while editor is still set, because onFocusChange
		// reads its text.
		if (editedText != null) /* is there still an active edit field? */
			onFocusChange(editor, false); /* yes, finish the edit */

		super.clearViews();
		editor = null;
		editedText = null;
	}
}
