/*
 * Robolectric tests that run the app against the news server held by NewsServerTest and check what
 * the user sees. The static helpers read the home page's pager and list. startHome waits until
 * both have adapters, so tests that need loaded headlines begin from it. Each test follows one
 * path: the splash hand-off, the home page layout, pulling for newer and older items, taps, the
 * header buttons, a high-density layout, the back stack, and a server that is down.
 */
package com.garlelor.andronewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelor.andronewsapp.fragment.NewHomePageFragment;
import com.garlelor.andronewsapp.fragment.NewsDetailFragment;
import com.garlelor.andronewsapp.fragment.ReloadFragment;
import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import newsserver.NewsServer;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app from its start: the splash screen, then NewsActivity's home page, drawers and back. */
public class NewsActivityTest extends NewsServerTest {

    /** NewsActivity as the splash screen starts it, once its home page has loaded. */
    private static NewsActivity startHome() {
        // Loading happens asynchronously, so the helper waits for both adapters to exist rather
        // than for a fixed time.
        NewsActivity activity = launch(NewsActivity.class);
        waitFor(() -> homeList(activity).getAdapter() != null && pager(activity).getAdapter() != null);
        return activity;
    }

    private static ListView homeList(NewsActivity activity) {
        return activity.findViewById(R.id.newHeadlineListView);
    }

    private static ViewPager pager(NewsActivity activity) {
        return activity.findViewById(R.id.newHeadlineViewPager);
    }

    private static Fragment page(NewsActivity activity, int position) {
        return ((FragmentPagerAdapter) pager(activity).getAdapter()).getItem(position);
    }

    private static String pageTitle(NewsActivity activity, int position) {
        // The title comes from the fragment's arguments, so it can be read without looking at the
        // page's views.
        return page(activity, position).getArguments().getString("title");
    }

    private static ArticleStruct row(NewsActivity activity, int position) {
        return (ArticleStruct) homeList(activity).getAdapter().getItem(position);
    }

    private static void assertShowsArticle(NewsActivity activity, NewsServer.Article article) {
        Fragment content = content(activity);
        assertTrue(content instanceof NewsDetailFragment);
        assertEquals(String.valueOf(article.id), content.getArguments().getString("articleId"));
    }

    @Test
    public void splashStoresTheVersionThenOpensNewsActivity() {
        SplashActivity splash = launch(SplashActivity.class);
        // The version is written as soon as the splash starts, but no activity has been started
        // yet.
        assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(splash)
                .getString(splash.getString(R.string.pref_key_app_version), null));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Advancing the main looper clock by three seconds runs the delayed hand-off, after which
        // the splash finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void homePageShowsHeadlinesThenTheListWithAds() {
        NewsActivity activity = startHome();
        List<NewsServer.Article> articles = server.articles();

        // The header date must match today's date, formatted in the default locale.
        assertEquals(new SimpleDateFormat("EEEE, dd MMMM yyyy").format(new Date()),
                ((TextView) activity.findViewById(R.id.newHomeCurrentDateText)).getText().toString());
        assertEquals(5, pager(activity).getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(articles.get(i).title,
                    ((TextView) page(activity, i).getView().findViewById(R.id.newHeadlineTitleText)).getText().toString());
        }
        // After five idle seconds the pager must have moved off its first page on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(pager(activity).getCurrentItem() > 0);

        // Ads stand at their order (3, 6, 9); the headlines after the first five fill the rest.
        assertEquals(15, homeList(activity).getAdapter().getCount());
        // next starts at 5 because the first five articles went to the pager. Each non-ad row
        // takes the next article, so the 12 non-ad rows hold articles 5 to 16.
        int next = 5;
        for (int i = 0; i < 15; i++) {
            if (i == 2 || i == 5 || i == 8) {
                assertTrue(row(activity, i).getId() <= 0);
            } else {
                assertEquals(articles.get(next++).title, row(activity, i).getTitle());
            }
        }
        // Child 8 is the third ad row; its image must load as an animation with frames.
        ImageView gif = homeList(activity).getChildAt(8).findViewById(R.id.newAdvertisementListImage);
        assertTrue(((AnimationDrawable) gif.getDrawable()).getNumberOfFrames() > 0);
    }

    @Test
    public void pullsFetchNewerAndOlderHeadlines() {
        NewsActivity activity = startHome();
        // Before the pull, the fifth article is the pager's last page. After the new article is
        // added, that article must leave the pager and become row 0, and row 1 must hold the
        // article now at index 6 of the server's list.
        String leavingPager = server.articles().get(4).title;
        NewsServer.Article added = server.addArticle(80);

        // The false pull asks for newer items; the true pull below asks for older ones.
        pull((PullToRefreshScrollView) activity.findViewById(R.id.newHomeFragmentLayout), false);
        waitFor(() -> pageTitle(activity, 0).equals(added.title) && row(activity, 0).getTitle().equals(leavingPager));
        assertEquals(row(activity, 1).getTitle(), server.articles().get(6).title);
        assertEquals(15, homeList(activity).getAdapter().getCount());

        // The older pull must append exactly fifteen rows, and the first appended row must have an
        // earlier publish date than the former last row.
        int shown = homeList(activity).getAdapter().getCount();
        String oldest = row(activity, shown - 1).getPublish_date();
        pull((PullToRefreshScrollView) activity.findViewById(R.id.newHomeFragmentLayout), true);
        waitFor(() -> homeList(activity).getAdapter().getCount() == shown + 15);
        assertTrue(row(activity, shown).getPublish_date().compareTo(oldest) < 0);
    }

    @Test
    public void tapsOpenTheArticleOrTheAdLink() {
        NewsActivity activity = startHome();
        List<NewsServer.Article> articles = server.articles();

        // Child 2 is the first ad row; tapping it starts an intent with the ad's link instead of
        // opening an article.
        homeList(activity).getChildAt(2).performClick();
        assertEquals("http://www.site-beta.example/promo/3.html", shadowOf(activity).getNextStartedActivity().getDataString());

        // Tapping pager page 1 opens the second article.
        page(activity, 1).getView().performClick();
        assertShowsArticle(activity, articles.get(1));

        activity.onBackPressed();
        // After back, the home list is rebuilt, so the test waits for rows before tapping row 0,
        // which holds article 5.
        waitFor(() -> homeList(activity) != null && homeList(activity).getChildCount() > 0);
        homeList(activity).getChildAt(0).performClick();
        assertShowsArticle(activity, articles.get(5));
    }

    @Test
    public void headerButtonsOpenTheDrawersAndTheAccountLinks() {
        NewsActivity activity = launch(NewsActivity.class);
        DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);

        activity.findViewById(R.id.leftMenuButton).performClick();
        // Frames are run so the drawer is checked after it has finished opening.
        runFrames(activity);
        assertTrue(drawers.isDrawerOpen(GravityCompat.START));

        activity.findViewById(R.id.rightMenuButton).performClick();
        runFrames(activity);
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        activity.findViewById(R.id.rightNavigationDrawerDemoAccount).performClick();
        assertEquals("http://demo.broker-five.example/login.php", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.rightNavigationDrawerRealAccount).performClick();
        assertEquals("http://etrade.broker-five.example/login.php", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * At xxxhdpi, both the home pager and the detail screen's banner pager must get a measured
     * height above their padding.
     */
    @Test
    @Config(qualifiers = "xxxhdpi")
    public void pagersAreSizedAtOtherDensities() {
        NewsActivity activity = startHome();
        waitFor(() -> pager(activity).getMeasuredHeight() > pager(activity).getPaddingTop() + pager(activity).getPaddingBottom());

        homeList(activity).getChildAt(0).performClick();
        assertTrue(content(activity) instanceof NewsDetailFragment);
        ViewPager banners = activity.findViewById(R.id.linkBanner);
        waitFor(() -> banners.getAdapter() != null && banners.getMeasuredHeight() > banners.getPaddingTop() + banners.getPaddingBottom());
    }

    @Test
    public void backGoesBackThenAsksToQuit() {
        NewsActivity activity = startHome();
        homeList(activity).getChildAt(0).performClick();
        assertTrue(content(activity) instanceof NewsDetailFragment);
        // The lifecycle round trip must keep the detail screen and both back stack entries.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        controllerOf(activity).pause().stop().start().resume();
        assertTrue(content(activity) instanceof NewsDetailFragment);
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        assertTrue(content(activity) instanceof NewHomePageFragment);

        // At the home page, back shows a confirmation dialog; its positive button finishes the
        // activity once the looper idles.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.really_quit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedHeadlineFetchEndsOnTheReloadScreen() throws Exception {
        server.stop();
        try {
            NewsActivity activity = launch(NewsActivity.class);
            waitFor(() -> content(activity) instanceof ReloadFragment);
            // The headline list fetch may give up a moment later and open a second reload screen.
            long settled = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > settled);
            int screens = activity.getSupportFragmentManager().getBackStackEntryCount();

            // Reload must remove exactly one screen from the back stack.
            activity.findViewById(R.id.reloadButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens - 1, activity.getSupportFragmentManager().getBackStackEntryCount());
        } finally {
            // Restarts the server on the proxy port read from the system properties, so later
            // tests find it running.
            server = NewsServer.start(Integer.getInteger("http.proxyPort"));
        }
    }
}
