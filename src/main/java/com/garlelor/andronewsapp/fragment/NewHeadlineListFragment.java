/*
 * Shows a pull-to-refresh list of headline articles fetched by HeadlineListArticlesFetch, with
 * thumbnails loaded through Universal Image Loader. onCreateView inflates the layout and stores a
 * ViewHolder for the list view as the root view's tag. onActivityCreated then builds the image
 * options and calls init, which registers callbacks on the fetcher and starts the first fetch when
 * the network is up. Fetch callbacks hop to the UI thread, where refreshNewHeadlineList merges the
 * batch into m_newHeadlineListItems, records the first and last publish dates and rebuilds the
 * adapter. Pulling past the bottom asks for older articles, and tapping a title opens
 * NewsDetailFragment through the activity.
 */
package com.garlelor.andronewsapp.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.controller.ConnectionDetector;
import com.garlelor.andronewsapp.struct.ArticleStruct;
import com.garlelor.andronewsapp.sync.HeadlineListArticlesFetch;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class NewHeadlineListFragment extends Fragment {

    public static final String TAG = NewHeadlineListFragment.class
            .getCanonicalName();
    /**
     * Publish date of the first list item after each merge, used to filter new batches; the
     * initial empty literal marks that nothing has been merged yet.
     */
    private String m_lastUpdate = "";
    /**
     * Publish date of the last list item, handed to the fetcher as the starting point when older
     * articles are pulled.
     */
    private String m_lastOldUpdate = "";
    /**
     * The view this instance inflated last; it may still be attached to an earlier container when
     * onCreateView runs again.
     */
    private View newHeadlineListView = null;
    /**
     * Created in init, so it stays null until onActivityCreated runs with an activity;
     * startFirstRetract checks for that.
     */
    private HeadlineListArticlesFetch m_hlaf = null;
    /**
     * Latest batch from the fetcher, overwritten by every data callback before it is merged.
     */
    private ArrayList<ArticleStruct> m_newHeadlineArticles = null;
    /**
     * Items the list shows. It is recreated empty each time onCreateView runs, while m_lastUpdate
     * and m_lastOldUpdate keep their values.
     */
    private LinkedList<ArticleStruct> m_newHeadlineListItems;
    private ArticleAdapter m_newHeadlineAdapter;

    /**
     * Built in onActivityCreated and passed to every displayImage call in the adapter.
     */
    DisplayImageOptions options;
    /**
     * Passed to PauseOnScrollListener: image loading keeps going during a slow scroll but pauses
     * during a fling.
     */
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view can have only one parent, so an earlier view is detached from its old container
        // first.
        if (newHeadlineListView != null) {
            ViewGroup parent = (ViewGroup) newHeadlineListView.getParent();
            if (parent != null) {
                parent.removeView(newHeadlineListView);
            }
        }
        // If inflation fails, the error is only logged and newHeadlineListView keeps its earlier
        // value for the lookups below.
        try {
            newHeadlineListView = inflater.inflate(
                    R.layout.new_headline_list_layout, container, false);
        } catch (InflateException ie) {
            Log.e(TAG, ie.getMessage());
        }

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.m_pullRefreshListView = (PullToRefreshListView) newHeadlineListView
                .findViewById(R.id.newHeadlineListListView);
        // Only pulling past the end of the list triggers a refresh, which is used to load older
        // articles.
        viewHolder.m_pullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        viewHolder.m_pullRefreshListView.setShowIndicator(false);
        viewHolder.m_pullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        String label = DateUtils.formatDateTime(
                                newHeadlineListView.getContext(),
                                System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME
                                        | DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);

                        refreshView.getLoadingLayoutProxy()
                                .setLastUpdatedLabel(label);

                        // The oldest shown date must be set before the fetch starts. The pull
                        // indicator stays visible until a fetch callback calls onRefreshComplete.
                        if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                            m_hlaf.setLastOldDateTime(m_lastOldUpdate);
                            m_hlaf.startOldRetract();
                        }
                    }
                });
        viewHolder.m_pullRefreshListView
                .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                    @Override
                    public void onLastItemVisible() {
                        Toast.makeText(newHeadlineListView.getContext(),
                                "End of List!", Toast.LENGTH_SHORT).show();
                    }
                });
        m_newHeadlineListItems = new LinkedList<ArticleStruct>();
        // The holder rides on the root view's tag so the fetch callbacks and
        // refreshNewHeadlineList can reach the list view later.
        newHeadlineListView.setTag(viewHolder);
        return newHeadlineListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shows ic_noimage while loading, ic_empty for an empty URI and ic_error on failure,
        // caches in memory and on disk, and rounds corners with radius 20.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_noimage)
                 .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20)).build();

        // loadingContent is called only for a NewsActivity and is paired with finishLoadingContent
        // in onDataUpdate.
        if (getActivity() != null) {
            if (getActivity() instanceof NewsActivity) {
                NewsActivity newsActivity = (NewsActivity) getActivity();
                newsActivity.loadingContent();
            }
            init();
        }
    }

    private void init() {
        m_hlaf = new HeadlineListArticlesFetch(getActivity());
        m_hlaf.setOnDataUpdateListener(new HeadlineListArticlesFetch.IDataUpdated() {

            @Override
            public void onDataUpdate(ArrayList<ArticleStruct> articles) {
                // The batch is stored before the activity check, so a detached fragment still
                // keeps it even though the list is not redrawn.
                m_newHeadlineArticles = articles;
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // true selects the path that prepends only articles newer than
                        // m_lastUpdate.
                        refreshNewHeadlineList(true);
                        if (m_newHeadlineAdapter != null) {
                            m_newHeadlineAdapter.notifyDataSetChanged();
                        }

                        ViewHolder holder = (ViewHolder) newHeadlineListView
                                .getTag();
                        holder.m_pullRefreshListView.onRefreshComplete();

                        if (getActivity() instanceof NewsActivity) {
                            NewsActivity newsActivity = (NewsActivity) getActivity();
                            // The flag is set and then tested at once, so finishLoadingContent
                            // runs on every update and the flag ends up false.
                            newsActivity.mHeadlineFinishRetract = true;

                            if (newsActivity.mHeadlineFinishRetract) {
                                newsActivity.mHeadlineFinishRetract = false;
                                newsActivity.finishLoadingContent();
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
				// Only these two status strings are handled. "Failed" swaps in ReloadFragment, and
				// "NoInternetConnection" shows a dialog whose single button finishes the activity;
				// any other status is ignored.
				if(retractStatus.contentEquals("Failed")){
					Fragment newContent=new ReloadFragment();
					switchFragment(newContent, ReloadFragment.TAG);
				}
				else if(retractStatus.contentEquals("NoInternetConnection")){
					new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.no_connection)
							.setMessage(R.string.no_connection_really_quit)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											getActivity().finish();
										}

									}).show();
				}
			}

			@Override
			public void onHistoryDataUpdate(ArrayList<ArticleStruct> articles) {
				// false makes refreshNewHeadlineList append the batch at the end without date
				// filtering.
				m_newHeadlineArticles = articles;
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        refreshNewHeadlineList(false);
                        ViewHolder holder = (ViewHolder) newHeadlineListView.getTag();
                        holder.m_pullRefreshListView.onRefreshComplete();
                    }
                });
			}
        });

        // Without a connection no fetch starts here; loading then waits for an outside call to
        // startFirstRetract.
        if (getActivity() instanceof NewsActivity) {
            NewsActivity newsActivity = (NewsActivity) getActivity();
            if (new ConnectionDetector(newsActivity).isConnected()) {

                m_hlaf.startFirstRetract();
            }
        }
    }

    /**
     * Does nothing if init has not run yet.
     */
    public void startFirstRetract() {
        if (m_hlaf != null) {
            m_hlaf.startFirstRetract();
        }

    }

    /**
     * Picks one of three merges. On the first merge the whole batch is appended. For new articles,
     * only those dated after m_lastUpdate go to the front: with m_lastUpdate at 11:00, an article
     * at 12:00 the same day is kept, while ones at 11:00 or 10:00 are dropped. For older articles
     * the whole batch is appended.
     */
    private void refreshNewHeadlineList(boolean isNewArticle) {
        if (m_newHeadlineArticles != null) {
            ViewHolder holder = (ViewHolder) newHeadlineListView.getTag();
            if (m_lastUpdate == "") {
                m_newHeadlineListItems.addAll(m_newHeadlineArticles);
            } else if (isNewArticle) {
                ArrayList<ArticleStruct> newList = new ArrayList<ArticleStruct>();
                for (ArticleStruct article : m_newHeadlineArticles) {
                    String checkDate = article.getPublish_date();
                    // Articles without a publish date are skipped; a date that cannot be parsed
                    // makes CheckDates return false, so that article is kept.
                    if (checkDate != null
                            && !CheckDates(checkDate, m_lastUpdate)) {
                        newList.add(article);
                    }
                }
                // Kept articles go to the front in their batch order.
                m_newHeadlineListItems.addAll(0, newList);
            } else {
                m_newHeadlineListItems.addAll(m_newHeadlineArticles);
            }

            // The fallback branch is reached only when the list is still empty but the batch is
            // not. That happens, for example, after onCreateView reset the list while m_lastUpdate
            // kept an old date and every article was filtered out; the whole batch is then taken
            // unfiltered.
            if (m_newHeadlineListItems.size() != 0) {
                m_lastUpdate = m_newHeadlineListItems.getFirst()
                        .getPublish_date();
                m_lastOldUpdate = m_newHeadlineListItems.getLast()
                        .getPublish_date();
            } else if (m_newHeadlineListItems.size() != 0
                    || m_newHeadlineArticles.size() != 0) {
                if (m_newHeadlineListItems.size() == 0) {
                    m_newHeadlineListItems.addAll(m_newHeadlineArticles);
                    m_lastUpdate = m_newHeadlineListItems.getFirst()
                            .getPublish_date();
                    m_lastOldUpdate = m_newHeadlineListItems.getLast()
                            .getPublish_date();
                }
            }
            // A new adapter and scroll listener replace the previous ones on every merge, so the
            // list is rebuilt from m_newHeadlineListItems each time.
            m_newHeadlineAdapter = new ArticleAdapter(getActivity(),
                    m_newHeadlineListItems);
            holder.m_pullRefreshListView.setAdapter(m_newHeadlineAdapter);
            holder.m_pullRefreshListView
                    .setOnScrollListener(new PauseOnScrollListener(ImageLoader
                            .getInstance(), pauseOnScroll, pauseOnFling));
            setListViewHeightBasedOnChildren(holder.m_pullRefreshListView,
                    m_newHeadlineAdapter);
        }
    }

    /**
     * Inflates and measures every row with unconstrained specs, sums the heights, and adds twice
     * the divider padding per gap between rows. For example, three 100 px rows with padding 4 give
     * 300 + 4*2*2 = 316.
     */
    public void setListViewHeightBasedOnChildren(
            PullToRefreshListView pullRefreshListView,
            ArticleAdapter mAdapter) {
        int totalHeight = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View listItem = mAdapter.getView(i, null, pullRefreshListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = pullRefreshListView.getLayoutParams();
        params.height = totalHeight
                + (pullRefreshListView.getDividerPadding() * 2 * (mAdapter
                .getCount() - 1));
        pullRefreshListView.setLayoutParams(params);
    }

    /**
     * Does nothing when the fragment is detached or the host is not a NewsActivity.
     */
    private void switchFragment(Fragment f, String tag) {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof NewsActivity) {
            NewsActivity newsActivity = (NewsActivity) getActivity();
            newsActivity.switchContent(f, tag, false);
        }
    }

    // Returns true when d1 is before or equal to d2; false if either cannot be parsed.
    public static boolean CheckDates(String d1, String d2) {
        // The pattern must match the publish date strings exactly; a new formatter is created on
        // each call.
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.ENGLISH);
        boolean b = false;
        try {
            if (dfDate.parse(d1).before(dfDate.parse(d2))) {
                b = true;
            } else if (dfDate.parse(d1).equals(dfDate.parse(d2))) {
                b = true;
            } else {
                b = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * The list of shown URIs is static, so it is shared by all adapters and lives for the whole
     * process: each URI fades in only on its first display. The list is wrapped in
     * synchronizedList so concurrent access is serialized.
     */
    private static class AnimateFirstDisplayListener extends
            SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Entries are added once per distinct URI and never removed.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // The fade-in lasts 500 ms.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
                imageView.setImageBitmap(loadedImage);
            }
        }
    }

    class ArticleAdapter extends ArrayAdapter<ArticleStruct> {
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        public ArticleAdapter(Context context) {
            super(context, 0);
        }

        public ArticleAdapter(Context context, List<ArticleStruct> objects) {
            super(context, 0, objects);
        }

        /**
         * Reuses a recycled row's holder from its tag and inflates plus caches the lookups only
         * for a fresh row.
         */
        @Override
        public View getView(int position, View convertItem, ViewGroup parent) {
            View view = convertItem;
            final ViewHolder holder;
            if (convertItem == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.new_headline_list_item, parent, false);
                holder = new ViewHolder();
                holder.layoutArticle = (RelativeLayout) view
                        .findViewById(R.id.newHeadlineListItemLayout);
                holder.imageArticle = (ImageView) view
                        .findViewById(R.id.newHeadlineListImage);
                holder.titleArticle = (TextView) view
                        .findViewById(R.id.newHeadlineListTitleText);
                holder.timeArticle = (TextView) view
                        .findViewById(R.id.newHeadlineListDatetimeText);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The click listener reads the index from the holder when clicked, so it opens the
            // article at the row's current position.
            holder.index = position;
            holder.titleArticle.setText(getItem(position).getTitle());
            final ViewHolder finalHolder = holder;
            holder.titleArticle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Fragment newContent = new NewsDetailFragment();
                    Bundle args = new Bundle();
                    // NewsDetailFragment receives both ids as strings under these keys.
                    args.putString("articleCatId", String
                            .valueOf(getItem(finalHolder.index).getCatId()));
                    args.putString("articleId", String.valueOf(getItem(finalHolder.index).getId()));
                    newContent.setArguments(args);
                    switchFragment(newContent, NewsDetailFragment.TAG);

                }
            });
            holder.timeArticle.setText(getItem(position).getAndroid_date());

            ImageLoader.getInstance().displayImage(
                    getItem(position).getImageIntroThumb(), holder.imageArticle,
                    options, animateFirstListener);
            return view;
        }

        /**
         * Per-row holder inside the adapter; it shadows the fragment-level ViewHolder, which holds
         * only the list view.
         */
        private class ViewHolder {
            public RelativeLayout layoutArticle;
            public ImageView imageArticle;
            public TextView titleArticle;
            public TextView timeArticle;
            public int index;
        }
    }

    /**
     * Stored as the tag of the fragment's root view so the pull-to-refresh list can be found
     * without another lookup.
     */
    private static class ViewHolder {
        public PullToRefreshListView m_pullRefreshListView;
    }
}
