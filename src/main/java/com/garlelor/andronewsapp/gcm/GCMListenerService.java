/*
 * Receives push messages and reads the message text and an optional article JSON string from the
 * payload. It turns them into a notification that opens NewsActivity. sendNotification is static
 * so it can be called with any Context. It does nothing unless the news-sync preference is on, and
 * it adds sound or vibration only when their own preferences are on. A static counter gives each
 * notification its own id.
 */
package com.garlelor.andronewsapp.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.R;
import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMListenerService extends GcmListenerService {

    private static final String         TAG                    = GCMListenerService.class.getCanonicalName();
    /**
     * Static, so it lasts for the life of the process and starts again at zero after a restart. It
     * is added to GCM_NOTIFICATION_ID, so ids run 101, 102, 103 and so on.
     */
    private static int mNotificationCounter = 0;
    private static final int GCM_NOTIFICATION_ID = 101;

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Empty defaults keep both values non-null when a key is missing. An empty info string
        // later fails JSON parsing, so the notification opens NewsActivity without article data.
        String  mGCMMessage  = "";
        String  mGCMInfo     = "";

        if (data.getString("message") != null) {
            mGCMMessage = data.getString("message");
        }

        if (data.getString("articleInfo") != null) {
            mGCMInfo = data.getString("articleInfo");
        }

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + mGCMMessage);

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        }

        // Send a notification
        sendNotification(this, mGCMMessage, mGCMInfo);
    }

    /**
     * Each of the three preference reads defaults to false, so a key that was never written means
     * no notification, no sound and no vibration.
     */
    public static void sendNotification(Context context, String message, String jsonData) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // news sync preference is checked here
        if( prefs.getBoolean( context.getResources().getString(R.string.pref_key_newsSync), false ) ){

            Uri defaultSoundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder( context )
                            .setSmallIcon(R.drawable.notif)
                            .setContentTitle( context.getString( R.string.app_name ) )
                            .setContentText( message )
                            .setAutoCancel( true );
            if( prefs.getBoolean( context.getResources().getString( R.string.pref_key_soundNotif ), false ) ){
                notificationBuilder.setSound(defaultSoundUri);
            }

            if( prefs.getBoolean( context.getResources().getString( R.string.pref_key_vibrateNotif ), false ) ) {
                // Android vibration pattern: the values alternate between wait and vibrate
                // durations in milliseconds, starting with a wait.
                notificationBuilder.setVibrate(new long[]{100, 200, 100, 300, 100, 200, 100, 300, 100, 200, 100});
            }

            Intent resultIntent = new Intent( context, NewsActivity.class );

            try{
                Bundle mArticleBundle = new Bundle();
                // Parsing and then re-serializing means only well-formed JSON reaches NewsActivity
                // under NEWS_UPDATE_NOTIFICATION. Empty or malformed input is caught, and the
                // intent then carries no extras.
                JSONObject jsonObject = new JSONObject( jsonData );
                mArticleBundle.putString( "NEWS_UPDATE_NOTIFICATION", jsonObject.toString() );
                resultIntent.putExtras( mArticleBundle );
            }catch(JSONException e){
                e.printStackTrace();
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create( context );
            // Adds NewsActivity's declared parent activities beneath it, so pressing Back from the
            // opened screen moves up through the app instead of leaving it.
            stackBuilder.addParentStack( NewsActivity.class );
            stackBuilder.addNextIntent( resultIntent );

            // Using the changing id as the request code keeps each pending intent distinct. With a
            // fixed code, FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications'
            // intents.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent( GCM_NOTIFICATION_ID + mNotificationCounter, PendingIntent.FLAG_UPDATE_CURRENT );
            notificationBuilder.setContentIntent( resultPendingIntent );

            NotificationManager notificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
            // A new id on each call adds a new notification instead of replacing the previous one.
            // The counter is advanced only after posting.
            notificationManager.notify( ( GCM_NOTIFICATION_ID + mNotificationCounter ), notificationBuilder.build() );
            mNotificationCounter++;
        }
    }
}
