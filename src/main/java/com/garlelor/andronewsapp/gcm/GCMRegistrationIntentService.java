/*
 * Runs on IntentService's worker thread. It requests a push token for the sender id in resources
 * and sends it URL-encoded as regId in a GET to the registration endpoint. The send counts as done
 * only when the reply contains the success marker.
 */
package com.garlelor.andronewsapp.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.config.DataSource;
import com.garlelor.andronewsapp.utils.HttpHandler;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets this install's push token and sends it to the app server; stores whether that worked
 * under "sentTokenToServer" and broadcasts "registrationComplete" locally.
 */
public class GCMRegistrationIntentService extends IntentService {

    private static final String TAG = GCMRegistrationIntentService.class.getCanonicalName();

    public GCMRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean sentToken = false;
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id), "GCM", null);
            String result = new HttpHandler().execute(DataSource._REGISTER_USER_GCM + "?regId=" + Uri.encode(token), "GET", "");
            // HttpHandler returns error text rather than throwing, so a failed request simply
            // lacks the marker and leaves sentToken false.
            sentToken = result.contains("\"success\":1");
        } catch (IOException e) {
            Log.e(TAG, "Failed to get the token", e);
        }
        // Also runs after a failure, so the stored flag is reset to false and the broadcast still
        // goes out.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sentTokenToServer", sentToken).apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }
}
