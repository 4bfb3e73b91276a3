/*
 * Restricts text entry to digits plus, when enabled, a minus sign and a decimal separator. The
 * period, the comma and the default locale's separator from AppUtils are all accepted, matching
 * the lenient AppUtils.parseDouble. filter first lets NumberKeyListener drop unaccepted
 * characters, then removes a second decimal point, a misplaced minus sign, and any insertion
 * placed before an existing minus.
 */
package app.core;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

import java.text.DecimalFormatSymbols;

public final class DecimalKeyListener extends NumberKeyListener {
	//==================================== DATA ====================================
	private final char[] acceptedChars;
	private final char minusSign;
	private final char decimalSeparator;
	private final boolean signed;
	private final boolean decimal;
	//==================================== METHODS ====================================
	public DecimalKeyListener(boolean signed, boolean decimal) {
		this.signed = signed;
		this.decimal = decimal;
		//Get the decimal symbols
		DecimalFormatSymbols sym = AppUtils.getDecimalSymbols();
		this.minusSign = sym.getMinusSign();
		this.decimalSeparator = sym.getDecimalSeparator();
		//Setup accepted characters
		char[] numeric = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
		// Ten digits, one slot for the minus sign and three for separators; the locale separator
		// may equal '.' or ','.
		acceptedChars = new char[10 + (signed ? 1 : 0) + (decimal ? 3 : 0)];
		System.arraycopy(numeric, 0, acceptedChars, 0, 10);
		if (signed) {
			acceptedChars[10] = this.minusSign;
		}
		if (decimal) {
			acceptedChars[signed ? 11 : 10] = decimalSeparator;
			acceptedChars[signed ? 12 : 11] = '.';
			acceptedChars[signed ? 13 : 12] = ',';
		}
	}
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		CharSequence ret = super.filter(source, start, end, dest, dstart, dend);
		if (signed || decimal) {
			char c;
			if (ret != null) {
				source = ret;
				start = 0;
				end = ret.length();
			}
			boolean hasDecimal = false;
			// Only text outside the replaced range from dstart to dend counts, so replacing an
			// existing separator lets a new one in.
			for (int i = 0; i < dstart; i++) {
				c = dest.charAt(i);
				if (c == '.' || c == ',' || c == decimalSeparator) {
					hasDecimal = true;
				}
			}
			for (int i = dend; i < dest.length(); i++) {
				c = dest.charAt(i);
				if (c == minusSign) {
					//Don't allow anything to be inserted before an existing minus sign
					return "";
				}
				if (c == '.' || c == ',' || c == decimalSeparator) {
					hasDecimal = true;
				}
			}
			StringBuilder builder = null;
			for (int i = start; i < end; i++) {
				c = source.charAt(i);
				if (c == minusSign) {
					// A minus is kept only when signed, first in the inserted text, and inserted
					// at position 0; typing - into 12 at index 1 drops it.
					if (!signed) c = 0;
					if (i > start) c = 0;
					if (dstart > 0) c = 0;
				} else if (c == '.' || c == ',' || c == decimalSeparator) {
					if (!hasDecimal) {
						hasDecimal = true;
					} else {
						c = 0;
					}
				}
				// The builder is created at the first dropped character and seeded with the text
				// before it; a null builder means nothing was dropped. Pasting 1.2.3 into empty
				// text keeps 1.2, drops the second point and appends 3, giving 1.23.
				if (c == 0) {
					if (builder == null) {
						builder = new StringBuilder();
						builder.append(source, start, i);
					}
					continue;
				}
				if (builder != null) {
					builder.append(c);
				}
			}
			ret = (builder != null) ? builder : ret;
		}
		return ret;
	}
	@Override
	protected char[] getAcceptedChars() {
		return acceptedChars;
	}
	@Override
	public int getInputType() {
		int flags = signed ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_NUMBER;
		if (decimal) {
			flags |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}
		return flags;
	}
}
