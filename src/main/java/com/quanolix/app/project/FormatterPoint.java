/*
 * Builds a text value from a template by replacing each <%name%> or <%name(args)%> placeholder
 * with the current value of the registered point of that name. When the field becomes ready,
 * resolveFormat(true) only registers this field as a dependent of each referenced point. Each
 * later dependency change or visibility reset calls resolveFormat(false), which does the
 * substitution and stores the result. The field shows no view and ignores values set from outside.
 */
package com.quanolix.app.project;

import android.content.Context;
import android.view.View;

import app.core.AppUtils;
import app.core.LanguageManager;
import app.relay.PointValue;

import java.text.NumberFormat;

public final class FormatterPoint extends FormField {

	private final String format;

	public FormatterPoint(CustomPoint point) {
		super(point);
		format = point.getString("Format", "");
	}

	/**
	 * Scans left to right, and position moves past each inserted replacement, so text taken from a
	 * point value is never rescanned as a placeholder. An unclosed "<%" ends the scan and leaves
	 * the rest as written.
	 */
	private void resolveFormat(boolean subscribe) {
		var formatted = format;
		var numberFormat = NumberFormat.getInstance();
		numberFormat.setGroupingUsed(false);

		var position = 0;

		while (true) {

			var start = formatted.indexOf("<%", position);

			if (start < position) { break; }

			var end = formatted.indexOf("%>", start + 2);

			if (end < start + 2) { break; }

			var section = formatted.substring(start + 2, end).trim();
			var hasArguments = false;
			var intDigits = -1;
			var fractionDigits = -1;
			String pointName;

			// A "W.F" argument sets minimum integer and exact fraction digits and formats the
			// value as a number, e.g. <%Temp(3.1)%> with "7.5" gives "007.5". A bare "W" left-pads
			// the raw text with spaces, e.g. "12" with (4) gives "  12".
			var brace = section.indexOf('(');

			if (brace >= 0) {

				var parameters = section.substring(brace + 1);
				if (parameters.endsWith(")")) { parameters = parameters.substring(0, parameters.length() - 1).trim(); }

				pointName = section.substring(0, brace).trim();

				var separator = parameters.indexOf('.');
				if (separator >= 0) {
					intDigits = AppUtils.parseInt(parameters.substring(0, separator), -1);
					fractionDigits = AppUtils.parseInt(parameters.substring(separator + 1), -1);
					hasArguments = intDigits >= 0 || fractionDigits >= 0;
				}
				else {
					intDigits = AppUtils.parseInt(parameters, -1);
				}
			}
			else {
				pointName = section;
			}

			var referencedPoint = PointRegistry.findPoint(pointName);

			var replacement = pointName;

			if (referencedPoint != null) {
				if (subscribe) {
					referencedPoint.addDependent(this);
				}
				else {
					var refValue = referencedPoint.value.toString();
					if (refValue == null) { refValue = ""; }

					if (hasArguments) {
						var d = AppUtils.parseDouble(refValue, 0);
						if (intDigits >= 0) { numberFormat.setMinimumIntegerDigits(intDigits); }
						if (fractionDigits >= 0) {
							numberFormat.setMinimumFractionDigits(fractionDigits);
							numberFormat.setMaximumFractionDigits(fractionDigits);
						}

						replacement = numberFormat.format(d);
					}
					else {
						if (intDigits >= 0) {
							while (refValue.length() < intDigits) {
								refValue = " " + refValue;
							}
						}

						replacement = refValue;
					}
				}
			}
			else if (intDigits > 0) {
				replacement = LanguageManager.format("Point.Formatter.NotFound", pointName);
			}

			formatted = formatted.substring(0, start) + replacement + formatted.substring(end + 2);
			position = start + replacement.length();
		}

		if (!subscribe) { applyValue(PointValue.fromString(formatted)); }
	}

	@Override
	public void onReady() {
		super.onReady();
		resolveFormat(true);
	}

	@Override
	public void onDependencyChanged(FormField caller) {
		resolveFormat(false);
	}

	@Override
	public View createView(Context context) {
		return null;
	}

	@Override
	public void setValue(PointValue value) {
		// ignored, the value is only produced from the format
	}

	@Override
	public void resetVisibility() {
		super.resetVisibility();
		resolveFormat(false);
	}
}
