package de.velvatec.calc.themechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import de.velvatec.calc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The theme preference: its dialog lists each theme with title and description, the current one
 * checked; a tap on a row selects that theme and closes the dialog.
 */
public class ThemeChooserListPreference extends ListPreference {

	public ThemeChooserListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		List<ThemeDefinition> themes = new ArrayList<ThemeDefinition>();
		themes.add(new ThemeDefinition("colorful", R.string.theme_colorful, R.string.theme_colorful_long, 0));
		themes.add(new ThemeDefinition("elegant", R.string.theme_elegant, R.string.theme_elegant_long, 0));
		themes.add(new ThemeDefinition("classic", R.string.theme_classic, R.string.theme_classic_long, 0));
		// If the stored value matches no theme, or is null, row 0 ("colorful") is the one checked.
		int selected = 0;
		for (int i = 0; i < themes.size(); i++) {
			if (themes.get(i).themeName.equals(getValue())) selected = i;
		}
		// There is no click listener here. Row taps are handled by the adapter, which calls
		// onThemeSelected.
		builder.setAdapter(new ThemeArrayAdapter(getContext(), R.layout.themechooser_item, themes, selected, this), null);
		// No positive button is shown, so tapping a row is the only way to choose.
		builder.setPositiveButton(null, null);
	}

	/** Called by ThemeArrayAdapter with the tapped row's theme name. */
	void onThemeSelected(String themeName) {
		// The change listener may refuse the value. The dialog closes either way.
		if (callChangeListener(themeName)) {
			setValue(themeName);
		}
		getDialog().dismiss();
	}
}
