/*
 * Shows one news article, fetched by id, together with its related articles, a banner pager that
 * slides by itself, and a bar of share buttons that fades in and out. onCreate reads the article
 * and category ids from the arguments. onCreateView inflates the layout and stores a ViewHolder as
 * the root view's tag, and every later step reads that tag back. onStart creates the two fetchers
 * and their listeners; onResume hides the article, starts both fetches and schedules the banner
 * slide. onPause cancels the slide and onStop unregisters both listeners. Each fetch callback
 * posts its UI work to the main thread and sets a flag on the activity, and the callback that
 * finds both flags set clears them and ends the loading state.
 */
package com.garlelor.andronewsapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelor.andronewsapp.EllipsizingTextView;
import com.garlelor.andronewsapp.NestedListView;
import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.controller.ConnectionDetector;
import com.garlelor.andronewsapp.controller.LoadImageFromUrl;
import com.garlelor.andronewsapp.model.CommonUtilities;
import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.struct.GlobalVariable;
import com.garlelor.andronewsapp.sync.ArticleFetch;
import com.garlelor.andronewsapp.sync.RelatedArticlesFetch;
import com.facebook.widget.FacebookDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments must be present, because onCreate calls getArguments() without a null check. They
 * should carry "articleId" and "articleCatId" as strings. Tapping a related article creates
 * another instance of this class with those two keys filled from that article.
 */
public class NewsDetailFragment extends Fragment {

    /**
     * Used as the log tag, and as the tag passed to switchFragment when a related article replaces
     * this fragment.
     */
    public static final String TAG = NewsDetailFragment.class.getCanonicalName();

    /**
     * The activity this instance is attached to and its root view; all ViewHolder lookups go
     * through that view.
     */
    private NewsActivity mActivity = null;
    /**
     * Root view from the latest onCreateView. Its tag holds the ViewHolder that every listener,
     * runnable and helper here reads, so all of them act on whichever view was inflated last.
     */
    private View newsDetailView = null;
    /**
     * Built in onActivityCreated. Its page count also sets the pager's offscreen limit and the
     * wrap point of the auto-slide runnable created in onResume.
     */
    private ScreenSlidePagerAdapter mPagerAdapter = null;
    /**
     * Created anew by initAnimateViewPager on each resume. While stopSliding is false it advances
     * one page and posts itself again.
     */
    private Runnable animateViewPager;
    /**
     * Stays null until the first onResume, which is why onPause checks it before removing
     * callbacks.
     */
    private Handler handler;
    /**
     * Set true by the first drag move on the banner and cleared on release. While it is true, the
     * slide runnable stops posting itself.
     */
    boolean stopSliding = false;
    /**
     * Delay in milliseconds before each automatic page change, and also before the first change
     * after a resume.
     */
    private static final long ANIM_VIEWPAGER_DELAY = 5000;
    /**
     * Delay in milliseconds before sliding resumes after the user lifts a finger from the banner.
     */
    private static final long ANIM_VIEWPAGER_DELAY_USER_VIEW = 10000;

    /**
     * Each fetcher is paired with its listener. Both members of a pair are set together in
     * initArticlesFetch and cleared together in removeArticlesFetch, so a null pair means "not
     * registered".
     */
    private ArticleFetch m_af = null;
    private ArticleFetch.IArticleDataUpdated m_adu = null;
    private RelatedArticlesFetch m_raf = null;
    private RelatedArticlesFetch.IRelatedDataUpdated m_rdu = null;
    /**
     * Written on the fetch callback's thread and read later by the posted UI runnable. A second
     * delivery before that runnable runs would therefore show the newer article.
     */
    private ArticleStruct m_article;
    /**
     * Latest related list delivered by the related fetcher. While it is null, refreshRelatedList
     * leaves the list view as it is.
     */
    private ArrayList<ArticleStruct> m_newRelatedListArticles = null;
    private ArticleAdapter m_newRelatedAdapter = null;
    private String m_articleId;
    private String m_categoriesId;

    /**
     * One instance per inflated root view, stored as that view's tag. articleBitmap is handed to
     * the image loader, and articleUrl stays null until the article arrives.
     */
    private static class ViewHolder {
        ScrollView articleScrollView;
        LinearLayout articleLayout;
        TextView articleTitleText;
        TextView articleTimeText;
        ImageView articleImage;
        Bitmap articleBitmap = null;
        WebView articleDetailText;
        NestedListView relatedArticlesListView;
        LinearLayout shareButtonLayout;
        ImageButton facebookButton;
        ImageButton twitterButton;
        ImageButton bbmButton;
        ImageButton lineButton;
        ImageButton whatsappButton;
        ImageButton gmailButton;
        ImageButton ymailButton;
        ImageButton pathButton;
        ImageView bannerImage;
        ImageView bannerImageDemoAccount;
        ImageView bannerImageRealAccount;
        ViewPager bannerViewPager;
        String articleUrl;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the hosting activity is not a NewsActivity, so
        // this fragment can only live in that activity.
        mActivity = (NewsActivity) activity;
        Log.e(TAG, "onAttach Called");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "0" defaults apply only when a key is missing. A key that is present with a null
        // value still yields null.
        m_articleId = getArguments().getString("articleId", "0");
        m_categoriesId = getArguments().getString("articleCatId", "0");
        Log.e(TAG, "onCreate Called");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view of an earlier creation may still be attached to its parent. It is
        // detached here before a new one is inflated, so one view is never held by two parents.
        if (newsDetailView != null) {
            ViewGroup parent = (ViewGroup) newsDetailView.getParent();
            if(parent != null) {
                parent.removeView(newsDetailView);
            }
        }

        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself. Attaching it here as well would add it twice.
            newsDetailView = inflater.inflate(R.layout.new_article_layout, container, false);
        } catch (InflateException ie) {
            Log.e(TAG, ie.getMessage());
        }

        ViewHolder viewHolder = new ViewHolder();

        viewHolder.articleScrollView = (ScrollView) newsDetailView.findViewById(R.id.newArticleScrollViewLayout);
        viewHolder.articleLayout = (LinearLayout) newsDetailView.findViewById(R.id.newArticleLayout);
        viewHolder.articleTitleText = (TextView) newsDetailView.findViewById(R.id.newArticleTitleText);
        viewHolder.articleTimeText = (TextView) newsDetailView.findViewById(R.id.newArticleTimeText);
        viewHolder.articleImage = (ImageView) newsDetailView.findViewById(R.id.newArticleImage);
        viewHolder.articleDetailText = (WebView) newsDetailView.findViewById(R.id.newArticleDetailText);
        viewHolder.relatedArticlesListView = (NestedListView) newsDetailView.findViewById(R.id.newRelatedArticleListView);
        viewHolder.shareButtonLayout = (LinearLayout) newsDetailView.findViewById(R.id.shareButtonLayout);
        viewHolder.facebookButton = (ImageButton) newsDetailView.findViewById(R.id.facebookBtn);
        viewHolder.twitterButton = (ImageButton) newsDetailView.findViewById(R.id.twitterBtn);
        viewHolder.bbmButton = (ImageButton) newsDetailView.findViewById(R.id.bbmBtn);
        viewHolder.lineButton = (ImageButton) newsDetailView.findViewById(R.id.lineBtn);
        viewHolder.whatsappButton = (ImageButton) newsDetailView.findViewById(R.id.whatsappBtn);
        viewHolder.gmailButton = (ImageButton) newsDetailView.findViewById(R.id.gmailBtn);
        viewHolder.ymailButton = (ImageButton) newsDetailView.findViewById(R.id.ymailBtn);
        viewHolder.pathButton = (ImageButton) newsDetailView.findViewById(R.id.pathBtn);
        // The path button is hidden from the start, so its click handler below runs only if
        // something later makes the button visible.
        viewHolder.pathButton.setVisibility(View.GONE);
        viewHolder.bannerViewPager = (ViewPager) newsDetailView.findViewById(R.id.linkBanner);

        // Every later method finds its views through this tag instead of calling findViewById
        // again.
        newsDetailView.setTag(viewHolder);

        Log.e(TAG, "onCreateView Called");

        return newsDetailView;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // This relies on onCreateView having set the tag on the same view.
        final ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();

        // Every touch event on the scroll view (down, each move, up) restarts both animations. The
        // bar is therefore shown while the finger moves, stays fully opaque for 1 s after the last
        // event, and then fades out over 1 s. Returning false leaves scrolling to the scroll view.
        viewHolder.articleScrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                shareButtonsFadeInAnimation();
                shareButtonsFadeOutAnimation();
                return false;
            }
        });

        viewHolder.facebookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each share handler below follows the same pattern: ask the activity for a target
                // intent, add title and URL, and show a toast if no intent is found or no activity
                // can handle it.
                if (mActivity != null) {
                    // Here the intent from the activity only proves that a client exists. The
                    // share itself goes through FacebookDialog, using the article URL and title.
                    // If canPresent() returns false, nothing happens and no toast is shown.
                    Intent sendIntent = mActivity.findFacebookClient();
                    if (sendIntent != null) {
                        ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
                        FacebookDialog.ShareDialogBuilder facebookShare = new FacebookDialog.ShareDialogBuilder(getActivity());
                        facebookShare.setLink(viewHolder.articleUrl);
                        facebookShare.setName(viewHolder.articleTitleText.getText().toString());
                        // Registers this fragment as the one to receive the result of the dialog.
                        facebookShare.setFragment(NewsDetailFragment.this);
                        if (facebookShare.canPresent()) {
                            facebookShare.build().present();
                        }
                    } else {
                        Toast.makeText(getActivity(), "There are no Facebook clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });

        viewHolder.twitterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    Intent sendIntent = mActivity.findTwitterClient();
                    if (sendIntent != null) {
                        ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
                        // The message is the title, " : ", then the URL. A title "Rates rise"
                        // gives "Rates rise : " followed by the link.
                        String bodyText = viewHolder.articleTitleText.getText().toString() + " : " + viewHolder.articleUrl;
                        sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                        sendIntent.putExtra(Intent.EXTRA_STREAM, R.drawable.twitter);

                        // The activity may return an intent that no installed app resolves at the
                        // moment it is started. This catch turns that case into the same toast as
                        // a missing client.
                        try {
                            startActivity(sendIntent);
                        }
                        catch(ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), "There are no Twitter clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "There are no Twitter clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        viewHolder.bbmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    Intent sendIntent = mActivity.findBBMClient();
                    if (sendIntent != null) {
                        ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
                        String bodyText = viewHolder.articleTitleText.getText().toString() + " : " + viewHolder.articleUrl;
                        // Only the text extra is added. Whatever action, type or package the
                        // intent carries comes from the activity's finder method.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);

                        try {
                            startActivity(sendIntent);
                        }
                        catch(ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), "There are no BBM clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "There are no BBM clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        viewHolder.lineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    Intent sendIntent = mActivity.findLineClient();
                    if (sendIntent != null) {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "TEXT");
                        sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, "HTML TEXT");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, "STREAM");

                        try {
                            startActivity(sendIntent);
                        }
                        catch(ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), "There are no Line Messengers clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "There are no Line Messengers clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        viewHolder.whatsappButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    Intent sendIntent = mActivity.findWhatsappClient();
                    if (sendIntent != null) {
                        ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
                        String bodyText = viewHolder.articleTitleText.getText().toString() + " : " + viewHolder.articleUrl;
                        // Same text as the other handlers: "title : url".
                        sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);

                        try {
                            startActivity(sendIntent);
                        }
                        catch(ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), "There are no Whatsapp clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "There are no Whatsapp clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        viewHolder.gmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    Intent sendIntent = mActivity.findGMailClient();
                    if (sendIntent != null) {
                        ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
                        String bodyText = viewHolder.articleTitleText.getText().toString() + " : " + viewHolder.articleUrl;
                        // Same "title : url" text. Any recipient or subject fields come only from
                        // what the activity's finder sets.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);

                        try {
                            startActivity(sendIntent);
                        }
                        catch(ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), "There are no Google Mail clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "There are no Google Mail clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        viewHolder.ymailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    Intent sendIntent = mActivity.findYMailClient();
                    if (sendIntent != null) {
                        ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
                        String bodyText = viewHolder.articleTitleText.getText().toString() + " : " + viewHolder.articleUrl;
                        // Same "title : url" text as the other mail handler.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);

                        try {
                            startActivity(sendIntent);
                        }
                        catch(ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), "There are no Yahoo Mail clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "There are no Yahoo Mail clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        viewHolder.pathButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    Intent sendIntent = mActivity.findPathClient();
                    if (sendIntent != null) {
                        ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
                        String bodyText = viewHolder.articleTitleText.getText().toString() + " : " + viewHolder.articleUrl;
                        sendIntent.putExtra(Intent.EXTRA_STREAM, R.drawable.path);

                        try {
                            startActivity(sendIntent);
                        }
                        catch(ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), "There are no Path clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "There are no Path clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Banner
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        // Setting the adapter makes the pager create its pages through getItem and then call
        // finishUpdate, which runs the height pass below.
        viewHolder.bannerViewPager.setAdapter(mPagerAdapter);
        viewHolder.bannerViewPager.setCurrentItem(0);
        // With a limit equal to the page count (three), every banner page stays alive, so cycling
        // through them never destroys and recreates a banner fragment.
        viewHolder.bannerViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
        viewHolder.bannerViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the enclosing scroll view from taking over horizontal drags on the banner.
                // The request is renewed on every event because the parent clears it when a
                // gesture ends.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // Only the first move of a drag removes the pending slide. Later moves
                        // skip this because stopSliding is already true.
                        if (handler != null && !stopSliding) {
                            stopSliding = true;
                            handler.removeCallbacks(animateViewPager);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // After a release, auto-sliding resumes with the longer user delay, 10 s
                        // instead of 5 s, so a page the user chose stays visible longer. This
                        // branch uses handler without a null check, so initAnimateViewPager()
                        // must already have run in onResume.
                        stopSliding = false;
                        handler.removeCallbacks(animateViewPager);
                        handler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY_USER_VIEW);
                        break;
                }
                // Returning false lets the ViewPager handle the swipe itself.
                return false;
            }
        });
        // Renews the disallow-intercept request on every scroll step, including steps of automatic
        // slides, so the scroll view keeps out of the pager while pages move.
        viewHolder.bannerViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                final ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
                viewHolder.bannerViewPager.getParent().requestDisallowInterceptTouchEvent(true);
            }
        });

        // The share bar stays hidden until the first touch on the article runs the fade pair.
        viewHolder.shareButtonLayout.setVisibility(View.INVISIBLE);

        if (mActivity != null) {
            // The activity's loading state is ended by finishLoadingContent once both fetch
            // callbacks have set their flags.
            mActivity.loadingContent();
        }

        Log.e(TAG, "onActivityCreated Called");
    }

    @Override
    public void onStart() {
        super.onStart();
        // After onStop has cleared the fetchers, this creates them again, so startFetching in the
        // following onResume finds them set.
        initArticlesFetch();

        Log.e(TAG, "onStart Called");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any earlier article is hidden until the new data arrives. showArticle runs from the
        // article callback.
        hideArticle();
        // This expects initArticlesFetch to have run in onStart. startFetching dereferences m_adu,
        // m_af and m_raf without null checks.
        startFetching();
        // The runnable is rebuilt on every resume. onPause removes only the callbacks of the
        // current instance, so initAnimateViewPager() must stay paired with that removal.
        initAnimateViewPager(mPagerAdapter.getCount());
        // The first automatic page change happens 5 s after each resume.
        handler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY);

        Log.e(TAG, "onResume Called");

        // A screen hit is sent on every resume, including returns from other apps or screens.
        CommonUtilities.getInstance().sendAnalyticsTrackerScreen(getString(R.string.detailsScreen));
    }

    @Override
    public void onPause() {
        if (handler != null) {
            // Removes only the runnable created by the latest resume. Sliding stops while the
            // fragment is paused and starts again from onResume.
            handler.removeCallbacks(animateViewPager);
        }
        super.onPause();

        Log.e(TAG, "onPause Called");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters both listeners so no fetch result reaches this fragment while it is stopped.
        // onStart registers new ones.
        removeArticlesFetch();
        Log.e(TAG, "onStop Called");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG, "onDestroyView Called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy Called");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "onDetach Called");
    }

    /**
     * Set while finishUpdate measures and resizes the pager, so a nested finishUpdate call during
     * that pass skips the height work.
     */
    private boolean isSettingHeight = false;
    /**
     * Inner class: its height pass reads the fragment's root view tag and the isSettingHeight
     * flag.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> mFragments = null;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            if (mFragments == null) {
                mFragments = new ArrayList<Fragment>();
            }

            // Official Web
            BannerImageItemFragment bannerImageOfficialWebFragment = new BannerImageItemFragment();
            Bundle argsOfficialWeb = new Bundle();
            argsOfficialWeb.putString("bannerType", "OFFICIALWEB");
            argsOfficialWeb.putString("imageView", "http://www.banner-host.example/images/mobile/android/banner_news_detail_slide_1.png");

            bannerImageOfficialWebFragment.setArguments(argsOfficialWeb);
            mFragments.add(bannerImageOfficialWebFragment);

            // Demo Account
            BannerImageItemFragment bannerImageDemoAccountFragment = new BannerImageItemFragment();
            Bundle argsDemoAccount = new Bundle();
            argsDemoAccount.putString("bannerType", "DEMOACCOUNT");
            argsDemoAccount.putString("imageView", "http://www.banner-host.example/images/mobile/android/banner_news_detail_slide_2.png");

            bannerImageDemoAccountFragment.setArguments(argsDemoAccount);
            mFragments.add(bannerImageDemoAccountFragment);

            // Real Account
            BannerImageItemFragment bannerImageRealAccountFragment = new BannerImageItemFragment();
            Bundle argsRealAccount= new Bundle();
            argsRealAccount.putString("bannerType", "REALACCOUNT");
            argsRealAccount.putString("imageView", "http://www.banner-host.example/images/mobile/android/banner_news_detail_slide_3.png");

            bannerImageRealAccountFragment.setArguments(argsRealAccount);
            mFragments.add(bannerImageRealAccountFragment);
        }

        @Override
        public int getCount() {
            // Always three, since the constructor adds exactly three fragments.
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment is attached for that position.
            // It returns the instance built in the constructor instead of a fresh one.
            return mFragments.get(position);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // Runs after the pager commits its page transactions. It measures every child at the
            // pager's width with unbounded height, takes the tallest one, scales it by density,
            // adds the vertical padding and forces that as the pager height.
            super.finishUpdate(container);
            final ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
            // force set height as per largest page
            if (!isSettingHeight) {
                isSettingHeight = true;
                int largestChildHeight = 0;
                // If the pager has not been measured yet, its width is 0 and the children are
                // measured at width 0.
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(viewHolder.bannerViewPager
                        .getMeasuredWidth(), View.MeasureSpec.EXACTLY);

                for (int i = 0; i < viewHolder.bannerViewPager.getChildCount(); i++) {
                    View child = viewHolder.bannerViewPager.getChildAt(i);
                    child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));
                    int h = child.getMeasuredHeight();
                    if (h > largestChildHeight) {
                        largestChildHeight = h;
                    }
                }

                // At 240 dpi a 200 px tallest page gives 200*6/8 = 150, and at 160 dpi it gives
                // 100. At 400 dpi the default branch gives 200*400/320 = 250. Integer division
                // drops any fraction.
                int calculatedHeight = 0;

                // Scales the tallest banner page by screen density relative to 160 dpi, in
                // eighths. A 200 px tallest page gives 100 at 120 dpi, 200 at 320 dpi and 300 at
                // 480 dpi. Any other density is scaled by its dpi over 320.
                switch (getResources().getDisplayMetrics().densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:    // 120
                        calculatedHeight = (largestChildHeight * 3) / 8;
                        break;

                    case DisplayMetrics.DENSITY_MEDIUM: // 160
                        calculatedHeight = (largestChildHeight * 4) / 8;
                        break;

                    case DisplayMetrics.DENSITY_HIGH:   // 240
                        calculatedHeight = (largestChildHeight * 6) / 8;
                        break;

                    case DisplayMetrics.DENSITY_XHIGH:  // 320
                        calculatedHeight = (largestChildHeight * 8) / 8;
                        break;

                    case DisplayMetrics.DENSITY_XXHIGH: // 480
                        calculatedHeight = (largestChildHeight * 12) / 8;
                        break;

                    default:
                        calculatedHeight = (largestChildHeight * getResources().getDisplayMetrics().densityDpi) / DisplayMetrics.DENSITY_XHIGH;
                        break;
                }

                // With 150 from the switch and padding of 4 px top and 4 px bottom, the pager is
                // measured at exactly 158 px.
                int height = viewHolder.bannerViewPager.getPaddingTop() + calculatedHeight +
                        viewHolder.bannerViewPager.getPaddingBottom();

                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                // Measuring with an EXACTLY height and then requesting layout is what applies the
                // new height to the pager.
                viewHolder.bannerViewPager.measure(widthMeasureSpec, heightMeasureSpec);
                viewHolder.bannerViewPager.requestLayout();
                isSettingHeight = false;
            }
        }
    }

    private void initArticlesFetch() {
        // Creates a pair only when both members are null, so calling this again without onStop in
        // between does not register a second listener.
        if (m_af == null && m_adu == null) {
            m_af = new ArticleFetch(mActivity);
            m_adu = new ArticleFetch.IArticleDataUpdated() {
                @Override
                public void onDataUpdate(final ArticleStruct article) {
                    m_article = article;
                    // The fetch callback may arrive off the main thread, so all view updates are
                    // posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();

                            // SPANNABLE keeps the text in a spannable buffer, so spans can be
                            // added to the title later.
                            viewHolder.articleTitleText.setText(m_article.getTitle(), TextView.BufferType.SPANNABLE);
                            viewHolder.articleTimeText.setText(m_article.getAndroid_date());
                            // The image loads asynchronously, while the lines below size the
                            // ImageView at once.
                            new LoadImageFromUrl("jpg", viewHolder.articleImage, viewHolder.articleBitmap).execute(m_article.getImageFullText());
                            // Frames the image at a 4:3 box a little smaller than the screen. For
                            // a 1080 px screen the width is 1070 and the height is 1070*3/4 - 10 =
                            // 802 - 10 = 792.
                            int width = GlobalVariable.getInstance().getScreenWidth() - 10;
                            int height = width * 3 / 4 - 10;
                            viewHolder.articleImage.getLayoutParams().height = height;
                            viewHolder.articleImage.getLayoutParams().width = width;
                            viewHolder.articleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

                            viewHolder.articleUrl = m_article.getWeburl();

                            String articleText = m_article.getFulltext();
                            // The body is loaded as HTML text with a null base URL and UTF-8
                            // encoding, not fetched from the article's web address.
                            viewHolder.articleDetailText.loadDataWithBaseURL(null, articleText, "text/html", "utf-8", null);

                            showArticle();

                            // The article callback sets its own flag. Whichever callback finds
                            // both flags set resets them and ends loading, so finishLoadingContent
                            // runs once per pair of deliveries.
                            if (mActivity != null) {
                                mActivity.mArticleFinishRetract = true;
                                if (mActivity.mArticleFinishRetract && mActivity.mRelatedFinishRetract) {
                                    mActivity.mArticleFinishRetract = false;
                                    mActivity.mRelatedFinishRetract = false;
                                    mActivity.finishLoadingContent();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onDataUpdateStatus(String retractStatus) {
                    // "Failed" swaps this fragment for a ReloadFragment. "NoInternetConnection"
                    // shows a dialog whose only button finishes the activity. Any other status is
                    // ignored.
                    if (retractStatus.contentEquals("Failed")) {
                        Fragment newContent = new ReloadFragment();
                        switchFragment(newContent, ReloadFragment.TAG);
                    } else if (retractStatus.contentEquals("NoInternetConnection")) {
                        new AlertDialog.Builder(mActivity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.no_connection)
                                .setMessage(R.string.no_connection_really_quit)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mActivity.finish();
                                    }
                                })
                                .show();
                    }
                }
            };

            m_af.setOnDataUpdateListener(m_adu);
        }

        // Same pattern as the article pair: it is created only when both members are null, so
        // repeated starts do not register twice.
        if (m_raf == null && m_rdu ==null) {
            m_raf = new RelatedArticlesFetch(mActivity);
            m_rdu = new RelatedArticlesFetch.IRelatedDataUpdated() {
                @Override
                public void onDataUpdate(ArrayList<ArticleStruct> listArticles) {
                    // The list is stored here and turned into a new adapter on the UI thread by
                    // refreshRelatedList.
                    m_newRelatedListArticles = listArticles;

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshRelatedList();
                            // Mirrors the article callback: it sets the related flag and ends
                            // loading only if the article flag is already set.
                            if (mActivity != null) {
                                mActivity.mRelatedFinishRetract = true;
                                if (mActivity.mArticleFinishRetract && mActivity.mRelatedFinishRetract) {
                                    mActivity.mArticleFinishRetract = false;
                                    mActivity.mRelatedFinishRetract = false;
                                    mActivity.finishLoadingContent();
                                }
                            }
                        }
                    });

                }

                @Override
                public void onDataNotUpdated() {
                }

                @Override
                public void onDataUpdateStatus(String retractStatus) {
                    // Handles statuses the same way as the article listener: reload screen on
                    // "Failed", quit dialog on no connection.
                    if (retractStatus.contentEquals("Failed")) {
                        Fragment newContent = new ReloadFragment();
                        switchFragment(newContent, ReloadFragment.TAG);
                    } else if (retractStatus.contentEquals("NoInternetConnection")) {
                        new AlertDialog.Builder(mActivity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.no_connection)
                                .setMessage(R.string.no_connection_really_quit)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mActivity.finish();
                                    }
                                })
                                .show();
                    }
                }
            };
            m_raf.setOnDataUpdateListener(m_rdu);
        }
    }

    private void removeArticlesFetch() {
        // Unregisters and clears a pair only when both members are set. The nulled fields let
        // initArticlesFetch build fresh ones on the next onStart.
        if (m_adu != null && m_af != null) {
            m_af.removeOnDataUpdateListener(m_adu);
            m_adu = null;
            m_af = null;
        }

        if (m_rdu !=null && m_raf != null) {
            m_raf.removeOnDataUpdateListener(m_rdu);
            m_rdu = null;
            m_raf = null;
        }
    }

    /**
     * With no connection, nothing is fetched and the article listener gets the no-connection
     * status. The early return also skips the related fetch. The second connection check runs
     * only if the first one passed.
     */
    private void startFetching() {
        if (mActivity != null) {
            if (!new ConnectionDetector(mActivity).isConnected()) {
                m_adu.onDataUpdateStatus("NoInternetConnection");
                return;
            }

            // The id comes from the arguments read in onCreate; with no "articleId" argument it is
            // "0".
            m_af.setArticleId(m_articleId);
            m_af.startRetract();
        }

        // The related fetch is keyed by both the category ids and the current article id.
        if (mActivity != null && new ConnectionDetector(mActivity).isConnected()) {
            m_raf.setCatIds(m_categoriesId);
            m_raf.setIds(m_articleId);
            m_raf.startRetract();
        }
    }

    private void refreshRelatedList() {
        // A null list is ignored, so any earlier related list stays on screen.
        if (m_newRelatedListArticles != null) {
            ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
            // A new adapter is built on each delivery instead of updating the old one, so the list
            // always shows exactly the latest delivery.
            m_newRelatedAdapter = new ArticleAdapter(mActivity, m_newRelatedListArticles);
            viewHolder.relatedArticlesListView.setAdapter(m_newRelatedAdapter);
        }
    }

    /**
     * Inner class, so row clicks can call the fragment's switchFragment. It passes resource 0 to
     * the superclass because getView inflates its own row layout.
     */
    class ArticleAdapter extends ArrayAdapter<ArticleStruct> {

        /**
         * Row holder for this adapter; it shadows the fragment's ViewHolder inside this class.
         */
        private class ViewHolder {
            public RelativeLayout layoutArticle;
            public EllipsizingTextView titleArticle;
            public TextView timeArticle;
            public int index;
        }

        public ArticleAdapter(Context context) {
            super(context, 0);
        }

        public ArticleAdapter(Context context, List<ArticleStruct> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // A new row is inflated only when there is no view to recycle. Recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.new_related_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.layoutArticle = (RelativeLayout) convertView.findViewById(R.id.newRelatedItemLayout);
                viewHolder.titleArticle = (EllipsizingTextView) convertView.findViewById(R.id.newRelatedTitleText);
                viewHolder.timeArticle = (TextView) convertView.findViewById(R.id.newRelatedDatetimeText);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.index = position;

            // The line limit and both texts are set on every bind, so a recycled row never keeps
            // another item's values.
            viewHolder.titleArticle.setMaxLines(2);
            viewHolder.titleArticle.setText(getItem(position).getTitle());
            viewHolder.timeArticle.setText(getItem(position).getAndroid_date());

            final int itemPosition = position;
            // The listener is replaced on every bind, and itemPosition holds the bound position,
            // so a recycled row opens the article it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment newContent = new NewsDetailFragment();
                    Bundle args = new Bundle();
                    // The ids are turned into strings because onCreate reads both arguments with
                    // getString.
                    args.putString("articleCatId", String.valueOf(getItem(itemPosition).getCatId()));
                    args.putString("articleId", String.valueOf(getItem(itemPosition).getId()));
                    newContent.setArguments(args);
                    switchFragment(newContent, NewsDetailFragment.TAG);
                }
            });

            return convertView;
        }
    }

    /**
     * The Handler binds to the looper of the calling thread, which is the main thread when called
     * from onResume. size is captured once: with three pages the order is 0, 1, 2, then back to 0.
     */
    public void initAnimateViewPager(final int size) {
        handler = new Handler();
        animateViewPager = new Runnable()
        {
            public void run()
            {
                final ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
                if(!stopSliding)
                {
                    // On the last page it jumps back to the first page instead of moving past the
                    // end.
                    if(viewHolder.bannerViewPager.getCurrentItem() == size - 1)
                    {
                        viewHolder.bannerViewPager.setCurrentItem(0);
                    }
                    else
                    {
                        viewHolder.bannerViewPager.setCurrentItem(viewHolder.bannerViewPager.getCurrentItem() + 1, true);
                    }
                    // Posts itself again only while sliding is not stopped. After a stop, the
                    // banner's ACTION_UP handler posts the runnable again.
                    handler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY);
                }
            }
        };
    }

    /**
     * The bar is made visible before the animation starts: the fade-out started right after this
     * replaces the fade-in on the same layout, so the fade-in's start callback may never run.
     */
    private void shareButtonsFadeInAnimation() {
        // Fade-in
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        // Fades in over 1 s. When the fade-out pair is started right after, this animation does
        // not finish, as the method comment describes.
        fadeInAnimation.setDuration(1000);
        fadeInAnimation.setStartOffset(0);

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                final ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
                viewHolder.shareButtonLayout.setVisibility(View.VISIBLE);
            }
        });

        final ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
        viewHolder.shareButtonLayout.setVisibility(View.VISIBLE);
        viewHolder.shareButtonLayout.startAnimation(fadeInAnimation);
    }

    private void shareButtonsFadeOutAnimation() {
        // Fade-out
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(1000);
        // The 1 s start offset keeps the bar fully opaque for a second before the 1 s fade to
        // transparent begins.
        fadeOutAnimation.setStartOffset(1000);

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            // Hides the bar once the fade ends, so the invisible buttons cannot be tapped.
            public void onAnimationEnd(Animation arg0) {
                final ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
                viewHolder.shareButtonLayout.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationStart(Animation arg0) {
            }
        });

        final ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
        // Starting this animation replaces any animation still running on the bar, including one
        // from an earlier touch.
        viewHolder.shareButtonLayout.startAnimation(fadeOutAnimation);
    }

    private void showArticle() {
        ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
        // The article layout is shown only from the article callback, after its title, image and
        // body have been set.
        viewHolder.articleLayout.setVisibility(View.VISIBLE);
    }

    private void hideArticle() {
        ViewHolder viewHolder = (ViewHolder) newsDetailView.getTag();
        // GONE, not INVISIBLE, so the hidden article takes no space in the scroll view while
        // loading.
        viewHolder.articleLayout.setVisibility(View.GONE);
    }

    private void switchFragment(Fragment newContent, String tag) {
        // Does nothing when the fragment is detached. The third argument is passed to the activity
        // as false.
        if (mActivity != null) {
            mActivity.switchContent(newContent, tag, false);
        }
    }

}
