package de.velvatec.calc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import de.velvatec.calc.history.CalculatorHistory;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the main screen as the launcher does and presses its keys. */
@RunWith(RobolectricTestRunner.class)
public abstract class CalculatorTestBase {

    protected ActivityController<CalculatorMainActivity> controller;
    protected CalculatorMainActivity activity;

    /**
     * History outlives the activity, so without this call entries from one test would show up in
     * the next.
     */
    @Before
    public void forgetHistoryOfEarlierTests() {
        CalculatorHistory.destroy();
    }

    protected CalculatorMainActivity start() {
        // setup() takes the screen through create, start and resume, so its views can be clicked
        // straight away.
        controller = Robolectric.buildActivity(CalculatorMainActivity.class).setup();
        return activity = controller.get();
    }

    /** Starts the screen that the main screen last started for a result. */
    protected <T extends Activity> T startNext(Class<T> screen) {
        // Each call takes the next queued start-for-result. A start can therefore be opened here
        // only once.
        return Robolectric.buildActivity(screen, shadowOf(activity).getNextStartedActivityForResult().intent)
                .setup().get();
    }

    /** Hands a screen's result back to the main screen, as when that screen closes. */
    protected void returnResult(Activity screen) {
        // The result code and data are whatever the screen set. The screen itself does not have to
        // be finished.
        shadowOf(activity).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    protected void press(int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
    }

    /** Resets the calculator by a long press on Clear, then presses the keys. */
    protected String calculate(int... keys) {
        // The long press sets the display back to "0" even after an error, so each call starts
        // clean.
        activity.findViewById(R.id.Clear).performLongClick();
        press(keys);
        return display();
    }

    protected String display() {
        return text(R.id.Result);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * isShown is false when the view or any of its ancestors is hidden.
     */
    protected boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    protected static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
