/*
 * Checks how a failed request surfaces when no news server answers: HttpHandler.execute returns
 * text starting with "HttpResponse:" instead of throwing, and a headline fetch records
 * onDataNotUpdated, never onDataUpdate, and settles on status "Failed". It uses the static helpers
 * of NewsServerTest without extending that class.
 */
package com.garlelor.andronewsapp.utils;

import static com.garlelor.andronewsapp.NewsServerTest.calls;
import static com.garlelor.andronewsapp.NewsServerTest.recorder;
import static com.garlelor.andronewsapp.NewsServerTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garlelor.andronewsapp.sync.HeadlineArticlesFetch;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** With no news server running, the proxy the JVM points at refuses every connection. */
@RunWith(RobolectricTestRunner.class)
public class HttpHandlerTest {

    @Test
    public void unreachableServerGivesFailureText() {
        String result = new HttpHandler().execute("http://www.portal.example/datafetch/headlines.php", "GET", "");
        // The result is also the assertion message, so a failure shows the text that was actually
        // returned.
        assertTrue(result, result.startsWith("HttpResponse:"));
    }

    @Test
    public void fetchReportsNotUpdatedThenFails() {
        HeadlineArticlesFetch fetch = new HeadlineArticlesFetch(Robolectric.buildActivity(Activity.class).setup().get());
        Map<String, Object> calls = calls();
        fetch.setOnDataUpdateListener(recorder(HeadlineArticlesFetch.IHeadlineDataUpdated.class, calls));
        fetch.startRetract();
        waitFor(() -> "Failed".equals(fetch.getRetractStatus()));
        assertTrue(calls.containsKey("onDataNotUpdated"));
        assertTrue(!calls.containsKey("onDataUpdate"));
    }
}
