package com.garlelor.bpf_news.controller;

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

	// Logger Tag
	private static final String TAG = NotificationService.class
			.getCanonicalName();

	// AlarmReceiver INTENT
	private static final String CHECK_NEWS_UPDATE_ALARM = TAG
			+ ".notification";
	private PendingIntent mPAlarmIntent;

	// Message Identifier
	private int NOTIFICATION = R.string.news_notification;

	// Binder to Wire between Activity and Service
	private final IBinder mBinder = new NewsBinder();

	// Watched listener for Notification Message
	private List<INewsListener> mListeners = new ArrayList<INewsListener>();

	// Notification Manager and Preferences
	private NotificationManager mNM = null;
	private SharedPreferences mSP = null;
	private SharedPreferences.Editor mSPE = null;

	// News Sync Alarm Trigger
	private Intent mAlarmIntent = new Intent(CHECK_NEWS_UPDATE_ALARM);
	private BroadcastReceiver mAlarmReceiver = null;

	public class NewsBinder extends Binder {
		public NotificationService getService() {
			return NotificationService.this;
		}
	}

	public interface INewsListener {
		public void onNewsConnected();

		public void onNewsNotconnected();

		public void onNewsNeedUpdate();
	}

	public NotificationService() {

	}

	/**
	 * Adding Listener. agar bisa menerima event dari service
	 * 
	 * */
	public void addListener(INewsListener listener) {
		// The backing list is an ArrayList, so add always returns true. The same listener can be
		// added more than once and is then stored twice.
		if (mListeners.add(listener)) {
			Log.i(TAG, "Success to add Listener.");
		} else {
			Log.e(TAG, "Failed to add Listener, some function will not work!!!");
		}
	}

	/**
	 * Remove Listener dari listener list
	 * 
	 * */
	public void removeListener(INewsListener listener) {
		// remove deletes only one occurrence of the listener.
		if (mListeners.remove(listener)) {
			Log.i(TAG, "Success to remove Listener.");
		} else {
			Log.e(TAG, "Failed to remove Listener.");
		}
	}

	/**
	 * Feature Function Autoreconnect
	 * */
	public boolean setAutoReconnect(boolean flag) {
		// commit writes synchronously and returns whether the write succeeded. The same editor,
		// created in onCreate, is shared by every setter.
		mSPE.putBoolean(
				getApplication().getString(R.string.pref_key_autoReconnect),
				flag);
		return mSPE.commit();
	}

	public boolean getAutoReconnect() {
		// Every boolean feature defaults to true when its key has never been stored.
		boolean autoReconnect = true;
		if (mSP.contains(getApplication().getString(
				R.string.pref_key_autoReconnect)))
			autoReconnect = mSP.getBoolean(getApplication().getString(
					R.string.pref_key_autoReconnect), true);
		return autoReconnect;
	}

	/**
	 * Feature Function News Sync
	 * */
	public boolean setNewsSync(boolean flag) {
		mSPE.putBoolean(
				getApplication().getString(R.string.pref_key_newsSync),
				flag);
		return mSPE.commit();
	}

	public boolean getNewsSync() {
		boolean newsSync = true;
		if (mSP.contains(getApplication().getString(
				R.string.pref_key_newsSync)))
			newsSync = mSP.getBoolean(getApplication().getString(
					R.string.pref_key_newsSync), true);
		return newsSync;
	}

	/**
	 * Feature Function SoundNotification
	 * */
	public boolean setSoundNotif(boolean flag) {
		mSPE.putBoolean(
				getApplication().getString(R.string.pref_key_soundNotif), flag);
		return mSPE.commit();
	}

	public boolean getSoundNotif() {
		boolean soundNotif = true;
		if (mSP.contains(getApplication().getString(
				R.string.pref_key_soundNotif)))
			soundNotif = mSP.getBoolean(getApplication().getString(
					R.string.pref_key_soundNotif), true);
		return soundNotif;
	}

	/**
	 * Feature Function VibrateNotification
	 * */
	public boolean setVibrateNotif(boolean flag) {
		mSPE.putBoolean(
				getApplication().getString(R.string.pref_key_vibrateNotif),
				flag);
		return mSPE.commit();
	}

	public boolean getVibrateNotif() {
		boolean vibrateNotif = true;
		if (mSP.contains(getApplication().getString(
				R.string.pref_key_vibrateNotif)))
			vibrateNotif = mSP.getBoolean(getApplication().getString(
					R.string.pref_key_vibrateNotif), true);
		return vibrateNotif;
	}

	/**
	 * Feature Function CheckUpdateTimeout
	 * */
	public boolean setCheckUpdateTimeout(long seconds) {
		mSPE.putString(
				getApplication().getString(R.string.pref_key_refreshTimeLineInterval),
				String.valueOf(seconds));
		return mSPE.commit();
	}

	public long getCheckUpdateTimeout() {
		// Default interval is 5 * 60 = 300 seconds when nothing is stored.
		long checkUpdateTimeout = 5 * 60;
		if (mSP.contains(getApplication().getString(
				R.string.pref_key_refreshTimeLineInterval)))
			checkUpdateTimeout = Long.parseLong(mSP.getString(
					getApplication().getString(R.string.pref_key_refreshTimeLineInterval),
					"" + (5 * 60)));
		return checkUpdateTimeout;
	}

	/**
	 * Feature Function LastCheckDate
	 * */
	public boolean setLastCheckDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String key = getApplication().getString(R.string.pref_key_lastCheckDate);
		mSPE.putString(
				key,
				sdf.format(new Date(System.currentTimeMillis())));
		return mSPE.commit();
	}
	
	/**
	 * Stores the date re-formatted as "yyyy-MM-dd". Example: an input of "2014-3-5" is stored as
	 * "2014-03-05".
	 */
	public boolean setLastCheckDate( String date ) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String dateString = sdf.format(new Date(System.currentTimeMillis()));
		try {
			dateString = sdf.format(sdf.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		String key = getApplication().getString(R.string.pref_key_lastCheckDate);

		mSPE.putString(
				key,
				dateString);
		return mSPE.commit();
	}

	public String getLastCheckDate() {
		// With no stored value, the current date is returned, so a first check starts from today.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String lastCheckDate = sdf
				.format(new Date(System.currentTimeMillis()));

		String key = getApplication().getString(R.string.pref_key_lastCheckDate);
		if (mSP.contains(key))
			lastCheckDate = mSP.getString(key,lastCheckDate);
		return lastCheckDate;
	}

	/**
	 * Feature Function LastCheckTime
	 * */
	public boolean setLastCheckTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.US);
		String key = getApplication().getString(R.string.pref_key_lastCheckTime);
		mSPE.putString(
				key,
				sdf.format(new Date(System.currentTimeMillis())));
		return mSPE.commit();
	}

	/**
	 * Stores the time re-formatted as "HHmm". The parse reads only a leading prefix of the input,
	 * so an input in another layout may fall back to the current time.
	 */
	public boolean setLastCheckTime( String time ) {

		SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.US);
		String timeString = sdf.format(new Date(System.currentTimeMillis()));
		try {
			timeString = sdf.format(sdf.parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		String key = getApplication().getString(R.string.pref_key_lastCheckTime);
		mSPE.putString(
				key, timeString);
		return mSPE.commit();
	}
	
	public String getLastCheckTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.US);
		String lastCheckTime = sdf
				.format(new Date(System.currentTimeMillis()));

		String key = getApplication().getString(R.string.pref_key_lastCheckTime);
		if (mSP.contains(key))
			lastCheckTime = mSP.getString(key,
					lastCheckTime);
		return lastCheckTime;
	}

	/**
	 * ============================================================================================
	 * Default Function
	 * ============================================================================================
	 * */
	@Override
	public void onCreate() {
		
		// Allow all operations (e.g. network access) on the main thread
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Create Notification Manager
		if (mNM == null) {
			mNM = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (mSP == null) {
			mSP = PreferenceManager.getDefaultSharedPreferences(getApplication());
			mSPE = mSP.edit();
		}

		// Prepare Intent Alarm
		mPAlarmIntent = PendingIntent.getBroadcast(this, 0, mAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// When auto-reconnect is on (the default), the service starts itself so that
		// onStartCommand runs and sync can begin even when the service was only bound.
		if (getAutoReconnect()) {
			Intent notificationServiceIntent = new Intent(this,
					NotificationService.class);
			startService(notificationServiceIntent);
		}
		
	}

	/**
	 * onStartCommand
	 * */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);

		// Sync is on by default. START_STICKY lets the system recreate the service after it is
		// killed, which reschedules the alarm.
		if (getNewsSync())
			startNewsSync();

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	/**
	 * onDestroy
	 * */
	@Override
	public void onDestroy() {

		// Cancel the persistent notification.
		mNM.cancel(NOTIFICATION);
		// The alarm is cancelled and the receiver unregistered before super.onDestroy, so no
		// broadcasts reach a receiver tied to a destroyed service.
		stopNewsSync();

		super.onDestroy();

	}

	/**
	 * onBind
	 * */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** Alarm NEWS SYNC Scheduler */
	public void startNewsSync() {

		// The receiver is registered only once, however often sync is started. stopNewsSync
		// unregisters it and sets it back to null, so a later start registers it again.
		if (mAlarmReceiver == null) {
			mAlarmReceiver = new CheckNewsUpdateAlarmReceiver();
			registerReceiver(mAlarmReceiver,
					new IntentFilter(CHECK_NEWS_UPDATE_ALARM));
		}

		AlarmManager amNewsSync = (AlarmManager) getApplication()
				.getSystemService(ALARM_SERVICE);
		// The interval is stored in seconds and multiplied by 1000 for AlarmManager. With the
		// default 300 seconds, the first check fires 300000 ms from now and then every 300000 ms.
		// RTC_WAKEUP wakes the device at each trigger.
		amNewsSync.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + (getCheckUpdateTimeout() * 1000),
				getCheckUpdateTimeout() * 1000, mPAlarmIntent);

	}

	/**
	 * Stop Sync
	 * */
	public void stopNewsSync() {
		AlarmManager amNewsSync = (AlarmManager) getApplication()
				.getSystemService(ALARM_SERVICE);
		amNewsSync.cancel(mPAlarmIntent);

		// The null check keeps unregisterReceiver from being called on a receiver that was never
		// registered or was already removed.
		if (mAlarmReceiver != null) {
			unregisterReceiver(mAlarmReceiver);
			mAlarmReceiver = null;
		}
	}
	
	/**
	 * Reset Sync Settings
	 * */
	public void resetNewsSync() {
		// Cancels any pending alarm for the same PendingIntent, then reschedules with the first
		// trigger at the current time, so a check fires right away instead of after one interval
		// as in startNewsSync.
		AlarmManager amNewsSync = (AlarmManager) getApplication()
				.getSystemService(ALARM_SERVICE);
		amNewsSync.cancel(mPAlarmIntent);

		amNewsSync.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(), getCheckUpdateTimeout() * 1000,
				mPAlarmIntent);
	}
	
	/**
	 * ============================================================================================
	 * Custom Function
	 * ============================================================================================
	 * */

	 // Show notification content method.
	private void showNotification(String status) {
		CharSequence text = getText(R.string.app_name);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.notif)
				.setContentInfo(text)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(getText(R.string.news_notification_label))
				.setContentText(status).setAutoCancel(true);
		// Creates an Intent for the Activity
		Intent resultIntent = new Intent(this, NewsActivity.class);

		// The stack builder object will contain an artificial back stack for
		// the
		// started Activity.
		// This ensures that navigating backward from the Activity leads out of
		// your application to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.from(this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(NewsActivity.class);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		// Send the notification, identified by the NOTIFICATION id.
		mNM.notify(NOTIFICATION, mBuilder.getNotification());
	}
	
	private class CheckNewsUpdateAlarmReceiver extends BroadcastReceiver {

		private CategoryArticlesCheck cac;
		private String messageTitle, messageDetail;

		@Override
		public void onReceive(final Context context, Intent intent) {
			// Only the sync alarm action is handled. Other intents reaching this receiver are
			// ignored.
			if (CHECK_NEWS_UPDATE_ALARM.equals(intent.getAction())) {
				Log.d(TAG, "News Update Notification started");

				cac = new CategoryArticlesCheck(context);
				// Each alarm builds a fresh checker for the categories currently selected in
				// GlobalVariable, starting from the last stored date and time.
				String categoriesId = GlobalVariable.getInstance().getCurrentCategoriesId();
				cac.setIds(categoriesId);
				cac.setLastCheckDate(getLastCheckDate());
				cac.setLastCheckTime(getLastCheckTime());

				cac.setOnDataUpdateListener(new CategoryArticlesCheck.IDataUpdated() {
					@Override
					public void onDataUpdate(String member, int count) {
		
					}

					@Override
					public void onDataUpdateList(
							ArrayList<ArticleStruct> articleList) {

						// The first article's publish date is saved as the last check date, and
						// its HH:mm as the last check time. Each setter reparses its value with
						// its own pattern ("yyyy-MM-dd" or "HHmm"). If parsing fails, the setter
						// stores the current date or time instead.
						if (articleList.size() > 0) {
							// These setters use the String overloads, which normalise the value
							// through SimpleDateFormat. Only this callback advances the stored
							// position that the next check starts from.
							NotificationService.this.setLastCheckDate(articleList.get(0).getPublish_date());
							NotificationService.this.setLastCheckTime(articleList.get(0).getPublish_date().substring(11, 16).replace(":", ""));
						}
										
						// Cursor open and close errors are only logged. If opening fails, looking
						// up a category name may fail inside the loop.
						Categories db = new Categories(getApplicationContext());
				    	try{
				    		db.openCursor();
				    	}catch(Exception e){
				    		e.printStackTrace();
				    	}

						for (int i = 0; i < articleList.size(); ++i) {

							messageTitle = db.getCategoriesName(articleList.get(i).getCatId());
							// Articles whose category id has no name get a fixed fallback title.
							if(messageTitle == null){
								messageTitle = "No Categories";
							}
							messageDetail = articleList
									.get(i).getTitle();

							NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
									context)
									.setSmallIcon(R.drawable.notif)
									.setAutoCancel(true)
									.setContentTitle(messageTitle)
									.setContentText(messageDetail);
							// Creates an explicit intent for an Activity in
							// your app
							Intent resultIntent = new Intent(context,
									NewsActivity.class);
							// Bundling!
							try {
								String jsonStringNewsUpdate = articleList
										.get(i).toJSONObject().toString();
								resultIntent.putExtra(
										"NEWS_UPDATE_NOTIFICATION",
										jsonStringNewsUpdate);
								resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
							} catch (Exception e) {
								e.printStackTrace();
							}

							// The stack builder object will contain an
							// artificial back stack for the
							// started Activity.
							// This ensures that navigating backward from the
							// Activity leads out of
							// your application to the Home screen.
							TaskStackBuilder stackBuilder = TaskStackBuilder
									.from(context);
							// Adds the back stack for the Intent (but not the
							// Intent itself)
							stackBuilder.addParentStack(NewsActivity.class);
							// Adds the Intent that starts the Activity to the
							// top of the stack
							stackBuilder.addNextIntent(resultIntent);
							// The article id is used as the PendingIntent request code and as the
							// notification id. This gives each article its own notification and
							// click intent. A later article with the same id replaces the earlier
							// one.
							PendingIntent resultPendingIntent = stackBuilder
									.getPendingIntent(
											articleList.get(i)
													.getId(),
											PendingIntent.FLAG_UPDATE_CURRENT);
							mBuilder.setContentIntent(resultPendingIntent);

							// Sound, lights and vibration are attached only to the last
							// notification of the batch, so a batch alerts once instead of once
							// per article.
							if (i == articleList.size() - 1) {
								Uri ringtoneUri = RingtoneManager
										.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
								if (getSoundNotif()) {
									mBuilder.setSound(ringtoneUri);
									mBuilder.setLights(
											Color.argb(0, 255, 0, 0), 3000,
											3000);
								}
								if (getVibrateNotif())
									mBuilder.setVibrate(new long[] { 1000, 1000,
											1000, 1000, 1000 });
							}
							
							mNM.notify(articleList.get(i).getId(),
									mBuilder.build());
						}
						try{
				    		db.closeCursor();
				    	}catch(Exception e){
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

				cac.startCheck();
			}
		}
	}

}
