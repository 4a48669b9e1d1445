/*
 * Launches the calculator, checks its initial display and keypad, then evaluates one expression
 * that mixes operators of different precedence.
 */
package de.velvatec.calc;

import static de.velvatec.calc.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends CalculatorTestBase {

    @Test
    public void startShowsZeroTheBasicKeypadAndEvaluates() {
        start();
        assertEquals("0", display());
        assertEquals("RAD", text(RADDEG));
        assertTrue(shown(BasicKeysTable));

        // The result is 14 rather than 20 only when multiplication binds before addition.
        press(Two, Plus, Three, Multiply, Four, Equals);
        assertEquals("14", display());
    }
}
