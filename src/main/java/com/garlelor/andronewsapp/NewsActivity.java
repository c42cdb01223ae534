/*
 * Hosts the main screen: a content frame whose fragment is swapped through switchContent, with a
 * left and a right drawer fragment opened from header buttons. onCreate stores the app name and
 * screen size in the GlobalVariable singleton, sets up the drawers, starts GCM registration when
 * Play services are usable, and starts NotificationService if it is not already running. onResume
 * fills the content frame only while it is empty. It shows the article from a news-update
 * notification extra if there is one, and otherwise calls showFirstPageContent. Back pops the
 * fragment back stack while it holds more than one entry, and otherwise asks before finishing. The
 * find*Client methods return a share intent pinned to the first installed package matching a
 * prefix list, or null.
 */
package com.garlelor.andronewsapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlelor.andronewsapp.fragment.LeftNavigationDrawerFragment;
import com.garlelor.andronewsapp.fragment.NewHomePageFragment;
import com.garlelor.andronewsapp.fragment.NewsCategoriesFragment;
import com.garlelor.andronewsapp.fragment.NewsDetailFragment;
import com.garlelor.andronewsapp.fragment.NewsNotificationFragment;
import com.garlelor.andronewsapp.fragment.RightNavigationDrawerFragment;
import com.garlelor.andronewsapp.gcm.GCMRegistrationIntentService;
import com.garlelor.andronewsapp.model.ACRACustomReport;
import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.struct.GlobalVariable;
import com.garlelor.sg_insight.controller.NotificationService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main {@link Activity} hosting the news content fragments together with the
 * left and right navigation drawers.
 */
public class NewsActivity extends FragmentActivity {

    private static final String TAG = NewsActivity.class.getName();

    /**
     * Both drawer fragments come from the layout in onCreate, after setContentView. switchContent
     * and the header buttons use them, so they are null before that point.
     */
    private LeftNavigationDrawerFragment mLeftNavigationDrawerFragment;
    private RightNavigationDrawerFragment mRightNavigationDrawerFragment;

    /**
     * onCreate restores this from saved state or defaults it, but only switchContent places a
     * fragment into the content frame; it then records that fragment here.
     */
    private Fragment mContent = null;

    /**
     * Created by loadingContent and cancelled by finishLoadingContent. Calling
     * finishLoadingContent first throws NullPointerException, because the field is still null.
     */
    private ProgressDialog mProgressDialog;

    public boolean mHeadlineFinishRetract = false;
    public boolean mPopularFinishRetract = false;
    public boolean mArticleFinishRetract = false;
    public boolean mRelatedFinishRetract = false;

    private IntentFilter downloadCompleteIntentFilter = new IntentFilter(
            DownloadManager.ACTION_DOWNLOAD_COMPLETE);

    private BroadcastReceiver downloadCompleteReceiver = null;

    public String mAppVersion = "";
    public String mAppDownloadUrl = "";
    /**
     * Built in onCreate, registered for the local "registrationComplete" broadcast in onResume and
     * unregistered in onPause, so it only reacts while the activity is in the foreground.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Request code given to the Play services error dialog; its result comes back through
     * onActivityResult, which only forwards to super.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Set when the binding in bindActivityToService completes and cleared on disconnect. It stays
     * null until then, so callers of getService must handle null.
     */
    private NotificationService mNotificationService = null;

    /**
     * The binder is cast to NotificationService.NewsBinder, so this connection only fits that
     * service.
     */
    private final ServiceConnection mNotificationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The platform calls this when a bound service is lost unexpectedly; clearing the
            // field stops getService from returning a dead instance.
            mNotificationService = null;
            Log.i(TAG, "Notification Connection Disconnected(SERVICE)");
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            NotificationService.NewsBinder s = (NotificationService.NewsBinder) service;
            mNotificationService = s.getService();
            Log.i(TAG, "Notification Connection Connected(SERVICE)");
        }
    };

    /**
     * The platform creates activities through this no-argument constructor.
     */
    public NewsActivity() {
    }

    /**
     * The argument is ignored; the object is built the same way as with the no-argument
     * constructor.
     */
    public NewsActivity(Activity prevActivity) {
    }

    /**
     * Returns the bound NotificationService, or null while unbound or disconnected.
     */
    public NotificationService getService() {
        return mNotificationService;
    }


    /**
     * Scans the running-service list without a size cap (Integer.MAX_VALUE) and compares fully
     * qualified class names. It returns true on the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i(TAG, serviceClass.getName() + " is Running(SERVICE)");
                return true;
            }
        }
        Log.i(TAG, serviceClass.getName() + " is Not Running(SERVICE)");
        return false;
    }

    /**
     * Only NotificationService is handled; for any other class the intent is built and nothing
     * happens. BIND_AUTO_CREATE creates the service if needed, and the bind result is only logged.
     */
    public void bindActivityToService(Class<?> serviceClass) {
        Intent service = new Intent(this, serviceClass);

        if (serviceClass == NotificationService.class && mNotificationServiceConnection != null) {
            boolean serviceStatus = bindService(service,
                    mNotificationServiceConnection,
                    Context.BIND_AUTO_CREATE);
            Log.e(TAG, "Service Bind Status :" + serviceStatus);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // On API levels above 9 the thread policy is replaced with one that permits everything, so
        // StrictMode does not flag disk or network work on the main thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        super.onCreate(savedInstanceState);

        // The name must be stored before the Runnable below reads it back from GlobalVariable.
        final String appNameString = getString(R.string.app_name);

        GlobalVariable.getInstance().setAppName(appNameString);
        if (savedInstanceState != null) {
            // Restore last state for checked position.
            mContent = getSupportFragmentManager().getFragment(
                    savedInstanceState, "mContent");
        }
        // Default used when no fragment was restored; it is not added to the content frame here.
        if (mContent == null) {
            mContent = new NewsCategoriesFragment("78");
        }
        // Must run before findFragmentById and findViewById, which return null until the layout is
        // inflated.
        setContentView(R.layout.content_main);

        mLeftNavigationDrawerFragment = (LeftNavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.left_navigation_drawer);
        mRightNavigationDrawerFragment = (RightNavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.right_navigation_drawer);
        // Both drawers are attached to the same drawer_layout, each under its own fragment id.
        mLeftNavigationDrawerFragment.setUp(R.id.left_navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        mRightNavigationDrawerFragment.setUp(R.id.right_navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));


        final ImageButton leftMenuButton = (ImageButton) findViewById(R.id.leftMenuButton);
        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mLeftNavigationDrawerFragment.openDrawer();
            }
        });

        // onCreate already runs on the UI thread, so runOnUiThread executes this Runnable at once
        // instead of posting it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ImageButton logoButton = (ImageButton) findViewById(R.id.logo);
                // Only when the app name equals "KP-PRESS" does the logo get weight 1.0, full
                // parent height and FIT_XY scaling, so it stretches to fill the space. For any
                // other name the logo keeps its layout parameters.
                if (GlobalVariable.getInstance().getAppName().compareTo("KP-PRESS") == 0) {
                    LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    logoButton.setLayoutParams(logoParams);
                    logoButton.setScaleType(ImageView.ScaleType.FIT_XY);
                    logoButton.requestLayout();
                }
            }
        });

        final ImageButton rightMenuButton = (ImageButton) findViewById(R.id.rightMenuButton);
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mRightNavigationDrawerFragment.openDrawer();
            }
        });

        // Pixel dimensions of the default display are stored globally so other code can size views
        // without a context.
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int height = displaymetrics.heightPixels;
        final int width = displaymetrics.widthPixels;
        GlobalVariable.getInstance().setScreenHeight(height);
        GlobalVariable.getInstance().setScreenWidth(width);

        Log.d(TAG, String.valueOf(GlobalVariable.getInstance()
                .getScreenHeight()));
        Log.d(TAG, String.valueOf(GlobalVariable.getInstance()
                .getScreenWidth()));

        // Reads the "sentTokenToServer" preference, with false when it is absent, and only logs
        // the matching success or error string.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean("sentTokenToServer", false);

                if (sentToken) {
                    Log.d(TAG, getString(R.string.gcm_send_message));
                } else {
                    Log.e(TAG, getString(R.string.token_error_message));
                }
            }
        };


        // When checkPlayServices returns false it has already shown a dialog or called finish, and
        // GCM registration is skipped for this launch.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, GCMRegistrationIntentService.class);
            startService(intent);
        }
        // Skipping the start when the service is running avoids sending it another start command.
        if (!isMyServiceRunning(NotificationService.class)) {
            Intent service = new Intent(this, NotificationService.class);
            startService(service);
        }
        // Lifecycle breadcrumbs are added to the custom report so a crash report shows the call
        // sequence.
        ACRACustomReport.getInstance().addToReport(TAG, "onCreate Called");
    }

    @Override
    public void onStart() {
        super.onStart();
        ACRACustomReport.getInstance().addToReport(TAG, "onStart Called");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The content is chosen once; coming back to the activity keeps the screen it shows.
        boolean hasContent = getSupportFragmentManager().findFragmentById(R.id.content_frame) != null;
        // The notification path applies only while the frame is empty, so returning to the
        // activity does not push the same article again.
        if (!hasContent && getIntent().hasExtra("NEWS_UPDATE_NOTIFICATION")) {
            // get the data extra from intent and extract content, parse into article

            ArticleStruct newsUpdate = new ArticleStruct();

            try {

                // If this throws JSONException, newsUpdate keeps its default state and those
                // defaults still become the fragment arguments below.
                JSONObject jo = new JSONObject(getIntent().getStringExtra("NEWS_UPDATE_NOTIFICATION"));
                newsUpdate.fromJSONObject(jo);

            } catch (JSONException e) {

                e.printStackTrace();
            }


            NewsDetailFragment newContent = new NewsDetailFragment();
            Bundle args = new Bundle();
            // NewsDetailFragment receives its category and article id as strings under these two
            // keys.
            args.putString("articleCatId", String.valueOf(newsUpdate.getCatId()));
            args.putString("articleId", String.valueOf(newsUpdate.getId()));
            newContent.setArguments(args);

            // Passing false also closes the left drawer.
            switchContent(newContent, NewsDetailFragment.TAG, false);
        } else if (!hasContent) {
            showFirstPageContent();
        }
        // Registered on every resume, paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        ACRACustomReport.getInstance().addToReport(TAG, "onResume Called");
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        ACRACustomReport.getInstance().addToReport(TAG, "onPause Called");
    }

    @Override
    public void onStop() {
        super.onStop();
        ACRACustomReport.getInstance().addToReport(TAG, "onStop Called");
    }

    @Override
    public void finish() {
        super.finish();
        ACRACustomReport.getInstance().addToReport(TAG, "onFinish Called");
    }

    @Override
    public void onBackPressed() {
        // switchContent puts every fragment on the back stack, the first one included. Popping the
        // last entry would leave the frame empty, so one entry is the point to ask instead. For
        // example, home then detail gives 2 entries and Back returns to home; a second Back finds
        // 1 entry and shows the dialog.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            Log.i(TAG, "popping backstack");
            getSupportFragmentManager().popBackStack();
        } else {
            Log.i(TAG, "nothing on backstack, calling super");
            // Yes calls the overridden finish, and No passes a null listener, so the dialog is
            // just dismissed.
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.really_quit)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton(R.string.no, null).show();
        }
        // Logged on both branches, after the pop or the dialog is started.
        ACRACustomReport.getInstance().addToReport(TAG, "onBackPressed Called");
    }


    /**
     * Returns true only when Play services report SUCCESS.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A user-resolvable error shows the Play services dialog with
            // PLAY_SERVICES_RESOLUTION_REQUEST. Otherwise the activity finishes. Both cases return
            // false.
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.d(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the "article" extra. If the JSONObject constructor throws, for a missing extra or
     * malformed text, articleResult stays null and the home page is shown. Once the text parses,
     * articleResult is already non-null, so the notification fragment is used even if
     * fromJSONObject then fails partway.
     */
    public void showFirstPageContent() {

        String message = getIntent().getStringExtra("article");

        JSONObject jo;
        ArticleStruct articleResult = null;
        try {
            jo = new JSONObject(message);
            articleResult = new ArticleStruct();
            articleResult.fromJSONObject(jo);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (articleResult != null) {

            // Passing true leaves the left drawer as it is.
            Fragment newContent = new NewsNotificationFragment(articleResult);
            switchContent(newContent, NewsNotificationFragment.TAG, true);
        } else {
            Fragment newContent = new NewHomePageFragment();
            switchContent(newContent, NewHomePageFragment.TAG, false);
        }

    }

    /**
     * Replaces the content frame and adds the change to the back stack under the same tag. The
     * drawer closes unless hasSubCategories is true. commit is asynchronous, so the fragment
     * attaches after this returns, and committing after state is saved throws
     * IllegalStateException.
     */
    public void switchContent(final Fragment fragment, final String tag, final boolean hasSubCategories) {
        mContent = fragment;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, mContent,
                        tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(tag).commit();

        if (!hasSubCategories) {
            mLeftNavigationDrawerFragment.closeDrawer();
        }
    }

    /**
     * Builds a non-cancelable dialog on the application context and stores it for
     * finishLoadingContent; show is not called here.
     */
    public void loadingContent() {
        mProgressDialog = new ProgressDialog(getApplicationContext());
        mProgressDialog.setTitle("Loading Article");
        mProgressDialog.setMessage("Loading. Please wait...");
        mProgressDialog.setCancelable(false);
    }

    public void finishLoadingContent() {
        mProgressDialog.cancel();
    }

    /**
     * Find the twitter client
     *
     * @return Intent for the twitter client
     */
    public Intent findTwitterClient() {
        // Prefixes are tried in array order, and for each one the installed list is scanned. The
        // first prefix with any startsWith match wins, even if a later prefix appears earlier in
        // the list.
        final String[] twitterApps = {
                // package name
                "com.twitter.android",
                "com.twidroid",
                "com.handmark.tweetcaster",
                "com.thedeck.android"
        };
        // This query intent has a MIME type but no action, so the lookup lists activities whose
        // filters accept text/plain. The same intent is returned with only the package added, so
        // the caller must set the action and extras.
        Intent tweetIntent = new Intent();
        tweetIntent.setType("text/plain");
        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < twitterApps.length; i++) {
            for (ResolveInfo resInfo : list) {
                String p = resInfo.activityInfo.packageName;
                if (p != null && p.startsWith(twitterApps[i])) {
                    tweetIntent.setPackage(p);
                    return tweetIntent;
                }
            }
        }
        return null;
    }

    /**
     * Find the Facebook Client application
     *
     * @return {@link Intent} for Facebook Client
     */
    public Intent findFacebookClient() {
        // Same prefix search as findTwitterClient, with a single prefix.
        final String[] facebookApps = {
                // package name
                "com.facebook.katana",
        };
        Intent facebookIntent = new Intent();
        facebookIntent.setType("text/plain");

        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(facebookIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < facebookApps.length; i++) {
            for (ResolveInfo resInfo : list) {
                String p = resInfo.activityInfo.packageName;
                if (p != null && p.startsWith(facebookApps[i])) {
                    facebookIntent.setPackage(p);
                    return facebookIntent;
                }
            }
        }
        return null;
    }

    /**
     * Find the Line Client application
     *
     * @return {@link Intent} for Line Client
     */
    public Intent findLineClient() {
        // Same prefix search, single prefix, with a text/plain query intent returned without
        // action or extras.
        final String[] lineApps = {
                // package name
                "jp.naver.line.android",
        };
        Intent lineIntent = new Intent();
        lineIntent.setType("text/plain");

        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(lineIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < lineApps.length; i++) {
            for (ResolveInfo resInfo : list) {
                String p = resInfo.activityInfo.packageName;
                if (p != null && p.startsWith(lineApps[i])) {
                    lineIntent.setPackage(p);
                    return lineIntent;
                }
            }
        }
        return null;
    }

    /**
     * Find the Whatsapp Client application
     *
     * @return {@link Intent} for Whatsapp Client
     */
    public Intent findWhatsappClient() {
        // Same prefix search and return contract as the other text/plain finders.
        final String[] whatsappApps = {
                // package name
                "com.whatsapp",
        };
        Intent whatsappIntent = new Intent();
        whatsappIntent.setType("text/plain");

        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(whatsappIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < whatsappApps.length; i++) {
            for (ResolveInfo resInfo : list) {
                String p = resInfo.activityInfo.packageName;
                if (p != null && p.startsWith(whatsappApps[i])) {
                    whatsappIntent.setPackage(p);
                    return whatsappIntent;
                }
            }
        }
        return null;
    }

    /**
     * Find the BBM Client application
     *
     * @return {@link Intent} for BBM Client
     */
    public Intent findBBMClient() {
        // Same prefix search and return contract as the other text/plain finders; null when no
        // package matches.
        final String[] bbmApps = {
                // package name
                "com.bbm",
        };
        Intent bbmIntent = new Intent();
        bbmIntent.setType("text/plain");

        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(bbmIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < bbmApps.length; i++) {
            for (ResolveInfo resInfo : list) {
                String p = resInfo.activityInfo.packageName;
                if (p != null && p.startsWith(bbmApps[i])) {
                    bbmIntent.setPackage(p);
                    return bbmIntent;
                }
            }
        }
        return null;
    }

    /**
     * Find the GMail application.
     *
     * @return {@link Intent} for GMail application.
     */
    public Intent findGMailClient() {
        final String[] gmailApps = {
                // package name
                "com.google.mail",
                "com.google.android.gm"
        };
        // A SENDTO intent with an empty mailto address lists apps that handle mail. The first
        // prefix in array order with a match is used, and the returned intent keeps the SENDTO
        // action and mailto data.
        Intent gmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "", null));

        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(gmailIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < gmailApps.length; i++) {
            for (ResolveInfo resInfo : list) {
                String p = resInfo.activityInfo.packageName;
                if (p != null && p.startsWith(gmailApps[i])) {
                    gmailIntent.setPackage(p);
                    return gmailIntent;
                }
            }
        }
        return null;
    }

    /**
     * Find the Yahoo Mail application.
     *
     * @return {@link Intent} for Yahoo Mail application.
     */
    public Intent findYMailClient() {
        final String[] ymailApps = {
                // package name
                "com.yahoo.mobile.client.android.mail",
        };
        // Same mailto query as findGMailClient, with a single prefix.
        Intent ymailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "", null));

        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(ymailIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < ymailApps.length; i++) {
            for (ResolveInfo resInfo : list) {
                String p = resInfo.activityInfo.packageName;
                if (p != null && p.startsWith(ymailApps[i])) {
                    ymailIntent.setPackage(p);
                    return ymailIntent;
                }
            }
        }
        return null;
    }

    public Intent findPathClient() {
        final String[] pathApps = {
                // package name
                "com.path",
        };
        Intent pathIntent = new Intent();
        // Queries for image/jpeg handlers rather than text/plain.
        pathIntent.setType("image/jpeg");

        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(pathIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < pathApps.length; i++) {
            for (ResolveInfo resInfo : list) {
                String p = resInfo.activityInfo.packageName;
                // Every package name scanned is logged while the prefix is searched.
                Log.d(TAG, p);
                if (p != null && p.startsWith(pathApps[i])) {
                    pathIntent.setPackage(p);
                    return pathIntent;
                }
            }
        }
        return null;
    }

}
