/*
 * A started, bindable Android service that keeps user settings in the default shared preferences
 * and checks for new news articles on a repeating alarm. onCreate loads the preferences and may
 * start the service itself. onStartCommand then arms the alarm when sync is enabled. Each alarm
 * broadcast reaches CheckNewsUpdateAlarmReceiver, which gives CategoryArticlesCheck the current
 * category ids and the stored last-check date and time. It posts one notification per returned
 * article and stores the first article's publish date and time as the new last check. Bound
 * clients reach the service instance through NewsBinder and register INewsListener callbacks in a
 * shared list.
 */
package com.garlelor.sg_insight.controller;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.database.Categories;
import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.struct.GlobalVariable;
import com.garlelor.andronewsapp.sync.CategoryArticlesCheck;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationService extends Service {

    private static final String TAG = NotificationService.class.getCanonicalName();
    /**
     * The action string is shared by mAlarmIntent and the receiver's IntentFilter, so alarm
     * broadcasts reach only CheckNewsUpdateAlarmReceiver.
     */
    private static final String CHECK_NEWS_UPDATE_ALARM = TAG + ".notification";
    /**
     * A string resource id is used as the notification id, so onDestroy cancels the same slot that
     * showNotification posts to.
     */
    private int NOTIFICATION = R.string.news_notification;

    /**
     * Built once in onCreate with request code 0 and FLAG_UPDATE_CURRENT, so every later cancel
     * and setRepeating call refers to the same alarm.
     */
    private PendingIntent mPAlarmIntent;

    private final IBinder mBinder = new NewsBinder();
    /**
     * Listeners are kept in insertion order. A listener added twice is stored twice, and each
     * removeListener call drops one copy.
     */
    private List<INewsListener> mListeners = new ArrayList<INewsListener>();
    private NotificationManager mNM = null;
    private SharedPreferences mSP = null;
    /**
     * One editor is shared by all setters. Each setter commits at once, so its return value
     * reports whether that write reached storage.
     */
    private SharedPreferences.Editor mSPE = null;
    private Intent mAlarmIntent = new Intent(CHECK_NEWS_UPDATE_ALARM);
    private BroadcastReceiver mAlarmReceiver = null;


    /**
     * =========================================================================
     * General
     * =========================================================================
     */
    public interface INewsListener {
        void onNewsNotconnected();

        void onNewsConnected();

        void onNewsNeedUpdate();
    }

    public class NewsBinder extends Binder {
        public NotificationService getService() {
            return NotificationService.this;
        }
    }

    public void addListener(INewsListener l) {
        if (mListeners.add(l))
            Log.i(TAG, "Success to add Listener.");
        else
            Log.e(TAG, "Failed to add Listener, some function will not work!!!");
    }

    public void removeListener(INewsListener l) {
        // List.remove returns false when the listener is not present, which takes the error
        // branch.
        if (mListeners.remove(l))
            Log.i(TAG, "Success to remove Listener.");
        else
            Log.e(TAG, "Failed to remove Listener.");
    }

    public boolean setAutoReconnect(boolean autoReconnect) {
        mSPE.putBoolean(getApplication().getString(R.string.pref_key_autoReconnect), autoReconnect);
        // commit is synchronous and returns false if the preference write fails.
        return mSPE.commit();
    }

    public boolean getAutoReconnect() {
        boolean autoReconnect = true;

        // A missing key means true, so auto reconnect is on until it is explicitly set to false.
        if (mSP.contains(getApplication().getString(R.string.pref_key_autoReconnect)))
            autoReconnect = mSP.getBoolean(getApplication().getString(R.string.pref_key_autoReconnect), true);

        return autoReconnect;
    }

    /**
     * =========================================================================
     * Sync
     * =========================================================================
     */

    public boolean setNewsSync(boolean newsSync) {
        // Stored as a boolean, which getNewsSync reads back. The sync state only changes through
        // startNewsSync and stopNewsSync.
        mSPE.putBoolean(getApplication().getString(R.string.pref_key_newsSync), newsSync);
        return mSPE.commit();
    }

    public boolean getNewsSync() {
        boolean newsSync = true;

        if (mSP.contains(getApplication().getString(R.string.pref_key_newsSync)))
            newsSync = mSP.getBoolean(getApplication().getString(R.string.pref_key_newsSync), true);

        return newsSync;
    }

    public boolean setSoundNotif(boolean soundNotif) {
        mSPE.putBoolean(getApplication().getString(R.string.pref_key_soundNotif), soundNotif);
        return mSPE.commit();
    }

    public boolean getSoundNotif() {
        boolean soundNotif = true;

        if (mSP.contains(getApplication().getString(R.string.pref_key_soundNotif)))
            soundNotif = mSP.getBoolean(getApplication().getString(R.string.pref_key_soundNotif), true);

        return soundNotif;
    }

    public boolean setVibrateNotif(boolean vibrateNotif) {
        mSPE.putBoolean(getApplication().getString(R.string.pref_key_vibrateNotif), vibrateNotif);
        return mSPE.commit();
    }

    public boolean getVibrateNotif() {
        boolean vibrateNotif = true;

        if (mSP.contains(getApplication().getString(R.string.pref_key_vibrateNotif)))
            vibrateNotif = mSP.getBoolean(getApplication().getString(R.string.pref_key_vibrateNotif), true);

        return vibrateNotif;
    }

    public boolean setCheckUpdateTimeout(long checkUpdateTimeout) {
        // The interval is stored as a string of seconds, so getCheckUpdateTimeout must parse it
        // back.
        mSPE.putString(getApplication().getString(R.string.pref_key_refreshTimeLineInterval), String.valueOf(checkUpdateTimeout));
        return mSPE.commit();
    }

    public long getCheckUpdateTimeout() {
        // The default is 300 seconds. Long.parseLong throws NumberFormatException if the stored
        // string is not a whole number.
        long checkUpdateTimeout = 5 * 60;

        if (mSP.contains(getApplication().getString(R.string.pref_key_refreshTimeLineInterval)))
            checkUpdateTimeout = Long.parseLong(mSP.getString(getApplication().getString(R.string.pref_key_refreshTimeLineInterval), "" + (5 * 60)));

        return checkUpdateTimeout;
    }

    public boolean setLastCheckDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String key = getApplication().getString(R.string.pref_key_lastCheckDate);
        // Stores today's date in the same yyyy-MM-dd pattern that the getter and the parsing
        // setter use.
        mSPE.putString(key, sdf.format(new Date(System.currentTimeMillis())));
        return mSPE.commit();
    }

    public boolean setLastCheckDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Today's date is the fallback, so an unparsable input still stores a valid date rather
        // than the raw string.
        String dateString = sdf.format(new Date(System.currentTimeMillis()));

        try {
            // Parsing and then formatting again normalises the value. Text after the date part is
            // ignored by parse(String), so only the day is kept.
            dateString = sdf.format(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String key = getApplication().getString(R.string.pref_key_lastCheckDate);
        mSPE.putString(key, dateString);
        return mSPE.commit();
    }

    public String getLastCheckDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // With no stored key, today's date is returned, and the check then starts from the current
        // day.
        String lastCheckDate = sdf.format(new Date(System.currentTimeMillis()));

        String key = getApplication().getString(R.string.pref_key_lastCheckDate);

        if (mSP.contains(key))
            lastCheckDate = mSP.getString(key, lastCheckDate);

        return lastCheckDate;
    }

    public boolean setLastCheckTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.US);
        String key = getApplication().getString(R.string.pref_key_lastCheckTime);
        mSPE.putString(key, sdf.format(new Date(System.currentTimeMillis())));
        return mSPE.commit();
    }

    /**
     * Works like the date setter but with the HHmm pattern. For example, an input of "1020" is
     * stored as "1020", and an unparsable input becomes the current time.
     */
    public boolean setLastCheckTime(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.US);
        String timeString = sdf.format(new Date(System.currentTimeMillis()));

        try {
            timeString = sdf.format(sdf.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String key = getApplication().getString(R.string.pref_key_lastCheckTime);
        mSPE.putString(key, timeString);
        return mSPE.commit();
    }

    public String getLastCheckTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.US);
        // With no stored key, the current HHmm time is returned.
        String lastCheckTime = sdf.format(new Date(System.currentTimeMillis()));

        String key = getApplication().getString(R.string.pref_key_lastCheckTime);

        if (mSP.contains(key))
            lastCheckTime = mSP.getString(key, lastCheckTime);

        return lastCheckTime;
    }

    @Override
    public void onCreate() {
        // Above API 9, permitAll lifts StrictMode thread-policy penalties for this thread, so
        // blocking work on the main thread is not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        if (mNM == null)
            mNM = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (mSP == null) {
            mSP = PreferenceManager.getDefaultSharedPreferences(getApplication());
            mSPE = mSP.edit();
        }

        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent already held by the system, so an
        // alarm armed earlier can still be cancelled through this one.
        mPAlarmIntent = PendingIntent.getBroadcast(this, 0, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Starting itself puts the service in the started state, so it outlives any bound clients.
        // It also makes onStartCommand run, which arms the sync alarm.
        if (getAutoReconnect()) {
            Intent notificationServiceIntent = new Intent(this, NotificationService.class);
            startService(notificationServiceIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system restarts a sticky service, intent may be null. Here it is only logged.
        Log.i(TAG, "Received start id " + startId + ": " + intent);

        if (getNewsSync()) {
            startNewsSync();
        }

        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then arms the alarm again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        mNM.cancel(NOTIFICATION);// Cancel the notification

        // Cancels the alarm and unregisters the receiver so that no broadcast arrives after the
        // service is gone.
        stopNewsSync();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, and its getService returns this instance.
        return mBinder;
    }

    /**
     * =========================================================================
     * News Methods
     * =========================================================================
     */

    /**
     * Start/Restart for Synchronization Mode
     */
    public void startNewsSync() {
        // The null check keeps the receiver from being registered twice when sync is restarted.
        // The repeating alarm is simply replaced, because it uses the same PendingIntent.
        if (mAlarmReceiver == null) {
            mAlarmReceiver = new CheckNewsUpdateAlarmReceiver();
            registerReceiver(mAlarmReceiver, new IntentFilter(CHECK_NEWS_UPDATE_ALARM));
        }

        ((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (getCheckUpdateTimeout() * 1000), getCheckUpdateTimeout() * 1000, mPAlarmIntent);
    }

    /**
     * Stop for Synchronization Mode
     */
    public void stopNewsSync() {
        ((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE)).cancel(mPAlarmIntent);

        // The receiver is unregistered only if it was registered, so calling stop twice is
        // harmless.
        if (mAlarmReceiver != null) {
            unregisterReceiver(mAlarmReceiver);
            mAlarmReceiver = null;
        }
    }

    /**
     * Reset for Synchronization Mode
     */
    public void resetNewsSync() {
        ((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE)).cancel(mPAlarmIntent);
        ((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), getCheckUpdateTimeout() * 1000, mPAlarmIntent);
    }

    /**
     * Receive alarm
     */
    private class CheckNewsUpdateAlarmReceiver extends BroadcastReceiver {
        /**
         * These fields are overwritten for each article in the loop below. They hold only the last
         * notification's text.
         */
        private String messageTitle;
        private String messageDetail;
        private CategoryArticlesCheck cac;

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked even though the filter matches only this action, and other
            // intents are ignored.
            if (CHECK_NEWS_UPDATE_ALARM.equals(intent.getAction())) {
                Log.d(TAG, "News Update Notification started");

                cac = new CategoryArticlesCheck(context);

                // The category ids come from the GlobalVariable singleton at each alarm, so a
                // category change is picked up at the next check.
                String catIDs = GlobalVariable.getInstance().getCurrentCategoriesId();

                cac.setIds(catIDs);
                // The stored date and time limit the check to articles after the last one already
                // notified.
                cac.setLastCheckDate(getLastCheckDate());
                cac.setLastCheckTime(getLastCheckTime());

                cac.setOnDataUpdateListener(new CategoryArticlesCheck.IDataUpdated() {
                    @Override
                    public void onDataUpdate(String categoryId, int newArticles) {
                    }

                    @Override
                    public void onDataUpdateList(ArrayList<ArticleStruct> articleList) {
                        // Only a non-empty list moves the last-check mark, and the first article's
                        // date is taken. The substring needs a publish date of at least 16
                        // characters, for example "10:20" at index 11 becomes "1020".
                        if (articleList.size() > 0) {
                            // The date setter keeps the leading yyyy-MM-dd of the publish date; the
                            // time setter is given its HH:mm as HHmm.
                            setLastCheckDate(articleList.get(0).getPublish_date());
                            setLastCheckTime(articleList.get(0).getPublish_date().substring(11, 16).replace(":", ""));
                        }

                        // If openCursor throws, the error is only printed and the loop still runs.
                        Categories db = new Categories(getApplicationContext());
                        try {
                            db.openCursor();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        for (int i = 0; i < articleList.size(); ++i) {
                            Intent resultIntent;

                            messageTitle = db.getCategoriesName(articleList.get(i).getCatId());
                            // Articles whose category id has no name in the database are labelled
                            // with a fixed fallback title.
                            if (messageTitle == null)
                                messageTitle = "No Categories";

                            messageDetail = articleList.get(i).getTitle();

                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.drawable.notif)
                                    .setAutoCancel(true)
                                    .setContentTitle(messageTitle).setContentText(messageDetail);

                            resultIntent = new Intent(context, NewsActivity.class);

                            try {
                                String newsJson = articleList.get(i).toJSONObject().toString();
                                resultIntent.putExtra("NEWS_UPDATE_NOTIFICATION", newsJson);
                                // NEW_TASK with CLEAR_TASK starts NewsActivity in a fresh task.
                                // The article is passed as a JSON string extra.
                                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            TaskStackBuilder stackBuilder = TaskStackBuilder.from(context);
                            stackBuilder.addParentStack(NewsActivity.class);
                            stackBuilder.addNextIntent(resultIntent);
                            // The article id is the request code, so each article gets its own
                            // PendingIntent and FLAG_UPDATE_CURRENT does not overwrite other
                            // articles' extras.
                            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(articleList.get(i).getId(), PendingIntent.FLAG_UPDATE_CURRENT);
                            mBuilder.setContentIntent(resultPendingIntent);

                            // Only the last notification of the batch plays sound, lights and vibration
                            if (i == (articleList.size() - 1)) {
                                Uri soundUri = RingtoneManager
                                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                                if (getSoundNotif()) {
                                    mBuilder.setSound(soundUri);
                                    mBuilder.setLights(Color.argb(0, 255, 0, 0), 3000, 3000);
                                }

                                if (getVibrateNotif())
                                    mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                            }

                            // The article id is also the notification id, so a repeated article
                            // replaces its earlier notification instead of adding a second one.
                            mNM.notify(articleList.get(i).getId(), mBuilder.build());
                        }

                        try {
                            // The cursor is closed after the loop, and a failure here is also only
                            // printed.
                            db.closeCursor();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.d(TAG, "All Member List of News Update Notification updated");
                    }

                    @Override
                    public void onDataNotUpdated() {
                        Log.d(TAG, "News Not Update Notification updated");
                        Log.d(TAG, "|--> Currently Disabled");
                    }
                });

                // The listener is attached before startCheck, so results delivered by the check
                // reach the callbacks above.
                cac.startCheck();
            }
        }
    }

    /**
     * Show a notification while this service is running.
     */
    private void showNotification(String msg) {
        // Builds a single status notification titled with the label resource and showing the given
        // message.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notif)
                        .setContentInfo(getText(R.string.app_name))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getText(R.string.news_notification_label))
                        .setContentText(msg)
                        .setAutoCancel(true);


        Intent resultIntent = new Intent(this, NewsActivity.class);

        // The stack builder object will contain an artificial back stack for the
        // started Activity. This ensures that navigating backward from the
        // Activity leads out of your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.from(this);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(NewsActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT means that repeated calls reuse and refresh one
        // PendingIntent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        // Posting under the NOTIFICATION id replaces the previous status notification, and
        // onDestroy removes it.
        mNM.notify(NOTIFICATION, mBuilder.getNotification());
    }
}
