/*
 * Robolectric tests drive the activity through the market facts and global research screens,
 * checking them against the test news server. Each test waits for the first page, loads an older
 * page, taps an entry to download and open its document, and then checks that the list survives
 * leaving the screen and coming back. installViewer makes a view intent resolvable by adding an
 * activity and filter to the shadow package manager. Without it, and with activity checks on, the
 * market facts tap ends in a toast instead. assertOpensDownloaded then reads the next started
 * activity's intent and checks the file it points to.
 */
package com.garlelor.andronewsapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.NewsServerTest;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.struct.GlobalResearchStruct;
import com.garlelor.andronewsapp.struct.MarketFactStruct;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mivanex.android.widget.StaggeredGridViewDemo.STGVImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import newsserver.NewsServer;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The market facts and global research screens the left menu opens. */
public class DocumentScreensTest extends NewsServerTest {

    /** Registers an app that views files of the type, as an installed viewer would. */
    private static void installViewer(NewsActivity activity, String type) throws Exception {
        // The component exists only in the shadow package manager, and no such class has to exist.
        // The tests only inspect the intent that would start it.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter matches only intents whose data uses the file scheme and carries exactly this
        // MIME type.
        filter.addDataScheme("file");
        filter.addDataType(type);
        // addActivityIfNotPresent lets installViewer run more than once in a test. The research
        // test calls it for two types, and each call adds one more filter to the same component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * getNextStartedActivity takes the next activity the screen started, in start order. The file
     * must carry the last segment of the server's path, so "docs/a.pdf" must arrive as "a.pdf". It
     * must also be non-empty, which shows it was downloaded before it was opened.
     */
    private static void assertOpensDownloaded(NewsActivity activity, String file, String type) throws Exception {
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(type, view.getType());
        File downloaded = new File(view.getData().getPath());
        // With no slash in the path, lastIndexOf gives -1, so the substring starts at 0 and the
        // whole string is compared.
        assertEquals(file.substring(file.lastIndexOf('/') + 1), downloaded.getName());
        byte[] content = Files.readAllBytes(downloaded.toPath());
        assertTrue(content.length > 0);
    }

    /** Opens another screen from the left menu, then goes back to this one. */
    private static void leaveAndComeBack(NewsActivity activity) {
        // Going to the popular screen and pressing back replaces the content, so callers find the
        // list view again afterwards.
        activity.findViewById(R.id.leftMenuButton).performClick();
        runFrames(activity);
        activity.findViewById(R.id.leftMenuPopular).performClick();
        runFrames(activity);
        activity.onBackPressed();
        runFrames(activity);
    }

    @Test
    public void marketFactsListPageAndOpenTheirPdf() throws Exception {
        // The first page is expected to show 10 facts, and pulling with true is expected to append
        // the next 10.
        NewsActivity activity = openFromMenu(R.id.leftMenuMarketFact);
        assertTrue(content(activity) instanceof NewMarketFactFragment);
        PullToRefreshListView list = activity.findViewById(R.id.newMarketFactListView);
        // The expected titles are the server's first 20 market facts, in the server's order.
        List<String> facts = server.marketFacts().stream().limit(20).map(d -> d.title).collect(Collectors.toList());
        waitFor(() -> titles(list).equals(facts.subList(0, 10)));

        pull(list, true);
        waitFor(() -> titles(list).equals(facts));

        ListView rows = list.getRefreshableView();
        // The list is scrolled back to the top so that adapter position 1 has a child view.
        // Position 1 holds the first fact, which the file check against marketFacts().get(0)
        // relies on.
        list.getRefreshableView().setSelection(0);
        runFrames(activity);
        MarketFactStruct first = (MarketFactStruct) rows.getItemAtPosition(1);
        // A child index is the adapter position minus the first visible position.
        View row = rows.getChildAt(1 - rows.getFirstVisiblePosition());
        assertEquals(first.getAndroid_date(), ((TextView) row.findViewById(R.id.marketFactDateText)).getText().toString());
        // With activity checks on, starting an intent that no activity resolves fails, so the
        // screen's no-viewer branch shows its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row.performClick();
        assertEquals("No Application Available to View PDF", ShadowToast.getTextOfLatestToast());

        installViewer(activity, "application/pdf");
        row.performClick();
        // The tapped row is adapter position 1, which is the server's first market fact.
        assertOpensDownloaded(activity, server.marketFacts().get(0).file, "application/pdf");

        leaveAndComeBack(activity);
        PullToRefreshListView again = activity.findViewById(R.id.newMarketFactListView);
        // The list is expected to show all 20 facts again without another pull.
        waitFor(() -> titles(again).equals(facts));
    }

    /**
     * Only MarketFactStruct items are collected, so rows of any other type in the adapter are
     * skipped. The result is empty while the adapter is null.
     */
    private static List<String> titles(PullToRefreshListView list) {
        List<String> titles = new ArrayList<>();
        ListView rows = list.getRefreshableView();
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            if (rows.getItemAtPosition(i) instanceof MarketFactStruct) {
                titles.add(((MarketFactStruct) rows.getItemAtPosition(i)).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void globalResearchShowsCoversLoadsOlderAndOpensFiles() throws Exception {
        NewsActivity activity = openFromMenu(R.id.leftMenuGlobalResearch);
        assertTrue(content(activity) instanceof GlobalResearchFragment);
        GridView grid = activity.findViewById(R.id.globalResearchStaggeredGridView);
        // The grid fills asynchronously. Waiting for both an adapter and a laid-out child lets the
        // first cell's views be read.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        List<NewsServer.Document> research = server.research();
        assertEquals(research.get(0).title, ((GlobalResearchStruct) grid.getItemAtPosition(0)).getTitle());
        assertEquals(research.get(0).title, ((TextView) grid.getChildAt(0).findViewById(R.id.globalResearchTitleText)).getText().toString());
        STGVImageView cover = grid.getChildAt(0).findViewById(R.id.globalResearchStaggeredImage);
        // The cover must have been loaded as a bitmap, and the image view must record a width of
        // 320.
        assertTrue(cover.getDrawable() instanceof BitmapDrawable);
        assertEquals(320, cover.mWidth);

        // Twenty scrolls of half the grid's height are expected to reach the end and load the
        // older page. The wait then expects 20 entries in total.
        for (int i = 0; i < 20; i++) {
            grid.scrollListBy(grid.getHeight() / 2);
        }
        waitFor(() -> grid.getAdapter().getCount() == 20);
        assertEquals(research.get(19).title, ((GlobalResearchStruct) grid.getItemAtPosition(19)).getTitle());

        grid.setSelection(0);
        runFrames(activity);
        installViewer(activity, "application/pdf");
        // In the server's research list, entry 0 is expected to open as a PDF and entry 2 as an
        // image. Each type needs its own filter before its tap.
        grid.getChildAt(0).performClick();
        assertOpensDownloaded(activity, research.get(0).file, "application/pdf");
        installViewer(activity, "image/*");
        grid.getChildAt(2).performClick();
        assertOpensDownloaded(activity, research.get(2).file, "image/*");

        leaveAndComeBack(activity);
        GridView again = activity.findViewById(R.id.globalResearchStaggeredGridView);
        // After coming back, the grid is found again and must still hold all 20 entries.
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() == 20);
    }
}
