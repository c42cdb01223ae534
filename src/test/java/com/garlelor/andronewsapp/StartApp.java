package com.garlelor.andronewsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import newsserver.NewsServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's launcher (see README): Robolectric is the app's host here. It starts the
 * news server, launches the manifest's launcher activity, follows the activity that one starts,
 * runs the main looper until the home page has loaded, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        NewsServer server = NewsServer.start(Integer.getInteger("http.proxyPort"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            Activity splash = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Activity news = launch(shadowOf(splash).getNextStartedActivity());
            ListView headlines = news.findViewById(R.id.newHeadlineListView);
            NewsServerTest.waitFor(() -> headlines.getAdapter() != null && headlines.getChildCount() > 0);
            print(news.getWindow().getDecorView(), "");
        } finally {
            server.stop();
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        System.out.println("== " + intent.getComponent().getShortClassName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** Each shown text, and "[image]" (or its description) for a shown image with no shown text beside it. */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getParent() instanceof ViewGroup && !hasShownText((ViewGroup) view.getParent())) {
            CharSequence description = view.getContentDescription();
            System.out.println(indent + "[" + (description != null ? description : "image") + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), view instanceof ListView ? indent + "  " : indent);
            }
        }
    }

    private static boolean hasShownText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView && group.getChildAt(i).isShown()) {
                return true;
            }
        }
        return false;
    }
}
