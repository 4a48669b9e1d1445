/*
 * Shows the calculator settings screen from the preferences XML and mirrors each setting's current
 * value into its summary line. onCreate loads the screen and then wires listeners: this activity's
 * onPreferenceChange updates summaries for the angle unit and both custom constants, while the
 * theme list has its own identical listener. The app-store helpers build one store intent and test
 * whether any activity can take it. The "rate_app" entry only gets its click handler when that
 * test passes.
 */
package de.velvatec.calc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.InputType;

import java.util.List;

/**
 * This class is for the preference activity, you can change settings on the fly here.
 */
public class CalculatorPreferenceActivity extends PreferenceActivity implements
		OnPreferenceChangeListener 
{
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call; every key looked up below has to exist in this
        // XML, or the cast and the calls after it fail on a null.
        addPreferencesFromResource(R.xml.preferences);
  
        EditTextPreference custConst1NamePref = (EditTextPreference) getPreferenceScreen().
        		findPreference("cust_const1_name");
        // Summaries start as the stored text, so the screen shows saved names and values before
        // anything is edited.
        custConst1NamePref.setSummary(custConst1NamePref.getText());
        EditTextPreference custConst1DefPref = (EditTextPreference) getPreferenceScreen().
        		findPreference("cust_const1_def");
        custConst1DefPref.setSummary(custConst1DefPref.getText());
        // The number keyboard with decimal and signed flags allows entries such as "-1.5" as a
        // constant's definition.
        custConst1DefPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | 
        		InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        EditTextPreference custConst2NamePref = (EditTextPreference) getPreferenceScreen().
        		findPreference("cust_const2_name");
        custConst2NamePref.setSummary(custConst2NamePref.getText());
        EditTextPreference custConst2DefPref = (EditTextPreference) getPreferenceScreen().
        		findPreference("cust_const2_def");
        custConst2DefPref.setSummary(custConst2DefPref.getText());
        custConst2DefPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | 
        		InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
             
        ListPreference themePref = (ListPreference) getPreferenceScreen().findPreference("theme_list");
        // getEntry gives the label shown in the list, while the change listener below shows
        // newValue, the stored value string, which can differ from that label.
        themePref.setSummary(themePref.getEntry());
        themePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        {
			
			public boolean onPreferenceChange(Preference preference , Object newValue) 
			{
				ListPreference listPreference = (ListPreference) preference;
			    listPreference.setSummary(newValue.toString());
			    return true;
			}
		});
        
        ListPreference angleUnitPref = (ListPreference) getPreferenceScreen().findPreference(
        		"unit_of_angle");
        angleUnitPref.setSummary(angleUnitPref.getEntry());
        angleUnitPref.setOnPreferenceChangeListener(this);
        
        custConst2DefPref.setSummary(custConst2DefPref.getText());
        
        Preference preference = getPreferenceScreen().findPreference("cust_const1_name");
        preference.setOnPreferenceChangeListener(this);
        preference = getPreferenceScreen().findPreference("cust_const1_def");
        preference.setOnPreferenceChangeListener(this);
        
        preference = getPreferenceScreen().findPreference("cust_const2_name");
        preference.setOnPreferenceChangeListener(this);                                 
        preference = getPreferenceScreen().findPreference("cust_const2_def");
        preference.setOnPreferenceChangeListener(this);    
        
        // The click handler is attached only when an app-store activity resolves, so without one
        // the entry has no click action.
        if (isMarketInstalled()) 
        {	
	        Preference ratepref = getPreferenceScreen().findPreference("rate_app");
	        ratepref.setEnabled(true);
	        
	        ratepref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
	        {
	            public boolean onPreferenceClick(Preference preference) 
	            {
	                openAppInMarket();
	                return true;
	            }

	        });    
        }
        
        Preference uservoicePref = getPreferenceScreen().findPreference("uservoice");
        
        // Opens the feedback page with a generic view intent.
        uservoicePref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        {
            public boolean onPreferenceClick(Preference preference) 
            {
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	intent.setData(Uri.parse("https://feedback.example/"));
            	startActivity(intent);
                return true;
            }

        });
        
    }
	
	/**
	 * Shared listener for the angle unit and the four custom-constant preferences. It returns true
	 * so the new value is kept, and sets the summary to that value as text.
	 */
	public boolean onPreferenceChange(Preference preference , Object newValue) 
	{
	    preference.setSummary(newValue.toString());
	    return true;
	}
	
	private void openAppInMarket()
	{
		// Checks again at click time, so startActivity is skipped when no activity resolves the
		// store intent.
		if (isMarketInstalled()) 
		{
			startActivity(getMarketIntent());
		}
	}
	
	private boolean isMarketInstalled()
	{
		Intent intent = getMarketIntent();
		PackageManager packageManager = getPackageManager();
		
		// MATCH_DEFAULT_ONLY counts only activities that accept the default category, which are
		// the ones startActivity can launch for this implicit intent.
		List<ResolveInfo> marketList = packageManager.queryIntentActivities(intent ,
				PackageManager.MATCH_DEFAULT_ONLY);
        return !marketList.isEmpty();
	}
	
	private Intent getMarketIntent()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=de.velvatec.calc"));
		return intent;
	}
	
}
