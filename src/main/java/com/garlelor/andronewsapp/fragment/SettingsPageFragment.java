package com.garlelor.andronewsapp.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import com.garlelor.andronewsapp.R;
import com.github.machinarius.preferencefragment.PreferenceFragment;

public class SettingsPageFragment extends PreferenceFragment {

    public static final String TAG = SettingsPageFragment.class.getCanonicalName();

    @Override
    public void onCreate( Bundle paramBundle ) {
        super.onCreate( paramBundle );
        addPreferencesFromResource( R.xml.preference_layout );
    }

    @Override
    public ListView getListView() {
        SharedPreferences      mSharedPreferences   = null;
        String                 mPrefsAppVersion     = "";

        mSharedPreferences   = getPreferenceManager().getSharedPreferences();
        mPrefsAppVersion     = mSharedPreferences.getString( getString( R.string.pref_key_app_version ), getString( R.string.pref_summary_app_version ) );

        getPreferenceScreen().findPreference( getString( R.string.pref_key_app_version ) ).setSummary( mPrefsAppVersion );

        return super.getListView();
    }
}
