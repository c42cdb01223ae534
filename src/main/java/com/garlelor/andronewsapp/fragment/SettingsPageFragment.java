/*
 * Settings screen built from the preference_layout XML; it also shows the stored app version as
 * the summary of the app-version entry.
 */
package com.garlelor.andronewsapp.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import com.garlelor.andronewsapp.R;
import com.github.machinarius.preferencefragment.PreferenceFragment;

public class SettingsPageFragment extends PreferenceFragment {

    public static final String TAG = SettingsPageFragment.class.getCanonicalName();

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        addPreferencesFromResource( R.xml.preference_layout );
    }

    @Override
    public ListView getListView() {
        // Runs on every list request, so the version summary is refreshed from shared preferences
        // each time. When no version is stored, the resource summary string is shown instead.
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        String prefsAppVersion = sharedPreferences.getString( getString( R.string.pref_key_app_version ), getString( R.string.pref_summary_app_version ) );

        getPreferenceScreen().findPreference( getString( R.string.pref_key_app_version ) ).setSummary( prefsAppVersion );

        return super.getListView();
    }
}
