/*
 * Shows a pull-to-refresh list of popular articles inside a NewsActivity and keeps it in step with
 * a PopularArticlesFetch. onCreateView inflates the layout, stores a holder as the root view's tag
 * and wires pulling past the list's end to a history fetch; onActivityCreated builds the image
 * options and calls init, which registers the fetch callbacks and starts the first fetch or
 * reports a missing connection. The callbacks post to the UI thread and call
 * refreshNewPopularList, which puts newer articles at the head or older ones at the tail and
 * records the newest and oldest publish dates as bounds for later fetches. ArticleAdapter binds
 * each row and opens a detail fragment when a title is tapped.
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
import com.garlelor.andronewsapp.sync.PopularArticlesFetch;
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

public class NewPopularListFragment extends Fragment
{
    public static final String                  TAG = NewPopularListFragment.class.getCanonicalName();

    /**
     * Publish date of the head (newest) item after a refresh. While it is still empty, the next
     * refresh appends the whole batch without date filtering.
     */
    private String                              m_lastUpdate = "";
    /**
     * Publish date of the tail (oldest) item, handed to the fetch as the bound for the next
     * history request.
     */
    private String                              m_lastOldUpdate = "";
    /**
     * Created in init, so it stays null until onActivityCreated has run with an attached activity.
     */
    private PopularArticlesFetch                m_paf = null;
    /**
     * Latest batch from onDataUpdate or onHistoryDataUpdate, read by refreshNewPopularList.
     */
    private ArrayList<ArticleStruct>            m_newPopularArticles = null;

    /**
     * Replaced with a new adapter on every refresh; onDataSetChanged only notifies it once one
     * exists.
     */
    private ArticleAdapter                      m_newPopularAdapter;
    /**
     * Items on screen, newest first, so head and tail give the date bounds. onCreateView recreates
     * it empty, but m_lastUpdate is not reset with it.
     */
    private LinkedList<ArticleStruct>           m_newPopularListItems;

    /**
     * The view this instance inflated last. onCreateView detaches it from any previous parent
     * before inflating again, since a view can only have one parent.
     */
    private View                         newPopularListView = null;

    /**
     * Passed to PauseOnScrollListener: thumbnails keep loading during a normal scroll and pause
     * during a fling.
     */
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;

    /**
     * Built in onActivityCreated and used for every thumbnail: placeholder images, memory and disk
     * caching, corners rounded with radius 20.
     */
    DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (newPopularListView != null)
        {
            ViewGroup parent = (ViewGroup) newPopularListView.getParent();
            if (parent != null)
                parent.removeView(newPopularListView);
        }

        try
        {
            // If inflation fails, only the message is logged. The previous view, or null, is
            // then used below; with null, findViewById throws.
            newPopularListView = inflater.inflate(R.layout.new_popular_layout, container, false);
        }
        catch (InflateException ie)
        {
            Log.e(TAG, ie.getMessage());
        }

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.m_pullRefreshListView = (PullToRefreshListView)newPopularListView.findViewById(R.id.newPopularNewsListView);
        // Only the bottom pull is enabled, so a refresh always means loading older articles.
        viewHolder.m_pullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        viewHolder.m_pullRefreshListView.setShowIndicator(false);
        viewHolder.m_pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                String label = DateUtils.formatDateTime(newPopularListView.getContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Sends the oldest shown publish date so the fetch returns older articles; they
                // arrive through onHistoryDataUpdate and are appended.
                if ( refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END )
                {
                    m_paf.setLastOldDate(m_lastOldUpdate);
                    m_paf.startHistoryRetract();
                }
            }
        });

        viewHolder.m_pullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
        {
            @Override
            public void onLastItemVisible()
            {
                // Shown each time the list reports its last item visible, not only once.
                Toast.makeText(newPopularListView.getContext(), "End of List!", Toast.LENGTH_SHORT).show();
            }
        });

        m_newPopularListItems = new LinkedList<ArticleStruct>();

        // Callbacks and refreshNewPopularList reach the list view only through this tag.
        newPopularListView.setTag(viewHolder);
        return newPopularListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_noimage)
                    .showImageForEmptyUri(R.drawable.ic_empty)
                    .showImageOnFail(R.drawable.ic_error)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new RoundedBitmapDisplayer(20))
                    .build();

        // With no activity attached, neither the loading state nor any fetch is started.
        if (getActivity() != null)
        {
            if (getActivity() instanceof NewsActivity)
            {
                NewsActivity newsActivity = (NewsActivity)getActivity();
                // Paired with finishLoadingContent, which onDataUpdate calls once both flags are
                // set.
                newsActivity.loadingContent();
            }

            init();
        }
    }


    private void init()
    {
        m_paf = new PopularArticlesFetch(getActivity());
        m_paf.setOnDataUpdateListener(new PopularArticlesFetch.IPopularDataUpdated()
        {
            @Override
            public void onDataUpdate(ArrayList<ArticleStruct> articles)
            {
                // Stored before the activity check, so a batch that arrives after detaching is
                // still kept.
                m_newPopularArticles = articles;
                // The fetch callbacks may arrive off the UI thread, so all view work is posted to
                // it, unless the fragment has detached and getActivity() is null.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // true: the batch is filtered against m_lastUpdate and inserted at the
                        // head.
                        refreshNewPopularList(true);

                        if (getActivity() instanceof NewsActivity)
                        {
                            NewsActivity newsActivity = (NewsActivity)getActivity();

                            // Marks this list as done. Only when the headline flag is also set are
                            // both cleared and the loading state ended, so the next round again
                            // waits for both.
                            newsActivity.mPopularFinishRetract = true;
                            if (newsActivity.mHeadlineFinishRetract && newsActivity.mPopularFinishRetract)
                            {
                                newsActivity.mHeadlineFinishRetract = false;
                                newsActivity.mPopularFinishRetract = false;
                                newsActivity.finishLoadingContent();
                            }
                        }
                    }
                });
            }

            @Override
            public void onHistoryDataUpdate(ArrayList<ArticleStruct> articles)
            {
                m_newPopularArticles = articles;
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // false: the history batch is appended at the tail with no date filtering.
                        refreshNewPopularList(false);
                    }
                });
            }

            @Override
            public void onDataUpdateStatus(String retractStatus)
            {
                // Statuses are matched as exact strings; "Failed" replaces this content with
                // ReloadFragment, and any status other than the two shown is ignored.
                if (retractStatus.contentEquals("Failed"))
                {
                    Fragment reloadFragment = new ReloadFragment();
                    switchFragment(reloadFragment, ReloadFragment.TAG);
                }
                else if (retractStatus.contentEquals("NoInternetConnection"))
                {
                    // The dialog's only button finishes the activity; closing the dialog any other
                    // way leaves the activity open.
                    new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.no_connection)
                        .setMessage(R.string.no_connection_really_quit)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                getActivity().finish();
                            }
                        }).show();
                }
            }

            @Override
            public void onDataNotUpdated()
            {

            }

            @Override
            public void onDataSetChanged()
            {
                // Called directly, without posting to the UI thread, and only notifies the adapter
                // that exists at that moment.
                if (m_newPopularAdapter != null)
                    m_newPopularAdapter.notifyDataSetChanged();
            }

            @Override
            public void onRefreshCompleted()
            {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // Ends the pull indicator after a fetch finishes.
                        ViewHolder holder = (ViewHolder)newPopularListView.getTag();
                        holder.m_pullRefreshListView.onRefreshComplete();
                    }
                });
            }
        });

        // The connectivity check and the first fetch happen only when hosted by NewsActivity;
        // otherwise startFirstRetract can start the fetch later.
        if (getActivity() instanceof NewsActivity)
        {
            NewsActivity newsActivity = (NewsActivity)getActivity();

            ConnectionDetector cd = new ConnectionDetector(newsActivity);
            if (!cd.isConnected())
            {
                // Reports through every registered listener, the same path the fetch itself uses,
                // so the no-connection dialog appears.
                for (PopularArticlesFetch.IPopularDataUpdated item : m_paf.getM_dataUpdatedListener())
                {
                    item.onDataUpdateStatus("NoInternetConnection");
                }
            }
            else
                m_paf.startRetract();
        }
    }

    /**
     * Public way to start a fetch from outside; does nothing until init has created m_paf.
     */
    public void startFirstRetract()
    {
        if (m_paf != null)
            m_paf.startRetract();
    }

    /**
     * Merges m_newPopularArticles into the shown list and rebuilds the adapter. For a new batch,
     * only articles whose publish date is later than m_lastUpdate are kept, in batch order.
     * Example: if the newest shown time is 10:00:00 on a given day and the batch holds 10:05:00,
     * 10:00:00 and 09:50:00 of that day, only the 10:05:00 article is inserted. Articles with a
     * null publish date are skipped.
     */
    private void refreshNewPopularList(boolean isNewArticle)
    {
        if (m_newPopularArticles != null)
        {
            ViewHolder holder = (ViewHolder)newPopularListView.getTag();

            if (m_lastUpdate == "")
            {
                m_newPopularListItems.addAll(m_newPopularArticles);
            }
            else
            {
                if (isNewArticle)
                {
                    ArrayList<ArticleStruct> newList = new ArrayList<ArticleStruct>();
                    for (ArticleStruct article : m_newPopularArticles)
                    {
                        String checkDate = article.getPublish_date();
                        if (checkDate == null)
                            continue;
                        else if (!CheckDates(checkDate, m_lastUpdate))
                            newList.add(article);
                    }

                    m_newPopularListItems.addAll(0, newList);
                }
                else
                {
                    m_newPopularListItems.addAll(m_newPopularArticles);
                }
            }

            // The bounds follow the list's ends, which assumes batches arrive newest first.
            if (m_newPopularListItems.size() != 0)
            {
                m_lastUpdate = m_newPopularListItems.getFirst().getPublish_date();
                m_lastOldUpdate = m_newPopularListItems.getLast().getPublish_date();
            }
            else
            {
                // Reached only with an empty list, so the condition reduces to a non-empty batch.
                // That happens when filtering dropped every article, and then the whole batch is
                // shown unfiltered.
                if (((m_newPopularListItems.size() != 0) || (m_newPopularArticles.size() != 0)) && (m_newPopularListItems.size() == 0))
                {
                    m_newPopularListItems.addAll(m_newPopularArticles);
                    m_lastUpdate = m_newPopularListItems.getFirst().getPublish_date();
                    m_lastOldUpdate = m_newPopularListItems.getLast().getPublish_date();
                }
            }

            // A fresh adapter over the same linked list each time. Setting the scroll listener
            // again replaces the previous one.
            m_newPopularAdapter = new ArticleAdapter(getActivity(), m_newPopularListItems);
            holder.m_pullRefreshListView.setAdapter(m_newPopularAdapter);
            holder.m_pullRefreshListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));

            // Gives the list a fixed height equal to all rows together instead of letting it
            // scroll within a smaller height.
            setListViewHeightBasedOnChildren(holder.m_pullRefreshListView, m_newPopularAdapter);
        }
    }

    /**
     * Builds every row through adapter.getView with no recycled view, which also sets click
     * listeners and starts thumbnail loads, then measures each row unconstrained and adds up the
     * heights. Twice the divider padding is added for each gap. Example: three rows of 100 px with
     * padding 4 give 300 + 4·2·2 = 316.
     */
    public void setListViewHeightBasedOnChildren(PullToRefreshListView listView, ArticleAdapter adapter)
    {
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View listItem = adapter.getView(i, null, listView);

            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerPadding() * 2 * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Acts only when hosted by NewsActivity; otherwise the request is dropped silently.
     */
    private void switchFragment(Fragment fragment, String tag)
    {
        if (getActivity() instanceof NewsActivity)
        {
            NewsActivity newsActivity = (NewsActivity)getActivity();
            newsActivity.switchContent(fragment, tag, false);
        }
    }

    /**
     * Returns true when startDate is at or before endDate. Both strings must use the format
     * "yyyy-MM-dd HH:mm:ss"; a parse failure or a null argument, such as the bound of an article
     * without a publish date, returns false. Each call builds its own SimpleDateFormat because
     * that class is not thread-safe.
     */
    public static boolean CheckDates(String startDate, String endDate)
    {
        SimpleDateFormat dfDate  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        boolean b = false;
        try
        {
            if(dfDate.parse(startDate).before(dfDate.parse(endDate)))
            {
                b = true;//If start date is before end date
            }
            else if(dfDate.parse(startDate).equals(dfDate.parse(endDate)))
            {
                b = true;//If two dates are equal
            }
            else
            {
                b = false; //If start date is after the end date
            }
        }
        catch (ParseException | NullPointerException e)
        {
            e.printStackTrace();
        }

        return b;
    }

    /**
     * Holds just the pull-to-refresh list, kept as the root view's tag.
     */
    private static class ViewHolder
    {
        public PullToRefreshListView m_pullRefreshListView;
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener
    {
        /**
         * Static, so it is shared by every adapter and fragment instance for as long as the class
         * is loaded. Each URI fades in only the first time it is shown anywhere.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
        {
            if (loadedImage != null)
            {
                ImageView imageView = (ImageView) view;
                // contains scans the whole list, so cost grows with the number of images seen.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay)
                {
                    // Fades in over 500 ms; later displays of the same URI appear without
                    // animation.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
                imageView.setImageBitmap(loadedImage);
            }
        }
    }

    // Custom ArrayAdapter to display articles with "title", "time", "thumbnail"
    class ArticleAdapter extends ArrayAdapter<ArticleStruct>
    {
        /**
         * One listener per adapter, but its record of shown images is the static list.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        /**
         * Creates an adapter with no items; rows use the layout inflated in getView, so no
         * resource id is passed.
         */
        public ArticleAdapter(Context context)
        {
            super(context, 0);
        }

        public ArticleAdapter(Context context, List<ArticleStruct> objects)
        {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final ViewHolder holder;

            // Inflates and looks up the row views only when there is no recycled view; otherwise
            // the holder from the tag is reused.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.new_popular_item, parent, false);

                holder = new ViewHolder();
                holder.layoutArticle = (RelativeLayout)convertView.findViewById(R.id.newPopularItemLayout);
                holder.imageArticle = (ImageView)convertView.findViewById(R.id.newPopularImage);
                holder.titleArticle = (TextView)convertView.findViewById(R.id.newPopularTitleText);
                holder.timeArticle = (TextView)convertView.findViewById(R.id.newPopularDatetimeText);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            // Updated on every bind, because a recycled row keeps its holder. The click listener
            // reads index when tapped, so it opens the article the row shows now.
            holder.index = position;
            holder.titleArticle.setText(getItem(position).getTitle());

            // A new listener is set on each bind and replaces the earlier one.
            holder.titleArticle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Fragment newContent = new NewsDetailFragment();
                    Bundle args = new Bundle();
                    // Category and article ids are passed as strings in the arguments bundle.
                    args.putString("articleCatId", String.valueOf(getItem(holder.index).getCatId()));
                    args.putString("articleId", String.valueOf(getItem(holder.index).getId()));
                    newContent.setArguments(args);
                    switchFragment(newContent, NewsDetailFragment.TAG);
                }
            });

            holder.timeArticle.setText(getItem(position).getAndroid_date());

          // Loads the thumbnail with the fragment's shared options; the listener fades it in on
          // first display.
          ImageLoader.getInstance().displayImage(getItem(position).getImageIntroThumb(), holder.imageArticle, options, animateFirstListener);

            return convertView;
        }

        /**
         * Per-row views plus the position last bound to that row.
         */
        private class ViewHolder
        {
            public RelativeLayout layoutArticle;
            public ImageView imageArticle;
            public TextView titleArticle;
            public TextView timeArticle;
            public int index;
        }

    }
}
