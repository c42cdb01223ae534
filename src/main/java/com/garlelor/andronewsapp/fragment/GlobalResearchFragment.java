/*
 * Shows research items in a staggered grid that grows from both ends. A first fetch fills it,
 * later fetches prepend only items newer than the top one, and a load-more scroll asks for older
 * ones. The fetcher and its listener exist only between onStart and onStop, and onResume starts
 * the first fetch when a connection is detected. The listener callbacks fill in missing cover
 * thumbnails with blocking Picasso loads, then post to the UI thread, where
 * refreshGlobalResearchList merges the batch into the shared linked list and updates the newest
 * and oldest publish dates that later fetches key on. A failed fetch swaps in a ReloadFragment,
 * and no connection shows a dialog that can finish the activity.
 */
package com.garlelor.andronewsapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivanex.android.widget.StaggeredGridView.StaggeredGridView;
import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.controller.ConnectionDetector;
import com.garlelor.andronewsapp.controller.GlobalResearchAdapter;
import com.garlelor.andronewsapp.model.CommonUtilities;
import com.garlelor.andronewsapp.struct.GlobalResearchStruct;
import com.garlelor.andronewsapp.sync.GlobalResearchFetch;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

public class GlobalResearchFragment extends Fragment {

    public static final String TAG = GlobalResearchFragment.class.getCanonicalName();
    /**
     * The activity this instance is attached to and the view it inflated last.
     */
    private NewsActivity mActivity = null;
    /**
     * Keeps the ViewHolder as its tag; onActivityCreated and refreshGlobalResearchList both read
     * it from there.
     */
    private View globalResearchView = null;

    /**
     * Publish date of the first, newest list item; a new-article batch keeps only items dated
     * strictly after it.
     */
    private String m_lastUpdate = "";
    /**
     * Publish date of the last, oldest list item, handed to the fetcher when the grid asks for
     * more.
     */
    private String m_lastOldUpdate = "";

    /**
     * Created in onStart and dropped in onStop, always together with m_grdu, so both are null
     * while the fragment is stopped.
     */
    private GlobalResearchFetch m_grf = null;
    private GlobalResearchFetch.IDataUpdated m_grdu = null;

    /**
     * Created once in onCreate and kept through view recreation; the adapter is built around this
     * same instance, so it is only ever changed in place, never replaced.
     */
    private LinkedList<GlobalResearchStruct> m_globalResearchListItems = null;
    /**
     * Last batch delivered by the fetcher, held until refreshGlobalResearchList merges it.
     */
    private ArrayList<GlobalResearchStruct> m_globalResearchs = null;

    private DisplayImageOptions mOptions;
    private GlobalResearchAdapter m_globalResearchAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (NewsActivity) activity;
        Log.e(TAG, "onAttach Called");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_globalResearchListItems = new LinkedList<GlobalResearchStruct>();

        Log.e(TAG, "onCreate Called");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Detach the previously inflated view from its old parent before inflating a new one
        if (globalResearchView != null) {
            ViewGroup parent = (ViewGroup) globalResearchView.getParent();
            if (parent != null) {
                parent.removeView(globalResearchView);
            }
        }

        try {
            globalResearchView = inflater.inflate(R.layout.global_research_layout, container, false);
        } catch (InflateException ie) {
            Log.e(TAG, ie.getMessage());
        }

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.m_staggeredGridView = (StaggeredGridView) globalResearchView.findViewById(R.id.globalResearchStaggeredGridView);

        // The same pixel margin spaces the grid items and pads the left and right edges, so the
        // outer gaps match the inner ones.
        int margin = getResources().getDimensionPixelSize(R.dimen.stgv_margin);
        viewHolder.m_staggeredGridView.setItemMargin(margin);
        viewHolder.m_staggeredGridView.setPadding(margin, 0, margin, 0);
        globalResearchView.setTag(viewHolder);

        Log.e(TAG, "onCreateView Called");

        return globalResearchView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Image options handed to the adapter when it is created; they exist before the first
        // refresh because fetching starts only in onResume, which follows onActivityCreated.
        mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_noimage)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();

        final ViewHolder viewHolder = (ViewHolder) globalResearchView.getTag();
        viewHolder.m_staggeredGridView.setOnLoadmoreListener(new StaggeredGridView.OnLoadmoreListener() {

            @Override
            public void onLoadmore() {

                // Hands the fetcher the publish date of the oldest item shown before asking it for
                // older items.
                m_grf.setLastOldDateTime(m_lastOldUpdate);
                m_grf.startOldRetract();
            }
        });

        if (mActivity != null) {
            // Starts the activity's loading state, which onDataUpdate ends by calling
            // finishLoadingContent once a batch is shown.
            mActivity.loadingContent();
        }

        Log.e(TAG, "onActivityCreated Called");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Pairs with removeGlobalResearchFetch in onStop, so a fresh fetcher and listener exist
        // for each started period.
        initGlobalResearchFetch();

        Log.e(TAG, "onStart Called");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the fragment fetches again; in
        // refreshGlobalResearchList, a new-article batch drops items dated no later than
        // m_lastUpdate.
        startFirstRetract();

        Log.e(TAG, "onResume Called");

        CommonUtilities.getInstance().sendAnalyticsTrackerScreen(getString(R.string.marketFactScreen));
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.e(TAG, "onPause Called");
    }

    @Override
    public void onStop() {
        super.onStop();

        removeGlobalResearchFetch();

        Log.e(TAG, "onStop Called");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view of this fragment gets a new adapter around the items kept.
        m_globalResearchAdapter = null;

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

    private void initGlobalResearchFetch() {
        // The guard keeps a second call from replacing a live pair; a new pair is built only after
        // removeGlobalResearchFetch has cleared the old one.
        if (m_grf == null && m_grdu == null) {
            m_grf = new GlobalResearchFetch(getActivity());

            m_grdu = new GlobalResearchFetch.IDataUpdated() {
                @Override
                public void onDataUpdate(final ArrayList<GlobalResearchStruct> articles) {
                    m_globalResearchs = articles;

                    // Only thumbnails not yet decoded are fetched. Picasso's get() loads
                    // synchronously, so this loop blocks the calling thread, and a failed load
                    // leaves that item's bitmap null.
                    for (int i = 0; i < m_globalResearchs.size(); i++) {
                        if (m_globalResearchs.get(i).getFileCoverThumbBitmap() == null) {
                            try {
                                Bitmap downloadedBitmap = Picasso.with(getActivity()).load(Uri.parse(m_globalResearchs.get(i).getFileCoverThumb())).get();
                                m_globalResearchs.get(i).setFileCoverThumbBitmap(downloadedBitmap);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // List and adapter changes have to happen on the UI thread, so the merge is
                    // posted there.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // true marks the batch as new articles, so only items newer than the
                            // current top are prepended.
                            refreshGlobalResearchList(true);

                            if (mActivity != null) {
                                mActivity.finishLoadingContent();
                            }
                        }
                    });
                }

                @Override
                public void onHistoryDataUpdate(final ArrayList<GlobalResearchStruct> articles) {
                    m_globalResearchs = articles;

                    for (int i = 0; i < m_globalResearchs.size(); i++) {
                        if (m_globalResearchs.get(i).getFileCoverThumbBitmap() == null) {
                            try {
                                Bitmap downloadedBitmap = Picasso.with(getActivity()).load(Uri.parse(m_globalResearchs.get(i).getFileCoverThumb())).get();
                                m_globalResearchs.get(i).setFileCoverThumbBitmap(downloadedBitmap);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // false makes refreshGlobalResearchList append the whole batch at the
                            // end as older items.
                            refreshGlobalResearchList(false);
                        }
                    });
                }

                @Override
                public void onDataUpdateStatus(String retractStatus) {
                    // Only these two status strings are acted on; any other status is ignored.
                    if (retractStatus.contentEquals("Failed")) {
                        Fragment reloadFragment = new ReloadFragment();
                        switchFragment(reloadFragment, ReloadFragment.TAG);
                    } else if (retractStatus.contentEquals("NoInternetConnection")) {
                        // Its single button finishes the activity.
                        new AlertDialog.Builder(mActivity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.no_connection)
                                .setMessage(R.string.no_connection_really_quit)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mActivity.finish();
                                    }
                                })
                                .show();
                    }
                }

                @Override
                public void onDataNotUpdated() {
                }
            };

            m_grf.setOnDataUpdateListener(m_grdu);
        }
    }

    private void removeGlobalResearchFetch() {
        // Both references are cleared so that the next onStart builds a new fetcher and listener.
        if (m_grdu != null && m_grf != null) {
            m_grf.removeOnDataUpdateListener(m_grdu);
            m_grdu = null;
            m_grf = null;
        }
    }

    private void startFirstRetract() {
        if (mActivity != null) {
            ConnectionDetector cd = new ConnectionDetector(mActivity);
            // No fetch is started when no connection is detected or no fetcher exists.
            if (cd.isConnected()) {
                if (m_grf != null) {
                    m_grf.startFirstRetract();
                }
            }
        }
    }

    private void refreshGlobalResearchList(boolean isNewArticle) {
        if(m_globalResearchs != null){

            // First merge, while m_lastUpdate still holds the value it was initialised with: the
            // whole batch is taken in order.
            if (m_lastUpdate == "") {
                m_globalResearchListItems.addAll(m_globalResearchs);
            } else {
                if (isNewArticle) {
                    ArrayList<GlobalResearchStruct> newList = new ArrayList<GlobalResearchStruct>();

                    // For example, with m_lastUpdate at 12:00:00, an item published at 12:00:01 is
                    // kept and one at 12:00:00 or earlier is dropped, because CheckDates returns
                    // true for older-or-equal dates. Items without a publish date are always
                    // dropped.
                    for (GlobalResearchStruct categoryStruct : m_globalResearchs) {
                        String checkDate = categoryStruct.getPublish_date();

                        if (checkDate != null) {
                            boolean isOlderOrSame = CheckDates(checkDate, m_lastUpdate);

                            if(!isOlderOrSame){
                                //It's a new article take from the top
                                newList.add(categoryStruct);
                            }
                        }
                    }

                    // Prepending at index 0 keeps the newest items at the head, which is where
                    // m_lastUpdate is read from.
                    m_globalResearchListItems.addAll(0, newList);
                } else {
                    m_globalResearchListItems.addAll(m_globalResearchs);
                }
            }

            // After any merge, the head and tail of the list set the newest and oldest known dates
            // for the next fetches.
            if(m_globalResearchListItems.size() !=0){
                m_lastUpdate = m_globalResearchListItems.getFirst().getPublish_date();
                m_lastOldUpdate = m_globalResearchListItems.getLast().getPublish_date();
            }
            else if(m_globalResearchListItems.size() ==0 && m_globalResearchs.size() ==0){
                //Nothing to do
            }
            else if(m_globalResearchListItems.size() ==0){

                // Reached only when the batch has items yet the list is still empty; the batch is
                // then taken unfiltered and both dates are set from it.
                m_globalResearchListItems.addAll(m_globalResearchs);

                m_lastUpdate = m_globalResearchListItems.getFirst().getPublish_date();
                m_lastOldUpdate = m_globalResearchListItems.getLast().getPublish_date();
            }

            // The adapter is built once per view, since onDestroyView nulls it. It wraps
            // m_globalResearchListItems itself, so later merges only need notifyDataSetChanged.
            if (m_globalResearchAdapter == null) {
                m_globalResearchAdapter = new GlobalResearchAdapter(mActivity, mOptions, m_globalResearchListItems);

                final ViewHolder holder = (ViewHolder) globalResearchView.getTag();
                holder.m_staggeredGridView.setAdapter(m_globalResearchAdapter);
                m_globalResearchAdapter.notifyDataSetChanged();
            } else {
                // The list is copied out, cleared and refilled in place, so the adapter keeps the
                // same list instance and then redraws through notifyDataSetChanged.
                ArrayList<GlobalResearchStruct> tempList = new ArrayList<GlobalResearchStruct>();
                tempList.addAll(m_globalResearchListItems);
                m_globalResearchListItems.clear();
                m_globalResearchListItems.addAll(tempList);
                m_globalResearchAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns true when startDate is before or equal to endDate, both in the yyyy-MM-dd HH:mm:ss
     * pattern. A startDate one second after endDate gives false, and text that fails to parse also
     * gives false after the stack trace is printed.
     */
    public static boolean CheckDates(String startDate, String endDate) {
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        boolean b = false;

        try {
            if (dfDate.parse(startDate).before(dfDate.parse(endDate))) {
                b = true; //If start date is before end date
            } else if (dfDate.parse(startDate).equals(dfDate.parse(endDate))) {
                b = true; //If two dates are equal
            } else {
                b = false; //If start date is after the end date
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return b;
    }

    private void switchFragment(Fragment fragment, String tag) {
        if (mActivity != null) {
            mActivity.switchContent(fragment, tag, false);
        }
    }

    // THE VIEW HOLDER CACHES THE WIDGETS
    private static class ViewHolder {
        public StaggeredGridView m_staggeredGridView;
    }

}
