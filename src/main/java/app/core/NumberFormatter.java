package app.core;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats double values with a fixed or free amount of digits after the dot.
 */
public final class NumberFormatter {

    /**
     * @param value         Value to format.
     * @param digitsAfterDot Amount of digits to add after dot or:
     *                       <ul>
     *                       <li>-1 means add any amount of digits (removing redundant zeros)</li>
     *                       <li>-2 means we need Hex output</li>
     *                       </ul>
     * @param floatRule     0 - standard Java NumberFormat output
     *                       <br> 2 - a deciding 5 always rounds up
     *                       <br> any other value - a deciding 5 followed only by zeros rounds to the even digit
     * @return Prepared string representation.
     */
    public static String format(final double value, int digitsAfterDot, final int floatRule) {
        String ret;
        // Hex path casts to int, so the fraction is dropped and out-of-range values clamp to the
        // int limits.
        if (-2 == digitsAfterDot) {
            // Hex output
            ret = Integer.toHexString((int) value);
        } else {
            if (0 == floatRule) {
                ret = formatPlain(value, digitsAfterDot);
            } else {
                ret = formatRounded(value, digitsAfterDot, floatRule);
            }
            // formatPlain already localises, so this mainly converts the '.' produced by
            // formatRounded.
            char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            if ('\0' == decimalSeparator || '.' == decimalSeparator) {
                // no need to change anything
            } else {
                // let's replace the first dot with decimal separator in this locale
                final int dotPos = ret.indexOf('.');
                if (dotPos >= 0) {
                    ret = ret.substring(0, dotPos) + decimalSeparator + ret.substring(dotPos + 1);
                }
            }
        }
        return ret;
    }

    private static String formatPlain(final double value, final int digitsAfterDot) {
        final NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(false);
        if (-1 == digitsAfterDot) {
            numberFormat.setMinimumFractionDigits(0);
            numberFormat.setMaximumFractionDigits(10);
        } else {
            numberFormat.setMinimumFractionDigits(digitsAfterDot);
            numberFormat.setMaximumFractionDigits(digitsAfterDot);
        }
        return numberFormat.format(value);
    }

    /**
     * Formats the value digit by digit with the given rounding rule
     *
     * @param value value to format
     * @param digitsAfterDot number of digits after dot
     * @param floatRule 2 = a deciding 5 always rounds up, other = half to even
     * @return prepared String
     */
    private static String formatRounded(double value, int digitsAfterDot, int floatRule) {
        if (Double.isNaN(value)) {
            return "#NaN#";
        }
        if (Double.isInfinite(value)) {
            return value < 0 ? "#-INF#" : "#+INF#";
        }

        // full decimal representation of the double
        String strValue = String.format((Locale) null, "%.80f", value);
        StringBuilder target = new StringBuilder(strValue);

        // keep 15 significant digits, zero the rest and round at the first dropped digit
        int firstDigit = 0;
        int digitsCount = 0;
        int len = target.length();
        for (int i = 0; i < len; ++i) {
            final char c = target.charAt(i);
            if (c >= '0' && c <= '9') {
                // Leading zeros, before the first nonzero digit, are not significant and are not
                // counted.
                if (0 == digitsCount) {
                    if ('0' != c) {
                        digitsCount = 1;
                    }
                } else if (digitsCount < 15) {
                    ++digitsCount;
                } else {
                    // we have all needed value digits, all the rest - remove
                    firstDigit = i;
                    break;
                }
            }
        }
        if (firstDigit > 0) {
            // there are some digits for round out
            boolean roundUp = target.charAt(firstDigit) >= '5';
            for (int i = firstDigit; i < len; ++i) {
                char c = target.charAt(i);
                // Only digits are zeroed; the sign and the dot stay in place.
                if (c >= '1' && c <= '9') {
                    target.setCharAt(i, '0');
                }
            }
            if (roundUp) {
                // perform round up
                roundUp(target, firstDigit);
                len = target.length(); // a digit may have been inserted
            }
        }

        // ok, now let's format what we actually need
        if (-1 == digitsAfterDot) {
            // add as much as needed
            while (len > 0) {
                char c = target.charAt(len - 1);
                if ('0' == c) {
                    // remove trailing zeros
                    --len;
                } else if ('.' == c) {
                    // remove trailing dot
                    target.setLength(len - 1);
                    break;
                } else {
                    // cut the trailing zeros
                    target.setLength(len);
                    break;
                }
            }
            return target.toString();
        }

        // ok, some specific amount of digits is requested
        // find dot first
        int dotPos = -1;
        for (int i = 0; i < len; ++i) {
            if ('.' == target.charAt(i)) {
                dotPos = i;
                break;
            }
        }

        // if there's no dot - add it to the end
        if (dotPos < 0) {
            target.append(".");
            dotPos = len;
            ++len;
        }

        int afterDotCount = len - dotPos - 1;

        // add trailing zeros (they will be removed if needed in below)
        while (afterDotCount <= digitsAfterDot) {
            target.append("0");
            ++afterDotCount;
            ++len;
        }

        // the digit deciding the rounding is at (digitsAfterDot + 1) place after the dot:
        // above 5 rounds up, below 5 rounds down; exactly 5 always rounds up for floatRule 2,
        // otherwise only if a non-zero digit follows it or the previous digit is odd
        int posAfterRound = dotPos + digitsAfterDot + 1;
        char charForCheck = target.charAt(posAfterRound);
        boolean roundUp = false;
        if (charForCheck >= '5') {
            roundUp = true;

            if ('5' == charForCheck && 2 != floatRule) {
                // let's check the rest, may be there are some non 0 chars
                roundUp = false;
                for (int i = posAfterRound + 1; i < len; ++i) {
                    if ('0' != target.charAt(i)) {
                        roundUp = true;
                        break;
                    }
                }
                if (!roundUp) {
                    // only zeros after 5: round up if the previous digit is odd
                    for (int i = posAfterRound - 1; i >= 0; --i) {
                        charForCheck = target.charAt(i);
                        if (charForCheck >= '0' && charForCheck <= '9') {
                            int x = charForCheck - '0';
                            if ((x & 1) != 0) {
                                roundUp = true;
                            }
                            break;
                        }
                    }
                }
            }
        }

        // With no digits requested the dot is cut as well.
        target.setLength(digitsAfterDot == 0 ? dotPos : posAfterRound);
        if (roundUp) {
            roundUp(target, target.length());
        }
        return target.toString();
    }

    /**
     * Non-digits such as '.' are skipped by the carry; a full carry inserts 1 after any sign, so
     * 9.9 gives 10.0 and -9 gives -10.
     */
    private static void roundUp(final StringBuilder value, final int firstDigitToRound) {
        // increment backwards from the given position, carrying over 9s
        for (int i = firstDigitToRound - 1; i >= 0; --i) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '8') {
                value.setCharAt(i, (char) (c + 1));
                return;
            }
            if ('9' == c) {
                value.setCharAt(i, '0');
            }
        }
        // carry went past all digits, prepend 1
        if (0 == value.length()) {
            value.append("1");
        } else if (value.charAt(0) == '-') {
            value.insert(1, "1");
        } else {
            value.insert(0, "1");
        }
    }
}
