/*
 * Presses main-screen keys through the base class and checks the display text, its colour, dialogs
 * and indicators. Each calculate call first resets with a long press on Clear, so cases within a
 * test start from an empty expression, while plain press calls continue the current one. The tests
 * cover arithmetic and number formatting, operator editing, error and infinity states, scientific
 * and second-function keys, angle modes, token-wise clearing, state kept across recreation and a
 * German locale.
 */
package de.velvatec.calc;

import static de.velvatec.calc.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class KeypadTest extends CalculatorTestBase {

    @Test
    public void arithmetic() {
        start();
        assertEquals("36", calculate(One, Two, Multiply, Three, Equals));
        assertEquals("3.5", calculate(Seven, Divide, Two, Equals));
        // 1234×1000 = 1,234,000: the result is grouped in thousands with commas in the default
        // locale.
        assertEquals("1,234,000", calculate(One, Two, Three, Four, Multiply, One, Zero, Zero, Zero, Equals));
        assertEquals("20", calculate(ParenOpen, Two, Plus, Three, ParenClose, Multiply, Four, Equals));
        // An unclosed parenthesis is closed on Equals, so (2+3 gives 5.
        assertEquals("5", calculate(ParenOpen, Two, Plus, Three, Equals));
        // Percent divides by a hundred: 50% is 0.5.
        assertEquals("0.5", calculate(Five, Zero, Percent, Equals));
        // A leading Dot reads as 0., so .1+.2 shows 0.3 without binary rounding digits.
        assertEquals("0.3", calculate(Dot, One, Plus, Dot, Two, Equals));
        assertEquals("0.333333333333333", calculate(One, Divide, Three, Equals));
    }

    @Test
    public void operatorReplacementAndTheOneMinusRule() {
        start();
        // A trailing operator is dropped when Equals is pressed, leaving 5.
        assertEquals("5", calculate(Five, Multiply, Equals));
        // A new operator replaces the previous one: 5+ then × shows 5×.
        assertEquals("5\u00D7", calculate(Five, Plus, Multiply));
        // Minus after Minus does not stack.
        assertEquals("5\u2212", calculate(Five, Minus, Minus));
        // Minus may follow ×, so 5×− is kept; the next Plus then replaces both operators, giving
        // 5+, and 5+10 is 15.
        assertEquals("5+", calculate(Five, Multiply, Minus, Plus));
        assertEquals("15", calculate(Five, Multiply, Minus, Plus, One, Zero, Equals));
    }

    @Test
    public void negativeResultIsRedWithMinusSign() {
        start();
        // 2−9 = −7: a negative result uses the Unicode minus sign U+2212 and red text.
        assertEquals("\u22127", calculate(Two, Minus, Nine, Equals));
        TextView result = (TextView) activity.findViewById(Result);
        assertEquals(Color.RED, result.getCurrentTextColor());
        assertEquals("\u22121,000", calculate(Zero, Minus, One, Zero, Zero, Zero, Equals));
        // Pressing an operator continues from the result and turns the text back to white.
        press(Plus);
        assertEquals(Color.WHITE, result.getCurrentTextColor());
    }

    @Test
    public void syntaxErrorShowsDialogAndBlocksDigitsUntilClear() {
        start();
        // Two decimal points in one number, as in 1.2.3, cannot be evaluated.
        assertEquals("Error", calculate(One, Dot, Two, Dot, Three, Equals));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // While Error shows, a digit changes nothing; Clear ends the error state and the next
        // digit starts anew.
        press(Five);
        assertEquals("Error", display());
        press(Clear, Five);
        assertEquals("5", display());
    }

    @Test
    public void infiniteResultIsFinalAndNaNIsError() {
        start();
        // 1/0 shows Infinity, and a following digit starts a new expression instead of appending.
        assertEquals("Infinity", calculate(One, Divide, Zero, Equals));
        press(Five);
        assertEquals("5", display());
        // sqrt(−1) is NaN and shows Error, which operator and digit keys then leave unchanged.
        assertEquals("Error", calculate(SQRT, Minus, One, Equals));
        press(Plus, Two);
        assertEquals("Error", display());
    }

    @Test
    public void scientificKeys() {
        start();
        // The default angle mode is radians, so sin(π/2) is 1.
        assertEquals("1", calculate(Sinus, PI, Divide, Two, Equals));
        assertEquals("2", calculate(LOG10, One, Zero, Zero, Equals));
        assertEquals("1", calculate(LOG, EULER, Equals));
        assertEquals("4", calculate(SQRT, One, Six, Equals));
        assertEquals("9", calculate(Three, Square, Equals));
        assertEquals("1,024", calculate(Two, POWER, One, Zero, Equals));
        assertEquals("2", calculate(Eight, ROOT, Three, Equals));
        assertEquals("120", calculate(Five, Factorial, Equals));
        assertEquals("5", calculate(ABS, Minus, Five, Equals));
        // A digit followed by e multiplies implicitly: 2e+3 = 5.43656365691809+3.
        assertEquals("8.43656365691809", calculate(Two, EULER, Plus, Three, Equals));
        assertEquals("0", calculate(ATAN, Zero, Equals));
        // RND gives a different value on each run, so only its range [0, 1) is checked.
        double random = Double.parseDouble(calculate(RND, Equals));
        assertTrue(random >= 0 && random < 1);
    }

    @Test
    public void secondKeyLastsOnePressAndSwapsKeys() {
        start();
        // SHIFT shows its indicator, reveals the hyperbolic keys and swaps the memory keys: M− and
        // MC appear while M+ and MS hide.
        press(SHIFT);
        assertTrue(shown(Shiftstate));
        assertTrue(activity.findViewById(SinusH).getVisibility() == android.view.View.VISIBLE);
        assertTrue(shown(MEMMinus) && shown(MEMC));
        assertFalse(shown(MEMPlus) || shown(MEMS));
        // The next key press after SHIFT clears it and restores the normal keys; sinh(0) is 0.
        press(SinusH);
        assertFalse(shown(Shiftstate));
        assertTrue(shown(MEMPlus));
        press(Zero, Equals);
        assertEquals("0", display());
        press(SHIFT, SHIFT);
        assertFalse(shown(Shiftstate));
        assertEquals("0", calculate(SHIFT, ATANH, Zero, Equals));
    }

    @Test
    public void angleModesCycleAndApplyToTrigonometry() {
        start();
        // DRG cycles RAD to DEG to GRAD and back to RAD; tapping the mode label also advances it.
        press(DRG);
        assertEquals("DEG", text(RADDEG));
        assertEquals("0.5", calculate(Sinus, Three, Zero, Equals));
        assertEquals("90", calculate(ASIN, One, Equals));
        activity.findViewById(RADDEG).performClick();
        assertEquals("GRAD", text(RADDEG));
        // 100 grad is a right angle, so sin gives 1 and asin(1) gives 100.
        assertEquals("1", calculate(Sinus, One, Zero, Zero, Equals));
        assertEquals("100", calculate(ASIN, One, Equals));
        press(DRG);
        assertEquals("RAD", text(RADDEG));
        assertEquals("1", calculate(Sinus, PI, Divide, Two, Equals));
    }

    @Test
    public void unitOfAnglePreferenceSetsTheModeAtStart() {
        preferences().edit().putString("unit_of_angle", "GRAD").commit();
        start();
        assertEquals("GRAD", text(RADDEG));
    }

    @Test
    public void clearRemovesTheLastTokenAndLongPressResets() {
        start();
        // Clear removes a whole token: the function name added by Sinus goes in one press, and the
        // next Clear takes only the plus.
        press(One, Two, Plus, Sinus, Clear);
        assertEquals("12+", display());
        press(Clear);
        assertEquals("12", display());
        // e is a token of its own, so after e and a function only the function is removed; CLEAR2
        // acts the same as Clear.
        assertEquals("e", calculate(EULER, Sinus, Clear));
        assertEquals("e", calculate(EULER, Sinus, CLEAR2));
        press(Two, Equals);
        assertEquals("5.43656365691809", display());
        activity.findViewById(CLEAR2).performLongClick();
        assertEquals("0", display());
        // Removing the closing parenthesis of (3) leaves it open, and Equals closes it again.
        assertEquals("3", calculate(ParenOpen, Three, ParenClose, Clear, Equals));
    }

    @Test
    public void rotationKeepsDisplayMemoryModeSecondAndParentheses() {
        start();
        // Memory 6, DEG mode, an open parenthesis and SHIFT are all set before recreation, and
        // each is then checked to have survived it.
        press(Six, MEMS, DRG);
        calculate(ParenOpen, Two, Plus, Three, SHIFT);
        controller.recreate();
        // recreate builds a new activity instance, so the field must be refreshed before views are
        // read.
        activity = controller.get();
        assertEquals("(2+3", display());
        assertTrue(shown(MEM));
        assertEquals("DEG", text(RADDEG));
        assertTrue(shown(Shiftstate));
        press(Equals);
        assertEquals("5", display());
        assertEquals("0.5", calculate(Sinus, Three, Zero, Equals));
        assertEquals("6", calculate(MEMR));
    }

    @Test
    public void germanLocaleSeparators() {
        Locale locale = Locale.getDefault();
        // The default locale is swapped for this test only and restored in finally, so later tests
        // keep the original formatting.
        Locale.setDefault(Locale.GERMANY);
        try {
            start();
            assertEquals(",", text(Dot));
            // Germany groups thousands with dots and uses a comma as the decimal separator, which
            // the Dot key also shows.
            assertEquals("1.234.000", calculate(One, Two, Three, Four, Multiply, One, Zero, Zero, Zero, Equals));
            assertEquals("3,5", calculate(Seven, Divide, Two, Equals));
            assertEquals("1.234,5", calculate(One, Two, Three, Four, Dot, Five, Equals));
            double random = Double.parseDouble(calculate(RND, Equals).replace(',', '.'));
            assertTrue(random >= 0 && random < 1);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
