package com.syririo.logger.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.syririo.logger.R;
import com.syririo.logger.data.AppPrefs;

/**
 * Edits the default shared preferences that AppPrefs reads. LogActivity applies the changes when
 * this screen closes (request 12), whatever its result.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fixed preferences come from XML. The band switches are added after them, so they are
        // listed last.
        addPreferencesFromResource(R.xml.preferences);
        // One switch per band, keyed by the label itself and on by default, as
        // AppPrefs.getActiveBands reads them. The category is attached first, so each switch
        // added to it reads its stored value.
        PreferenceCategory bandCategory = new PreferenceCategory(this);
        bandCategory.setTitle(R.string.pref_cat_bands);
        getPreferenceScreen().addPreference(bandCategory);
        // Each label is used as a preference key. Two equal labels would share one stored value.
        for (String band : AppPrefs.getInstance(getApplicationContext()).wavelengthLabels) {
            CheckBoxPreference bandPreference = new CheckBoxPreference(this);
            bandPreference.setKey(band);
            bandPreference.setTitle(band);
            bandPreference.setDefaultValue(true);
            bandCategory.addPreference(bandPreference);
        }
    }
}
