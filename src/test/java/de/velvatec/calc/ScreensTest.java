/*
 * Checks the main screen's parts outside the keypad: the options menu switching between the two
 * keypads of a ViewFlipper, swipes that flip them, copying the display, the About dialog and
 * evaluation by shaking. Swipes are synthetic touch sequences dispatched to the flipper, and
 * shakes are accelerometer events sent through the shadow sensor manager while the main looper's
 * clock is advanced.
 */
package de.velvatec.calc;

import static de.velvatec.calc.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

public class ScreensTest extends CalculatorTestBase {

    @Test
    public void menuShowsTheOtherKeypadAndSwitchesToIt() {
        start();
        // On the basic keypad the menu offers only the advanced one, and after the switch only the
        // basic one.
        assertTrue(menuItemVisible(ShowAdvanced));
        assertFalse(menuItemVisible(ShowBasic));
        shadowOf(activity).clickMenuItem(ShowAdvanced);
        assertEquals(1, workspace().getDisplayedChild());
        assertTrue(menuItemVisible(ShowBasic));
        assertFalse(menuItemVisible(ShowAdvanced));
        shadowOf(activity).clickMenuItem(ShowBasic);
        assertEquals(0, workspace().getDisplayedChild());
    }

    @Test
    public void sidewaysSwipeSwitchesOneScreenPerSwipe() {
        start();
        // A leftward drag of 210 px with 10 px of vertical drift shows the next keypad, and the
        // reverse drag goes back.
        swipe(250, 200, 40, 210);
        assertEquals(1, workspace().getDisplayedChild());
        swipe(40, 200, 250, 190);
        assertEquals(0, workspace().getDisplayedChild());
        // The same 210 px with 120 px of vertical drift is expected to switch nothing, and so is a
        // 50 px drag.
        swipe(250, 200, 40, 320);
        assertEquals(0, workspace().getDisplayedChild());
        swipe(250, 200, 200, 200);
        assertEquals(0, workspace().getDisplayedChild());
        View seven = activity.findViewById(Seven);
        // A zero-length touch just right of the Seven key's edge, between two keys, must not flip.
        swipe(seven.getRight() + 0.5f, seven.getHeight() / 2f, seven.getRight() + 0.5f, seven.getHeight() / 2f);
        assertEquals("a tap between two keys", 0, workspace().getDisplayedChild());
    }

    @Test
    public void copyPutsTheDisplayOnTheClipboard() {
        start();
        press(One, Two, Plus, Three);
        // The copy context item takes the display text as it stands, unevaluated.
        activity.onContextItemSelected(new RoboMenuItem(copy));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12+3", clipboard.getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutDialogOpensFromTheMenuAndCloses() {
        start();
        shadowOf(activity).clickMenuItem(About);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The dialog text must match the about_text resource, and CloseAbout dismisses the dialog.
        assertEquals(activity.getString(R.string.about_text),
                ((TextView) about.findViewById(AboutText)).getText().toString());
        about.findViewById(CloseAbout).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    @Config(instrumentedPackages = "de.velvatec")
    public void shakeEvaluatesButNotTwiceWithinItsDuration() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        start();
        // Advances the main looper's clock by five seconds before the first shake.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        press(Two, Plus, Three);
        // A shake evaluates like Equals: 2+3 becomes 5.
        shake(sensors, accelerometer);
        assertEquals("5", display());
        calculate(One, Plus, One);
        // A second shake right after the first is ignored, leaving 1+1 unevaluated; two seconds
        // later a shake evaluates it.
        shake(sensors, accelerometer);
        assertEquals("1+1", display());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shake(sensors, accelerometer);
        assertEquals("2", display());
    }

    /** Four jolts from rest, samples 110 ms apart. */
    private static void shake(SensorManager sensors, Sensor accelerometer) {
        // Eight samples alternate between 9.8 and 14 on the z axis, giving four rises from rest
        // over 8×110 = 880 ms of looper time; every event carries timestamp 0.
        for (int i = 0; i < 8; i++) {
            float force = i % 2 == 0 ? 9.8f : 14f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {0, 0, force}).setTimestamp(0).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(110));
        }
    }

    private boolean menuItemVisible(int id) {
        // A fresh menu run through both create and prepare reflects the keypad shown right now.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    private ViewFlipper workspace() {
        return (ViewFlipper) activity.findViewById(Workspace);
    }

    private void swipe(float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        ViewFlipper flipper = workspace();
        flipper.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // DOWN, then four evenly spaced MOVE events 10 ms apart, then UP at 50 ms; for a drag from
        // 250 to 40 the second MOVE lands at 250−210×2/4 = 145.
        for (int step = 1; step <= 4; step++) {
            flipper.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
        }
        flipper.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
