/*
 * Stand-in for the SocialAuth Android adapter (org.brickred.socialauth.android), a sign-in
 * service that is not rebuilt here: a plain adapter with the members the app calls. authorize
 * signs the provider in at once and tells the listener; signOut signs it out.
 */
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SocialAuthAdapter {

    public enum Provider {
        FACEBOOK, TWITTER, LINKEDIN, MYSPACE, YAHOO, GOOGLE, SALESFORCE, FOURSQUARE, GOOGLEPLUS, YAMMER,
        RUNKEEPER, FLICKR, INSTAGRAM;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    private final DialogListener mListener;
    private final Map<Provider, String> mCallbacks = new HashMap<Provider, String>();
    private final Set<String> mSignedIn = new HashSet<String>();

    public SocialAuthAdapter(DialogListener listener) {
        mListener = listener;
    }

    public void addCallBack(Provider provider, String callBack) {
        mCallbacks.put(provider, callBack);
    }

    public void authorize(Context context, Provider provider) {
        mSignedIn.add(provider.toString());
        Bundle values = new Bundle();
        values.putString("provider", provider.toString());
        mListener.onComplete(values);
    }

    public boolean signOut(Context context, String providerName) {
        return mSignedIn.remove(providerName);
    }
}
