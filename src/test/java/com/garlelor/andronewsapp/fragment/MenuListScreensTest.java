/*
 * Robolectric tests check the popular, headline list and search screens against lists computed
 * from the test server's articles. Those lists are: most hits first, the articles after the first
 * five, and title matches up to today. Each test waits for the first page, pulls for more, and
 * ends with assertTapOpens. That helper taps the first row's title and checks that the detail
 * screen receives that row's article id. The search tests type into the left menu's search box and
 * press its button.
 */
package com.garlelor.andronewsapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;
import android.widget.EditText;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.NewsServerTest;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import newsserver.NewsServer;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The popular, headline list and search screens the left menu opens. */
public class MenuListScreensTest extends NewsServerTest {

    private static List<String> titles(List<ArticleStruct> articles) {
        return articles.stream().map(ArticleStruct::getTitle).collect(Collectors.toList());
    }

    private static void assertTapOpens(NewsActivity activity, PullToRefreshListView list, int titleId) {
        // The first article is read before the tap, because the tap replaces the screen's content.
        ArticleStruct first = listed(list).get(0);
        firstRow(list).findViewById(titleId).performClick();
        assertTrue(content(activity) instanceof NewsDetailFragment);
        assertEquals(String.valueOf(first.getId()), content(activity).getArguments().getString("articleId"));
    }

    @Test
    public void popularListsTheMostReadArticles() {
        NewsActivity activity = openFromMenu(R.id.leftMenuPopular);
        assertTrue(content(activity) instanceof NewPopularListFragment);
        PullToRefreshListView list = activity.findViewById(R.id.newPopularNewsListView);
        // The sort by hits is descending and stable, so articles with equal hits keep the server's
        // order.
        List<NewsServer.Article> mostRead = server.articles().stream()
                .sorted(Comparator.comparingInt((NewsServer.Article a) -> a.hits).reversed()).limit(10).collect(Collectors.toList());
        List<String> shown = mostRead.stream().map(a -> a.title).collect(Collectors.toList());
        waitFor(() -> titles(listed(list)).equals(shown));

        // The history page goes behind: the most read up to the date of the last one shown.
        LocalDate lastDate = mostRead.get(9).published.toLocalDate();
        List<String> extended = new ArrayList<>(shown);
        server.articles().stream().filter(a -> !a.published.toLocalDate().isAfter(lastDate))
                .sorted(Comparator.comparingInt((NewsServer.Article a) -> a.hits).reversed()).limit(10).forEach(a -> extended.add(a.title));
        pull(list, true);
        waitFor(() -> titles(listed(list)).equals(extended));
        assertTapOpens(activity, list, R.id.newPopularTitleText);
    }

    @Test
    public void headlineListShowsTheHeadlinesAfterTheFirstFive() {
        NewsActivity activity = openFromMenu(R.id.leftMenuHeadlineList);
        assertTrue(content(activity) instanceof NewHeadlineListFragment);
        PullToRefreshListView list = activity.findViewById(R.id.newHeadlineListListView);
        // The screen skips the first five articles. The first page is expected to hold 15 and the
        // pull all 30.
        List<String> headlines = server.articles().stream().skip(5).limit(30).map(a -> a.title).collect(Collectors.toList());
        waitFor(() -> titles(listed(list)).equals(headlines.subList(0, 15)));

        pull(list, true);
        waitFor(() -> listed(list).size() == 30);
        assertEquals(headlines, titles(listed(list)));
        // The list is scrolled to the top so the first row is on screen to tap.
        list.getRefreshableView().setSelection(0);
        runFrames(activity);
        assertTapOpens(activity, list, R.id.newHeadlineListTitleText);
    }

    @Test
    public void searchListsMatchesNewestFirstAndPages() {
        // The article is added before launch and is expected to be the first match. The expected
        // matching lowercases the title, so "Trade talks" matches the search "trade talks".
        NewsServer.Article older = server.addArticle(79, "Trade talks yesterday");
        NewsActivity activity = launch(NewsActivity.class);
        ((EditText) activity.findViewById(R.id.leftMenuSearchText)).setText("trade talks");
        activity.findViewById(R.id.leftMenuSearchButton).performClick();
        assertTrue(content(activity) instanceof NewsSearchFragment);
        PullToRefreshListView list = activity.findViewById(R.id.newsSearchListView);
        List<String> matches = server.articles().stream().filter(a -> a.title.toLowerCase().contains("trade talks")
                && !a.published.toLocalDate().isAfter(LocalDate.now())).limit(10).map(a -> a.title).collect(Collectors.toList());
        waitFor(() -> titles(listed(list)).equals(matches));
        assertEquals(older.title, matches.get(0));

        // An article added after the first load must appear on top once the list is pulled with
        // false.
        NewsServer.Article newer = server.addArticle(80, "Trade talks today");
        pull(list, false);
        waitFor(() -> listed(list).get(0).getTitle().equals(newer.title));

        int shown = listed(list).size();
        pull(list, true);
        waitFor(() -> listed(list).size() > shown);

        for (int i = 0; i < 50; i++) {
            list.getRefreshableView().scrollListBy(list.getHeight() / 2);
        }
        // scrollListBy does not report a scroll state, so the idle state is delivered directly to
        // trigger the end check.
        list.onScrollStateChanged(list.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("End of List!", ShadowToast.getTextOfLatestToast());

        list.getRefreshableView().setSelection(0);
        runFrames(activity);
        // Search rows use the article row layout, so the title view id is articleTitleTextShrink.
        assertTapOpens(activity, list, R.id.articleTitleTextShrink);
    }

    @Test
    public void searchWithoutMatchesEndsOnTheReloadScreen() {
        NewsActivity activity = launch(NewsActivity.class);
        ((EditText) activity.findViewById(R.id.leftMenuSearchText)).setText("no such words");
        activity.findViewById(R.id.leftMenuSearchButton).performClick();
        waitFor(() -> content(activity) instanceof ReloadFragment);
        // A search with no matches is expected to show the "Error" toast and then the reload
        // screen.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }
}
