/*
 * Stand-in for the arity expression engine's Util (org.javia.arity), which no registry serves:
 * the number formatting the calculator calls.
 */
package org.javia.arity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class Util {

    /** Significant decimal digits a double holds. */
    private static final int DIGITS = 16;

    /**
     * The value as short decimal text with the last {@code rounding} significant digits rounded
     * away, in E form when its magnitude is very large or small. A {@code maxLen} above 0 caps the
     * length by dropping further digits.
     */
    public static String doubleToString(double value, int maxLen, int rounding) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        int digits = DIGITS - rounding;
        String text = format(value, digits);
        while (maxLen > 0 && text.length() > maxLen && digits > 1) {
            text = format(value, --digits);
        }
        return text;
    }

    private static String format(double value, int digits) {
        BigDecimal rounded = new BigDecimal(value).round(new MathContext(digits, RoundingMode.HALF_UP))
                .stripTrailingZeros();
        int exponent = rounded.precision() - rounded.scale() - 1;
        if (exponent < -5 || exponent >= DIGITS - 1) {
            return rounded.movePointLeft(exponent).toPlainString() + "E" + exponent;
        }
        return rounded.toPlainString();
    }
}
