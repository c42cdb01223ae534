/*
 * Fetches market-fact records over HTTP in two ways and hands them to registered IDataUpdated
 * listeners. startFirstRetract runs a task that asks for the latest entries using today's date,
 * shows a loading dialog meanwhile and reports records through onDataUpdate. startOldRetract asks
 * for entries from a stored date and time and reports them through onHistoryDataUpdate. Both tasks
 * parse a JSON array into MarketFactStruct objects on the worker thread. Then, on the UI thread,
 * they set retractStatus, restart themselves while the result is empty and pass the status to
 * every listener.
 */
package com.garlelor.andronewsapp.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.garlelor.andronewsapp.struct.MarketFactStruct;
import com.garlelor.andronewsapp.utils.HttpHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketFactFetch {
    //====================================================================================================
    //-- Public Variable
    //----------------------------------------------------------------------------------------------------
    public static String TAG = "MarketFactFetch";


    //====================================================================================================
    //-- Private Variable
    //----------------------------------------------------------------------------------------------------
    private Context m_ctx = null;
    /**
     * Counts extra attempts after an empty result; shared by both fetch kinds and reset to 0 on
     * success or once they give up.
     */
    private int m_retries = 0;
    /**
     * Last outcome passed to onDataUpdateStatus: "Idle" while a retry is pending, "Success" when a
     * fetch produced at least one record, "Failed" once retries ran out.
     */
    private String retractStatus = "Idle";
    /**
     * Date part in yyyy-MM-dd form, sent as lu by the older fetch; filled by setLastOldDateTime or
     * by the first older fetch.
     */
    private String lastOldDate = "";
    /**
     * Time part in HHmm form, sent as tm by the older fetch together with lastOldDate.
     */
    private String lastOldTime = "";
    /**
     * Record count sent as li on every request of both tasks.
     */
    private static final String _LIMITS = "10";
    /**
     * Callbacks made from doInBackground reach these listeners on the worker thread; those made
     * from onPostExecute reach them on the UI thread.
     */
    private ArrayList<IDataUpdated> m_dataUpdatedListener = new ArrayList<>();


    //====================================================================================================
    //-- Constructor
    //----------------------------------------------------------------------------------------------------
    public MarketFactFetch(Context ctx) {
        // Used here only to build the loading dialog of the first fetch.
        this.m_ctx = ctx;
    }

    //====================================================================================================
    //-- Properties
    //----------------------------------------------------------------------------------------------------
    public void setRetries(int value) {
        // Setting 0 while a retry chain is running gives that chain its three extra attempts
        // again.
        this.m_retries = value;
    }

    public int getRetries() {
        return this.m_retries;
    }

    /**
     * Splits a "yyyy-MM-dd HH:mm:ss" timestamp into the two fields the older fetch sends; a
     * 14:05:30 time becomes "1405", dropping the seconds. On a parse failure the stack trace is
     * printed and both fields keep their previous values.
     */
    public void setLastOldDateTime(String strDateTime) {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm", Locale.US);

        try {
            Date oldDate = dateTimeFormat.parse(strDateTime);

            this.lastOldDate = dateFormat.format(oldDate);
            this.lastOldTime = timeFormat.format(oldDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getLastOldDate()
    {
        return this.lastOldDate;
    }

    public String getLastOldTime()
    {
        return this.lastOldTime;
    }

    public String getRetractStatus()
    {
        return this.retractStatus;
    }

    public void setRetractStatus(String status)
    {
        this.retractStatus=status;
    }

    public ArrayList<IDataUpdated> getM_dataUpdatedListener() {
        return m_dataUpdatedListener;
    }

    /**
     * Replaces the whole list, so listeners added earlier through setOnDataUpdateListener stop
     * getting callbacks.
     */
    public void setM_dataUpdatedListener(ArrayList<IDataUpdated> m_dataUpdatedListener) {
        this.m_dataUpdatedListener = m_dataUpdatedListener;
    }

    public void setOnDataUpdateListener(IDataUpdated iDataUpdated) {
        // ArrayList accepts duplicates, so a listener added twice is called twice for each event.
        this.m_dataUpdatedListener.add(iDataUpdated);
    }

    public void removeOnDataUpdateListener(IDataUpdated listener) {
        // Removes only the first occurrence, so a listener added twice stays registered once.
        this.m_dataUpdatedListener.remove(listener);
    }


    //====================================================================================================
    //-- Functions
    //----------------------------------------------------------------------------------------------------

    public void startFirstRetract() {
        // A new task is built on each call because an AsyncTask instance can execute only once;
        // onPostExecute also calls this method to retry.
        firstMarketFactsAsyncHttpRetract fcahr = new firstMarketFactsAsyncHttpRetract();
        fcahr.execute();
    }

    public void startOldRetract() {
        // The query uses lastOldDate and lastOldTime as they stand when doInBackground runs, not
        // when this method is called.
        oldMarketFactsAsyncHttpRetract ocahr = new oldMarketFactsAsyncHttpRetract();
        ocahr.execute();
    }


    //====================================================================================================
    //-- Async HTTPRequest Class
    //----------------------------------------------------------------------------------------------------
    public class firstMarketFactsAsyncHttpRetract extends AsyncTask<Void, Void, Void> {
        /**
         * Built with the outer context when the task object is created, shown in onPreExecute and
         * dismissed in onPostExecute.
         */
        private ProgressDialog dialog = new ProgressDialog(m_ctx);
        /**
         * Filled on the worker thread and read in onPostExecute, where its size decides between
         * success and a retry.
         */
        ArrayList<MarketFactStruct> marketFactResult = new ArrayList<MarketFactStruct>();

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName(MarketFactFetch.TAG);
            HttpHandler httpHandler = new HttpHandler();
            String result = "";

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String myDate = sdf.format(new Date());
                // Today's date goes in lu and the fixed limit in li, both URL-encoded.
                String pageSource = "http://www.feedhost.example/datafetch/marketFactScrollHistory.php?lu=" + Uri.encode(myDate) + "&li=" + Uri.encode(_LIMITS);
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception ex) {
                // If the request throws, result stays empty and matches none of the markers below.
                // Parsing it then throws a JSONException, so the list stays empty and
                // onPostExecute retries.
                ex.printStackTrace();
            }

            // A response holding any of these markers counts as a failed read: listeners get
            // onDataNotUpdated, nothing is parsed, and the empty list later triggers a retry.
            if (result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")) {
                for(IDataUpdated listener: m_dataUpdatedListener)
                {
                    listener.onDataNotUpdated();
                }
            } else {
                try {
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        MarketFactStruct mfs = new MarketFactStruct();
                        mfs.fromJSONObject(jo);
                        marketFactResult.add(mfs);
                    }

                    for(IDataUpdated listener: m_dataUpdatedListener)
                    {
                        // Passes the same list object that onPostExecute later checks for size.
                        listener.onDataUpdate(marketFactResult);
                    }

                } catch (JSONException ex) {
                    // An entry that fails to parse stops the loop midway. Records added before it
                    // stay in the list and count as success in onPostExecute, but listeners are
                    // not handed them.
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Loading...");
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            if (this.marketFactResult.size() > 0) {
                setRetractStatus("Success");
                m_retries = 0;
            } else {
                // Allows three extra attempts at most. Successive empty results move m_retries
                // from 0 to 1, 2 and 3, with a restart each time. The fourth empty result, seen
                // with m_retries at 3, sets "Failed" and resets the counter, for four requests in
                // total.
                if (m_retries < 3) {
                    setRetractStatus("Idle");
                    // The restart only starts a new task whose onPostExecute runs later on the UI
                    // thread, so the increment below happens before that task reads m_retries.
                    startFirstRetract();
                    m_retries++;
                } else {
                    setRetractStatus("Failed");
                    m_retries = 0;
                }
            }

            // Listeners get the status on every completion, including retries; after a retry the
            // status is "Idle", not "Success" or "Failed".
            for(IDataUpdated listener: m_dataUpdatedListener)
            {
                listener.onDataUpdateStatus(retractStatus);
            }
            super.onPostExecute(result);
        }
    }


    /**
     * Differs from the first fetch in three ways: it shows no dialog, adds a time to the query and
     * delivers records through onHistoryDataUpdate. The retry rules are the same.
     */
    public class oldMarketFactsAsyncHttpRetract extends AsyncTask<Void, Void, Void> {
        ArrayList<MarketFactStruct> marketFactResult = new ArrayList<MarketFactStruct>();

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName(MarketFactFetch.TAG);
            HttpHandler httpHandler = new HttpHandler();
            String result = "";

            try {
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm", Locale.US);
                Date currentDate = new Date();
                String myDate = "";
                String myTime = "";
                // While both fields still hold their initial values, the current date and time are
                // used and stored, so later older fetches reuse that point. Otherwise the stored
                // pair is sent as it is; nothing in this task moves it further back, which only
                // setLastOldDateTime does.
                if(MarketFactFetch.this.lastOldDate == "" && MarketFactFetch.this.lastOldTime == "")
                {
                    myDate = sdfDate.format(currentDate);
                    MarketFactFetch.this.lastOldDate = myDate;

                    myTime = sdfTime.format(currentDate);
                    MarketFactFetch.this.lastOldTime = myTime;

                }
                else
                {
                    myDate = MarketFactFetch.this.lastOldDate;
                    myTime = MarketFactFetch.this.lastOldTime;
                }

                // Same query as the first fetch, plus tm carrying the time part.
                String pageSource = "http://www.feedhost.example/datafetch/marketFactScrollHistory.php?lu=" + Uri.encode(myDate) + "&tm=" +Uri.encode(myTime)+ "&li=" + Uri.encode(_LIMITS);
                result = httpHandler.execute(pageSource, "GET", "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")) {
                for(IDataUpdated listener: m_dataUpdatedListener)
                {
                    listener.onDataNotUpdated();
                }
            } else {
                try {
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        MarketFactStruct mfs = new MarketFactStruct();
                        mfs.fromJSONObject(jo);
                        marketFactResult.add(mfs);
                    }

                    for(IDataUpdated listener: m_dataUpdatedListener)
                    {
                        listener.onHistoryDataUpdate(marketFactResult);
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void result) {
            // Uses the same outcome rules as the first fetch on the shared m_retries counter, so a
            // chain of the other kind running at the same time changes how many attempts remain
            // here.
            if (this.marketFactResult.size() > 0) {
                setRetractStatus("Success");
                m_retries = 0;
            } else {
                if (m_retries < 3) {
                    setRetractStatus("Idle");
                    startOldRetract();
                    m_retries++;
                } else {
                    setRetractStatus("Failed");
                    m_retries = 0;
                }
            }

            for(IDataUpdated listener: m_dataUpdatedListener)
            {
                listener.onDataUpdateStatus(retractStatus);
            }
            super.onPostExecute(result);
        }
    }

    //====================================================================================================
    //-- Interface
    //----------------------------------------------------------------------------------------------------
    public interface IDataUpdated {
        /**
         * Receives the records of the first fetch; called from that task's worker thread.
         */
        void onDataUpdate(ArrayList<MarketFactStruct> result);

        /**
         * Receives the records of the older fetch, also from the worker thread.
         */
        void onHistoryDataUpdate(ArrayList<MarketFactStruct> result);

        /**
         * Called after every completion of either task, with the current retractStatus.
         */
        void onDataUpdateStatus(String status);

        /**
         * Called when the response carried an error marker; the empty result that follows still
         * leads to a retry.
         */
        void onDataNotUpdated();
    }

}
