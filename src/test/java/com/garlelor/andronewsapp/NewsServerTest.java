package com.garlelor.andronewsapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Base of the Robolectric tests: runs the news server stand-in on the port the JVM's HTTP proxy
 * points at, and helps wait for background work and record listener calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NewsServerTest {
    protected static NewsServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = NewsServer.start(Integer.getInteger("http.proxyPort"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static final List<ActivityController<?>> sActivities = new ArrayList<>();

    /** Starts the activity as the system would; it is destroyed after the test. */
    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, null);
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        sActivities.add(controller);
        return controller.get();
    }

    /** The controller of an activity that launch started, to take it through its life cycle. */
    public static ActivityController<?> controllerOf(Activity activity) {
        return sActivities.stream().filter(c -> c.get() == activity).findFirst().get();
    }

    /** NewsActivity with the screen of a left menu entry, picked from the opened menu. */
    public static NewsActivity openFromMenu(int entryId) {
        NewsActivity activity = launch(NewsActivity.class);
        activity.findViewById(R.id.leftMenuButton).performClick();
        runFrames(activity);
        activity.findViewById(entryId).performClick();
        runFrames(activity);
        return activity;
    }

    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : sActivities) {
            controller.pause().stop().destroy();
        }
        sActivities.clear();
        // Each test is a new app process: the next Application sets the image loader up afresh.
        ImageLoader.getInstance().destroy();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A listener that records the last argument of each call by method name (true when none), and
     * all of them under the name followed by "Args".
     */
    public static <T> T recorder(Class<T> type, Map<String, Object> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
                    }
                    Object value = args == null ? Boolean.TRUE : args[args.length - 1];
                    calls.put(method.getName(), value == null ? "" : value);
                    calls.put(method.getName() + "Args", args == null ? List.of() : Arrays.asList(args));
                    return null;
                }));
    }

    /** Draws frames of the activity's window for a second, so that animations (drawers, scrolls) settle. */
    public static void runFrames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
    }

    /**
     * Drags the pull-to-refresh view down from its top, or up from its bottom, and lets go. A view
     * that only pulls from its end gets the release of such a pull.
     */
    public static void pull(PullToRefreshBase<?> view, boolean fromEnd) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (view.getMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
            // What the library does when a pull from the end is released.
            try {
                Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
                listener.setAccessible(true);
                ((PullToRefreshBase.OnRefreshListener) listener.get(view)).onRefresh(view);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return;
        }
        View refreshable = view.getRefreshableView();
        if (refreshable instanceof ListView) {
            for (int i = 0; i < 100; i++) {
                ((ListView) refreshable).scrollListBy(fromEnd ? refreshable.getHeight() / 2 : -refreshable.getHeight() / 2);
            }
        } else {
            refreshable.scrollTo(0, fromEnd ? 1000000 : 0);
        }

        float start = fromEnd ? view.getHeight() - 10 : 10;
        float end = fromEnd ? 10 : view.getHeight() - 10;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, start, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 10, start + (end - start) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10, end, 0));
    }

    /** The HTML a web view shows: loadData reads its data as URL-encoded unless it is base64, so it ends at a '#'. */
    public static String shownHtml(WebView view) {
        ShadowWebView web = shadowOf(view);
        if (web.getLastLoadDataWithBaseURL() != null) {
            return web.getLastLoadDataWithBaseURL().data;
        }
        ShadowWebView.LoadData data = web.getLastLoadData();
        return data.encoding.equals("base64") ? new String(Base64.decode(data.data, Base64.DEFAULT)) : Uri.decode(data.data.split("#")[0]);
    }

    /** The articles a pull-to-refresh list shows, in order. */
    public static List<ArticleStruct> listed(PullToRefreshListView view) {
        List<ArticleStruct> articles = new ArrayList<>();
        ListView list = view.getRefreshableView();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof ArticleStruct) {
                articles.add((ArticleStruct) list.getItemAtPosition(i));
            }
        }
        return articles;
    }

    /** The row that shows the first article of a pull-to-refresh list. */
    public static View firstRow(PullToRefreshListView view) {
        ListView list = view.getRefreshableView();
        int position = 0;
        while (!(list.getItemAtPosition(position) instanceof ArticleStruct)) {
            position++;
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The fragment shown in the activity's content frame. */
    public static Fragment content(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static Map<String, Object> calls() {
        return new ConcurrentHashMap<>();
    }
}
