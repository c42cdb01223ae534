/*
 * Shows the splash layout and initializes the CommonUtilities preference singleton with the
 * application context. It saves the installed version name under pref_key_app_version. After a
 * fixed delay it starts NewsActivity in a fresh task and finishes itself.
 */
package com.garlelor.andronewsapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.garlelor.andronewsapp.model.CommonUtilities;

/**
 * Splash activity that shows a splash screen, stores the app version
 * and then starts the {@link NewsActivity}.
 */
public class SplashActivity extends Activity {

    private static final String TAG = SplashActivity.class.getCanonicalName();

    // Set the duration of the splash screen
    private final int SPLASH_DISPLAY_LENGTH = 3000;

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.splash_screen);

        CommonUtilities.getInstance().setContext(getApplicationContext());
        CommonUtilities.getInstance().initSharedPreferences();
        CommonUtilities.getInstance().initSharedPreferenceEditor();

        // Stays null if the package lookup fails; putString with a null value removes the key
        // instead of storing a value.
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final SharedPreferences.Editor sharedPreferencesEditor = CommonUtilities.getInstance().getSharedPreferenceEditor();
        sharedPreferencesEditor.putString(getString(R.string.pref_key_app_version), versionName);
        // apply writes the preference asynchronously, so the UI thread is not blocked.
        sharedPreferencesEditor.apply();

        // Created on the main thread, so the Runnable runs there once the 3000 ms delay has
        // passed.
        final Handler backgroundHandler = new Handler();
        backgroundHandler.postDelayed(new Runnable() {

                                          @Override
                                          public void run() {
                                              // Create an Intent that will start the NewsActivity.
                                              final Intent mainIntent = new Intent(getApplicationContext(), NewsActivity.class);
                                              // CLEAR_TASK together with NEW_TASK makes
                                              // NewsActivity the root of a cleared task, so Back
                                              // cannot return to the splash.
                                              mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                              mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                              startActivity(mainIntent);
                                              finish();
                                          }
                                      }, SPLASH_DISPLAY_LENGTH
        );
    }


}
