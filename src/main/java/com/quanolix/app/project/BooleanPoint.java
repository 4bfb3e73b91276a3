/*
 * Ties a Bool point value to a check box. setValue and onCheckedChanged both go through
 * applyValue, and createView builds the box from the current value once the base row exists. The
 * box lives only between createView and clearViews, so setValue touches it only while it is on
 * screen.
 */
package com.quanolix.app.project;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.relay.PointValue;
import app.relay.ProtocolReader;

/**
 * A check box beside the label; the value is a Bool. It is read through its text ("1" when
 * checked), so an empty value or a text value from a JSON override is read as well.
 */
public final class BooleanPoint extends FormField implements CompoundButton.OnCheckedChangeListener {
	private CheckBox checkBox;

	public BooleanPoint(Project project, ProtocolReader reader) throws Exception {
		super(project, reader);
	}

	@Override
	public void setValue(PointValue other) {
		if (applyValue(other) && checkBox != null) {
			// The box is checked only when the text is "1", so an empty value or any other text
			// leaves it unchecked.
			checkBox.setChecked("1".equals(other.toString()));
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		applyValue(PointValue.fromBool(checked));
	}

	@Override
	public View createView(Context context) {
		super.buildView(context, true);
		checkBox = new CheckBox(context);
		checkBox.setChecked("1".equals(value.toString()));
		// A read-only project shows the box but does not let it change.
		checkBox.setEnabled(!project.readOnly);
		checkBox.setOnCheckedChangeListener(this);
		layout.addView(checkBox);
		return layout;
	}

	@Override
	public void clearViews() {
		super.clearViews();
		checkBox = null;
	}
}
