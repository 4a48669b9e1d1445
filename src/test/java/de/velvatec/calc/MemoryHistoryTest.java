/*
 * Checks the memory keys and the history: entries recorded on Equals, listed newest first in the
 * history screen, copied to the clipboard or sent back to the main screen's memory. The base
 * class's @Before drops the history singleton, so each test begins with an empty history.
 * Context-menu choices are made by calling onContextItemSelected with a menu item that carries the
 * row position.
 */
package de.velvatec.calc;

import static de.velvatec.calc.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.velvatec.calc.history.CalculatorHistory;
import de.velvatec.calc.history.CalculatorHistoryActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class MemoryHistoryTest extends CalculatorTestBase {

    @Test
    public void memoryKeys() {
        start();
        assertFalse(shown(MEM));
        // MS stores 6 and shows the MEM indicator.
        press(Six, MEMS);
        assertTrue(shown(MEM));
        assertEquals("7", calculate(MEMR, Plus, One, Equals));
        // M+ adds the display to memory: 6+4 = 10.
        press(Four, MEMPlus);
        assertEquals("10", calculate(MEMR));
        // M− is reached through SHIFT and subtracts: 10−4 = 6, so MR+MR is 12.
        calculate(Four, SHIFT, MEMMinus);
        assertEquals("12", calculate(MEMR, Plus, MEMR, Equals));
        // MR inserts the memory as text into the current expression.
        assertEquals("2+sqrt(6", calculate(Two, Plus, SQRT, MEMR));
        // MC clears memory to 0 and hides the indicator.
        assertEquals("0", calculate(SHIFT, MEMC, MEMR));
        assertFalse(shown(MEM));
    }

    @Test
    public void negativeAndGroupedMemoryIsRecalledAsDisplayed() {
        start();
        // MS is given the unevaluated 2−5000, yet recall yields −4,998, so the stored value is the
        // evaluated result, shown with minus sign and grouping.
        calculate(Two, Minus, Five, Zero, Zero, Zero, MEMS);
        assertEquals("\u22124,998", calculate(MEMR));
    }

    @Test
    public void historyScreenListsEntriesNewestFirstAndClears() {
        start();
        calculate(Two, Plus, Three, Equals);
        calculate(Four, Multiply, Five, Equals);
        CalculatorHistoryActivity history = openHistory();
        // Rows read expression = result, with the newest at position 0.
        assertEquals("4\u00D75 = 20", row(history, 0));
        assertEquals("2+3 = 5", row(history, 1));

        shadowOf(history).clickMenuItem(clearHistory);
        assertEquals(0, history.getListView().getAdapter().getCount());
    }

    @Test
    public void historyCopiesAResultAndSendsItToMemory() {
        start();
        calculate(Four, Multiply, Five, Equals);
        calculate(Zero, Minus, One, Two, Three, Four, Equals);
        CalculatorHistoryActivity history = openHistory();

        // Position 1 is the older entry, 4×5, since position 0 holds 0−1234.
        history.onContextItemSelected(itemFor(copy_history, 1));
        ClipboardManager clipboard = (ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("20", clipboard.getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        history.onContextItemSelected(itemFor(history_to_memory, 0));
        // The choice reaches the main screen only when returnResult hands the result back after
        // finish.
        history.finish();
        returnResult(history);
        assertTrue(shown(MEM));
        assertEquals("\u22121,234", calculate(MEMR));
    }

    @Test
    public void errorIsNotSentToMemory() {
        start();
        calculate(SQRT, Minus, One, Equals);
        CalculatorHistoryActivity history = openHistory();
        assertEquals("sqrt(\u22121) = Error", row(history, 0));
        history.onContextItemSelected(itemFor(history_to_memory, 0));
        // Choosing an Error entry leaves the result code at RESULT_CANCELED, so nothing goes to
        // memory.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(history).getResultCode());
    }

    @Test
    public void historyKeepsTheFiftyNewest() {
        start();
        // 51 entries of 1+1 plus one of 9 make 52; the two oldest are dropped and 9 sits at index
        // 0.
        for (int i = 0; i < 51; i++) {
            calculate(One, Plus, One, Equals);
        }
        calculate(Nine, Equals);
        CalculatorHistory history = CalculatorHistory.getInstance(activity);
        assertEquals(50, history.getCount());
        assertEquals("9", history.get(0).getResult());
    }

    @Test
    public void historySurvivesTheAppBeingStoppedAndStarted() {
        start();
        calculate(Two, Plus, Three, Equals);
        // The first screen is fully torn down before a new one starts and opens the history.
        controller.pause().stop().destroy();
        start();
        assertEquals("2+3 = 5", row(openHistory(), 0));
    }

    private CalculatorHistoryActivity openHistory() {
        shadowOf(activity).clickMenuItem(History);
        return startNext(CalculatorHistoryActivity.class);
    }

    private static String row(CalculatorHistoryActivity history, int position) {
        ListView list = history.getListView();
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(HistoryExpression))
                .getText().toString();
    }

    /**
     * Supplies an AdapterContextMenuInfo with the given position and id, as a long press on a list
     * row would; its view is null.
     */
    private static RoboMenuItem itemFor(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }
}
