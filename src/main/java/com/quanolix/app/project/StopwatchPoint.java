/*
 * A form field holding a duration that opens a modal stopwatch dialog when tapped. The dialog
 * starts from the field's stored text, converted to hundredths of a second by parseTime, and adds
 * up the time of each run. On close it writes the total back through setValue in the output
 * format. formatTime turns hundredths into either shown or stored text, and refreshTime redraws
 * the field whenever the value changes while its view exists. The dialog field is non-null only
 * while a dialog is open, which blocks opening a second one.
 */
package com.quanolix.app.project;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quanolix.app.R;

import app.relay.PointValue;

import java.util.Locale;

/**
 * Shown times are formatted with the device locale's digits; stored times use ASCII digits.
 */
@SuppressLint("DefaultLocale")
public final class StopwatchPoint extends FormField implements View.OnClickListener, DialogInterface.OnDismissListener {

	/**
	 * The "Display" and "Output" settings are stored as ordinals, so reordering these constants
	 * changes which format a saved setting selects.
	 */
	private enum TimeFormat {
		SS,
		SSHS,
		MMSS,
		MMSSHS,
		HHMMSS,
		HHMMSSHS;
	}
	
	/**
	 * Modal stopwatch. While running, startTime holds the elapsedRealtime of the last start and
	 * zero marks it stopped. elapsedHundredths keeps the total of finished runs, in hundredths of a
	 * second (milliseconds / 10).
	 */
	private final class StopwatchDialog extends Dialog implements View.OnClickListener, Handler.Callback {

		private final TextView timeView;
		private final Button startButton, stopButton;
		private final Handler handler;
		private long startTime, elapsedHundredths;

		public StopwatchDialog() {
			super(StopwatchPoint.this.timeView.getContext());
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.stopwatch_dialog);
			
			// Messages with what 1 are routed to handleMessage, which drives the ticking display
			// while the stopwatch runs.
			handler = new Handler(this);
			
			timeView = findViewById(R.id.time);
			startButton = findViewById(R.id.start);
			stopButton = findViewById(R.id.stop);
			
			startButton.setOnClickListener(this);
			stopButton.setOnClickListener(this);
			findViewById(R.id.reset).setOnClickListener(this);
			findViewById(R.id.close).setOnClickListener(this);
			
			// Counting resumes from the stored value rather than zero: "0:01:05.50" parses to 6550
			// hundredths.
			timeView.setText(formatTime(this.elapsedHundredths = parseTime(value.toString()), displayFormat, true));
			stopButton.setEnabled(false);
			
			setCancelable(false);
			setCanceledOnTouchOutside(false);
		}
		
		@Override
		public boolean handleMessage(Message msg) {
			// Each tick schedules the next one 75 ms later; once startTime is zero no new tick is
			// posted and the chain ends.
			if (startTime != 0) {
				handler.sendEmptyMessageDelayed(1, 3 * 25);
				// Shows finished runs plus the current run, for example 6550 + 1234 ms / 10 =
				// 6673, shown as "0 : 01 : 06 . 73" in HHMMSSHS.
				timeView.setText(formatTime(elapsedHundredths + (SystemClock.elapsedRealtime() - startTime) / 10, displayFormat, true));
			}
			return true;
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.start:
					if (startTime == 0) {
						startTime = SystemClock.elapsedRealtime();
						startButton.setEnabled(false);
						stopButton.setEnabled(true);
						handler.sendEmptyMessageDelayed(1, 3 * 25);
					}
					break;
				case R.id.stop:
					if (startTime != 0) {
						handler.removeMessages(1);
						// Integer division drops the milliseconds below a hundredth on each stop,
						// so every start/stop cycle can lose up to 9 ms.
						elapsedHundredths += (SystemClock.elapsedRealtime() - startTime) / 10;
						startTime = 0;
						timeView.setText(formatTime(elapsedHundredths, displayFormat, true));
						startButton.setEnabled(true);
						stopButton.setEnabled(false);
					}
					break;
				case R.id.reset:
					if (startTime != 0) {
						// Stopping first folds the running time in and cancels pending ticks, so
						// no tick redraws the old total after the reset.
						onClick(stopButton);
					}
					elapsedHundredths = 0;
					timeView.setText(formatTime(elapsedHundredths, displayFormat, true));
					break;
				case R.id.close:
					if (startTime != 0) {
						onClick(stopButton);
					}
					// Stored without spaces and with ASCII digits so that parseTime can read it
					// back when refreshTime runs or the dialog reopens.
					setValue(PointValue.fromString(formatTime(elapsedHundredths, outputFormat, false)));
					dismiss();
					break;
			}
		}
		
		@Override
		protected void onStop() {
			handler.removeMessages(1);
			super.onStop();
		}
	}
	
	private final TimeFormat displayFormat, outputFormat;

	private StopwatchDialog dialog;
	private TextView timeView;

	public StopwatchPoint(CustomPoint cp) {
		super(cp);
		
		// Missing settings default to HHMMSSHS; an ordinal outside the enum's range throws when
		// the field is built.
		displayFormat = TimeFormat.values()[cp.getInt("Display", TimeFormat.HHMMSSHS.ordinal())];
		outputFormat = TimeFormat.values()[cp.getInt("Output", TimeFormat.HHMMSSHS.ordinal())];
	}
	
	// Parses "h:m:s.hs" style text into hundredths of a second
	private long parseTime(String s) {
		long result = 0;
		if (s == null) return 0;
		// Up to four numeric groups; digits add to the current group and any other character
		// except ':' and '.' is ignored.
		long[] time = new long[4];
		boolean fraction = false;
		int f = 0;
		for (int i = 0, c, l = s.length(); i < l; ++i) {
			c = s.charAt(i);
			if (c != ':' && c != '.') {
				if (c >= '0' && c <= '9') time[f] = (time[f] * 10) + (c - '0');
			} else {
				// A fourth separator ends parsing, so text after it is dropped.
				if (f == 3) break;
				++f;
				fraction = (c == '.');
			}
		}
		
		// Groups are assigned from the right: "1:02:03.45" gives 45 + 3·100 + 2·6000 + 1·360000 =
		// 372345, while "5:30" has no '.' and gives 30·100 + 5·6000 = 33000. The fraction group is
		// taken as written, so ".5" counts as 5 hundredths.
		int index = f + 1;
		if (index > 0 && fraction) {
			--index;
			result += time[index];
		}
		if (index > 0) {
			--index;
			result += (time[index] * 100);
		}
		
		if (index > 0) {
			--index;
			result += (time[index] * 100 * 60);
		}
		
		if (index > 0) {
			--index;
			result += (time[index] * 100 * 60 * 60);
		}
		return result;
	}
	
	private String formatTime(long elapsedHundredths, TimeFormat format, boolean spaces) {
		// Formats without a larger unit fold it into their leading number: 372345 in MMSS gives m
		// + h·60 = 62, shown as "62:03".
		final long hs = elapsedHundredths % 100, s = (elapsedHundredths / 100) % 60;
		final long m = (elapsedHundredths / 100 / 60) % 60;
		final long h = (elapsedHundredths / 100 / 60 / 60);
		
		// Shown text uses the device's digits; the stored value always uses ASCII digits, which
		// parseTime reads.
		final Locale locale = spaces ? Locale.getDefault() : Locale.ROOT;
		switch (format) {
			case SS:
				return String.format(locale, "%d", s + m * 60 + h * 60 * 60);
			case SSHS:
				return String.format(locale, spaces ? "%d . %02d" : "%d.%02d", s + m * 60 + h * 60 * 60, hs);
			case MMSS:
				return String.format(locale, spaces ? "%d : %02d" : "%d:%02d", m + h * 60, s);
			case MMSSHS:
				return String.format(locale, spaces ? "%d : %02d . %02d" : "%d:%02d.%02d", m + h * 60, s, hs);
			case HHMMSS:
				return String.format(locale, spaces ? "%d : %02d : %02d" : "%d:%02d:%02d", h, m, s);
			case HHMMSSHS:
				return String.format(locale, spaces ? "%d : %02d : %02d . %02d" : "%d:%02d:%02d.%02d", h, m, s, hs);
		}
		// Reached only when no case matches.
		return "";
	}
	
	private void refreshTime() {
		timeView.setText(formatTime(parseTime(value.toString()), displayFormat, true));
	}
	
	@Override
	public void setValue(PointValue v) {
		if (!applyValue(v)) return;
		// timeView is null before createView and after clearViews; the value is still stored then.
		if (timeView != null) {
			refreshTime();
		}
	}
	
	@Override
	public void onClick(View v) {
		scrollToView();
		hideKeyboard();
		// Scrolling and hiding the keyboard happen even when no dialog can be opened.
		if (timeView == null) return;
		if (dialog != null) return;
		if (project.readOnly) return;

		dialog = new StopwatchDialog();
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only the dialog that is currently referenced clears the reference, so a dialog dismissed
		// after clearViews cannot null out a newer one.
		if (this.dialog == dialog) {
			this.dialog = null;
		}
	}
	
	@Override
	public View createView(Context context) {
		super.createView(context);
		
		timeView = new TextView(context);
		
		int pad = dpToPxInt(12);
		timeView.setBackgroundResource(project.readOnly ? R.drawable.edit_static : R.drawable.edit_click);
		timeView.setGravity(Gravity.CENTER);
		timeView.setPadding(pad, pad, pad, pad);
		timeView.setTextSize(20.0f);
		timeView.setTypeface(Typeface.DEFAULT_BOLD);
		
		// Read-only fields get no click listener, so onClick's readOnly check is a second guard.
		if (!project.readOnly) {
			timeView.setTextColor(Color.BLACK);
			timeView.setOnClickListener(this);
		}
		layout.addView(timeView);
		
		refreshTime();
		
		return layout;
	}
	
	@Override
	public void clearViews() {
		timeView = null;
		// Drops the reference without dismissing an open dialog.
		dialog = null;
		super.clearViews();
	}
}
