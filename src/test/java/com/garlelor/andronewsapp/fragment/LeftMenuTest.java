/*
 * Robolectric tests cover the left drawer menu, with its category list and a category's channel
 * list, and a channel's article list, all fed by the test news server. openLeftMenu launches the
 * activity, opens the drawer and waits for three categories. pick taps a row by title in either
 * menu list, and openChannel chains a category pick and a channel pick. Menu rows are database
 * cursors read by their "title" column, while article rows are ArticleStruct items. Expected
 * articles are computed from the server with the filters the screen is expected to apply: same
 * category, published no later than a date, at most ten.
 */
package com.garlelor.andronewsapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.NewsServerTest;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.database.Categories;
import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.struct.GlobalVariable;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import newsserver.NewsServer;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The left menu's categories and channels, and the channel's article list. */
public class LeftMenuTest extends NewsServerTest {

    private static NewsActivity openLeftMenu() {
        NewsActivity activity = launch(NewsActivity.class);
        activity.findViewById(R.id.leftMenuButton).performClick();
        runFrames(activity);
        // The category list fills asynchronously, so this wait is what lets callers read or click
        // it.
        waitFor(() -> titles(activity.findViewById(R.id.newLeftMenuCategoryList)).size() == 3);
        return activity;
    }

    private static List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        // Each item is a Cursor moved to row i, and the title column is looked up by name. The
        // result is an empty list while no adapter is set.
        for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) menu.getItemAtPosition(i);
            titles.add(row.getString(row.getColumnIndex("title")));
        }
        return titles;
    }

    private static void pick(NewsActivity activity, int menuId, String title) {
        ListView menu = activity.findViewById(menuId);
        // The adapter position of the title is also used as the child index. This holds only while
        // the menu starts at its first row.
        int position = titles(menu).indexOf(title);
        // performItemClick runs the list's item click listener with the child view, position and
        // id, as a tap would.
        menu.performItemClick(menu.getChildAt(position), position, menu.getItemIdAtPosition(position));
        runFrames(activity);
    }

    private static NewsActivity openChannel(String category, String channel) {
        NewsActivity activity = openLeftMenu();
        pick(activity, R.id.newLeftMenuCategoryList, category);
        pick(activity, R.id.newLeftMenuChannelList, channel);
        return activity;
    }

    private static ListView articleList(NewsActivity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.newsCategoriesListView)).getRefreshableView();
    }

    private static List<ArticleStruct> articles(NewsActivity activity) {
        return listed(activity.findViewById(R.id.newsCategoriesListView));
    }

    private static View firstRow(NewsActivity activity) {
        return firstRow((PullToRefreshListView) activity.findViewById(R.id.newsCategoriesListView));
    }

    /**
     * This keeps the server's order and filters by category and by publication date no later than
     * upTo. It keeps the first 10, which is the expected first page.
     */
    private static List<String> expected(int catid, LocalDate upTo) {
        return server.articles().stream().filter(a -> a.catid == catid && !a.published.toLocalDate().isAfter(upTo))
                .limit(10).map(a -> a.title).collect(Collectors.toList());
    }

    @Test
    public void leftMenuListsTheTopLevelCategories() {
        NewsActivity activity = openLeftMenu();
        assertEquals(List.of("NEWS", "FEATURES", "COMMODITIES"), titles(activity.findViewById(R.id.newLeftMenuCategoryList)));
        // The categories database must map id 78 to "ASIA", which is the channel the article test
        // picks.
        assertEquals("ASIA", new Categories(activity).getCategoriesName(78));
    }

    @Test
    public void categoryListsItsChannelsAndBackReturns() {
        NewsActivity activity = openLeftMenu();
        pick(activity, R.id.newLeftMenuCategoryList, "COMMODITIES");
        assertTrue(activity.findViewById(R.id.newLeftMenuChannelList).isShown());
        assertEquals(List.of("PRECIOUS METALS", "ENERGY", "SOFTS"), titles(activity.findViewById(R.id.newLeftMenuChannelList)));

        activity.findViewById(R.id.newLeftMenuChannelBack).performClick();
        runFrames(activity);
        assertFalse(activity.findViewById(R.id.newLeftMenuChannelList).isShown());
        assertTrue(activity.findViewById(R.id.newLeftMenuCategoryList).isShown());
    }

    @Test
    public void channelListsItsArticles() {
        NewsActivity activity = openChannel("NEWS", "ASIA");
        // Picking a channel must close the drawer, show the category fragment and store the
        // channel id as the string "78".
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertTrue(content(activity) instanceof NewsCategoriesFragment);
        assertEquals("78", GlobalVariable.getInstance().getCurrentCategoriesId());
        waitFor(() -> !articles(activity).isEmpty());
        assertEquals(expected(78, LocalDate.now()), articles(activity).stream().map(ArticleStruct::getTitle).collect(Collectors.toList()));

        ListView list = articleList(activity);
        View row = firstRow(activity);
        // The shrunk row shows the intro text, trimmed of surrounding whitespace.
        assertEquals("Intro of " + articles(activity).get(0).getTitle() + ".",
                ((TextView) row.findViewById(R.id.articleDetailTextShrink)).getText().toString().trim());
        // Expand and shrink each switch which of the row's two layouts is visible.
        row.findViewById(R.id.articleExpandButton).performClick();
        assertTrue(row.findViewById(R.id.articleLinearLayoutExpand).getVisibility() == View.VISIBLE);
        row.findViewById(R.id.articleShrinkButton).performClick();
        assertTrue(row.findViewById(R.id.articleLinearLayoutShrink).getVisibility() == View.VISIBLE);

        // The new article goes to the same channel. Pulling with false is expected to bring it to
        // the top.
        NewsServer.Article added = server.addArticle(78);
        pull((PullToRefreshListView) activity.findViewById(R.id.newsCategoriesListView), false);
        waitFor(() -> articles(activity).get(0).getTitle().equals(added.title));

        int shown = articles(activity).size();
        // Pulling with true is expected to append older rows, all still from category 78.
        pull((PullToRefreshListView) activity.findViewById(R.id.newsCategoriesListView), true);
        waitFor(() -> articles(activity).size() > shown);
        assertTrue(articles(activity).stream().allMatch(a -> a.getCatId() == 78));

        // The user's scroll comes to rest at the end of the list.
        for (int i = 0; i < 50; i++) {
            // Fifty half-height scrolls reach the end of the list. scrollListBy does not report a
            // scroll state, so the idle state is delivered by hand to trigger the end check.
            list.scrollListBy(list.getHeight() / 2);
        }
        ((PullToRefreshListView) activity.findViewById(R.id.newsCategoriesListView)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("End of List!", ShadowToast.getTextOfLatestToast());

        list.setSelection(0);
        runFrames(activity);
        // A row expanded for one article starts shrunk when it is reused for another, whose whole full text it holds.
        View second = list.getChildAt(list.indexOfChild(firstRow(activity)) + 1);
        second.findViewById(R.id.articleExpandButton).performClick();
        View reused = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(2, second, list);
        assertEquals(View.GONE, reused.findViewById(R.id.articleLinearLayoutExpand).getVisibility());
        // The whole full text must be in the reused row, which the check on its closing paragraph
        // shows.
        assertTrue(shownHtml(reused.findViewById(R.id.articleDetailTextExpand)).endsWith(": up 5%.</p>"));
        // After the earlier refresh, the first row is the added article, so the detail screen must
        // receive its id.
        firstRow(activity).findViewById(R.id.articleTitleTextShrink).performClick();
        assertTrue(content(activity) instanceof NewsDetailFragment);
        assertEquals(String.valueOf(added.id), content(activity).getArguments().getString("articleId"));
    }

    @Test
    public void backFromAnArticleKeepsTheChannelsArticles() {
        // The test expects this channel to be category 84.
        NewsActivity activity = openChannel("FEATURES", "POLITICS");
        waitFor(() -> !articles(activity).isEmpty());
        firstRow(activity).findViewById(R.id.articleTitleTextShrink).performClick();
        assertTrue(content(activity) instanceof NewsDetailFragment);

        // An article in category 85 is added along with one in 84. The list shown after back must
        // hold only 84, with the new article first.
        server.addArticle(85);
        NewsServer.Article added = server.addArticle(84);
        activity.onBackPressed();
        waitFor(() -> content(activity) instanceof NewsCategoriesFragment && !articles(activity).isEmpty()
                && articles(activity).get(0).getTitle().equals(added.title));
        assertTrue(articles(activity).stream().allMatch(a -> a.getCatId() == 84));

        // Recreating the activity, as on a configuration change, must keep the chosen channel's
        // articles.
        NewsActivity recreated = (NewsActivity) controllerOf(activity).recreate().get();
        waitFor(() -> !articles(recreated).isEmpty());
        assertTrue(articles(recreated).stream().allMatch(a -> a.getCatId() == 84));
    }

    @Test
    public void channelWithoutArticlesEndsOnTheReloadScreen() {
        // The server has no articles for this channel, so the screen is expected to end on the
        // reload fragment.
        NewsActivity activity = openChannel("COMMODITIES", "SOFTS");
        waitFor(() -> content(activity) instanceof ReloadFragment);
    }
}
