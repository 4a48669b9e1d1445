/*
 * Checks the settings screen opened from the main screen's menu and the effect of stored
 * preferences on the main screen. Values are written to the default shared preferences before the
 * screen that reads them starts; openPreferences and keyColour each start a new main screen. Rows
 * are tapped through the settings list adapter, and value changes are fed straight to a
 * preference's change listener.
 */
package de.velvatec.calc;

import static de.velvatec.calc.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

public class PreferencesTest extends CalculatorTestBase {

    /**
     * The view-intent address the rate entry opens; some activity must resolve it for the entry to
     * be enabled.
     */
    private static final Uri MARKET = Uri.parse("market://details?id=de.velvatec.calc");

    @Test
    public void summariesShowStoredValuesAndFollowChanges() {
        preferences().edit().putString("cust_const1_name", "Answer").putString("cust_const1_def", "42").commit();
        CalculatorPreferenceActivity settings = openPreferences();
        assertEquals("Answer", summary(settings, "cust_const1_name"));
        assertEquals("42", summary(settings, "cust_const1_def"));
        // With nothing stored, the theme and angle summaries show their defaults.
        assertEquals("Colorful", summary(settings, "theme_list"));
        assertEquals("RAD", summary(settings, "unit_of_angle"));

        // change invokes the change listener directly, as the framework would on a new value; the
        // summaries are then expected to follow.
        change(settings, "unit_of_angle", "DEG");
        change(settings, "cust_const2_def", "2.5");
        assertEquals("DEG", summary(settings, "unit_of_angle"));
        assertEquals("2.5", summary(settings, "cust_const2_def"));
    }

    @Test
    public void themeChooserListsThemesAndStoresTheTappedOne() {
        CalculatorPreferenceActivity settings = openPreferences();
        tap(settings, "theme_list");
        AlertDialog dialog = (AlertDialog) ((ListPreference) settings.findPreference("theme_list")).getDialog();
        ListView list = dialog.getListView();
        ListAdapter themes = list.getAdapter();
        // The dialog's adapter holds the three themes the chooser builds, in the order colorful,
        // elegant, classic.
        assertEquals(3, themes.getCount());
        View elegant = themes.getView(1, null, list);
        assertEquals("Elegant", ((TextView) elegant.findViewById(theme_title)).getText().toString());
        assertEquals("Dark keys with gold lettering",
                ((TextView) elegant.findViewById(theme_description)).getText().toString());
        // No theme is stored, so getValue matches none and the first row stays checked.
        assertTrue(((RadioButton) themes.getView(0, null, list).findViewById(theme_selected)).isChecked());
        assertFalse(((RadioButton) elegant.findViewById(theme_selected)).isChecked());

        // The click reaches onThemeSelected, which stores the value when the change listener
        // accepts it and dismisses the dialog in either case.
        elegant.performClick();
        assertEquals("elegant", preferences().getString("theme_list", null));
        assertFalse(dialog.isShowing());
        assertEquals("elegant", summary(settings, "theme_list"));
    }

    @Test
    public void changedThemeRestartsTheMainScreenInIt() {
        // keyColour starts a main screen under the default theme and reads one key's text colour.
        int colorful = keyColour();
        shadowOf(activity).clickMenuItem(R.id.Preferences);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Returning from the settings with the theme unchanged leaves the main screen running.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());

        preferences().edit().putString("theme_list", "elegant").commit();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // After a theme change, the same return finishes the main screen and starts a new one of
        // the same class.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalculatorMainActivity.class.getName(), restart.getComponent().getClassName());
        int elegant = keyColour();
        preferences().edit().putString("theme_list", "classic").commit();
        // Each keyColour call starts a fresh main screen and so reads the theme stored at that
        // moment; all three colours must differ.
        int classic = keyColour();
        assertNotEquals(colorful, elegant);
        assertNotEquals(colorful, classic);
        assertNotEquals(elegant, classic);
    }

    @Test
    public void groupingHapticFeedbackAndShakeCanBeTurnedOff() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before start so that the main screen can register a shake
        // listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
        press(One);
        // One key press performs one haptic feedback.
        assertEquals(1, hapticFeedbacks());
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // Teardown is expected to remove the sensor listener, so the later empty check reflects
        // only the new start.
        controller.pause().stop().destroy();

        preferences().edit().putBoolean("enable_grouping", false).putBoolean("enable_haptic_feedback", false)
                .putBoolean("enable_shake", false).commit();
        start();
        // With grouping off, 1234×1000 shows 1234000 with no separators.
        assertEquals("1234000", calculate(One, Two, Three, Four, Multiply, One, Zero, Zero, Zero, Equals));
        // ShadowLog keeps the earlier screen's entry, so a count still at 1 means the new screen
        // gave no feedback.
        assertEquals(1, hapticFeedbacks());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void rateTheAppOnlyWithAMarketApp() {
        // No activity resolves the market intent yet, so the rate entry starts disabled.
        assertFalse(openPreferences().findPreference("rate_app").isEnabled());

        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.example.market";
        market.activityInfo.name = "Market";
        // Registering a resolver for exactly that view intent makes a newly opened settings screen
        // enable the entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, MARKET), market);
        CalculatorPreferenceActivity settings = openPreferences();
        assertTrue(settings.findPreference("rate_app").isEnabled());
        tap(settings, "rate_app");
        assertEquals(MARKET, shadowOf(settings).getNextStartedActivity().getData());
    }

    @Test
    public void feedbackOpensItsPage() {
        CalculatorPreferenceActivity settings = openPreferences();
        tap(settings, "uservoice");
        Intent sent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // The feedback entry sends a view intent with the page address as its data.
        assertEquals("https://feedback.example/", sent.getDataString());
    }

    private CalculatorPreferenceActivity openPreferences() {
        start();
        shadowOf(activity).clickMenuItem(R.id.Preferences);
        return startNext(CalculatorPreferenceActivity.class);
    }

    private int keyColour() {
        start();
        return ((Button) activity.findViewById(Seven)).getCurrentTextColor();
    }

    /** The main screen logs each haptic feedback it performs on a key press. */
    private static long hapticFeedbacks() {
        // Counts every entry logged under the tag during the test, across all screens started so
        // far.
        return ShadowLog.getLogsForTag("Calc").stream().filter(log -> log.msg.equals("Haptic feedback")).count();
    }

    private static String summary(CalculatorPreferenceActivity settings, String key) {
        // String.valueOf turns a null summary into the text null rather than failing.
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    private static void change(CalculatorPreferenceActivity settings, String key, String value) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private static void tap(CalculatorPreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        Preference preference = settings.findPreference(key);
        // Finds the preference's row by identity among the adapter items and clicks it as a user
        // tap would; a preference that is not a row of this list gets no click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                shadowOf(list).performItemClick(i);
            }
        }
    }
}
