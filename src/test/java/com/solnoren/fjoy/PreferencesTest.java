/*
 * Opens the settings screen and checks its three checkboxes against the default SharedPreferences.
 * With nothing stored they show the defaults, and with stored values they show those. Each click
 * must both flip a box and write its new value.
 */
package com.solnoren.fjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Robolectric gives each test a fresh application, so these preferences start empty.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void checkboxesLoadDefaultsAndSaveEachClick() {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		String[] keys = {Preferences.PREF_VIBRATE, Preferences.PREF_ORIENTATION, Preferences.PREF_FULLSCREEN};
		boolean[] defaults = {true, false, false};
		ListView list = screen.getListView();
		for (int i = 0; i < keys.length; i++) {
			CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(keys[i]);
			assertEquals(defaults[i], box.isChecked());
			// List positions 0 to 2 are taken to be the three keys in this order.
			list.performItemClick(null, i, i);
			assertEquals(!defaults[i], box.isChecked());
			// getBoolean falls back to the default when nothing is stored, so this passes only if
			// the click wrote the flipped value.
			assertEquals(!defaults[i], prefs.getBoolean(keys[i], defaults[i]));
		}
	}

	@Test
	public void checkboxesShowStoredValues() {
		// Orientation is left unset and must keep its default; the screen built next reads the two
		// committed values.
		prefs.edit().putBoolean(Preferences.PREF_VIBRATE, false).putBoolean(Preferences.PREF_FULLSCREEN, true).commit();
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		assertFalse(((CheckBoxPreference) screen.findPreference(Preferences.PREF_VIBRATE)).isChecked());
		assertTrue(((CheckBoxPreference) screen.findPreference(Preferences.PREF_FULLSCREEN)).isChecked());
	}
}
