/*
 * Presents an integer form value as a SeekBar whose progress is the value minus rangeMin, keeping
 * the bar and the stored value in step in both directions.
 */
package com.quanolix.app.project;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.text.ParseException;

import app.core.AppUtils;
import app.relay.PointValue;

public final class SliderPoint extends FormField implements SeekBar.OnSeekBarChangeListener {
	
	private final int rangeMin;
	private final int rangeMax;
	private final boolean inline;
	
	private SeekBar seekBar;

	public SliderPoint(CustomPoint point) {
		super(point);
		this.inline = point.getBoolean("Inline", false);
		this.rangeMin = point.getInt("RangeMin", 0);
		this.rangeMax = point.getInt("RangeMax", 10);
	}

	/**
	 * Values that do not parse, or that fall outside rangeMin to rangeMax, leave the bar where it
	 * is. The listener is detached around setProgress so the programmatic move does not reach
	 * onProgressChanged.
	 */
	private void syncSeekBar() {
		try {
			int number = AppUtils.parseInt(this.value.toString());
			if (number >= this.rangeMin && number <= this.rangeMax) {
				this.seekBar.setOnSeekBarChangeListener(null);
				// With RangeMin 5 and RangeMax 15 the bar runs from 0 to 10, and a value of 8 sets
				// progress 3.
				this.seekBar.setProgress(number - this.rangeMin);
				this.seekBar.setOnSeekBarChangeListener(this);
			}
		}
		catch (ParseException ex) {
		}
	}

	@Override
	public void setValue(PointValue newValue) {
		if (this.applyValue(newValue)) {
			// The bar is updated only when applyValue returns true and a view exists.
			if (this.seekBar != null) this.syncSeekBar();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic changes and read-only projects are ignored; with RangeMin 5, a drag to
		// progress 7 stores "12".
		if (!fromUser) return;
		if (this.project.readOnly) return;
		this.applyValue(PointValue.fromString(String.valueOf(this.rangeMin + progress)));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public View createView(Context context) {
		super.buildView(context, this.inline);
		this.seekBar = new SeekBar(context);
		// An inverted range leaves the SeekBar's default maximum unchanged.
		if (this.rangeMin <= this.rangeMax) this.seekBar.setMax(this.rangeMax - this.rangeMin);
		if (this.project.readOnly) this.seekBar.setEnabled(false);
		this.seekBar.setOnSeekBarChangeListener(this);
		if (this.inline) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(FormField.dpToPxInt(200), FormField.dpToPxInt(32));
			lp.leftMargin = FormField.dpToPxInt(8);
			this.layout.addView(this.seekBar, lp);
		}
		else {
			this.layout.addView(this.seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FormField.dpToPxInt(32)));
		}
		// Shows the current value once the bar is built.
		this.syncSeekBar();
		return this.layout;
	}
	
	@Override
	public void clearViews() {
		this.seekBar = null;
		super.clearViews();
	}

}
