/*
 * Lists the theme choices as rows with a title, a description and a radio button that is checked
 * only on the row at selectedIndex. A click anywhere on a row sends that row's themeName, stored
 * as the row's tag, to the owning ThemeChooserListPreference through onThemeSelected. The radio
 * button is made non-clickable, so clicks go to the row's own listener.
 */
package de.velvatec.calc.themechooser;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import de.velvatec.calc.R;

import java.util.List;

public class ThemeArrayAdapter extends ArrayAdapter<ThemeDefinition> implements View.OnClickListener {

	private List<ThemeDefinition> themes;
	ThemeChooserListPreference chooserCallback;
	int selectedIndex;
	
	public ThemeArrayAdapter(Context context, int textViewResourceId, List<ThemeDefinition> themes, int selected, ThemeChooserListPreference chooser) {
		super(context, textViewResourceId, themes);
		selectedIndex = selected;
		chooserCallback = chooser;
		this.themes = themes;
	}
	
	@Override
	public int getCount() {
		return this.themes.size();
	}
	
	@Override
	public ThemeDefinition getItem(int position) {
		return themes.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThemeDefinition theme = getItem(position);
		
		// A new row is inflated on every call and convertView is ignored, so a checked radio
		// button never carries over from another position. getContext must be an Activity, or this
		// cast fails.
		View row = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.themechooser_item, parent, false);
		// onClick reads the theme name back from this tag.
		row.setTag(theme.themeName);
		row.setOnClickListener(this);
		
		TextView title = (TextView)row.findViewById(R.id.theme_title);
		TextView description = (TextView)row.findViewById(R.id.theme_description);
		title.setText(theme.themeTitle);
		description.setText(theme.themeDescription);
		
		RadioButton tb = (RadioButton)row.findViewById(R.id.theme_selected);
		if (position == selectedIndex) tb.setChecked(true);
		tb.setClickable(false);
		
		return row;
	}

	@Override
	public void onClick(View v) {
		// The tag is always the String themeName that getView set.
		chooserCallback.onThemeSelected((String) v.getTag());
	}
	
}
