package com.garlelor.andronewsapp.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = GCMInstanceIDListenerService.class.getCanonicalName();

    /**
     * Called if InstanceID token is updated. This call is initiated by the
     * InstanceID provider.
     */
    @Override
    public void onTokenRefresh() {
        // Run the registration service again for the new token.
        Intent mIntentService = new Intent(this, GCMRegistrationIntentService.class);
        startService(mIntentService);
    }
}
