/*
 * Runs each sync fetch class against the shared news server from NewsServerTest. A test builds a
 * fetch on a Robolectric activity, sets its parameters, registers a listener whose calls it reads
 * back from mCalls by callback name, starts a retract, waits for the status callback and compares
 * what arrived with a list rebuilt from the server's data. Tests that run several retracts on one
 * fetch clear mCalls in between, so each wait sees the next status rather than the previous one.
 */
package com.garlelor.andronewsapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garlelor.andronewsapp.NewsServerTest;
import com.garlelor.andronewsapp.database.Categories;
import com.garlelor.andronewsapp.struct.AdvertisementStruct;
import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.struct.GlobalResearchStruct;
import com.garlelor.andronewsapp.struct.MarketFactStruct;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import newsserver.NewsServer;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's fetch classes against the news server stand-in. */
public class FetchTest extends NewsServerTest {
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Recorded callback arguments by name; entries are removed or cleared before a later retract
     * so an old onDataUpdateStatus cannot end the next wait.
     */
    private final Map<String, Object> mCalls = calls();

    /**
     * Titles of a recorded article list, so two lists compare with equals, order included; a value
     * that is not a List fails with ClassCastException.
     */
    private static List<String> titles(Object articles) {
        @SuppressWarnings("unchecked")
        List<ArticleStruct> list = (List<ArticleStruct>) articles;
        return list.stream().map(ArticleStruct::getTitle).collect(Collectors.toList());
    }

    /**
     * The first limit titles that pass the predicate, in server.articles() order (newest first),
     * which is how the server cuts a page; a -> true with limit 5 gives the five newest titles.
     */
    private static List<String> expected(Predicate<NewsServer.Article> predicate, int limit) {
        return server.articles().stream().filter(predicate).limit(limit).map(a -> a.title).collect(Collectors.toList());
    }

    /**
     * True for an article published on the date or earlier, with the time ignored: 23:59 that day
     * counts and 00:00 the next day does not, as in the server's end-of-day cut.
     */
    private static boolean upTo(NewsServer.Article article, LocalDate date) {
        return !article.published.toLocalDate().isAfter(date);
    }

    @Test
    public void headlinesAreTheFiveNewestArticles() {
        HeadlineArticlesFetch fetch = new HeadlineArticlesFetch(mActivity);
        fetch.setOnDataUpdateListener(recorder(HeadlineArticlesFetch.IHeadlineDataUpdated.class, mCalls));
        fetch.startRetract();
        // Waits on the status only, so it assumes onDataUpdate is recorded no later than
        // onDataUpdateStatus.
        waitFor(() -> mCalls.containsKey("onDataUpdateStatus"));

        assertEquals("Success", fetch.getRetractStatus());
        assertEquals(expected(a -> true, 5), titles(mCalls.get("onDataUpdate")));
    }

    @Test
    public void categoryArticlesPageFirstNewerAndOlder() {
        CategoryArticlesFetch fetch = new CategoryArticlesFetch(mActivity);
        fetch.setIds("78-79");
        fetch.setOnDataUpdateListener(recorder(CategoryArticlesFetch.IDataUpdated.class, mCalls));
        Predicate<NewsServer.Article> inCategories = a -> a.catid == 78 || a.catid == 79;
        LocalDate today = LocalDate.now();

        // Order matters: first page, then newer articles, then an older page from a set date, all
        // on one fetch.
        fetch.startFirstRetract();
        waitFor(() -> mCalls.containsKey("onDataUpdateStatus"));
        assertEquals(expected(inCategories.and(a -> upTo(a, today)), 10), titles(mCalls.remove("onDataUpdate")));

        // Dated a minute after the current minute or after the newest article, whichever is later,
        // so it becomes the newest in category 79 and must head the newer list.
        NewsServer.Article added = server.addArticle(79);
        mCalls.clear();
        fetch.startNewRetract();
        waitFor(() -> mCalls.containsKey("onDataUpdateStatus"));
        assertEquals(added.title, titles(mCalls.get("onDataUpdate")).get(0));

        LocalDate older = today.minusDays(2);
        // yyyy-MM-dd HH:mm:ss text; LocalDate.toString gives the date part, so this is two days
        // before today at 10:00:00, and the expected page below ignores the time.
        fetch.setLastOldDate(older + " 10:00:00");
        mCalls.clear();
        fetch.startOldRetract();
        waitFor(() -> mCalls.containsKey("onDataUpdateStatus"));
        assertEquals(expected(inCategories.and(a -> upTo(a, older)), 10), titles(mCalls.get("onDataUpdate")));
    }

    /**
     * Category 90 is the last CATEGORIES row, which the server's seeding loop never fills, so
     * every newer-articles answer for it is empty.
     */
    @Test
    public void emptyNewArticlesAreFetchedAgainAsNewArticles() {
        CategoryArticlesFetch fetch = new CategoryArticlesFetch(mActivity);
        fetch.setIds("90");
        fetch.setLastOldDate(LocalDate.now().minusDays(2) + " 10:00:00");
        List<Boolean> isNew = new ArrayList<>();
        // A listener of its own keeps every newArticles flag in call order.
        fetch.setOnDataUpdateListener(new CategoryArticlesFetch.IDataUpdated() {
            @Override
            public void onDataUpdate(boolean newArticles, ArrayList<ArticleStruct> data) {
                isNew.add(newArticles);
            }

            @Override
            public void onDataUpdateStatus(String status) {
            }
        });
        fetch.startNewRetract();
        waitFor(() -> "Failed".equals(fetch.getRetractStatus()));

        // Four updates, each flagged new, then failure; an older-page report (false) anywhere
        // breaks the equality.
        assertEquals(List.of(true, true, true, true), isNew);
    }

    @Test
    public void olderPagesAskForTheLastDateInAsciiDigits() {
        Locale locale = Locale.getDefault();
        // The date must still reach the server in ASCII digits: the server's date() parses only
        // ISO yyyy-MM-dd and on failure falls back to today, which gives a newer page than
        // expected.
        Locale.setDefault(new Locale("ar"));
        try {
            CategoryArticlesFetch fetch = new CategoryArticlesFetch(mActivity);
            fetch.setIds("78-79");
            fetch.setOnDataUpdateListener(recorder(CategoryArticlesFetch.IDataUpdated.class, mCalls));
            LocalDate older = LocalDate.now().minusDays(2);
            fetch.setLastOldDate(older + " 10:00:00");
            fetch.startOldRetract();
            waitFor(() -> mCalls.containsKey("onDataUpdateStatus"));
            assertEquals(expected(a -> (a.catid == 78 || a.catid == 79) && upTo(a, older), 10), titles(mCalls.get("onDataUpdate")));
        } finally {
            // Restored in finally so later tests in the same JVM never run under Arabic.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void articleByIdAndItsRelatedArticles() {
        NewsServer.Article article = server.articles().get(7);
        ArticleFetch fetch = new ArticleFetch(mActivity);
        fetch.setArticleId(String.valueOf(article.id));
        fetch.setOnDataUpdateListener(recorder(ArticleFetch.IArticleDataUpdated.class, mCalls));
        fetch.startRetract();
        waitFor(() -> mCalls.containsKey("onDataUpdateStatus"));
        // For one article, the recorded argument is a single ArticleStruct.
        assertEquals(article.title, ((ArticleStruct) mCalls.get("onDataUpdate")).getTitle());

        mCalls.clear();
        RelatedArticlesFetch related = new RelatedArticlesFetch(mActivity);
        related.setCatIds(String.valueOf(article.catid));
        // The article's own id is sent so the server leaves it out.
        related.setIds(String.valueOf(article.id));
        related.setOnDataUpdateListener(recorder(RelatedArticlesFetch.IRelatedDataUpdated.class, mCalls));
        related.startRetract();
        waitFor(() -> mCalls.containsKey("onDataUpdateStatus"));
        // Each filled category holds six seeded articles, so five others of the same category
        // exist.
        assertEquals(expected(a -> a.catid == article.catid && a.id != article.id, 5), titles(mCalls.get("onDataUpdate")));
    }

    @Test
    public void searchListsMatchingTitlesNewestFirst() {
        SearchArticlesFetch fetch = new SearchArticlesFetch(mActivity);
        // Topics are lower case in every seeded title, so the case-sensitive contains below agrees
        // with the server's lower-cased match.
        fetch.setTitle("rates outlook");
        fetch.setOnDataUpdateListener(recorder(SearchArticlesFetch.IDataUpdated.class, mCalls));
        fetch.startFirstRetract();
        waitFor(() -> mCalls.containsKey("onDataUpdateStatus"));

        assertTrue(fetch.getRetractStatus());
        assertEquals(expected(a -> a.title.contains("rates outlook"), 10), titles(mCalls.get("onDataUpdate")));
    }

    @Test
    public void popularArticlesAreTheMostRead() {
        PopularArticlesFetch fetch = new PopularArticlesFetch(mActivity);
        fetch.setOnDataUpdateListener(recorder(PopularArticlesFetch.IPopularDataUpdated.class, mCalls));
        fetch.startRetract();
        waitFor(() -> mCalls.containsKey("onDataUpdateStatus"));

        // Same newest-first list and same comparator, and sorted on an ordered stream is stable,
        // so equal hits tie the same way here as on the server; hits is id * 7919 % 1000, for
        // example id 1001 gives 919.
        List<String> mostRead = server.articles().stream().sorted(Comparator.comparingInt((NewsServer.Article a) -> a.hits).reversed())
                .limit(10).map(a -> a.title).collect(Collectors.toList());
        assertEquals(mostRead, titles(mCalls.get("onDataUpdate")));
    }

    @Test
    public void olderPopularPagesAreAppendedFromTheLastDate() {
        LocalDate older = LocalDate.now().minusDays(2);
        List<String> mostReadUpTo = server.articles().stream().filter(a -> upTo(a, older))
                .sorted(Comparator.comparingInt((NewsServer.Article a) -> a.hits).reversed())
                .limit(10).map(a -> a.title).collect(Collectors.toList());
        PopularArticlesFetch fetch = new PopularArticlesFetch(mActivity);
        fetch.setOnDataUpdateListener(recorder(PopularArticlesFetch.IPopularDataUpdated.class, mCalls));
        fetch.setLastOldDate(older + " 10:00:00");
        fetch.startHistoryRetract();
        waitFor(() -> mCalls.containsKey("onDataUpdateStatus"));
        // An older popular page must come only through onHistoryDataUpdate.
        assertEquals(mostReadUpTo, titles(mCalls.get("onHistoryDataUpdate")));
        assertFalse(mCalls.containsKey("onDataUpdate"));

        mCalls.clear();
        NewPopularArticlesFetch newFetch = new NewPopularArticlesFetch(mActivity);
        newFetch.setOnDataUpdateListener(recorder(NewPopularArticlesFetch.IPopularDataUpdated.class, mCalls));
        newFetch.setLastOldDate(older + " 10:00:00");
        newFetch.startOldRetract();
        waitFor(() -> mCalls.containsKey("onRefreshCompleted"));
        // onDataUpdateArgs holds the whole argument list of onDataUpdate: false for an older page,
        // then the articles turned into titles.
        assertEquals(List.of(false, mostReadUpTo), ((List<?>) mCalls.get("onDataUpdateArgs")).stream()
                .map(arg -> arg instanceof List ? titles(arg) : arg).collect(Collectors.toList()));
    }

    @Test
    public void marketFactsPageFirstAndOlder() {
        MarketFactFetch fetch = new MarketFactFetch(mActivity);
        fetch.setOnDataUpdateListener(recorder(MarketFactFetch.IDataUpdated.class, mCalls));
        fetch.startFirstRetract();
        waitFor(() -> mCalls.containsKey("onDataUpdateStatus"));
        @SuppressWarnings("unchecked")
        List<MarketFactStruct> first = (List<MarketFactStruct>) mCalls.get("onDataUpdate");
        assertEquals(10, first.size());
        assertEquals(server.marketFacts().get(0).title, first.get(0).getTitle());

        NewsServer.Document last = server.marketFacts().get(9);
        // Facts are seeded 20 hours apart on whole minutes, so the page strictly before the
        // tenth's time starts with the eleventh, index 10.
        fetch.setLastOldDateTime(last.date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        mCalls.clear();
        fetch.startOldRetract();
        waitFor(() -> mCalls.containsKey("onDataUpdateStatus"));
        @SuppressWarnings("unchecked")
        List<MarketFactStruct> older = (List<MarketFactStruct>) mCalls.get("onHistoryDataUpdate");
        assertEquals(server.marketFacts().get(10).title, older.get(0).getTitle());
    }

    @Test
    public void globalResearchFirstPage() {
        GlobalResearchFetch fetch = new GlobalResearchFetch(mActivity);
        fetch.setOnDataUpdateListener(recorder(GlobalResearchFetch.IDataUpdated.class, mCalls));
        fetch.startFirstRetract();
        waitFor(() -> mCalls.containsKey("onDataUpdateStatus"));
        @SuppressWarnings("unchecked")
        List<GlobalResearchStruct> research = (List<GlobalResearchStruct>) mCalls.get("onDataUpdate");
        assertEquals(10, research.size());
        assertEquals(server.research().get(0).title, research.get(0).getTitle());
        // The server sends file relative to MEDIA_HOST; the fetch must prefix it.
        assertEquals(NewsServer.MEDIA_HOST + server.research().get(0).file, research.get(0).getFileUrl());
    }

    @Test
    public void advertisementsCarryTheirOrderAndImage() {
        AdvertisementFetch fetch = new AdvertisementFetch();
        fetch.setOnDataUpdateListener(recorder(AdvertisementFetch.IDataUpdated.class, mCalls));
        fetch.startRetract();
        waitFor(() -> mCalls.containsKey("onDataUpdateStatus"));
        @SuppressWarnings("unchecked")
        List<AdvertisementStruct> ads = (List<AdvertisementStruct>) mCalls.get("onDataUpdate");
        // The server's banner list is in order 3, 6, 9, and its third image is banner-3.gif.
        assertEquals(List.of(3, 6, 9), ads.stream().map(AdvertisementStruct::getOrderInt).collect(Collectors.toList()));
        assertTrue(ads.get(2).getImageUrl().endsWith(".gif"));
    }

    @Test
    public void categoriesFetchStoresTheTree() {
        CategoriesFetch fetch = new CategoriesFetch(mActivity);
        fetch.setOnDataUpdateListener(recorder(CategoriesFetch.ICategoriesDataUpdated.class, mCalls));
        fetch.startRetract();
        // This fetch is awaited by onDataUpdate; the stored tree is then read back through
        // Categories.
        waitFor(() -> mCalls.containsKey("onDataUpdate"));

        Categories categories = new Categories(mActivity);
        assertEquals("10-78-79-80-81-82-83", categories.getStringAllCategoriesIDDerived("10", "-"));
        // Parent 1 has three children: 10, 20 and 30.
        assertEquals(3, categories.getCursorChildCategories("1").getCount());
        assertEquals("ASIA", categories.getCategoriesName(78));
        assertFalse(mCalls.containsKey("onDataNotUpdated"));
    }
}
