/*
 * Process-wide singleton holding the application Context, the default SharedPreferences with one
 * shared Editor, and a Google Analytics Tracker. The tracker has exception reporting,
 * advertising-id collection and automatic activity tracking turned off. Setup order matters: call
 * setContext before initSharedPreferences or the single-argument initAnalyticsTracker. Call
 * initSharedPreferences before initSharedPreferenceEditor. Call one initAnalyticsTracker before
 * any send or setTrackerInfo call, because those use fields that stay null until then.
 */
package com.garlelor.andronewsapp.model;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.garlelor.andronewsapp.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class CommonUtilities {

    private static CommonUtilities                mInstance          = null;
    public static final String DEBUG_MODE = "debug_mode";
    private Context                               mContext           = null;
    private SharedPreferences                     mSharedPreferences = null;
    /**
     * Created once and reused, so edits from different callers share one pending change set until
     * one of them commits or applies it.
     */
    private SharedPreferences.Editor              mSharedPreferenceEditor = null;

    private GoogleAnalytics                       mAnalytics         = null;
    private Tracker                               mTracker           = null;

    /**
     * Created lazily on the first call; the instance then lasts for the whole process.
     */
    public static CommonUtilities getInstance() {
        if( mInstance == null ) {
            mInstance = new CommonUtilities();
        }

        return mInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext( Context applicationContext ) {
        mContext = applicationContext;
    }

    /**
     * Loads preferences only once; later calls keep the existing instance, including one injected
     * through setSharedPreferences.
     */
    public void initSharedPreferences() {
        if( mSharedPreferences == null ) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences( getContext() );
        }
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    public void setSharedPreferences( SharedPreferences preferences ) {
        mSharedPreferences = preferences;
    }

    public void initSharedPreferenceEditor() {
        if( mSharedPreferenceEditor == null ) {
            mSharedPreferenceEditor = getSharedPreferences().edit();
        }
    }

    public SharedPreferences.Editor getSharedPreferenceEditor() {
        return mSharedPreferenceEditor;
    }

    public void setSharedPreferenceEditor(SharedPreferences.Editor preferenceEditor) {
        mSharedPreferenceEditor = preferenceEditor;
    }

    public Tracker getAnalyticsTracker() {
        return mTracker;
    }

    /**
     * Builds one event hit from the four values and sends it through the shared tracker. Hits are
     * queued and leave with the next local dispatch.
     */
    public void sendAnalyticsTrackerEvent( String category, String label, String action, long value ) {
        HitBuilders.EventBuilder trackerEventBuild = new HitBuilders.EventBuilder();
        trackerEventBuild.setCategory( category );
        trackerEventBuild.setLabel( label );
        trackerEventBuild.setAction( action );
        trackerEventBuild.setValue( value );

        mTracker.send(trackerEventBuild.build());
    }

    public void sendAnalyticsTrackerScreen( String screenName ) {
        HitBuilders.ScreenViewBuilder trackerScreenViewBuild = new HitBuilders.ScreenViewBuilder();
        // The screen name is set on the tracker itself, so it stays attached to later hits until
        // it is changed.
        mTracker.setScreenName( screenName );
        mTracker.send(trackerScreenViewBuild.build());
    }

    /**
     * Overrides the values set during initialization. It needs initAnalyticsTracker to have run
     * first, because mTracker is null until then.
     */
    public void setTrackerInfo( String appName, String clientId, String appVersion ){
        mTracker.setAppName( appName );
        mTracker.setClientId( clientId );
        mTracker.setAppVersion( appVersion );
    }

    public void initAnalyticsTracker( Application app ) {
        mAnalytics = GoogleAnalytics.getInstance( app );

        // Hits are really sent (no dry run)
        mAnalytics.setDryRun( false );

        // Set dispatch period
        mAnalytics.setLocalDispatchPeriod( 1800 );

        // set UA-TRACKING-ID
        String mUATrackingId     =  "UA-XXXXXXXX-X";

        // Each call creates a new tracker and replaces the previous one, so settings made on the
        // old tracker do not carry over.
        mTracker = mAnalytics.newTracker( mUATrackingId );

        String mAppName          = getContext().getString( R.string.app_name );

        mTracker.setAppName( mAppName );

        // Fallback that is kept when the package manager cannot find this package.
        String mAppVersion       = "unknown";
        try {
            mAppVersion          = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0 ).versionName;
        } catch ( PackageManager.NameNotFoundException nnfe ) {
            nnfe.printStackTrace();
        }

        mTracker.setAppVersion( mAppVersion );

        //Disabling uncaught exception reporing
        mTracker.enableExceptionReporting( false );

        // Disabling advertising features
        mTracker.enableAdvertisingIdCollection( false );

        // Disabling Activity Tracking
        mTracker.enableAutoActivityTracking( false );
    }

    /**
     * Variant where the caller supplies the name, client id and version. Unlike the other
     * overload, it sets a client id and reads nothing from the stored Context.
     */
    public void initAnalyticsTracker( Application app, String appName, String appId, String appVersion){
        mAnalytics = GoogleAnalytics.getInstance( app );

        // Hits are really sent (no dry run)
        mAnalytics.setDryRun( false );

        // Set dispatch period
        mAnalytics.setLocalDispatchPeriod( 1800 );

        // set UA-TRACKING-ID
        String mUATrackingId     =  "UA-XXXXXXXX-X";

        mTracker = mAnalytics.newTracker( mUATrackingId );

        //Disabling uncaught exception reporing
        mTracker.enableExceptionReporting( false );

        // Disabling advertising features
        mTracker.enableAdvertisingIdCollection( false );

        // Disabling Activity Tracking
        mTracker.enableAutoActivityTracking( false );

        mTracker.setAppName( appName );
        mTracker.setClientId( appId );
        mTracker.setAppVersion( appVersion );
    }

}
