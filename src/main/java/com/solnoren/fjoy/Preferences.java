/*
 * Shows a preference screen loaded from an XML resource and keeps three checkbox settings in the
 * default shared preferences. Each checkbox is first set from its stored value, then its click
 * listener writes the new checked state back with a synchronous commit. The orientation checkbox
 * is only wired up on Gingerbread MR1 and later.
 */
package com.solnoren.fjoy;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity{
	/**
	 * These keys must match the preference keys in R.xml.preferences, because findPreference looks
	 * each checkbox up by key and the same string names its stored value.
	 */
	public static final String PREF_VIBRATE = "pref_vibrate";
	public static final String PREF_ORIENTATION = "pref_orientation";
	public static final String PREF_FULLSCREEN = "pref_fullscreen";
	private SharedPreferences sharedPreferences;
	private CheckBoxPreference vibratePref;
	private CheckBoxPreference orientationPref;
	private CheckBoxPreference fullScreenPref;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	
		vibratePref = (CheckBoxPreference)findPreference(PREF_VIBRATE);
		// Vibration defaults to on when nothing is stored yet, while orientation and full screen
		// default to off.
		vibratePref.setChecked(sharedPreferences.getBoolean(PREF_VIBRATE, true));
		vibratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// The checkbox has already toggled when this listener runs, so isChecked gives the
				// new value; returning true marks the click as handled.
				editor.putBoolean(PREF_VIBRATE, vibratePref.isChecked());
				editor.commit();		
				return true;
			}
		});
		
		// On older releases orientationPref stays null and this screen stores nothing for the
		// orientation setting.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
			orientationPref = (CheckBoxPreference)findPreference(PREF_ORIENTATION);
			orientationPref.setChecked(sharedPreferences.getBoolean(PREF_ORIENTATION, false));
			orientationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean(PREF_ORIENTATION, orientationPref.isChecked());
					editor.commit();		
					return true;
				}
			});
		}	
		
		fullScreenPref = (CheckBoxPreference)findPreference(PREF_FULLSCREEN);
		fullScreenPref.setChecked(sharedPreferences.getBoolean(PREF_FULLSCREEN, false));
		fullScreenPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(PREF_FULLSCREEN, fullScreenPref.isChecked());
				editor.commit();		
				return true;
			}
		});
	}
}
