/*
 * Sets up, once per process before any activity is created, the shared services the screens rely
 * on: ACRA crash reporting, whose reporter is handed to ACRACustomReport; the CommonUtilities
 * singleton with its context, preferences, editor and analytics tracker; and the global
 * ImageLoader with its default configuration.
 */
package com.garlelor.andronewsapp;

import android.app.Application;

import com.garlelor.andronewsapp.model.ACRACustomReport;
import com.garlelor.andronewsapp.model.CommonUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts what every screen needs before the first one shows: crash reports, preferences,
 * analytics and the image loader.
 */
@ReportsCrashes
public class NewsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        // getErrorReporter is read only after ACRA.init, so the reporter handed over is the
        // initialised one.
        ACRACustomReport.getInstance().setErrorReporter(ACRA.getErrorReporter());

        CommonUtilities.getInstance().setContext(getApplicationContext());
        CommonUtilities.getInstance().initSharedPreferences();
        CommonUtilities.getInstance().initSharedPreferenceEditor();
        CommonUtilities.getInstance().initAnalyticsTracker(this);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
