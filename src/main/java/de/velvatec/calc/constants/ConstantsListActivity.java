package de.velvatec.calc.constants;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

/**
 * Shows the constant list and, when an entry is tapped, returns its value to the calling activity.
 */
public class ConstantsListActivity extends ListActivity {

	/**
	 * The result code reported to the caller together with the value extra.
	 */
	public static final int CONSTANT_CONTENT_AVAILABLE = 1;

	/**
	 * Name for the intent extra value transporting the constants value
	 */
	public static final String CONSTANT_VALUE = "CONSTANT_VALUE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// make sure the customizable definitions are updated with entered
		// preferences
		readPreferences();

		// set the adapter to the generated list
		setListAdapter(new ConstantListAdapter(this));
	}

	/**
	 * Read the preference settings for custom constants (especially the custom
	 * const definitions
	 */
	private void readPreferences() {

		// Rebuilds the built-in list first so custom constants are not added twice when the
		// activity is created again.
		ConstantDefinitions.initialize(this);

		// read the custom def preferences entered in the settings
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String const1Name, const1ValueString;
		// Empty defaults make Double.parseDouble throw, so a constant that was never set up is
		// skipped silently.
		const1Name = sp.getString("cust_const1_name", "");
		const1ValueString = sp.getString("cust_const1_def", "");
		// A name without a valid numeric value is ignored, but a valid value with an empty name is
		// still added, with an empty description.
		try {
			// if the value is a valid number, add the constant to the list
			double val = Double.parseDouble(const1ValueString);
			ConstantDefinitions.addDefinition(const1Name, val);
		} catch (NumberFormatException e) {
		}
		// repeat for second custom constant
		String const2Name, const2ValueString;
		const2Name = sp.getString("cust_const2_name", "");
		const2ValueString = sp.getString("cust_const2_def", "");
		try {
			double val = Double.parseDouble(const2ValueString);
			ConstantDefinitions.addDefinition(const2Name, val);
		} catch (NumberFormatException e) {
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// get the selected constant
		ConstantElemet element = (ConstantElemet) getListAdapter().getItem(
				position);

		// write the value to an intent and send it to the parent activity
		Intent result = getIntent();
		// The value is sent boxed as a Double extra under CONSTANT_VALUE, so the receiver must
		// read it as a double extra.
		Double res = new Double(element.getValue());
		result.putExtra(CONSTANT_VALUE, res);
		setResult(CONSTANT_CONTENT_AVAILABLE, result);

		// finish activity
		finish();
	}
}
