/*
 * Article screens are started by intents that carry JSON under an extra.
 * "NEWS_UPDATE_NOTIFICATION" carries only id and catid, so the screen fetches the article from the
 * news server. "article" carries the whole article, which is shown without a fetch. The tests
 * compare the shown title, time, HTML and related list with the server's article data. They touch
 * the article to reveal the share bar, install fake share apps into the shadow package manager,
 * and cover a missing connection and an unknown id.
 */
package com.garlelor.andronewsapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.NewsServerTest;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.utils.HttpHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import newsserver.NewsServer;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The article screens: detail with related articles and banners, sharing, and the article opened by intent. */
public class ArticleScreensTest extends NewsServerTest {

    private static String articleJson(NewsServer.Article article) throws Exception {
        // Fetches the article the same way the app does, through HttpHandler, and keeps the first
        // object of the returned array as the JSON for an "article" extra.
        return new JSONArray(new HttpHandler().execute("http://www.dailyportal.example/datafetch/article.php?artids=" + article.id,
                "GET", "")).getJSONObject(0).toString();
    }

    private static NewsActivity openArticle(String extra, String json) {
        NewsActivity activity = launch(NewsActivity.class, new Intent().putExtra(extra, json));
        // The title to wait on depends on the extra: "article" fills the backup layout's title,
        // any other extra fills the fetched article's title. Once it is non-empty, the content has
        // loaded.
        waitFor(() -> ((TextView) activity.findViewById(extra.equals("article") ? R.id.articleBackupTitleText : R.id.newArticleTitleText))
                .getText().length() > 0);
        return activity;
    }

    private static String text(NewsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> relatedTitles(NewsActivity activity) {
        ListView related = activity.findViewById(R.id.newRelatedArticleListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < related.getChildCount(); i++) {
            // Reads only the rows laid out as children, so a title that has not been laid out yet
            // is not counted.
            titles.add(((TextView) related.getChildAt(i).findViewById(R.id.newRelatedTitleText)).getText().toString());
        }
        return titles;
    }

    @Test
    public void articleDetailShowsTheArticleRelatedArticlesAndBanners() {
        NewsServer.Article article = server.articles().get(20);
        NewsActivity activity = openArticle("NEWS_UPDATE_NOTIFICATION", "{\"id\":" + article.id + ",\"catid\":" + article.catid + "}");

        assertEquals(article.title, text(activity, R.id.newArticleTitleText));
        // The time is expected as hour:minute followed by day-month-year.
        assertEquals(article.published.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm dd-MM-yyyy")),
                text(activity, R.id.newArticleTimeText));
        // shownHtml cuts URL-encoded data at the first '#', so finding "#" plus the id means the
        // detail HTML was loaded with a base URL or as base64.
        assertTrue(shownHtml(activity.findViewById(R.id.newArticleDetailText)).contains("Full text of " + article.title + ".</p><p>#" + article.id + ": up 5%."));
        waitFor(() -> ((ImageView) activity.findViewById(R.id.newArticleImage)).getDrawable() instanceof BitmapDrawable);

        // The expected related articles are the first five other articles of the same category, in
        // the server's order.
        List<String> related = server.articles().stream().filter(a -> a.catid == article.catid && a.id != article.id)
                .limit(5).map(a -> a.title).collect(Collectors.toList());
        waitFor(() -> relatedTitles(activity).equals(related));
        ListView relatedList = activity.findViewById(R.id.newRelatedArticleListView);
        // Clicking the second related row is expected to load that article into the same screen.
        relatedList.getChildAt(1).performClick();
        waitFor(() -> text(activity, R.id.newArticleTitleText).equals(related.get(1)));

        ViewPager banners = activity.findViewById(R.id.linkBanner);
        // After five seconds of main-looper time the banner pager is expected to have moved on by
        // one page, from 0 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, banners.getCurrentItem());
        ((FragmentPagerAdapter) banners.getAdapter()).getItem(0).getView().performClick();
        // Each banner page that is clicked is expected to start an activity whose data is its
        // link.
        assertEquals("http://www.broker-e.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        ((FragmentPagerAdapter) banners.getAdapter()).getItem(2).getView().performClick();
        assertEquals("http://etrade.broker-e.example/login.php", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Registers an app whose activity takes the share intent, as an installed app would. */
    private static void install(NewsActivity activity, String packageName, boolean mail) {
        // The component is named after the package with ".Share" appended, so each install
        // registers its own activity.
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        // Mail apps are matched by SENDTO with the mailto scheme and the rest by SEND with
        // text/plain, so each share button's intent resolves only once its app is installed.
        IntentFilter filter = new IntentFilter(mail ? Intent.ACTION_SENDTO : Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (mail) {
            filter.addDataScheme("mailto");
        } else {
            try {
                filter.addDataType("text/plain");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
        }
        // The activity is added first because the intent filter is attached to that component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Each share button sends the article to its app once that is installed; while it is missing,
     * the detail screen shows the button's toast and the screen opened by intent starts nothing.
     */
    private static void assertShares(NewsActivity activity, int titleId, boolean toasts) {
        String title = text(activity, titleId);
        Object[][] buttons = {
                {R.id.twitterBtn, "com.twitter.android", "Twitter", false},
                {R.id.bbmBtn, "com.bbm", "BBM", false},
                {R.id.lineBtn, "jp.naver.line.android", "Line Messengers", false},
                {R.id.whatsappBtn, "com.whatsapp", "Whatsapp", false},
                {R.id.gmailBtn, "com.google.android.gm", "Google Mail", true},
                {R.id.ymailBtn, "com.yahoo.mobile.client.android.mail", "Yahoo Mail", true}};
        // Facebook is never installed here, so only its toast is checked.
        activity.findViewById(R.id.facebookBtn).performClick();
        assertEquals(toasts ? "There are no Facebook clients installed." : null, ShadowToast.getTextOfLatestToast());
        for (Object[] button : buttons) {
            View view = activity.findViewById((Integer) button[0]);
            view.performClick();
            // When toasts are not expected, no toast may have been shown at all, so the latest
            // toast must be null.
            assertEquals(toasts ? "There are no " + button[2] + " clients installed." : null, ShadowToast.getTextOfLatestToast());
            // While the app is missing, the click must start nothing.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
            install(activity, (String) button[1], (Boolean) button[3]);
            view.performClick();
            Intent sent = shadowOf(activity).getNextStartedActivity();
            // After install, the same click is expected to address its intent to that package.
            assertEquals(button[1], sent.getPackage());
            // For the Line button the sent text is not checked.
            if (!button[1].equals("jp.naver.line.android")) {
                // The shared text is expected to be the title, then " : ", then the article's link
                // on the portal.
                assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(title + " : http://www.sample-portal.example/news/"));
            }
        }
    }

    @Test
    public void touchingTheArticleShowsTheShareBarWhoseButtonsShare() {
        NewsServer.Article article = server.articles().get(3);
        NewsActivity activity = openArticle("NEWS_UPDATE_NOTIFICATION", "{\"id\":" + article.id + ",\"catid\":" + article.catid + "}");
        View scroll = activity.findViewById(R.id.newArticleScrollViewLayout);
        // The share bar is hidden until the article is touched.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.shareButtonLayout).getVisibility());
        // A single touch inside the scroll view is enough; runFrames then lets the show animation
        // settle.
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        runFrames(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shareButtonLayout).getVisibility());
        assertShares(activity, R.id.newArticleTitleText, true);
    }

    @Test
    public void articleByIntentShowsItWithoutFetchingAndShares() throws Exception {
        NewsServer.Article article = server.articles().get(8);
        String json = articleJson(article);
        // The JSON is fetched while the server runs, then the server is stopped, so the screen can
        // only show what the intent carries.
        server.stop();
        try {
            NewsActivity activity = openArticle("article", json);
            assertTrue(content(activity) instanceof NewsNotificationFragment);
            assertEquals(article.title, text(activity, R.id.articleBackupTitleText));
            assertEquals(article.published.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm dd-MM-yyyy")),
                    text(activity, R.id.articleBackupTimeText));
            assertTrue(shownHtml(activity.findViewById(R.id.articleBackupDetailText)).contains("#" + article.id + ": up 5%."));
            View scroll = activity.findViewById(R.id.articleBackupScrollViewLayout);
            scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            runFrames(activity);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.shareButtonLayout).getVisibility());
            assertShares(activity, R.id.articleBackupTitleText, false);

            // The recreated activity is expected to show the same article again with the server
            // still down.
            NewsActivity recreated = (NewsActivity) controllerOf(activity).recreate().get();
            waitFor(() -> text(recreated, R.id.articleBackupTitleText).equals(article.title));
        } finally {
            // The server is shared by every test in the class and stopped after the class, so it
            // is started again here even when an assertion fails.
            server = NewsServer.start(Integer.getInteger("http.proxyPort"));
        }
    }

    @Test
    public void articleWithoutConnectionOffersToQuit() {
        NewsServer.Article article = server.articles().get(20);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for having no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch(NewsActivity.class, new Intent().putExtra("NEWS_UPDATE_NOTIFICATION", "{\"id\":" + article.id + ",\"catid\":" + article.catid + "}"));
        // Instead of content, the screen is expected to raise a dialog asking whether to quit.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_connection_really_quit),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unknownArticleEndsOnTheReloadScreen() {
        // The test treats id 1 in category 78 as an article the server does not have, and expects
        // the reload screen to end up in the content frame.
        NewsActivity activity = launch(NewsActivity.class, new Intent().putExtra("NEWS_UPDATE_NOTIFICATION", "{\"id\":1,\"catid\":78}"));
        waitFor(() -> content(activity) instanceof ReloadFragment);
    }
}
