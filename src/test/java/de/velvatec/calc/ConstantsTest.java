/*
 * Drives the constants list screen in two ways: from the main screen, where a picked row is handed
 * back as a result and inserted into the expression, and on its own, where each row's fields are
 * read through the list adapter. Custom constants come from the default shared preferences,
 * written before the screen is built.
 */
package de.velvatec.calc;

import static de.velvatec.calc.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.widget.ListView;
import android.widget.TextView;

import de.velvatec.calc.constants.ConstantsListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConstantsTest extends CalculatorTestBase {

    /**
     * Adapter position of the speed-of-light row, used both to pick it and to read it.
     */
    private static final int LIGHTSPEED = 19;

    @Test
    public void tappedConstantIsInsertedIntoTheExpression() {
        start();
        press(Two, Multiply, CONST);
        pick(LIGHTSPEED);
        press(Equals);
        // A short press on CONST inserts c0 so that it evaluates: 2×299,792,458 = 599,584,916.
        assertEquals("599,584,916", display());

        calculate(Two, Multiply);
        // A long press on PI also opens the list, but the picked constant is expected as its value
        // in E notation, seen here without Equals.
        activity.findViewById(PI).performLongClick();
        pick(LIGHTSPEED);
        assertEquals("2\u00D72.99792458E8", display());
    }

    @Test
    public void listShowsBuiltInConstantsThenCustomOnesWithAValue() {
        preferences().edit().putString("cust_const1_name", "Answer").putString("cust_const1_def", "42")
                .putString("cust_const2_name", "Broken").putString("cust_const2_def", "4x2").commit();
        ConstantsListActivity constants = Robolectric.buildActivity(ConstantsListActivity.class).setup().get();
        ListView list = constants.getListView();
        // Rows 0 to 21 are built in and Answer follows at 22, so 23 rows in all leaves Broken,
        // whose definition 4x2 is no number, without a row.
        assertEquals(23, list.getAdapter().getCount());
        assertEquals("Answer", field(list, 22, ConstName).toString());
        assertEquals("42", field(list, 22, ConstValueLine).toString());
        assertEquals("Speed of light in vacuum", field(list, LIGHTSPEED, ConstName).toString());
        assertEquals("c0", field(list, LIGHTSPEED, ConstSymbol).toString());
    }

    @Test
    public void rowsShowExponentsAndUnitPowersRaised() {
        ConstantsListActivity constants = Robolectric.buildActivity(ConstantsListActivity.class).setup().get();
        ListView list = constants.getListView();
        // Value lines are Spanned: toString checks the plain text and superscripts checks which
        // parts are raised.
        Spanned planck = (Spanned) field(list, 16, ConstValueLine);
        assertEquals("6.626069\u00D710-34 J\u00B7s", planck.toString());
        assertEquals("-34", superscripts(planck));
        Spanned gravitation = (Spanned) field(list, 15, ConstValueLine);
        assertEquals("6.67428\u00D710-11 m3\u00B7kg-1\u00B7s-2", gravitation.toString());
        assertEquals("-11 3 -1 -2", superscripts(gravitation));
        assertEquals("1.618034", field(list, 11, ConstValueLine).toString());
    }

    /**
     * Opens the list the main screen started for a result, taps the row and returns the result as
     * if the list had closed.
     */
    private void pick(int position) {
        ConstantsListActivity constants = startNext(ConstantsListActivity.class);
        shadowOf(constants.getListView()).performItemClick(position);
        returnResult(constants);
    }

    private static CharSequence field(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText();
    }

    private static String superscripts(Spanned text) {
        StringBuilder raised = new StringBuilder();
        // Each span's covered text is appended in the order getSpans returns the spans, separated
        // by single spaces.
        for (SuperscriptSpan span : text.getSpans(0, text.length(), SuperscriptSpan.class)) {
            raised.append(raised.length() > 0 ? " " : "")
                    .append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
        }
        return raised.toString();
    }
}
