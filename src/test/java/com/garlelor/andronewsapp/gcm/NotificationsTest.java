/*
 * Robolectric tests cover the background work. The update check in NotificationService is driven
 * by an alarm, GCMListenerService turns push messages into notifications, and the registration
 * services send a token. The update-check tests first store the categories through CategoriesFetch
 * and pick channel 80, then build the service from the intent the activity starts. They add
 * articles on the server and fire the next scheduled alarm by hand. Notifications are read from
 * the shadow NotificationManager. tap() pulls out the intent a notification's PendingIntent holds,
 * so assertOpensArticle can launch the activity with it and check the article id.
 */
package com.garlelor.andronewsapp.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.NewsServerTest;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.fragment.NewsDetailFragment;
import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.struct.GlobalVariable;
import com.garlelor.andronewsapp.sync.CategoriesFetch;
import com.garlelor.sg_insight.controller.NotificationService;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import newsserver.NewsServer;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The jobs without a screen: the news update check, push messages and push registration. */
public class NotificationsTest extends NewsServerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final NotificationManager mNotifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    private List<Notification> notifications() {
        return shadowOf(mNotifications).getAllNotifications();
    }

    /** The intent a tap on the notification starts. */
    private static Intent tap(Notification notification) {
        // A PendingIntent built for several activities saves an array, and one built for a single
        // activity saves one intent. The last intent of the array is the one shown on top, so it
        // is returned.
        List<Intent> intents = shadowOf(notification.contentIntent).getSavedIntents() == null
                ? List.of(shadowOf(notification.contentIntent).getSavedIntent())
                : List.of(shadowOf(notification.contentIntent).getSavedIntents());
        return intents.get(intents.size() - 1);
    }

    private static void assertOpensArticle(Intent intent, NewsServer.Article article) {
        NewsActivity activity = launch(NewsActivity.class, intent);
        waitFor(() -> content(activity) instanceof NewsDetailFragment);
        assertEquals(String.valueOf(article.id), content(activity).getArguments().getString("articleId"));
    }

    /** NotificationService as NewsActivity starts it, with the categories stored and a channel chosen. */
    private NotificationService startUpdateCheck() {
        // The categories are stored first and the test waits for onDataUpdate, because the
        // notification's title must name the channel. For 80 that name is "EUROPE".
        Map<String, Object> calls = calls();
        CategoriesFetch categories = new CategoriesFetch(mContext);
        categories.setOnDataUpdateListener(recorder(CategoriesFetch.ICategoriesDataUpdated.class, calls));
        categories.startRetract();
        waitFor(() -> calls.containsKey("onDataUpdate"));
        // The channel is set before launch so that the service the activity starts checks category
        // 80.
        GlobalVariable.getInstance().setCurrentCategoriesId("80");

        Intent started = shadowOf(launch(NewsActivity.class)).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // The service is started from the activity's own intent, and the instance is returned so
        // tests can read its stored check time.
        return Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1).get();
    }

    private void fireAlarm() throws PendingIntent.CanceledException {
        AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's PendingIntent is sent directly instead of advancing the
        // clock.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
    }

    @Test
    public void updateCheckNotifiesNewArticlesOnce() throws Exception {
        startUpdateCheck();
        NewsServer.Article added = server.addArticle(80);
        fireAlarm();
        waitFor(() -> notifications().stream().anyMatch(n -> added.title.equals(shadowOf(n).getContentText().toString())));

        Notification notification = notifications().stream()
                .filter(n -> added.title.equals(shadowOf(n).getContentText().toString())).findFirst().get();
        assertEquals("EUROPE", shadowOf(notification).getContentTitle().toString());
        assertEquals(added.title, shadowOf(notification).getContentText().toString());
        assertOpensArticle(tap(notification), added);
        ArticleStruct sent = new ArticleStruct();
        sent.fromJSONObject(new JSONObject(tap(notification).getStringExtra("NEWS_UPDATE_NOTIFICATION")));
        // The intent's JSON extra must carry the four media URLs, each built from MEDIA_HOST and
        // the article id.
        assertEquals(List.of(NewsServer.MEDIA_HOST + "images/news/" + added.id + "_full.jpg", NewsServer.MEDIA_HOST + "images/thumbs/" + added.id + "_intro.jpg",
                        NewsServer.MEDIA_HOST + "images/thumbs/" + added.id + "_full.jpg", NewsServer.MEDIA_HOST + "news/" + added.id + ".html"),
                List.of(sent.getImageFullText(), sent.getImageIntroThumb(), sent.getImageFullTextThumb(), sent.getWeburl()));

        // No article is added before the second alarm, so no notification may be posted. With no
        // event to wait for, the test lets one second pass before checking.
        mNotifications.cancelAll();
        fireAlarm();
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void updateCheckStoresTheTimeOfTheNewestArticle() throws Exception {
        NotificationService service = startUpdateCheck();
        server.addArticle(81);
        NewsServer.Article newest = server.addArticle(80);
        fireAlarm();
        waitFor(() -> !notifications().isEmpty());
        // Of the two articles added, the one in 80 comes second. It is expected to be the newest,
        // and its time is stored as "HHmm" and its date as ISO yyyy-MM-dd.
        assertEquals(newest.published.format(DateTimeFormatter.ofPattern("HHmm")), service.getLastCheckTime());
        assertEquals(newest.published.toLocalDate().toString(), service.getLastCheckDate());
    }

    @Test
    public void pushMessagePostsANotificationOnlyWithNewsSyncOn() {
        NewsServer.Article article = server.articles().get(2);
        // The message carries the text and an articleInfo JSON object with the article's id and
        // catid.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "sender")
                .putExtra("message", "Breaking")
                .putExtra("articleInfo", "{\"id\":" + article.id + ",\"catid\":" + article.catid + "}");

        Robolectric.buildService(GCMListenerService.class, message).create().startCommand(0, 1);
        // With the news sync preference unset, the message must not post a notification.
        assertTrue(notifications().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(mContext.getString(R.string.pref_key_newsSync), true).commit();
        Robolectric.buildService(GCMListenerService.class, message).create().startCommand(0, 1);
        assertEquals(1, notifications().size());
        assertEquals("Breaking", shadowOf(notifications().get(0)).getContentText().toString());
        assertOpensArticle(tap(notifications().get(0)), article);

        NewsServer.Article other = server.articles().get(3);
        Robolectric.buildService(GCMListenerService.class, new Intent(message)
                .putExtra("articleInfo", "{\"id\":" + other.id + ",\"catid\":" + other.catid + "}")).create().startCommand(0, 1);
        // A message for a second article adds a second notification. The first one must still open
        // the first article.
        assertEquals(2, notifications().size());
        assertOpensArticle(tap(notifications().get(0)), article);
    }

    @Test
    public void registrationSendsTheTokenAndTellsTheActivity() {
        AtomicBoolean completed = new AtomicBoolean();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.set(true);
            }
        }, new IntentFilter("registrationComplete"));

        // The registration service must send one token to the server, store sentTokenToServer and
        // broadcast "registrationComplete" locally.
        Robolectric.buildService(GCMRegistrationIntentService.class).create().startCommand(0, 1);
        waitFor(completed::get);
        assertEquals(1, server.registeredTokens().size());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("sentTokenToServer", false));

        // A token refresh through the instance ID listener must start the registration service
        // again.
        Robolectric.buildService(GCMInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
    }
}
