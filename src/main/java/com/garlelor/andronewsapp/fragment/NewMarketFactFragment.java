/*
 * Shows market facts in a pull-to-refresh list and merges the batches delivered by a
 * MarketFactFetch into one list that outlives the fragment's views. The fetcher and its listener
 * are created in onStart and dropped in onStop, and onResume asks for the latest batch when a
 * connection is present. Pulling from the list's end asks for items older than the tail's publish
 * date. Each data callback posts its batch to the UI thread, where refreshMarketFactList prepends
 * newer items or appends older ones, then records the head and tail publish dates that bound the
 * next requests. Status callbacks swap in a ReloadFragment on failure or offer to close the
 * activity when offline.
 */
package com.garlelor.andronewsapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garlelor.andronewsapp.NewsActivity;
import com.garlelor.andronewsapp.R;
import com.garlelor.andronewsapp.controller.ConnectionDetector;
import com.garlelor.andronewsapp.controller.MarketFactAdapter;
import com.garlelor.andronewsapp.model.CommonUtilities;
import com.garlelor.andronewsapp.struct.MarketFactStruct;
import com.garlelor.andronewsapp.sync.MarketFactFetch;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

public class NewMarketFactFragment extends Fragment {
    public static final String TAG = NewMarketFactFragment.class
            .getCanonicalName();
    /**
     * Set in onAttach; the cast means this fragment can only be attached to a NewsActivity,
     * otherwise a ClassCastException is thrown.
     */
    private NewsActivity mActivity = null;
    private View newMarketFactView = null;
    private MarketFactAdapter m_newMarketFactAdapter;

    /**
     * Publish date of the head item after the last merge; newer batches are filtered against it.
     */
    private String m_lastUpdate = "";
    /**
     * Publish date of the tail item after the last merge; passed to the fetcher when the user
     * pulls for older items.
     */
    private String m_lastOldUpdate = "";

    private MarketFactFetch m_mff = null;
    /**
     * Created and cleared together with m_mff, so both are either null or set.
     */
    private MarketFactFetch.IDataUpdated m_mfdu = null;

    /**
     * Every item shown so far, in display order; the adapter is built around this list.
     */
    private LinkedList<MarketFactStruct> m_newMarketFactListItems = null;

    /**
     * The most recent batch from a callback, read by refreshMarketFactList.
     */
    private ArrayList<MarketFactStruct> m_newMarketFacts = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (NewsActivity) activity;

        Log.e(TAG, "onAttach Called");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance rather than per view, so items survive onDestroyView
        // and are shown again by the next adapter.
        m_newMarketFactListItems = new LinkedList<MarketFactStruct>();

        Log.e(TAG, "onCreate Called");
    }

    private static class ViewHolder {
        public PullToRefreshListView m_pullRefreshListView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view of an earlier creation is first detached from any previous parent before a new
        // one is inflated.
        if (newMarketFactView != null) {
            final ViewGroup parent = (ViewGroup) newMarketFactView.getParent();
            if (parent != null)
                parent.removeView(newMarketFactView);
        }
        try {
            // The view is not attached here because the fragment manager adds the returned view to
            // the container itself.
            newMarketFactView = inflater.inflate(R.layout.new_market_fact,
                    container, false);
        } catch (InflateException ie) {
            Log.e(TAG, ie.getMessage());
        }

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.m_pullRefreshListView = (PullToRefreshListView) newMarketFactView
                .findViewById(R.id.newMarketFactListView);
        // The holder rides on the view's tag so onActivityCreated and the fetch callbacks can
        // reach the list view without another lookup.
        newMarketFactView.setTag(viewHolder);

        Log.e(TAG, "onCreateView Called");
        return newMarketFactView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewHolder viewHolder = (ViewHolder) newMarketFactView.getTag();
        // Only pulling past the bottom triggers a refresh; newer items come from onResume instead.
        viewHolder.m_pullRefreshListView.setMode(Mode.PULL_FROM_END);
        viewHolder.m_pullRefreshListView
                .setOnRefreshListener(new OnRefreshListener<ListView>() {

                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        String label = DateUtils.formatDateTime(
                                newMarketFactView.getContext(),
                                System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_SHOW_TIME
                                        | DateUtils.FORMAT_ABBREV_ALL);

                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                        if (refreshView.getCurrentMode() == Mode.PULL_FROM_END) {
                            // The tail's publish date tells the fetcher where older history
                            // starts; m_mff exists from onStart to onStop, which covers the time
                            // the list can be pulled.
                            m_mff.setLastOldDateTime(m_lastOldUpdate);
                            m_mff.startOldRetract();
                        }
                    }
                });

        if (mActivity != null) {
            // The loading state ends when the first onDataUpdate calls finishLoadingContent.
            mActivity.loadingContent();
        }
        Log.e(TAG, "onActivityCreated Called");
    }

    @Override
    public void onStart() {
        super.onStart();
        initMarketFactFetch();

        Log.e(TAG, "onStart Called");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks for the newest batch again; items already held are filtered out by date
        // in refreshMarketFactList.
        startFirstRetract();

        Log.e(TAG, "onResume Called");

        CommonUtilities.getInstance().sendAnalyticsTrackerScreen(
                getString(R.string.marketFactScreen));
    }
    @Override
    public void onPause() {
        super.onPause();

        Log.e(TAG, "onPause Called");
    }
    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here keeps callbacks from reaching a stopped fragment; onStart builds a
        // new fetcher.
        removeMarketFactFetch();

        Log.e(TAG, "onStop Called");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view of this fragment gets a new adapter around the items kept.
        m_newMarketFactAdapter = null;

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

    private void initMarketFactFetch() {
        // The guard stops a second listener from being registered if onStart runs again before
        // onStop has cleared both fields.
        if (m_mff == null && m_mfdu == null) {
            m_mff = new MarketFactFetch(getActivity());
            m_mfdu = new MarketFactFetch.IDataUpdated() {

                @Override
                public void onDataUpdate(final ArrayList<MarketFactStruct> articles) {
                    // Results may arrive off the UI thread, so list and view updates are posted to
                    // it, each with its own batch.
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            m_newMarketFacts = articles;
                            refreshMarketFactList(true);
                            // Finish loading content
                            if (mActivity != null) {
                                mActivity.finishLoadingContent();
                            }

                            ViewHolder holder = (ViewHolder) newMarketFactView
                                    .getTag();
                            // Ends the pull spinner in case this batch came while a pull was in
                            // progress.
                            holder.m_pullRefreshListView.onRefreshComplete();
                        }
                    });
                }

                @Override
                public void onHistoryDataUpdate(
                        final ArrayList<MarketFactStruct> articles) {
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            m_newMarketFacts = articles;
                            // false marks the batch as older history, so it is appended after the
                            // current tail.
                            refreshMarketFactList(false);

                            ViewHolder holder = (ViewHolder) newMarketFactView
                                    .getTag();
                            holder.m_pullRefreshListView.onRefreshComplete();
                        }
                    });
                }

                @Override
                public void onDataUpdateStatus(String retractStatus) {
                    // Only these two status strings are handled; any other status is ignored.
                    if (retractStatus
                            .contentEquals("Failed")) {
                        ReloadFragment reloadFragment = new ReloadFragment();
                        switchFragment(reloadFragment, ReloadFragment.TAG);
                    } else if (retractStatus
                            .contentEquals("NoInternetConnection")) {
                        new AlertDialog.Builder(mActivity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.no_connection)
                                .setMessage(R.string.no_connection_really_quit)
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                mActivity.finish();
                                            }
                                        }).show();
                    }
                }

                @Override
                public void onDataNotUpdated() {

                }
            };

            m_mff.setOnDataUpdateListener(m_mfdu);
        }

    }

    private void removeMarketFactFetch() {
        if (m_mfdu != null && m_mff != null) {
            m_mff.removeOnDataUpdateListener(m_mfdu);
            m_mfdu = null;
            m_mff = null;
        }
    }

    private void startFirstRetract() {
        if (mActivity != null) {
            // Without a connection no request is made, and the list keeps what it already holds.
            boolean isConnected = new ConnectionDetector(mActivity).isConnected();
            if (isConnected) {
                if (m_mff != null) {
                    m_mff.startFirstRetract();
                }
            }
        }
    }

    private void refreshMarketFactList(boolean isNewArticle) {
        if (m_newMarketFacts != null) {
            // No batch has been merged yet, so the first one is taken as is.
            if (m_lastUpdate == "") {
                m_newMarketFactListItems.addAll(m_newMarketFacts);
            } else if (isNewArticle) {
                ArrayList<MarketFactStruct> newList = new ArrayList<MarketFactStruct>();
                for (MarketFactStruct categoryStruct : m_newMarketFacts) {
                    String checkDate = categoryStruct.getPublish_date();
                    if (checkDate != null) {
                        // An item one second later than m_lastUpdate makes CheckDates return false
                        // and is kept; one with the same timestamp returns true and is dropped as
                        // already shown.
                        if (!CheckDates(checkDate, m_lastUpdate)) {
                            newList.add(categoryStruct);
                        }
                    }
                }

                // Inserting at index 0 puts the newer items above the current head while keeping
                // their order within the batch.
                m_newMarketFactListItems.addAll(0, newList);
            } else {
                m_newMarketFactListItems.addAll(m_newMarketFacts);
            }

            // Head and tail dates are read after every merge, so the next new-data filter and the
            // next history request use the current bounds.
            if (m_newMarketFactListItems.size() != 0) {
                m_lastUpdate = m_newMarketFactListItems.getFirst()
                        .getPublish_date();
                m_lastOldUpdate = m_newMarketFactListItems.getLast()
                        .getPublish_date();
            } else {
                if (m_newMarketFactListItems.size() == 0
                        && m_newMarketFacts.size() != 0) {
                    if (m_newMarketFactListItems.size() == 0) {
                        m_newMarketFactListItems.addAll(m_newMarketFacts);
                        m_lastUpdate = m_newMarketFactListItems.getFirst()
                                .getPublish_date();
                        m_lastOldUpdate = m_newMarketFactListItems.getLast()
                                .getPublish_date();
                    }
                }
            }

            // The adapter is built once per view around m_newMarketFactListItems. Later merges
            // change that same list, so notifying the adapter is enough to redraw it.
            if (m_newMarketFactAdapter == null) {
                m_newMarketFactAdapter = new MarketFactAdapter(mActivity,
                        m_newMarketFactListItems);
                ViewHolder holder = (ViewHolder) newMarketFactView.getTag();
                holder.m_pullRefreshListView
                        .setAdapter(m_newMarketFactAdapter);
            } else {
                // The items are copied out and back into the same list object in the same order,
                // then the adapter is told its data changed.
                ArrayList<MarketFactStruct> tempList = new ArrayList<MarketFactStruct>();
                tempList.addAll(m_newMarketFactListItems);
                m_newMarketFactListItems.clear();
                m_newMarketFactListItems.addAll(tempList);
                m_newMarketFactAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns true when startDate is earlier than or equal to endDate, both parsed as "yyyy-MM-dd
     * HH:mm:ss", and false when it is later.
     */
    public static boolean CheckDates(String startDate, String endDate) {
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.ENGLISH);
        boolean b = false;
        try {
            if (dfDate.parse(startDate).before(dfDate.parse(endDate))) {
                b = true;
            } else if (dfDate.parse(startDate).equals(dfDate.parse(endDate))) {
                b = true;
            } else {
                b = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return b;
    }

    private void switchFragment(Fragment fragment, String tag) {
        // With no activity attached, the switch is skipped.
        if (mActivity != null) {
            mActivity.switchContent(fragment, tag, false);
        }
    }
}
